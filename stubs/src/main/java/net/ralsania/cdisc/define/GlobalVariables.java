// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

/** The GlobalVariables of a Study. */
@Getter
@Builder
public class GlobalVariables {
	private String studyName;
	private String studyDescription;
	private String protocolName;
}
