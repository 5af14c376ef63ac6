// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A CT codelist with its terms. */
public record StoredCodelist(@Nullable String submissionValue, @Nullable String conceptId, @Nullable Boolean extensible, List<StoredTerm> terms) {

	public StoredCodelist {
		terms = terms == null ? List.of() : List.copyOf(terms);
	}
}
