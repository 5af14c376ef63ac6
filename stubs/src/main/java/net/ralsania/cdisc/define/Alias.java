// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

/** An Alias (e.g. context nci:ExtCodeID). */
@Getter
@Builder
public class Alias {
	private String context;
	private String name;
}
