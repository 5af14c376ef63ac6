// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.report;

/** The severities of Define-XML rules. */
public enum Severity {
	REJECT, ERROR, WARNING
}
