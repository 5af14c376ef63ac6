// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A CodeList. */
@Getter
@Builder(toBuilder = true)
public class CodeList {
	private String oid;
	private String name;
	private String dataType;
	private String standardOID;
	private String isNonStandard;
	private String sasFormatName;
	private String commentOID;
	private Description description;
	private List<CodeListItem> codeListItems;
	private List<EnumeratedItem> enumeratedItems;
	private ExternalCodeList externalCodeList;
	private List<Alias> aliases;
}
