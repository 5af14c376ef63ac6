// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** An ItemRef of an ItemGroupDef or ValueListDef. */
@Getter
@Builder
public class ItemRef {
	private String itemOID;
	private Integer orderNumber;
	private String mandatory;
	private Integer keySequence;
	private String methodOID;
	private String role;
	private String roleCodeListOID;
	private String hasNoData;
	private String isNonStandard;
	private List<WhereClauseRef> whereClauseRefs;
}
