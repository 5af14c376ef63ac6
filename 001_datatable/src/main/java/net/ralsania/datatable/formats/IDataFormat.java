package net.ralsania.datatable.formats;

import java.util.List;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A value format: maps an {@link IDataValue} to text and optionally carries meta data.
 */
public interface IDataFormat {

    /** Meta data key for the display name. */
    String META_DISPLAY_NAME = "displayName";

    /** Meta data key for the OID. */
    String META_OID = "oid";

    /** Meta data key for the data type. */
    String META_DATA_TYPE = "dataType";

    /** Meta data key for the SAS format name. */
    String META_SAS_FORMAT_NAME = "sasFormatName";

    /** Meta data key for the NCI code. */
    String META_NCI_CODE = "nciCode";

    /** Meta data key for the standard. */
    String META_STANDARD = "standard";

    /** Meta data key for the standard OID. */
    String META_STANDARD_OID = "standardOid";

    /** Meta data key for the non-standard flag. */
    String META_NON_STANDARD = "nonStandard";

    /** Meta data key for the extended values. */
    String META_EXTENDED_VALUES = "extendedValues";

    /** Meta data key for a comment. */
    String META_COMMENT = "comment";

    /** Meta data key for the dictionary. */
    String META_DICTIONARY = "dictionary";

    /** Meta data key for the dictionary version. */
    String META_DICTIONARY_VERSION = "dictionaryVersion";

    /** Meta data key for the dictionary type. */
    String META_DICTIONARY_TYPE = "dictionaryType";

    /** Meta data key for the dictionary level. */
    String META_DICTIONARY_LEVEL = "dictionaryLevel";

    /** Meta data key for the dictionary labels. */
    String META_DICTIONARY_LABELS = "dictionaryLabels";

    /** Meta data key for the dictionary status. */
    String META_DICTIONARY_STATUS = "dictionaryStatus";

    /** Meta data key for whether the dictionary is installed. */
    String META_DICTIONARY_INSTALLED = "dictionaryInstalled";

    /**
     * Prefix of format entries in a table meta table.
     *
     * @see FormatMetaTable
     */
    String TABLE_META_PREFIX = "format.";

    /**
     * Table meta key for the format label.
     * @see FormatMetaTable
     */
    String TABLE_META_LABEL = TABLE_META_PREFIX + "label";

    /**
     * @return the name of the format.
     */
    String getName();

    /**
     * Formats a value as text.
     * 
     * @param aValue the value to be formatted.
     * @return the formatted value.
     * @throws IllegalArgumentException if the value cannot be formatted.
     */
    String getFormatted( IDataValue aValue ) throws IllegalArgumentException;

    /**
     * @return <code>true</code> if the format is categorical.
     */
    boolean isCategorical();

    /**
     * @return the label of the format; the default implementation returns <code>null</code>.
     */
    default @Nullable String getLabel() {
        // Callers must handle null; formats without a label need no override.
        return null;
    }

    /**
     * Fetches a meta data property if present, returns <code>null</code> otherwise.
     *
     * @param aKey the meta data property key, e.g. {@value #META_DATA_TYPE}, {@value #META_NCI_CODE}, etc...
     * @return the value or <code>null</code> if absent; the default implementation returns <code>null</code>.
     */
    default @Nullable String getMetaData( String aKey ) {
        // The default of null for every key matches the empty key list below.
        // FormatMetaTable.toMap reads only the keys from getMetaDataKeys(), so a value without a
        // listed key is not copied.
        return null;
    }

    /**
     * Gets the keys of all meta data properties of this format.
     * <p>
     * The default implementation returns an empty list.
     */
    default List<String> getMetaDataKeys() {
        // With both defaults, FormatMetaTable.toMap returns an empty map.
        return List.of();
    }

}
