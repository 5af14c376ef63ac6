package net.ralsania.datatable.manager.local.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads the implementation-guide symbol stated by the Trial Summary:
 * SDTM through {@code TSPARMCD = SDTIGVER}, SEND through
 * {@code TSPARMCD = SNDIGVER}. A stated value counts only when it is a
 * bare version, or for SEND also {@code SENDIG <version>} or
 * {@code SEND IMPLEMENTATION GUIDE VERSION <version>}; a variant guide
 * such as SENDIG-GENETOX is the user's choice and never silently matched
 * against the standard. Several values, values of both programs, or a
 * table without the needed columns yield no key; every such problem is
 * reported in the problem list.
 */
final class TrialSummaryIg
{
    static final String SDTIGVER = "SDTIGVER";

    static final String SNDIGVER = "SNDIGVER";

    /**
     * At least one dot is required: "3.4" matches, and "3" does not.
     */
    private static final Pattern BARE_VERSION = Pattern.compile("\\d+(?:\\.\\d+)+");

    /**
     * Matching is case-insensitive, so "sendig 3.1" is accepted. The prefix must be followed by
     * exactly one space. Group 1 holds only the version digits.
     */
    private static final Pattern SEND_VERSION = Pattern.compile(
            "(?:SENDIG |SEND IMPLEMENTATION GUIDE VERSION )?(\\d+(?:\\.\\d+)+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * What the Trial Summary states: the resolved dataset key in case
     * exactly one value of one program is stated, and the problems in
     * every other case -- non-reading stays visible.
     *
     * @param productKey the resolved key, or {@code null}
     * @param evidence   the stating rows, or {@code null}
     * @param problems   the problems for the warning list
     */
    record Stated(@Nullable String productKey, @Nullable String evidence, List<String> problems)
    {
        static final Stated NONE = new Stated(null, null, List.of());

        Stated
        {
            // The copy makes the list immutable. List.copyOf also throws on a null list or null
            // elements.
            problems = List.copyOf(problems);
        }
    }

    private TrialSummaryIg()
    {
    }

    /**
     * Inspects the Trial Summary: the key has the form
     * {@code standards/sdtmig/<version>} or {@code standards/sendig/<version>},
     * with the version's dots turned into dashes.
     */
    static Stated read(final IDataTable aTs)
    {
        int parmcd = columnIndex(aTs, "TSPARMCD");
        int tsval = columnIndex(aTs, "TSVAL");
        if (parmcd < 0 || tsval < 0)
            return Stated.NONE;
        // The sets collapse repeats: the same value on two rows counts as one value, not as
        // "several". Insertion order keeps problem texts in row order.
        Set<String> sdtm = new LinkedHashSet<>();
        Set<String> send = new LinkedHashSet<>();
        long rows = aTs.getRowCount();
        for (long r = 0; r < rows; r++)
        {
            // The parameter code must match exactly after stripping. Column names, by contrast,
            // are matched ignoring case.
            String parameter = text(aTs, r, parmcd).strip();
            if (SDTIGVER.equals(parameter))
                addValue(aTs, r, tsval, sdtm);
            else if (SNDIGVER.equals(parameter))
                addValue(aTs, r, tsval, send);
        }
        if (sdtm.isEmpty() && send.isEmpty())
            return Stated.NONE;
        if (!sdtm.isEmpty() && !send.isEmpty())
            return problem("The Trial Summary states both " + rendered(SDTIGVER, sdtm)
                    + " and " + rendered(SNDIGVER, send) + ": no implementation guide is taken from it");
        // At this point exactly one of the two sets is non-empty.
        boolean isSend = sdtm.isEmpty();
        String parameter = isSend ? SNDIGVER : SDTIGVER;
        Set<String> values = isSend ? send : sdtm;
        if (values.size() > 1)
            return problem("The Trial Summary states several values of " + parameter
                    + " (" + quoted(values) + "): no implementation guide is taken from it");
        String value = values.iterator().next();
        String version = version(value, isSend);
        if (version == null)
        {
            return problem("The Trial Summary's " + parameter + " \"" + value + "\" is not "
                    + (isSend ? "a bare version, \"SENDIG <version>\" or \"SEND IMPLEMENTATION GUIDE VERSION <version>\""
                            : "a bare version")
                    + ": no implementation guide is taken from it (a variant guide is the user's choice)");
        }
        // For example, SEND "SENDIG 3.1" becomes standards/sendig/3-1, and SDTM "3.4" becomes
        // standards/sdtmig/3-4.
        String key = (isSend ? "standards/sendig/" : "standards/sdtmig/") + version.replace('.', '-');
        return new Stated(key, "TSPARMCD \"" + parameter + "\", TSVAL \"" + value + "\"", List.of());
    }

    private static void addValue(final IDataTable aTs, final long aRow, final int aColumn,
            final Set<String> aInto)
    {
        String value = text(aTs, aRow, aColumn).strip();
        // Empty values are skipped, so a blank TSVAL row neither counts as a value nor makes a
        // second one.
        if (!value.isEmpty())
            aInto.add(value);
    }

    private static @Nullable String version(final String aValue, final boolean aSend)
    {
        if (!aSend)
            return BARE_VERSION.matcher(aValue).matches() ? aValue : null;
        Matcher m = SEND_VERSION.matcher(aValue);
        return m.matches() ? m.group(1) : null;
    }

    private static Stated problem(final String aText)
    {
        return new Stated(null, null, List.of(aText));
    }

    private static String rendered(final String aParameter, final Set<String> aValues)
    {
        return aParameter + " (" + quoted(aValues) + ")";
    }

    private static String quoted(final Set<String> aValues)
    {
        List<String> out = new ArrayList<>(aValues.size());
        for (String v : aValues)
            out.add("\"" + v + "\"");
        return String.join(", ", out);
    }

    private static int columnIndex(final IDataTable aTs, final String aName)
    {
        DataTableMeta meta = aTs.getMetaData();
        for (int c = 0; c < meta.getColumnCount(); c++)
        {
            if (aName.equalsIgnoreCase(meta.getColumn(c).getName().strip()))
                return c;
        }
        return -1;
    }

    private static String text(final IDataTable aTs, final long aRow, final int aColumn)
    {
        IDataValue cell = aTs.getDataValue(aRow, aColumn);
        // Missing or invalid cells read as "", which the callers then treat as absent.
        return cell.isMissingOrInvalid() ? "" : cell.getValueAsString();
    }
}
