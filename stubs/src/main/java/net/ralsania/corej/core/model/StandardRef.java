// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.model;

import java.util.Locale;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.jspecify.annotations.Nullable;

/** A standard a rule package declares: its product id (e.g. {@code sdtmig/3-4}) and the role it plays. */
public record StandardRef(String id, Role role) {

	public StandardRef {
		id = id == null ? "" : id;
		role = role == null ? Role.OTHER : role;
	}

	public enum Role {
		IG, MODEL, CT, OTHER;

		/** The name as the manifest spells it. */
		public String wireName() {
			return name().toLowerCase(Locale.ROOT);
		}

		@JsonCreator
		public static Role of(@Nullable String aName) {
			for (Role r : values()) {
				if (r.name().equalsIgnoreCase(aName)) {
					return r;
				}
			}
			return OTHER;
		}
	}
}
