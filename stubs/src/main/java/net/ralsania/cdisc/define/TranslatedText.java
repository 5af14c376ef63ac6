// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import lombok.Getter;
import lombok.Setter;

/** A TranslatedText with its xml:lang. */
@Getter
@Setter
public class TranslatedText {
	private String value;
	private String lang;
}
