// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

/** A def:Standard. */
@Getter
@Builder
public class Standard {
	private String oid;
	private String name;
	private String type;
	private String publishingSet;
	private String version;
	private String status;
}
