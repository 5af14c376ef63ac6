// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A variable or value-level item; {@code origin} is a bare origin type and {@code originElement} the def:Origin,
 * {@code comment} the resolved def:CommentDef of {@code commentOID}, {@code label} the text of its Description. */
@Getter
@Builder(toBuilder = true)
public class ItemDef {
	private String oid;
	private String name;
	private String dataType;
	private Integer length;
	private Integer significantDigits;
	private String sasFieldName;
	private String displayFormat;
	private String commentOID;
	private String origin;
	private String standardOID;
	private String label;
	private Description description;
	private CodeListRef codeListRef;
	private ValueListRef valueListRef;
	private Origin originElement;
	private List<Alias> aliases;
	private CommentDef comment;
}
