// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.rule;

import java.nio.file.Path;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Locates the Define-XML rule corpus. */
public final class RuleRepository {

	private RuleRepository() {
	}

	/** The first of: the explicit directory, the environment value, the system-property value (blank ones skipped). */
	public static Optional<Path> resolveRulesDir(@Nullable Path aExplicit, @Nullable String aEnvValue, @Nullable String aPropertyValue) {
		if (aExplicit != null) {
			return Optional.of(aExplicit);
		}
		for (String v : new String[] { aEnvValue, aPropertyValue }) {
			if (v != null && !v.isBlank()) {
				return Optional.of(Path.of(v.trim()));
			}
		}
		return Optional.empty();
	}
}
