// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A def:ValueListDef. */
@Getter
@Builder
public class ValueListDef {
	private String oid;
	private List<ItemRef> itemRefs;
}
