// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A MetaDataVersion with its Define-XML definitions. */
@Getter
@Builder
public class MetaDataVersion {
	private String oid;
	private String name;
	private String defineVersion;
	/** def:StandardName and def:StandardVersion of Define-XML 2.0 */
	private String standardName;
	private String standardVersion;
	private Standards standards;
	private List<ValueListDef> valueListDefs;
	private List<WhereClauseDef> whereClauseDefs;
	private List<ItemGroupDef> itemGroupDefs;
	private List<ItemDef> itemDefs;
	private List<CodeList> codeLists;
	private List<CommentDef> commentDefs;
}
