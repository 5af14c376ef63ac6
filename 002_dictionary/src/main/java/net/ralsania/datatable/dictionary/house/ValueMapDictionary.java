package net.ralsania.datatable.dictionary.house;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An installed terminology dictionary held as value maps: per level the member keys
 * (upper-cased, so membership ignores case), per level the code-to-label decodes, and the
 * code-term pair registries of house format 1.
 */
public final class ValueMapDictionary {

    /**
     * The {@code pairs} registries of house format 1: MedDRA code to term, per level. Other
     * registries are skipped on reading.
     */
    public static final Set<String> V1_REGISTRY_NAMES = Set.of("SOCCD_SOC", "HLGTCD_HLGT", "HLTCD_HLT",
            "PTCD_PT", "LLTCD_LLT");

    /** Which part of a house file is kept. */
    public enum Profile {
        /** Levels, decodes and the v1 registries, as formatting a column needs them. */
        FORMAT
    }

    /** The release a dictionary was built from; {@link #NONE} when its file declares none. */
    public record Provenance(@Nullable String version) {

        public static final Provenance NONE = new Provenance(null);
    }

    /** The header fields of a loaded dictionary; {@code name} falls back to the file name. */
    public record Header(String type, String name, Provenance provenance, @Nullable String source,
            @Nullable String retrieved, int houseFormat) {
    }

    private final Header header;
    private final Map<String, Map<String, String>> levels;
    private final Map<String, Map<String, String>> pairs;
    private final Map<String, Map<String, String>> decodes;
    /** Whether content outside the profile (hierarchy, attributes, newer registries) was skipped. */
    private final boolean skippedContent;

    private ValueMapDictionary(Header aHeader, Map<String, Map<String, String>> aLevels,
            Map<String, Map<String, String>> aPairs, Map<String, Map<String, String>> aDecodes,
            boolean aSkippedContent) {
        header = aHeader;
        levels = aLevels;
        pairs = aPairs;
        decodes = aDecodes;
        skippedContent = aSkippedContent;
    }

    /** The {@link Profile#FORMAT} subset of a house file, as {@link HouseDictionaryReader} reads it. */
    public static ValueMapDictionary formatSubset(Header aHeader, Map<String, Map<String, String>> aLevels,
            Map<String, Map<String, String>> aPairs, Map<String, Map<String, String>> aDecodes,
            boolean aSkippedContent) {
        return new ValueMapDictionary(aHeader, aLevels, aPairs, aDecodes, aSkippedContent);
    }

    /** The type the file declares, {@code ""} when it declares none. */
    public String getType() {
        return header.type();
    }

    public @Nullable String getVersion() {
        return header.provenance().version();
    }

    public int houseFormat() {
        return header.houseFormat();
    }

    /** True when some level, decode or pair registry holds an entry. */
    public boolean hasContent() {
        return anyEntry(levels) || anyEntry(decodes) || anyEntry(pairs);
    }

    private static boolean anyEntry(Map<String, Map<String, String>> aMaps) {
        return aMaps.values().stream().anyMatch(m -> !m.isEmpty());
    }

    public boolean hasLevel(String aLevel) {
        return levels.containsKey(aLevel);
    }

    /** True when the level carries display labels. */
    public boolean decodes(String aLevel) {
        Map<String, String> labels = decodes.get(aLevel);
        return labels != null && !labels.isEmpty();
    }

    /** The label of {@code aKey} at the level, or {@code null}. */
    public @Nullable String decode(String aLevel, String aKey) {
        Map<String, String> labels = decodes.get(aLevel);
        return labels == null ? null : labels.get(aKey);
    }

    /** True when {@code aKey} is a member of the level, ignoring case. */
    public boolean isMember(String aLevel, String aKey) {
        Map<String, String> members = levels.get(aLevel);
        return members != null && members.containsKey(aKey.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "ValueMapDictionary(" + header.name() + " " + getVersion() + ", levels " + levels.keySet()
                + (skippedContent ? ", subset" : "") + ")";
    }
}
