package net.ralsania.datatable.report;

/**
 * The parts of an attached validation report that can be viewed as a table: the findings, the
 * rules and the datasets.
 */
public enum ReportPart {
    FINDINGS,
    RULES,
    DATASETS
}
