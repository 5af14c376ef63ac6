// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** Product keys of the metadata store ({@code standards/<standard>/<version>}). */
public final class MetadataProductKeys {

	private static final Pattern SDTM_BASED = Pattern.compile("standards/(sdtmig|sendig[a-z-]*)/([0-9][0-9-]*)");

	private MetadataProductKeys() {
	}

	/** The SDTM-model guide a key names, or {@code null} for other products. */
	public static @Nullable SdtmLoader sdtmLoaderOf(@Nullable String aKey) {
		Matcher m = aKey == null ? null : SDTM_BASED.matcher(aKey.trim().toLowerCase(Locale.ROOT));
		return m != null && m.matches() ? new SdtmLoader(m.group(1), m.group(2)) : null;
	}

	/** A guide built on the SDTM model. */
	public record SdtmLoader(String standard, String version) {
	}
}
