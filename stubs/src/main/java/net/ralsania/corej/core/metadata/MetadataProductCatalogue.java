// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.StoreFormatException;

import org.jspecify.annotations.Nullable;

/** The metadata products a store holds; an unreadable or missing store gives none. */
public final class MetadataProductCatalogue {

	private final List<String> keys;
	private final @Nullable StoreFormatException storeFormatProblem;

	private MetadataProductCatalogue(List<String> aKeys, @Nullable StoreFormatException aProblem) {
		keys = aKeys;
		storeFormatProblem = aProblem;
	}

	/** The catalogue of store {@code aStore}, or of the {@code cdisc.metadata.store} / {@code CDISC_METADATA_STORE} one. */
	public static MetadataProductCatalogue configuredFrom(@Nullable String aStore) {
		String store = aStore != null && !aStore.isBlank() ? aStore : System.getProperty("cdisc.metadata.store");
		if (store == null || store.isBlank()) {
			store = System.getenv("CDISC_METADATA_STORE");
		}
		if (store == null || store.isBlank()) {
			return new MetadataProductCatalogue(List.of(), null);
		}
		try (MetadataStore opened = MetadataStore.open(Path.of(store))) {
			return new MetadataProductCatalogue(opened.manifest().products(), null);
		} catch (StoreFormatException ex) {
			return new MetadataProductCatalogue(List.of(), ex);
		} catch (IOException | RuntimeException ex) {
			return new MetadataProductCatalogue(List.of(), null);
		}
	}

	public @Nullable StoreFormatException storeFormatProblem() {
		return storeFormatProblem;
	}

	public Collection<String> keys() {
		return keys;
	}
}
