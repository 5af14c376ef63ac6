// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The Decode of a CodeListItem. */
@Getter
@Setter
public class Decode {
	private List<TranslatedText> translatedTexts;
}
