// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A RangeCheck of a where clause; {@code itemOID} is its def:ItemOID. */
@Getter
@Builder
public class RangeCheck {
	private String comparator;
	private String softHard;
	private String itemOID;
	private List<CheckValue> checkValues;
}
