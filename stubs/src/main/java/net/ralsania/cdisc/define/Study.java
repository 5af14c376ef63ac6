// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** An ODM Study. */
@Getter
@Builder
public class Study {
	private String oid;
	private GlobalVariables globalVariables;
	private List<MetaDataVersion> metaDataVersions;
}
