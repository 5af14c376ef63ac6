// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * One CORE rule as the rule files hold it (property names in any case): {@code Core}, {@code Description},
 * {@code Severity}, {@code Executability}, {@code Scope} ({@code {"Domains": {"Include": [...], "Exclude": [...]}}}),
 * {@code Check} (conditions, see the service) and {@code Outcome} ({@code {"Message"}}).
 */
@Getter
@Setter
public class Rule {
	private @Nullable String id;
	private @Nullable RuleCore core;
	private @Nullable String description;
	private @Nullable String severity;
	private @Nullable String executability;
	private @Nullable JsonNode scope;
	private @Nullable JsonNode check;
	private @Nullable JsonNode outcome;

	/** The CORE id, falling back to {@code id}. */
	public @Nullable String effectiveId() {
		return core != null && core.getId() != null ? core.getId() : id;
	}
}
