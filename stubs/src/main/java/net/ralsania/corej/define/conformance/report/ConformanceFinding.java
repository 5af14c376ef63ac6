// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.report;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/** One violation of a Define-XML rule, located in the document. */
@Value
public class ConformanceFinding {
	String ruleId;
	Severity severity;
	String message;
	@Nullable String xpath;
	@Nullable Integer line;
	@Nullable Integer column;
	@Nullable String element;
	@Nullable String attribute;
}
