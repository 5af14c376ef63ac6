// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.report;

import lombok.Value;

/** One rule of a Define-XML run: its status and how many findings it gave. */
@Value
public class RuleExecution {
	String ruleId;
	ExecutionStatus status;
	int findingCount;
}
