// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Getter;
import lombok.Setter;

/** A CheckValue of a RangeCheck. */
@Getter
@Setter
public class CheckValue {
	private String value;
}
