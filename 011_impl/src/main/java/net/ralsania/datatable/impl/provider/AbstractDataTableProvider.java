package net.ralsania.datatable.impl.provider;

import java.io.IOException;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.io.AbstractGenericProvider;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;

import org.jspecify.annotations.Nullable;

/**
 * Base of {@link IDataTableProvider}s: name and description, the progress listener and its events, the metadata
 * library that enriches the table metadata ({@link DataTableMetaSupport}) and the cached columns of a table.
 */
public abstract class AbstractDataTableProvider extends AbstractGenericProvider<IDataTable>
        implements IDataTableProvider {

    /** Metadata (e.g. of a define.xml) whose labels and formats complete the table metadata; null for none. */
    @Getter
    protected @Nullable IMetadataLibrary metadata;

    @Getter
    @Setter
    private @Nullable ILoadingProgressListener loadingProgressListener;

    protected AbstractDataTableProvider() {
        super();
    }

    /**
     * Tells the listener, if any, about the progress.
     *
     * @param aTable the table loaded, if known; its row and column counts are the totals of the event
     * @param aRows the rows loaded
     * @param aColumns the columns loaded
     * @return the listener's answer: 0 to go on (also without listener), anything else to abort
     */
    protected int fireProgressEvent(@Nullable IDataTable aTable, LoadingProgressEvent.EventType aType, long aRows,
            long aColumns) {
        ILoadingProgressListener listener = loadingProgressListener;
        if (listener == null) {
            return 0;
        }
        return listener.progressUpdate(new LoadingProgressEvent(aType, aRows, aTable != null ? aTable.getRowCount() : -1,
                (int) aColumns, aTable != null ? aTable.getColumnCount() : -1));
    }

    /**
     * Like {@link #fireProgressEvent}, but fails when the listener asks to abort.
     *
     * @throws IOException if the listener asked to abort
     */
    protected void fireProgressEventOrAbort(@Nullable IDataTable aTable, LoadingProgressEvent.EventType aType,
            long aRows, long aColumns) throws IOException {
        if (fireProgressEvent(aTable, aType, aRows, aColumns) != 0) {
            throw new IOException("User aborted!");
        }
    }

    /** A table load that may fail. */
    @FunctionalInterface
    protected interface TableLoad {
        IDataTable load() throws IOException;
    }

    /**
     * Runs the load between the events LOADING_STARTED (the listener may abort) and LOADING_DONE with the table's row
     * and column counts, or LOADING_FAILED; an exception of the listener on failure is attached to the load failure
     * instead of replacing it.
     */
    protected IDataTable load(TableLoad aLoad) throws IOException {
        fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.LOADING_STARTED, 0, 0);
        try {
            IDataTable table = aLoad.load();
            fireProgressEvent(table, LoadingProgressEvent.EventType.LOADING_DONE, table.getRowCount(),
                    table.getColumnCount());
            return table;
        } catch (IOException | RuntimeException ex) {
            try {
                fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_FAILED, 0, 0);
            } catch (RuntimeException evtEx) {
                ex.addSuppressed(evtEx);
            }
            throw ex;
        }
    }

    /** @return one empty cached column per column of the metadata, of its type */
    protected CachedDataTableColumn[] createCachedColumns(DataTableMeta aMeta) {
        CachedDataTableColumn[] res = new CachedDataTableColumn[aMeta.getColumnCount()];
        for (int i = 0; i < res.length; i++) {
            res[i] = new CachedDataTableColumn(i, aMeta.getColumn(i).getType());
        }
        return res;
    }
}
