// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAlias;

import org.jspecify.annotations.Nullable;

/** A class of a product: its model variables ({@code --} standing for the domain prefix) and its datasets. */
public record StoredClass(@Nullable String name, @JsonAlias("classVariables") List<StoredVariable> variables, List<StoredDataset> datasets) {

	public StoredClass {
		variables = variables == null ? List.of() : List.copyOf(variables);
		datasets = datasets == null ? List.of() : List.copyOf(datasets);
	}
}
