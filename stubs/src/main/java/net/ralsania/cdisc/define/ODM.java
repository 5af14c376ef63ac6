// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** The ODM root of a define.xml (ODM 1.3.2); every field may be null. */
@Getter
@Builder
public class ODM {
	private String fileOID;
	private String fileType;
	private String odmVersion;
	private String creationDateTime;
	private String sourceSystem;
	private List<Study> studies;
}
