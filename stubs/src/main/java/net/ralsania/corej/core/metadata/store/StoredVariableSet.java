// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAlias;

/** A variable set of an ADaM data structure. */
public record StoredVariableSet(@JsonAlias("analysisVariables") List<StoredVariable> variables) {

	public StoredVariableSet {
		variables = variables == null ? List.of() : List.copyOf(variables);
	}
}
