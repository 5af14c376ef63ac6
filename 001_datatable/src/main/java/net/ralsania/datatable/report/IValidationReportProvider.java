package net.ralsania.datatable.report;

import net.ralsania.datatable.io.IGenericProvider;

/**
 * Reads a {@link ValidationReport} from a report file of one format.
 */
public interface IValidationReportProvider extends IGenericProvider<ValidationReport> {
    // empty
}
