/*
 * Resolves format names against built-in SAS-style formatters, then R-style formats, and falls
 * back to a plain to-string format when neither matches. Both lookups first normalise the name:
 * string types get a '$' prefix, and a dot is added either at the end or before a '[' argument.
 * getFormatFor never returns null. containsFormat is true only for real matches, and getFormats
 * lists nothing because each format is created at lookup time.
 */
package net.ralsania.datatable.impl.formats;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ToStringFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

public final class RootFormatCatalog implements IFormatCatalog {

    public static final RootFormatCatalog INSTANCE = new RootFormatCatalog();

    public static RootFormatCatalog getInstance() {
        return INSTANCE;
    }

    private RootFormatCatalog() {
    }

    public String getName() {
        return "CORE";
    }

    public @Nullable URI getUri() {
        return null;
    }

    @Override
    public @Nullable IDataFormat getFormatFor(@Nullable String aName, DataValueType aType) {
        final String name = normalise(aName, aType);
        if (name == null) {
            // A blank or null name still yields the to-string format, so callers of getFormatFor
            // always get something usable.
            return ToStringFormat.INSTANCE;
        }
        final var format = implementedFormat(name);
        return format != null ? format : ToStringFormat.INSTANCE;
    }

    @Override
    public boolean containsFormat(@Nullable String aName, DataValueType aType) {
        final String name = normalise(aName, aType);
        // Unlike getFormatFor, the fallback does not count here, so blank names and unknown names
        // both answer false.
        return name != null && implementedFormat(name) != null;
    }

    /**
     * Applies the SAS-name conventions: '$' prefix for character data, a trailing
     * '.' on plain names, and a '.' before any '['-argument ("HEXw[r]" -> "HEXw.[r]").
     */
    private static @Nullable String normalise(@Nullable String aName, DataValueType aType) {
        if (CDT.isBlankOrNull(aName)) {
            return null;
        }
        var name = Objects.requireNonNull(aName);
        // Only STRING types are prefixed, and never twice: "HEX4" becomes "$HEX4.", while "$HEX4"
        // stays unprefixed; non-string names are left as given.
        final String prefix = aType == DataValueType.STRING && !name.startsWith("$") ? "$" : "";
        // A name that already contains a dot is taken as complete, so "DATE9." and "8.2" pass
        // through unchanged apart from the prefix.
        if (name.indexOf('.') >= 0) {
            return prefix + name;
        }
        final int bracket = name.indexOf('[');
        // A '[' at index 0 is not treated as an argument, so "[x" falls through and becomes "[x.".
        if (bracket > 0) {
            return prefix + name.substring(0, bracket) + "." + name.substring(bracket);
        }
        return prefix + name + ".";
    }

    private static @Nullable IDataFormat implementedFormat(String aName) {
        // The SAS factory takes priority, and its formatter is wrapped as a SasDataFormat; the R
        // factory is consulted only when that returns null and may itself return null.
        final var sfmt = SASFormatFactory.getDefault().createFormatter(aName);
        if (sfmt != null) {
            return new SasDataFormat(sfmt);
        }
        return RFormatFactory.getInstance().getFormat(aName);
    }

    @Override
    public List<IDataFormat> getFormats() {
        return Collections.emptyList();
    }

}
