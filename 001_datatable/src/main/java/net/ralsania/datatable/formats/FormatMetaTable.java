package net.ralsania.datatable.formats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for meta tables: flat arrays of alternating keys and values.
 */
public final class FormatMetaTable {
    private FormatMetaTable() {}

    /**
     * Flattens a metadata map into a meta table.
     *
     * @param aMetaData the metadata, may be <code>null</code>.
     * @return the key/value array, or <code>null</code> for <code>null</code> or empty metadata or
     *    when no entry has a non-blank value.
     */
    public static String @Nullable [] of( @Nullable Map<String, String> aMetaData ) {
        // Empty metadata gives null rather than an empty array.
        if (aMetaData == null || aMetaData.isEmpty()) {
            return null;
        }
        List<String> flat = new ArrayList<>(aMetaData.size() * 2);
        // Table order follows the map's iteration order.
        for (Map.Entry<String, String> e: aMetaData.entrySet() ) {
            String key = e.getKey();
            String value = e.getValue();
            // skip entries without a key or with a blank value
            if (key != null && value != null && !value.isBlank()) {
                flat.add(key);
                flat.add(value);
            }
        }
        // Null also when every entry was dropped, so callers never receive an empty table.
        return flat.isEmpty() ? null : flat.toArray(String[]::new);
    }

    /**
     * The value of a meta-table key; the first occurrence wins.
     *
     * @param aTable the meta table, may be <code>null</code>.
     * @param aKey the key to look up.
     * @return the first value bound to the key, or <code>null</code> if the key is not carried.
     */
    public static @Nullable String get( String @Nullable [] aTable, String aKey ) {
        if (aTable == null) {
            return null;
        }
        // The i + 1 bound ignores a trailing key with no value, both here and in keys().
        for (int i = 0; i + 1 < aTable.length; i = i + 2) {
            // Null keys in the table never match; aKey itself must not be null.
            if (aKey.equals(aTable[i])) {
                return aTable[i + 1];
            }
        }
        return null;
    }

    /**
     * All keys carried by a meta table, in table order (duplicates included).
     *
     * @param aTable the meta table, may be <code>null</code>.
     * @return the (unmodifiable) key list, empty for <code>null</code>.
     */
    public static List<String> keys( String @Nullable [] aTable ) {
        if (aTable == null) {
            return List.of();
        }
        List<String> keys = new ArrayList<>(aTable.length / 2);
        for (int i = 0; i + 1 < aTable.length; i = i + 2) {
            keys.add(aTable[i]);
        }
        return Collections.unmodifiableList(keys);
    }

    /**
     * Snapshot of a format's metadata.
     *
     * @param aFormat the format.
     * @return its non-null metadata values, keyed as in {@link IDataFormat#getMetaDataKeys()}.
     */
    public static Map<String, String> toMap( IDataFormat aFormat ) {
        // Unlike of(), blank values are kept; only null values are dropped. The map keeps the key
        // order of getMetaDataKeys() and the caller may modify it.
        Map<String, String> res = new LinkedHashMap<>();
        for (String key : aFormat.getMetaDataKeys()) {
            String value = aFormat.getMetaData(key);
            if (value != null) {
                res.put(key, value);
            }
        }
        return res;
    }
}
