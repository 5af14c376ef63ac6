package net.ralsania.datatable;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Value;

import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableOrder;

import org.jspecify.annotations.Nullable;

/**
 * Immutable metadata of a table: name, label, source, row counts, columns, the filter and order of a view and further
 * entries in a key/value meta table. Column names are looked up case-sensitively or not, as
 * {@link #isColumnNameCaseSensitive()} says.
 */
@Value
@Builder(toBuilder = true)
public class DataTableMeta implements IDataTableMeta {

    private static final DataTableColumnMeta[] NO_COLUMNS = new DataTableColumnMeta[0];

    @Nullable String name;
    @Nullable String label;
    @Nullable URI tableURI;
    /** rows of this table (after a filter) */
    long rowCount;
    /** rows of the unfiltered source */
    long totalRowCount;
    DataTableColumnMeta @Nullable [] columns;
    boolean columnNameCaseSensitive;
    @Nullable ICondition condition;
    @Nullable DataTableOrder order;
    /** the order proposed by the source (e.g. its key variables) */
    @Nullable DataTableOrder proposedOrder;
    Object @Nullable [] metaTable;

    /** @return a builder holding the values of {@code aMeta} */
    public static DataTableMetaBuilder builderFrom(DataTableMeta aMeta) {
        return aMeta.toBuilder();
    }

    private DataTableColumnMeta[] cols() {
        return columns == null ? NO_COLUMNS : columns;
    }

    /** @return a copy of the column array */
    public DataTableColumnMeta[] getColumns() {
        return cols().clone();
    }

    public int getColumnCount() {
        return cols().length;
    }

    @Override
    public DataTableColumnMeta getColumn(int aIndex) throws IndexOutOfBoundsException {
        DataTableColumnMeta[] c = cols();
        if (aIndex < 0 || aIndex >= c.length) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aIndex, 0, c.length)); //$NON-NLS-1$
        }
        return c[aIndex];
    }

    /** @throws NoSuchElementException if there is no such column */
    public DataTableColumnMeta getColumn(String aName) throws NoSuchElementException {
        DataTableColumnMeta res = getOptionalColumn(aName);
        if (res == null) {
            throw new NoSuchElementException("Column " + aName + " not found in table " + name + "!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return res;
    }

    /** @return the column or null */
    public @Nullable DataTableColumnMeta getOptionalColumn(String aName) {
        int idx = getColumnIndex(aName);
        return idx < 0 ? null : cols()[idx];
    }

    /** @return the index of the column, -1 if absent */
    public int getColumnIndex(@Nullable String aName) {
        DataTableColumnMeta[] c = cols();
        if (aName != null) {
            for (int i = 0; i < c.length; i++) {
                String n = c[i].getName();
                if (columnNameCaseSensitive ? aName.equals(n) : aName.equalsIgnoreCase(n)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean containsColumn(String aName) {
        return getColumnIndex(aName) >= 0;
    }

    public boolean containsAllColumns(String... aNames) {
        return Arrays.stream(aNames).allMatch(this::containsColumn);
    }

    public Stream<DataTableColumnMeta> getAllColumns() {
        return Arrays.stream(cols());
    }

    /** @throws NoSuchElementException (when the stream is consumed) if a column is absent */
    public Stream<DataTableColumnMeta> getColumns(String... aNames) {
        return Arrays.stream(aNames).map(this::getColumn);
    }

    /** @throws NoSuchElementException (when the stream is consumed) if a column is absent */
    public Stream<DataTableColumnMeta> getColumns(List<String> aNames) {
        return aNames.stream().map(this::getColumn);
    }

    /** @throws NoSuchElementException (when the stream is consumed) if an index is out of range */
    public Stream<DataTableColumnMeta> getColumns(int... aIndexes) {
        return Arrays.stream(aIndexes).mapToObj(i -> {
            if (i < 0 || i >= cols().length) {
                throw new NoSuchElementException(ExMsgs.indexOutOfBounds("column", i, 0, cols().length)); //$NON-NLS-1$
            }
            return cols()[i];
        });
    }

    /** @return the columns present, absent names are skipped */
    public Stream<DataTableColumnMeta> getOptionalColumns(String... aNames) {
        return Arrays.stream(aNames).map(this::getOptionalColumn).filter(c -> c != null).map(c -> c);
    }

    /** @return the value stored under the key, or null */
    public @Nullable Object getMetaData(String aKey) {
        return DataTableColumnMeta.metaData(metaTable, aKey);
    }

    public static class DataTableMetaBuilder {

        public DataTableMetaBuilder setColumns(DataTableColumnMeta[] aColumns) {
            columns = aColumns.clone();
            return this;
        }

        public DataTableMetaBuilder setColumns(List<DataTableColumnMeta> aColumns) {
            columns = aColumns.toArray(DataTableColumnMeta[]::new);
            return this;
        }

        /** Replaces the column at the index. */
        public DataTableMetaBuilder updateColumn(int aIndex, DataTableColumnMeta aColumn) {
            int len = columns == null ? 0 : columns.length;
            if (aIndex < 0 || aIndex >= len) {
                throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aIndex, 0, len)); //$NON-NLS-1$
            }
            columns = columns.clone();
            columns[aIndex] = aColumn;
            return this;
        }

        /** Sets a meta table entry; a null value is ignored. */
        public DataTableMetaBuilder addMetaData(String aKey, @Nullable Object aValue) {
            if (aValue != null) {
                metaTable = DataTableColumnMeta.putMetaData(metaTable, aKey, aValue);
            }
            return this;
        }
    }
}
