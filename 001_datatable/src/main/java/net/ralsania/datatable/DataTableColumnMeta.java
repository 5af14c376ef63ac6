package net.ralsania.datatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.With;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Immutable metadata of one column. The meta table holds further entries as alternating key/value pairs, as in
 * {@link MetaTable}.
 */
@Value
@Builder(toBuilder = true)
public class DataTableColumnMeta implements IDataTableColumnMeta {

    @With int index;
    @With String name;
    @With @Nullable String label;
    @NonNull @Builder.Default DataValueType type = DataValueType.STRING;
    int length;
    @Nullable String nativeType;
    @With @Nullable String displayFormat;
    Object @Nullable [] metaTable;

    /** @return a builder holding the values of {@code aMeta} */
    public static DataTableColumnMetaBuilder builderFrom(DataTableColumnMeta aMeta) {
        return aMeta.toBuilder();
    }

    /** @return a copy of the key/value pairs, or null */
    public Object @Nullable [] getMetaTable() {
        return metaTable == null ? null : metaTable.clone();
    }

    /** @return the value stored under the key, or null */
    public @Nullable Object getMetaData(String aKey) {
        return metaData(metaTable, aKey);
    }

    /** @return the keys of the meta table in their order */
    public Collection<String> getMetaDataKeys() {
        return metaDataKeys(metaTable);
    }

    static @Nullable Object metaData(Object @Nullable [] aTable, String aKey) {
        if (aTable != null) {
            for (int i = 0; i < aTable.length - 1; i += 2) {
                if (aKey.equals(aTable[i])) {
                    return aTable[i + 1];
                }
            }
        }
        return null;
    }

    static List<String> metaDataKeys(Object @Nullable [] aTable) {
        List<String> res = new ArrayList<>();
        if (aTable != null) {
            for (int i = 0; i < aTable.length - 1; i += 2) {
                if (aTable[i] instanceof String key) {
                    res.add(key);
                }
            }
        }
        return List.copyOf(res);
    }

    /** Sets a key in a key/value table: replaces the value of a present key, else appends the pair. */
    static Object[] putMetaData(Object @Nullable [] aTable, String aKey, Object aValue) {
        if (aTable != null) {
            for (int i = 0; i < aTable.length - 1; i += 2) {
                if (aKey.equals(aTable[i])) {
                    Object[] res = aTable.clone();
                    res[i + 1] = aValue;
                    return res;
                }
            }
        }
        Object[] res = aTable == null ? new Object[2] : Arrays.copyOf(aTable, aTable.length + 2);
        res[res.length - 2] = aKey;
        res[res.length - 1] = aValue;
        return res;
    }

    public static class DataTableColumnMetaBuilder {

        /** Sets a meta table entry; a null value is ignored. */
        public DataTableColumnMetaBuilder addMetaData(String aKey, @Nullable Object aValue) {
            if (aValue != null) {
                metaTable = putMetaData(metaTable, aKey, aValue);
            }
            return this;
        }
    }
}
