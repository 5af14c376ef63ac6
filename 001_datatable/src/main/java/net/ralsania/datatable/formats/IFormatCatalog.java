package net.ralsania.datatable.formats;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Catalog of formats.
 */
public interface IFormatCatalog {
    /**
     * @return the name of the catalog, or <code>null</code>.
     */
    @Nullable String getName();

    /**
     * @return the URI of the catalog, or <code>null</code> if not applicable.
     */
    @Nullable URI getUri();

    /**
     * Looks up a format by name and value type.
     * 
     * @param aName the format name, may be <code>null</code>.
     * @param aType the value type to be formatted.
     * @return the format, or <code>null</code> if none is known.
     */
    @Nullable IDataFormat getFormatFor( @Nullable String aName, DataValueType aType );

    /**
     * Looks up the format for a column's display format and type.
     *
     * @param aColumn the column.
     * @return the format, or <code>null</code> if none is known.
     */
    default @Nullable IDataFormat getFormatFor( IDataTableColumnMeta aColumn ) {
        // The raw display format is passed as is, possibly null, blank or in mixed case; the
        // column's type selects among formats of the same name.
        return getFormatFor( aColumn.getDisplayFormat(), aColumn.getType() );
    }

    /**
     * @param aName the format name, as for {@link #getFormatFor(String, DataValueType)}.
     * @param aType the value type.
     * @return <code>true</code> if {@link #getFormatFor(String, DataValueType)} finds a format.
     */
    default boolean containsFormat( @Nullable String aName, DataValueType aType ) {
        // This runs a full lookup, so it costs the same as getFormatFor and agrees with it unless
        // overridden.
        return getFormatFor( aName, aType ) != null;
    }

    /**
     * @return the formats of this catalog.
     */
    List<IDataFormat> getFormats();

}
