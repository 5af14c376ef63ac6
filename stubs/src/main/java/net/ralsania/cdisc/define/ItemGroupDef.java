// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A dataset (ItemGroupDef); {@code clazz} is its def:Class, {@code label} the text of its Description. */
@Getter
@Builder(toBuilder = true)
public class ItemGroupDef {
	private String oid;
	private String name;
	private String domain;
	private String sasDatasetName;
	private String repeating;
	private String purpose;
	private String structure;
	private String clazz;
	private String archiveLocationID;
	private String standardOID;
	private String isNonStandard;
	private String label;
	private Description description;
	private List<ItemRef> itemRefs;
	private Leaf leaf;

	/** @return the class of the dataset (def:Class), or null */
	public String getEffectiveClassName() {
		return clazz;
	}
}
