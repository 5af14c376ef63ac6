// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A decoded CodeListItem. */
@Getter
@Builder(toBuilder = true)
public class CodeListItem {
	private String codedValue;
	private String extendedValue;
	private Decode decode;
	private List<Alias> aliases;
}
