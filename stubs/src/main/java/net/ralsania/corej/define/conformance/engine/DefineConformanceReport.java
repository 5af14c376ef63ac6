// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.engine;

import java.time.Instant;
import java.util.List;

import net.ralsania.corej.define.conformance.report.ConformanceFinding;
import net.ralsania.corej.define.conformance.report.RuleExecution;

/** The outcome of a Define-XML check: findings in rule order and one execution per rule. */
public record DefineConformanceReport(List<ConformanceFinding> findings, List<RuleExecution> executions, int totalFindings,
		Instant generatedAt, String defineVersion) {
}
