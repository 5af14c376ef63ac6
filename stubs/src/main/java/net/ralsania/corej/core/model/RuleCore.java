// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.model;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/** A rule's CORE block: {@code {"Id", "Version", "Status"}}. */
@Getter
@Setter
public class RuleCore {
	private @Nullable String id;
	private @Nullable String version;
}
