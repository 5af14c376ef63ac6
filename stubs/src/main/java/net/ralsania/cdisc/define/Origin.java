// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

/** A def:Origin. */
@Getter
@Builder
public class Origin {
	private String type;
	private String source;
}
