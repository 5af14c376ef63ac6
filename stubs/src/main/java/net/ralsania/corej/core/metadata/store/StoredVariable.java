// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAlias;

import org.jspecify.annotations.Nullable;

/** A variable of a dataset, structure or class, with the submission values of its codelists. */
public record StoredVariable(@Nullable String name, @JsonAlias("codelists") List<String> codelistSubmissionValues) {

	public StoredVariable {
		codelistSubmissionValues = codelistSubmissionValues == null ? List.of() : List.copyOf(codelistSubmissionValues);
	}
}
