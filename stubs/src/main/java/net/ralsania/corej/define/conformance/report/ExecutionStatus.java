// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.report;

/** What became of one Define-XML rule in a run. */
public enum ExecutionStatus {
	EXECUTED, SKIPPED_MISSING_CT, SKIPPED_MISSING_LIBRARY, SKIPPED_MISSING_FOLDER, NOT_APPLICABLE_VERSION
}
