// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store.seed;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * How to seed: the store file, whether to start afresh ({@code refresh}) instead of merging into it, the fetch time and
 * a provenance that replaces the source's.
 */
public record StoreSeedOptions(Path target, boolean refresh, @Nullable String fetchedAt, @Nullable String provenanceOverride) {

	public static StoreSeedOptions of(Path aTarget) {
		return new StoreSeedOptions(aTarget, false, null, null);
	}

	public StoreSeedOptions withRefresh(boolean aRefresh) {
		return new StoreSeedOptions(target, aRefresh, fetchedAt, provenanceOverride);
	}

	public StoreSeedOptions withFetchedAt(@Nullable String aFetchedAt) {
		return new StoreSeedOptions(target, refresh, aFetchedAt, provenanceOverride);
	}
}
