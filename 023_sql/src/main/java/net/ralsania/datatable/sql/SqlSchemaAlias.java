package net.ralsania.datatable.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/*
 * Derives an SQL schema alias for every data-table library in a batch such that
 * all aliases are distinct as whole strings.
 *
 * <p>Each library is named after its sanitised raw name. Two different raw
 * names can sanitise to the same letters - the collision this class resolves,
 * e.g. {@code A.RALSANIA} and {@code A_RALSANIA} both sanitise to {@code A_RALSANIA}.
 *
 * <p><b>No alias change for a unique sanitised name.</b> The first library to sanitise to
 * a given name keeps it verbatim, so every library that had a unique
 * sanitised name is named exactly as its sanitised name.
 *
 * <p><b>Minimal shifting.</b> A library only changes alias when an earlier
 * library already holds its sanitised name; it then gets the first free
 * {@code _n} suffix (for example {@code A_RALSANIA_2}, {@code A_RALSANIA_3}).
 */
public final class SqlSchemaAlias {

    private SqlSchemaAlias() {
    }

    /// Sanitises one raw library name into a schema alias.
    ///
    /// Allowed characters are ASCII letters, digits and `_`: every character
    /// outside that set becomes an underscore, so `(`, `)`, `.` and the like can never reach a
    /// schema name. Letters are upper-cased. A name that would otherwise
    /// begin with a digit is prefixed with `LIB_`, since SQL identifiers may
    /// not start with one. A `null` or empty name becomes `LIB_1`.
    public static String sanitise(@Nullable String aRawName) {
        // Several null or empty names all sanitise to LIB_1, so deriveAll suffixes the later ones
        // as LIB_1_2 and onward.
        if (aRawName == null || aRawName.isEmpty())
            return "LIB_1";

        StringBuilder sb = new StringBuilder(aRawName.length());
        for (int i = 0; i < aRawName.length(); i++)
        {
            char c = aRawName.charAt(i);
            boolean allowed =
                c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_';
            // Only ASCII letters change case; each input character yields exactly one output
            // character.
            sb.append(allowed ? Character.toUpperCase(c) : '_');
        }
        // A leading digit gets the prefix, e.g. 9LIVES becomes LIB_9LIVES.
        if (sb.isEmpty() || sb.charAt(0) >= '0' && sb.charAt(0) <= '9')
            sb.insert(0, "LIB_");

        return sb.toString();
    }

    /**
     * Derives one alias for each entry of {@code aRawNames}, in the same order
     * (index-aligned), such that the returned aliases are pairwise distinct as whole strings.
     *
     * <p>Each library first takes its plain {@link #sanitise} base. Those bases
     * are processed in order: the first library to use a base keeps it verbatim,
     * and a later library whose base is already taken is renamed to the first
     * free {@code base_n} (smallest {@code n >= 2}), skipping any candidate that
     * already equals either an earlier assigned alias or some raw sanitised name.
     *
     * @param aRawNames the inputs to name, one per library, in order
     *
     * @return index-aligned distinct aliases
     */
    public static List<String> deriveAll(List<String> aRawNames) {
        List<String> bases = new ArrayList<>(aRawNames.size());
        // Reserving every base keeps a suffix from taking another library's own name: for bases
        // A_RALSANIA, A_RALSANIA, A_RALSANIA_2 the second gets A_RALSANIA_3 and the third keeps A_RALSANIA_2.
        Set<String> reserved = new HashSet<>(); // all raw sanitised names

        for (String raw : aRawNames)
        {
            String base = sanitise(raw);
            bases.add(base);
            reserved.add(base);
        }

        List<String> out = new ArrayList<>(aRawNames.size());
        Set<String> assigned = new HashSet<>(); // aliases already handed out

        for (String base : bases)
        {
            // A suffix never equals a reserved base, so this add fails only for a base repeated
            // earlier in the list.
            if (assigned.add(base))
            {
                // First (or only) library with this base - keep it verbatim.
                out.add(base);
                continue;
            }

            // Base collides with an earlier library: take the smallest distinct suffix.
            String alias = null;
            // Assigned and reserved hold at most 2 × size names; with 3 libraries, candidates _2
            // to _8 are seven against at most six taken.
            int limit = 2 * aRawNames.size() + 2; // more candidates than assigned and reserved names together
            for (int n = 2; n <= limit; n++)
            {
                String candidate = base + "_" + n;
                if (assigned.contains(candidate) || reserved.contains(candidate))
                    continue; // already an alias or another library's sanitised name
                alias = candidate;
                break;
            }

            if (alias == null)
                throw new IllegalStateException("cannot derive a unique SQL schema alias for '" + base + "': every" +
                    " candidate up to " + base + "_" + limit + " is already an alias or another library's name");

            assigned.add(alias);
            out.add(alias);
        }

        return out;
    }
}
