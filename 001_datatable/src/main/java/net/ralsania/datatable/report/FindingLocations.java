package net.ralsania.datatable.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Works out the location columns of a finding from the variable names and values a report gives.
 * A <i>name marker</i> is a variable (such as {@code VARIABLE}) whose value names the column the
 * finding is about.
 */
public final class FindingLocations {

    private FindingLocations() {
    }

    /**
     * The location columns: the marker's value when a name marker is present; otherwise, unless
     * the finding is dataset-wide, the named variables without dataset names and markers, filtered
     * by {@link #filterColumns(List)}.
     */
    public static List<String> columnsFor(final @Nullable FindingScope aScope, final List<String> aVariables,
            final List<String> aValues, final Set<String> aNameMarkers) {
        String marker = markerValue(aVariables, aValues, aNameMarkers);
        if (marker != null) {
            return List.of(marker);
        }
        if (aScope == FindingScope.DATASET) {
            return List.of();
        }
        List<String> tokens = new ArrayList<>(aVariables.size());
        for (String n : aVariables) {
            if (n != null && !n.toUpperCase(Locale.ROOT).contains("DATASET") && !isMarker(n, aNameMarkers)) {
                tokens.add(n);
            }
        }
        return filterColumns(tokens);
    }

    /**
     * The trimmed, non-blank value aligned with the first name marker among {@code aNames}
     * (compared ignoring case), or {@code null} when there is none.
     */
    public static @Nullable String markerValue(final List<String> aNames, final List<String> aValues,
            final Set<String> aNameMarkers) {
        for (int i = 0; i < aNames.size() && i < aValues.size(); i++) {
            String v = aValues.get(i);
            if (isMarker(aNames.get(i), aNameMarkers) && v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return null;
    }

    /**
     * The tokens that can be column names (a letter or {@code _} followed by letters, digits or
     * {@code _}), trimmed, each once, in first-seen order. Engine-internal names such as
     * {@code $count} and expressions are dropped.
     */
    public static List<String> filterColumns(final List<String> aTokens) {
        Set<String> out = new LinkedHashSet<>();
        for (String t : aTokens) {
            if (t == null) {
                continue;
            }
            String s = t.trim();
            if (s.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                out.add(s);
            }
        }
        return List.copyOf(out);
    }

    private static boolean isMarker(final @Nullable String aName, final Set<String> aNameMarkers) {
        if (aName == null) {
            return false;
        }
        for (String m : aNameMarkers) {
            if (m.equalsIgnoreCase(aName.trim())) {
                return true;
            }
        }
        return false;
    }
}
