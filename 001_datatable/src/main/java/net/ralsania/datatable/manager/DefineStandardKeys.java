package net.ralsania.datatable.manager;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Read-side name mapping for standards: the <code>standards/</code> library keys a
 * metadata version is stored under, translated into the standard names used in Define.xml,
 * including flavored IGs (SDTMIG-AP, SENDIG-DART, ...).
 */
public final class DefineStandardKeys
{
	/** An IG standard as declared in Define.xml: name plus dotted version segments. */
	public record IgStandard(String name, String version)
	{
		// empty
	}

	/** {@code standards/sdtmig/3-2}, {@code standards/sdtmig/ap-1-0}, {@code standards/sendig/ar-1-0} ... */
	private static final Pattern IG_KEY = Pattern.compile("standards/(sdtmig|sendig)/([^/]+)"); //$NON-NLS-1$

	/** {@code standards/adam/adamig-1-1}. */
	private static final Pattern ADAMIG_KEY = Pattern.compile("standards/adam/adamig-([0-9-]+)"); //$NON-NLS-1$

	/**
	 * Variant prefixes are looked up in the lower-cased key, so these map keys must stay lower
	 * case.
	 */
	private static final Map<String, String> SDTMIG_VARIANTS = Map.of("ap", "SDTMIG-AP", "md", "SDTMIG-MD"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Map<String, String> SENDIG_VARIANTS = Map.of("ar", "SENDIG-AR", "dart", "SENDIG-DART"); //$NON-NLS-1$ //$NON-NLS-2$

	private DefineStandardKeys()
	{
		// empty
	}

	/**
	 * Parses {@code aProductKey}.
	 *
	 * @param aProductKey a standards product key
	 * @return the standard, or {@code null} for keys that are not an IG standard
	 */
	public static @Nullable IgStandard igStandard(String aProductKey)
	{
		// The key is trimmed and lower-cased first so that the lower-case patterns match keys
		// written in any case.
		String key = aProductKey.trim().toLowerCase(Locale.ROOT);
		Matcher adam = ADAMIG_KEY.matcher(key);
		// ADaM keys are checked first. E.g. standards/adam/adamig-1-1 gives ADaMIG 1.1.
		if (adam.matches())
		{
			return new IgStandard("ADaMIG", dotted(adam.group(1))); //$NON-NLS-1$
		}
		Matcher ig = IG_KEY.matcher(key);
		if (!ig.matches())
		{
			return null;
		}
		String family = ig.group(1);
		String segment = ig.group(2);
		Map<String, String> variants = "sdtmig".equals(family) ? SDTMIG_VARIANTS : SENDIG_VARIANTS; //$NON-NLS-1$
		// A flavored segment "<variant>-<version>" (ap-1-0) maps to the flavored name; only
		// a known variant prefix counts, otherwise the segment is read as a plain version.
		int dash = segment.indexOf('-');
		// dash > 0 requires a non-empty prefix. A segment that starts with a dash goes on to the
		// plain-version check.
		if (dash > 0)
		{
			String name = variants.get(segment.substring(0, dash));
			if (name != null)
			{
				// E.g. ap-1-0 under sdtmig gives SDTMIG-AP 1.0.
				return new IgStandard(name, dotted(segment.substring(dash + 1)));
			}
		}
		// E.g. standards/sdtmig/3-2 gives SDTMIG 3.2. An unknown prefix such as xx-1-0 fails this
		// check and yields null.
		if (!segment.matches("[0-9-]+")) //$NON-NLS-1$
		{
			return null; // not a version at all
		}
		return new IgStandard(family.toUpperCase(Locale.ROOT), dotted(segment));
	}

	/** Whether {@code aProductKey} names an IG standard that can be declared in Define.xml. */
	public static boolean isDeclarableIg(String aProductKey)
	{
		return igStandard(aProductKey) != null;
	}

	/**
	 * Turns a key-form version into dotted form, e.g. 3-1-2 becomes 3.1.2.
	 */
	private static String dotted(String aVersion)
	{
		return aVersion.replace('-', '.');
	}
}
