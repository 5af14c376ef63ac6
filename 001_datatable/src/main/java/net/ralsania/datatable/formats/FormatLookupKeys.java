package net.ralsania.datatable.formats;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Candidate catalog keys for a column display format.
 */
public final class FormatLookupKeys {
    private FormatLookupKeys() {}

    /**
     * @param aDisplayFormat the raw display format, may be <code>null</code>
     * @return the candidate lookup keys: the parsed base name, the upper-cased format, and the
     *    format without its trailing period; empty for <code>null</code>.
     */
    public static List<String> candidateKeys( @Nullable String aDisplayFormat ) {
        if (aDisplayFormat == null) {
            return List.of();
        }
        // Stripping and upper-casing with Locale.ROOT make keys independent of case and
        // surrounding whitespace.
        String key = aDisplayFormat.strip().toUpperCase(Locale.ROOT);
        // Insertion order is the lookup priority, and duplicates collapse: "date9." gives [DATE,
        // DATE9., DATE9], while "DATE" gives just [DATE].
        Set<String> keys = new LinkedHashSet<>(4);
        // the base name without width and decimals
        FormatSpec fs = FormatSpec.getFormatSpec( key );
        if (fs != null) {
            addCandidate(keys, fs.getName());
        }
        // the whole upper-cased format
        addCandidate(keys, key);
        if (key.endsWith(".")) {
            // the format without its trailing period
            addCandidate(keys, key.substring(0, key.length() - 1));
        }
        return List.copyOf(keys);
    }

    private static void addCandidate( Set<String> aKeys, String aKey ) {
        // skip empty keys and a lone "$"
        if (!aKey.isEmpty() && !"$".equals(aKey)) {
            aKeys.add(aKey);
        }
    }
}
