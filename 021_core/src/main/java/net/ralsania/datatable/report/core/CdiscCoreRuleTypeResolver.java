package net.ralsania.datatable.report.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.report.FindingRuleType;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a CDISC Core rule id (e.g. {@code CORE-000053}) to its {@link FindingRuleType}
 * classification using an offline index bundled on the classpath.
 *
 * <p>Resolution is two-tiered: the package bucket matching the report's
 * {@code SOURCE} metadata (standard code + version) is consulted first, then a combined
 * all-packages fallback. If neither contains the rule, resolution returns empty.</p>
 */
public final class CdiscCoreRuleTypeResolver
{
    private static final System.Logger LOGGER = System.getLogger(CdiscCoreRuleTypeResolver.class.getName());

    private static final String INDEX_RESOURCE = "/rules/core-rule-types.tsv";

    /**
     * Short standard codes map to their implementation-guide codes after normalisation, so "SDTM"
     * and "SDTMIG" both look up "sdtmig". Codes not listed pass through unchanged.
     */
    private static final Map<String, String> STANDARD_ALIASES = Map.of("sdtm", "sdtmig", "adam", "adamig", "send",
            "sendig", "cdash", "cdashig");

    private static final CdiscCoreRuleTypeResolver INSTANCE = new CdiscCoreRuleTypeResolver();

    /**
     * Written once under the lock in getIndex. It is volatile so the unlocked first read sees a
     * fully built Index.
     */
    private volatile @Nullable Index index;

    CdiscCoreRuleTypeResolver()
    {
        // singleton access via getInstance()
    }

    public static CdiscCoreRuleTypeResolver getInstance()
    {
        return INSTANCE;
    }

    /**
     * Resolves the rule type for a rule id, preferring the report's source package and falling
     * back to the combined index.
     *
     * @param aRuleId rule id; null or blank yields empty
     * @param aStandard standard code from {@code SOURCE} (e.g. {@code SDTMIG}), may be null
     * @param aVersion version from {@code SOURCE} (e.g. {@code V3-4} or {@code 3-4}), may be null
     * @return the rule type, or empty if no index is available or the rule is unknown
     */
    public Optional<FindingRuleType> resolve(String aRuleId, @Nullable String aStandard, @Nullable String aVersion)
    {
        if (aRuleId == null || aRuleId.isBlank())
        {
            return Optional.empty();
        }
        String std = normaliseStandard(aStandard);
        String ver = normaliseVersion(aVersion);
        Index idx = getIndex();
        // A bucket is tried only when both standard and version normalise to non-null. Otherwise
        // only the combined index is consulted.
        if (std != null && ver != null)
        {
            // E.g. ("SDTMIG", "V3-4") and ("sdtm", "3.4.0") both give "sdtmig-3-4".
            String key = std + "-" + ver;
            Map<String, FindingRuleType> perPackage = idx.perPackage.get(key);
            if (perPackage != null)
            {
                // A bucket that exists is authoritative: a rule missing from it yields empty, and
                // the combined index is not consulted.
                return Optional.ofNullable(perPackage.get(aRuleId));
            }
        }
        return Optional.ofNullable(idx.combined.get(aRuleId));
    }

    /**
     * Normalises a standard code to its bucket prefix: {@code SDTMIG}/{@code sdtm} → {@code sdtmig}.
     *
     * @param aStandard raw standard value, may be null
     * @return the bucket prefix, or null if no standard is known
     */
    static @Nullable String normaliseStandard(@Nullable String aStandard)
    {
        if (aStandard == null)
        {
            return null;
        }
        // Case and punctuation are dropped before the alias lookup, so "SDTM-IG" becomes "sdtmig".
        // A value made only of punctuation ends up empty.
        String norm = aStandard.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (norm.isEmpty())
        {
            return null;
        }
        return STANDARD_ALIASES.getOrDefault(norm, norm);
    }

    /**
     * Normalises a version value to the bucket suffix: {@code V3-4}/{@code 3.4}/{@code 3-4-0} → {@code 3-4}.
     *
     * @param aVersion raw version value, may be null
     * @return the bucket suffix, or null if no version is known
     */
    static @Nullable String normaliseVersion(@Nullable String aVersion)
    {
        if (aVersion == null)
        {
            return null;
        }
        String s = aVersion.trim();
        if (s.isEmpty())
        {
            return null;
        }
        if (s.charAt(0) == 'V' || s.charAt(0) == 'v')
        {
            s = s.substring(1);
        }
        s = s.replace('.', '-');
        // strip patch when redundant ("3-4-0"->"3-4", but keep "1-0" for ADaMIG V1-0)
        while (s.endsWith("-0") && s.substring(0, s.length() - 2).contains("-"))
        {
            s = s.substring(0, s.length() - 2);
        }
        // A bare "V" is left empty here and yields null.
        return s.isEmpty() ? null : s;
    }

    /**
     * Loads the index on first use with double-checked locking. A missing resource caches an empty
     * index for good. A read failure throws and leaves the field null, so the next call retries.
     */
    private Index getIndex()
    {
        Index local = index;
        if (local != null)
        {
            return local;
        }
        synchronized (this)
        {
            local = index;
            if (local == null)
            {
                local = loadIndex();
                index = local;
            }
            return local;
        }
    }

    private static Index loadIndex()
    {
        return parseIndex(CdiscCoreRuleTypeResolver.class.getResourceAsStream(INDEX_RESOURCE));
    }

    /**
     * Parses a TSV index from a stream. Accepts a null stream (missing resource) and returns an
     * empty index with a warning. Lines starting with {@code #} and empty lines are ignored.
     *
     * @param aStream the TSV stream, may be null
     * @return parsed index
     */
    static Index parseIndex(@Nullable InputStream aStream)
    {
        Map<String, Map<String, FindingRuleType>> perPackage = new HashMap<>();
        Map<String, FindingRuleType> combined = new LinkedHashMap<>();
        // try-with-resources accepts a null resource and skips closing it, so the null check can
        // sit inside.
        try (InputStream is = aStream)
        {
            if (is == null)
            {
                LOGGER.log(System.Logger.Level.WARNING,
                        () -> "Rule-type index not on classpath: " + INDEX_RESOURCE);
                return Index.empty();
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8)))
            {
                String line;
                int lineNumber = 0;
                while ((line = reader.readLine()) != null)
                {
                    lineNumber++;
                    // Only a '#' in the first column marks a comment. An indented '#' or a
                    // whitespace-only line is treated as data and fails the column check unless it
                    // has exactly two tabs.
                    if (line.isEmpty() || line.charAt(0) == '#')
                    {
                        continue;
                    }
                    // Limit -1 keeps trailing empty columns. "a\tb\t" counts as 3 columns with an
                    // empty type, which valueOf rejects. A trailing tab after the type makes 4
                    // columns, and the line is skipped.
                    String[] cols = line.split("\t", -1);
                    if (cols.length != 3)
                    {
                        final int ln = lineNumber;
                        LOGGER.log(System.Logger.Level.WARNING,
                                () -> INDEX_RESOURCE + ":" + ln + ": expected 3 tab-separated columns, got "
                                        + cols.length);
                        continue;
                    }
                    String packageKey = cols[0];
                    String coreId = cols[1];
                    FindingRuleType type = parseFindingRuleType(cols[2], lineNumber);
                    if (type == null)
                    {
                        continue;
                    }
                    perPackage.computeIfAbsent(packageKey, k -> new HashMap<>()).put(coreId, type);

                    // also index by the normalised stdver alias so the caller can look up
                    // by (standard, version) without knowing the family prefix
                    String alias = stdVerAlias(packageKey);
                    if (alias != null)
                    {
                        // putIfAbsent: when several packages share an alias, e.g. "cdisc-sdtm-3-4"
                        // and "fda-sdtm-3-4", the first line in file order wins for that alias.
                        perPackage.computeIfAbsent(alias, k -> new HashMap<>()).putIfAbsent(coreId, type);
                    }
                    // The combined index also keeps the first type seen per rule across all
                    // packages. A differing later type is only logged.
                    FindingRuleType prev = combined.putIfAbsent(coreId, type);
                    if (prev != null && prev != type)
                    {
                        final FindingRuleType kept = prev;
                        final FindingRuleType ignored = type;
                        LOGGER.log(System.Logger.Level.INFO,
                                () -> "Rule-type collision for " + coreId + " in package "
                                        + packageKey + ": kept " + kept + ", ignored " + ignored);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            LOGGER.log(System.Logger.Level.WARNING, () -> "Failed to read " + INDEX_RESOURCE, ex);
            throw new UncheckedIOException(ex);
        }
        // Each bucket is wrapped read-only, and the mutable maps never leave this method, so the
        // Index cannot change after parsing.
        Map<String, Map<String, FindingRuleType>> immutablePerPackage = new HashMap<>();
        perPackage.forEach((k, v) -> immutablePerPackage.put(k, Collections.unmodifiableMap(v)));
        return new Index(Collections.unmodifiableMap(immutablePerPackage),
                Collections.unmodifiableMap(combined));
    }

    /**
     * Known CDISC-library family prefixes that appear in bucket keys. These are stripped when
     * deriving the normalised stdver alias so the caller (who knows {@code standard} and
     * {@code version} but not the family) can look up the right bucket.
     */
    static final Set<String> KNOWN_FAMILIES = Set.of("cdisc", "core", "draft", "fda", "pmda");

    /**
     * Derives a normalised {@code stdver} alias from a bucket key by stripping a leading family
     * prefix (if present) and collapsing to {@code std-ver} form.
     * E.g. {@code "cdisc-sdtm-3-4"} → {@code "sdtmig-3-4"}, {@code "fda-sdtm-3-4-0"} → {@code "sdtmig-3-4"},
     * {@code "cdisc-adamig-1-0"} → {@code "adamig-1-0"}. Returns null if the key does not
     * decompose into a standard + version.
     *
     * @param aPackageKey bucket key, e.g. {@code cdisc-sdtm-3-4}
     * @return the normalised alias, or null
     */
    static @Nullable String stdVerAlias(String aPackageKey)
    {
        // Limit 0 drops trailing empty tokens: "cdisc-sdtm-3-4" gives [cdisc, sdtm, 3, 4].
        String[] tokens = aPackageKey.split("-", 0);
        // strip a leading family prefix if the first token is a known family
        int start = (tokens.length > 0 && KNOWN_FAMILIES.contains(tokens[0].toLowerCase(Locale.ROOT))) ? 1 : 0;

        // find the version start (first all-digit token after the family prefix)
        int versionStart = -1;
        for (int i = start; i < tokens.length; i++)
        {
            String token = tokens[i];
            if (!token.isEmpty() && token.chars().allMatch(Character::isDigit))
            {
                versionStart = i;
                break;
            }
        }
        // Covers keys with no all-digit token ("cdisc-sdtm") and keys whose first token after the
        // family is already numeric ("cdisc-3-4"). Neither has a standard part.
        if (versionStart <= start)
        {
            return null;
        }
        StringBuilder std = new StringBuilder();
        // Standard tokens are lowercased, reduced to letters and digits, and joined with no
        // separator, matching normaliseStandard: "cdisc-sdtm-ig-3-4" gives "sdtmig-3-4".
        for (int i = start; i < versionStart; i++)
        {
            std.append(tokens[i].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
        }
        StringBuilder ver = new StringBuilder();
        // Version tokens are joined and then passed through normaliseVersion, and the standard
        // through normaliseStandard, as lookup does, so "fda-sdtm-3-4-0" yields "sdtmig-3-4".
        for (int i = versionStart; i < tokens.length; i++)
        {
            if (ver.length() > 0)
            {
                ver.append('-');
            }
            ver.append(tokens[i]);
        }
        // The alias also differs from the key when the standard part was lowercased or merged
        // without a family, e.g. "SDTM-IG-3-4" gives "sdtmig-3-4".
        String alias = normaliseStandard(std.toString()) + "-" + normaliseVersion(ver.toString());
        // only useful if it differs from the original key (i.e. we actually stripped a family)
        return alias.equals(aPackageKey) ? null : alias;
    }

    /**
     * Maps a raw rule-type string (as written in the index) to a {@link FindingRuleType}.
     * Returns null (and logs a warning) if the value is not a {@link FindingRuleType} constant.
     *
     * @param aRawValue raw enum name from the index
     * @param aLineNumber line number, for diagnostics
     * @return the parsed type, or null if invalid
     */
    static @Nullable FindingRuleType parseFindingRuleType(String aRawValue, int aLineNumber)
    {
        try
        {
            // valueOf needs the exact constant name, so a difference in case or surrounding spaces
            // makes it fail.
            return FindingRuleType.valueOf(aRawValue);
        }
        catch (IllegalArgumentException e)
        {
            LOGGER.log(System.Logger.Level.WARNING, () -> INDEX_RESOURCE + ":" + aLineNumber
                    + ": unknown FindingRuleType '" + aRawValue + "'");
            return null;
        }
    }

    record Index(Map<String, Map<String, FindingRuleType>> perPackage,
            Map<String, FindingRuleType> combined)
    {
        static Index empty()
        {
            return new Index(Map.of(), Map.of());
        }
    }
}
