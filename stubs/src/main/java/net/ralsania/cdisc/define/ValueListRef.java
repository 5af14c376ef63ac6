// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

/** A def:ValueListRef. */
@Getter
@Builder
public class ValueListRef {
	private String valueListOID;
}
