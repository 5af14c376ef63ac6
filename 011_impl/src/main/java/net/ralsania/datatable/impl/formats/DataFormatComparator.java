package net.ralsania.datatable.impl.formats;

import java.util.Comparator;

import net.ralsania.datatable.formats.IDataFormat;

/**
 * Orders formats by name, ignoring case and a leading '$'.
 */
public class DataFormatComparator implements Comparator<IDataFormat>
{
    @Override
    public int compare(IDataFormat aO1, IDataFormat aO2)
    {
        // Strip the "$" character-format marker before comparing.
        // Without this, all char formats (e.g. $GENDER, $SEX) sort BEFORE
        // numeric ones, since '$' < 'A' in ASCII.
        String n1 = aO1 != null ? aO1.getName() : null;
        String n2 = aO2 != null ? aO2.getName() : null;
        // Either side may be null (null format or null name).
        // Return null names before non-null so the result is deterministic.
        if (n1 == null) return (n2 == null) ? 0 : -1;
        if (n2 == null) return 1;
        if (n1.startsWith("$")) n1 = n1.substring(1);
        if (n2.startsWith("$")) n2 = n2.substring(1);
        // "$SEX" and "sex" compare equal, so a character format and a numeric format with the same
        // base name tie.
        return n1.compareToIgnoreCase(n2);
    }
}
