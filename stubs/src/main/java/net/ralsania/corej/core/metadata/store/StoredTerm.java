// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import org.jspecify.annotations.Nullable;

/** A CT term. */
public record StoredTerm(@Nullable String submissionValue, @Nullable String conceptId) {
}
