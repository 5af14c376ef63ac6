// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store.seed;

import java.util.List;

/** The outcome of a seed: one summary line, detail lines and warnings. */
public record StoreSeedReport(String summary, List<String> details, List<String> warnings) {
}
