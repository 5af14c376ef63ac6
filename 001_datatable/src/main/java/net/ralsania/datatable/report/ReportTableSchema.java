/*
 * Defines the literal column keys for the report tables. The top-level constants form one group,
 * and the nested Rules and Datasets classes form two more. Each value is the exact key written and
 * read, so editing a value renames that column. None of the classes holds state, and their private
 * constructors leave only static use.
 */
package net.ralsania.datatable.report;

/**
 * Column names for the report tables.
 */
public final class ReportTableSchema {

    /**
     * The values mix camelCase (fileName, ruleId) and snake_case (rule_type, row_index), so
     * anything matching these columns must use the strings exactly as written.
     */
    public static final String COL_DOMAIN = "domain";
    public static final String COL_FILE_NAME = "fileName";
    public static final String COL_SOURCE = "source";
    public static final String COL_RULE_ID = "ruleId";
    public static final String COL_SEVERITY = "severity";
    public static final String COL_KIND = "kind";
    public static final String COL_RULE_TYPE = "rule_type";
    public static final String COL_SCOPE = "scope";
    public static final String COL_EXECUTABILITY = "executability";
    public static final String COL_MESSAGE = "message";
    public static final String COL_ROW_INDEX = "row_index";
    public static final String COL_LOCATION_VARIABLES = "location_variables";
    public static final String COL_VARIABLES = "variables";
    public static final String COL_VALUES = "values";
    public static final String COL_NAMED_COLUMNS = "named_columns";

    /**
     * Unlike the other top-level keys, this one starts with an underscore, so it cannot collide
     * with any of the names above.
     */
    public static final String COL_FINDING_ID = "_finding_id";

    private ReportTableSchema() {

    }

    public static final class Rules {

        /**
         * This key is rule_id while the top-level COL_RULE_ID is ruleId, so the two constants
         * sharing a Java name are not interchangeable.
         */
        public static final String COL_RULE_ID = "rule_id";
        public static final String COL_STATUS = "status";
        /**
         * The reported status text has its own key, status_reported, distinct from COL_STATUS, so
         * a row can hold the raw text alongside the status value.
         */
        public static final String COL_RAW_STATUS = "status_reported";
        public static final String COL_SEVERITY = "severity";
        public static final String COL_CATEGORY = "category";
        public static final String COL_MESSAGE = "message";
        public static final String COL_DESCRIPTION = "description";
        public static final String COL_CDISC_IDS = "cdisc_rule_id";
        public static final String COL_FDA_IDS = "fda_rule_id";
        public static final String COL_PMDA_IDS = "pmda_rule_id";
        public static final String COL_OTHER_IDS = "other_rule_id";
        public static final String COL_FINDINGS = "findings";
        public static final String COL_DATASETS = "datasets";
        public static final String COL_EXECUTED = "executed";
        public static final String COL_SKIPPED = "skipped";
        public static final String COL_ERRORED = "errored";
        public static final String COL_SKIP_REASONS = "skip_reasons";
        public static final String COL_ERROR = "error";
        public static final String COL_RUNTIME_MS = "runtime_ms";
        public static final String COL_VERSION = "version";

        private Rules() {

        }
    }

    public static final class Datasets {

        /**
         * COL_DOMAIN and COL_FILE_NAME repeat the top-level values exactly, so dataset rows and
         * top-level rows share those two keys.
         */
        public static final String COL_DOMAIN = "domain";
        public static final String COL_FILE_NAME = "fileName";
        public static final String COL_LABEL = "label";
        public static final String COL_CLASS = "class";
        public static final String COL_PATH = "path";
        public static final String COL_MODIFIED = "modified";
        public static final String COL_RECORDS = "records";
        public static final String COL_COLUMNS = "columns";
        /**
         * Both size_kb and runtime_ms carry their unit in the key itself.
         */
        public static final String COL_SIZE_KB = "size_kb";
        public static final String COL_FINDINGS = "findings";
        public static final String COL_RULES_EXECUTED = "rules_executed";
        public static final String COL_RULES_TOTAL = "rules_total";
        public static final String COL_ERRORS = "errors";
        public static final String COL_REJECTS = "rejects";
        public static final String COL_RUNTIME_MS = "runtime_ms";

        private Datasets() {

        }
    }
}
