// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

/** A reference to an external dictionary. */
@Getter
@Builder
public class ExternalCodeList {
	private String dictionary;
	private String version;
}
