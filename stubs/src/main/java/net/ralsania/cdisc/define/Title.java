// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Getter;
import lombok.Setter;

/** The def:title of a leaf. */
@Getter
@Setter
public class Title {
	private String value;
}
