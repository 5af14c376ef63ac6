// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAlias;

import org.jspecify.annotations.Nullable;

/** An ADaM data structure. */
public record StoredDataStructure(@Nullable String name, @JsonAlias("analysisVariableSets") List<StoredVariableSet> variableSets, @JsonAlias("class") @Nullable String className) {

	public StoredDataStructure {
		variableSets = variableSets == null ? List.of() : List.copyOf(variableSets);
	}
}
