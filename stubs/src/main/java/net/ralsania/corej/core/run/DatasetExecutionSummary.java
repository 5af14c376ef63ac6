// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

import java.util.List;

/** How the rules went on one dataset: time taken, rules run of those in scope, rule errors. */
public record DatasetExecutionSummary(String domain, long runtimeMillis, long rulesExecuted, long rulesTotal, List<String> errors) {
}
