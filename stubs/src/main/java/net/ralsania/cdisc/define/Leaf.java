// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Builder;
import lombok.Getter;

/** A def:leaf (dataset file link). */
@Getter
@Builder
public class Leaf {
	private String id;
	private String href;
	private Title title;
}
