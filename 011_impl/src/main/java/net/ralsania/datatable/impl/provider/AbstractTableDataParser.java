package net.ralsania.datatable.impl.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;

import org.jspecify.annotations.Nullable;

/**
 * Builds a {@link ColumnCachedDataTable} from rows of type {@code T}: rows are collected into slices, and each slice
 * is spread over the columns by {@link #addData2Column} (the columns of a slice in parallel). After each slice the
 * listener gets a {@link LoadingProgressEvent.EventType#ROW_LOADED ROW_LOADED} event and may abort.
 *
 * @param <T> the type of a row
 */
public abstract class AbstractTableDataParser<T> {

    private final DataTableMeta meta;
    private final CachedDataTableColumn[] columns;
    private List<T> slice = new ArrayList<>();
    private long rowCount;

    @Setter
    private @Nullable ILoadingProgressListener loadingProgressListener;
    /** Rows per slice. */
    @Setter
    private int rowSliceSize = 1000;
    /** The expected number of rows, -1 when unknown. */
    @Setter
    private long totalRows = -1;
    /** The expected number of columns, -1 for that of the metadata. */
    @Setter
    private int totalColumns = -1;

    /** A parser telling the provider's listener about the progress. */
    protected AbstractTableDataParser(@NonNull IDataTableProvider aProvider, @NonNull DataTableMeta aMeta) {
        this(aProvider, aMeta, aProvider.getLoadingProgressListener());
    }

    protected AbstractTableDataParser(@NonNull IDataTableProvider aProvider, @NonNull DataTableMeta aMeta,
            @Nullable ILoadingProgressListener aListener) {
        meta = aMeta;
        loadingProgressListener = aListener;
        columns = new CachedDataTableColumn[aMeta.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new CachedDataTableColumn(i, aMeta.getColumn(i).getType());
        }
    }

    /** @return the text without trailing blanks, or null for null */
    public static @Nullable String tri(@Nullable String aText) {
        return CDT.trimRight(aText);
    }

    /** @return the text without trailing blanks, or the default for null */
    public static @Nullable String tri(@Nullable String aText, @Nullable String aDefault) {
        return aText == null ? aDefault : CDT.trimRight(aText);
    }

    /**
     * Adds the values of one row slice to a column, one value per row in slice order.
     *
     * @param aRowSlice the rows
     * @param aColumnIndex the column
     * @param aMetaColumn the metadata of the column
     * @param aDataColumn the column to append to
     */
    protected abstract void addData2Column(List<T> aRowSlice, int aColumnIndex, DataTableColumnMeta aMetaColumn,
            CachedDataTableColumn aDataColumn);

    /**
     * Adds a row.
     *
     * @throws IOException if the listener asks to abort
     */
    public void addDataRow(T aRow) throws IOException {
        slice.add(aRow);
        if (slice.size() >= rowSliceSize) {
            flush();
        }
    }

    private void flush() throws IOException {
        if (slice.isEmpty()) {
            return;
        }
        List<T> rows = slice;
        slice = new ArrayList<>();
        IntStream.range(0, columns.length).parallel()
                .forEach(c -> addData2Column(rows, c, meta.getColumn(c), columns[c]));
        rowCount += rows.size();
        ILoadingProgressListener listener = loadingProgressListener;
        if (listener != null && listener.progressUpdate(new LoadingProgressEvent(LoadingProgressEvent.EventType.ROW_LOADED,
                rowCount, totalRows, columns.length, totalColumns >= 0 ? totalColumns : columns.length)) != 0) {
            throw new IOException("User aborted!");
        }
    }

    /**
     * Adds the pending rows and builds the table; its metadata gets the number of rows read.
     *
     * @throws IOException if the listener asks to abort
     */
    public IDataTable completeTable() throws IOException {
        flush();
        for (CachedDataTableColumn c : columns) {
            c.complete(rowCount);
        }
        return new ColumnCachedDataTable(DataTableMeta.builderFrom(meta).rowCount(rowCount).totalRowCount(rowCount).build(),
                columns);
    }
}
