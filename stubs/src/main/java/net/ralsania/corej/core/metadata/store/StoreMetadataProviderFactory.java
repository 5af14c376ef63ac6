// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.ralsania.corej.core.exec.MetadataProvider;
import net.ralsania.corej.core.metadata.CdiscDomainResolver;

/**
 * Model walks over a metadata store. The walk of an SDTM-based guide takes the class whose datasets hold the dataset's
 * domain and answers that class's variables, plus those of a {@code General Observations} class for the other classes.
 */
public final class StoreMetadataProviderFactory {

	private final MetadataStore store;

	public StoreMetadataProviderFactory(MetadataStore aStore) {
		store = aStore;
	}

	/** The walk of guide {@code standards/<aStandard>/<aVersion>}; empty when the store lacks it. */
	public Optional<MetadataProvider> forSdtm(String aStandard, String aVersion, List<?> aExtraProducts) {
		return store.product("standards/" + aStandard + "/" + aVersion).map(product -> (head, datasets) -> {
			String domain = CdiscDomainResolver.cdiscDomainOf(head);
			StoredClass general = null;
			StoredClass own = null;
			for (StoredClass c : product.classes()) {
				if ("General Observations".equalsIgnoreCase(c.name())) {
					general = c;
				} else if (own == null && c.datasets().stream().anyMatch(d -> domain.equalsIgnoreCase(d.name()))) {
					own = c;
				}
			}
			List<String> out = new ArrayList<>();
			if (own != null) {
				for (StoredClass c : general != null ? List.of(general, own) : List.of(own)) {
					c.variables().stream().filter(v -> v.name() != null).forEach(v -> out.add(v.name().replace("--", domain)));
				}
			}
			return out;
		});
	}
}
