// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/** A parsed define.xml ({@link #getOdm()}) with lookups over all its MetaDataVersions; see {@link DefineCache}. */
public final class DefineSupport {

	@Getter
	private final ODM odm;

	DefineSupport(ODM aOdm) {
		odm = aOdm;
	}

	public List<CodeList> getCodeLists() {
		return all(MetaDataVersion::getCodeLists);
	}

	public List<Standard> getStandards() {
		return all(m -> m.getStandards() == null ? null : m.getStandards().getStandards());
	}

	public List<CommentDef> getCommentDefs() {
		return all(MetaDataVersion::getCommentDefs);
	}

	/** @return the text of the codelist's Description, or null */
	public static @Nullable String getDescriptionString(CodeList aCodeList) {
		return text(aCodeList.getDescription());
	}

	/** @return the text of the comment's Description, or null */
	public static @Nullable String getDescriptionString(CommentDef aComment) {
		return text(aComment.getDescription());
	}

	/** The text of a Description: its value, else its English (or language-less) translated text, else the first one. */
	static @Nullable String text(@Nullable Description aDesc) {
		if (aDesc == null) {
			return null;
		}
		if (aDesc.getValue() != null) {
			return aDesc.getValue();
		}
		List<TranslatedText> texts = list(aDesc.getTranslatedTexts());
		return texts.stream().filter(t -> t.getLang() == null || t.getLang().startsWith("en")).findFirst()
				.or(() -> texts.stream().findFirst()).map(TranslatedText::getValue).orElse(null);
	}

	static <T> List<T> list(@Nullable List<T> aList) {
		return aList == null ? List.of() : aList;
	}

	private <T> List<T> all(Function<MetaDataVersion, @Nullable List<T>> aPart) {
		return list(odm.getStudies()).stream().flatMap(s -> list(s.getMetaDataVersions()).stream())
				.flatMap(m -> list(aPart.apply(m)).stream()).filter(Objects::nonNull).toList();
	}
}
