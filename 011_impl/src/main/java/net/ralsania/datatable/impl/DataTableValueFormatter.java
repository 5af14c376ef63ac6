package net.ralsania.datatable.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ToStringFormat;
import net.ralsania.datatable.impl.formats.RootFormatCatalog;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Helper class for internal use. E.g. for {@link AbstractDataTable}.
 *
 * Holds a {@link IFormatCatalog}
 *
 */
public class DataTableValueFormatter {

    @Getter
    private final @Nullable IFormatCatalog formatCatalog;

    /**
     * Keyed by column metadata, so lookups rely on its equals and hashCode. The concurrent map
     * lets several tables' readers resolve formats in parallel.
     */
    private final Map<DataTableColumnMeta, IDataFormat> formats = new ConcurrentHashMap<>();

    /**
     * Empty constructor.
     * Sets the root ({@link RootFormatCatalog#getInstance()}) format
     * catalog.
     */
    public DataTableValueFormatter() {
        // The no-arg constructor uses the shared root catalog. Passing null explicitly gives
        // ToStringFormat for every column instead.
        this(RootFormatCatalog.getInstance());
    }

    /**
     * Constructor.
     *
     * @param aFormatCatalog a format catalog. May be {@code null}, then
     *        {@link ToStringFormat} is used for every column.
     */
    public DataTableValueFormatter(final @Nullable IFormatCatalog aFormatCatalog) {
        this.formatCatalog = aFormatCatalog;
    }

    /**
     * Return the {@link IDataFormat} for the provided {@link DataTableColumnMeta}.
     *
     * @param aMeta a meta data
     * @return the value formatter
     */
    public IDataFormat getFormatFor(final DataTableColumnMeta aMeta) {
        // loadFormat never returns null, so every key is cached after the first lookup. A catalog
        // that later gains a format is not consulted again for that key.
        return formats.computeIfAbsent(aMeta, this::loadFormat);
    }

    /**
     * Return the formatted {@link DataValueFormatted}, that contains both,
     * native and formatted value.
     *
     * @param aColumn        the column
     * @param aNativeValue   the native value
     * @return the formatted value, never null
     */
    public DataValueFormatted getFormattedValue(final DataTableColumnMeta aColumn,
            final IDataValue aNativeValue) {
        final var fmt = getFormatFor(aColumn);
        final var formatted = fmt.getFormatted(aNativeValue);
        return new DataValueFormatted(aNativeValue, formatted);
    }

    private IDataFormat loadFormat(final DataTableColumnMeta aMeta) {
        IDataFormat format = null;

        if (formatCatalog != null) {
            format = formatCatalog.getFormatFor(aMeta);
        }

        // This covers both a null catalog and a catalog with no format for the column. Either way
        // the result is never null.
        if (format == null) {
            format = ToStringFormat.INSTANCE;
        }

        return format;
    }
}
