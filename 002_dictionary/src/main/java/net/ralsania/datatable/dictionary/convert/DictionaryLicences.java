package net.ralsania.datatable.dictionary.convert;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The licence terms of the dictionaries that come under their owner's terms: LOINC (free
 * loinc.org account) and MedDRA, WHODrug and SNOMED CT (the user's own licence). None of them is
 * downloaded; each installs only from a folder the user gives, and its notice is stored with it.
 */
public final class DictionaryLicences {

	/** Names (lower-case globs) of the licence files copied from a distribution beside its dictionary. */
	private static final List<String> LICENCE_FILES = List.of("*licen[cs]e*", "*copyright*", "*notice*",
			"*terms*of*use*");

	private DictionaryLicences() {
	}

	/** The notice shown before the type installs and stored with it; {@code null} for a type without terms. */
	public static @Nullable String noticeFor(String aType) {
		return switch (aType.toLowerCase(Locale.ROOT)) {
			case "loinc" -> "LOINC® is copyright © Regenstrief Institute, Inc. and the Logical Observation "
					+ "Identifiers Names and Codes (LOINC) Committee. It is available at no cost under the "
					+ "licence at https://loinc.org/license/, downloaded by you with your loinc.org account. "
					+ "Installing it here accepts those terms.";
			case "meddra" -> "MedDRA® is a registered trademark of ICH. It is used under your own MedDRA "
					+ "subscription (MSSO/JMO); install only a release your subscription covers. The installed "
					+ "files stay in your dictionary store and must not be passed on.";
			case "whodrug" -> "WHODrug Global is copyright © Uppsala Monitoring Centre. It is used under your "
					+ "own WHODrug licence; install only a release your licence covers. The installed files stay "
					+ "in your dictionary store and must not be passed on.";
			case "snomed" -> "SNOMED CT® is copyright © SNOMED International. It is used under your own "
					+ "SNOMED CT Affiliate Licence (or your country's membership); install only an edition your "
					+ "licence covers. The installed files stay in your dictionary store and must not be passed on.";
			default -> null;
		};
	}

	/** The licence files of the type's distribution that are kept beside its installed dictionary. */
	public static List<String> extraFilesFor(String aType) {
		return noticeFor(aType) != null ? LICENCE_FILES : List.of();
	}
}
