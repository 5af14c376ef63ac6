// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A Description: either a single value and language, or a list of translated texts. */
@Getter
@Setter
public class Description {
	private String value;
	private String lang;
	private List<TranslatedText> translatedTexts;
}
