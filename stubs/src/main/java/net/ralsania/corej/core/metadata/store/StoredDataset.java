// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAlias;

import org.jspecify.annotations.Nullable;

/** A dataset a product defines. */
public record StoredDataset(@Nullable String name, @JsonAlias("datasetVariables") List<StoredVariable> variables) {

	public StoredDataset {
		variables = variables == null ? List.of() : List.copyOf(variables);
	}
}
