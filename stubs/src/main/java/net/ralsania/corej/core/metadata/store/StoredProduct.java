// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.List;

/** A metadata product (implementation guide or model). */
public record StoredProduct(List<StoredClass> classes, List<StoredDataset> datasets, List<StoredDataStructure> dataStructures) {

	public StoredProduct {
		classes = classes == null ? List.of() : List.copyOf(classes);
		datasets = datasets == null ? List.of() : List.copyOf(datasets);
		dataStructures = dataStructures == null ? List.of() : List.copyOf(dataStructures);
	}
}
