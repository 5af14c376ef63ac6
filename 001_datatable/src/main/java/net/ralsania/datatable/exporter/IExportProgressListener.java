package net.ralsania.datatable.exporter;

import java.util.EventListener;

/**
 * Listener interface for exporting data. See {@link IDataTableExporter#setExportProgressListener(IExportProgressListener)}.
 */
public interface IExportProgressListener extends EventListener {
    /**
     * Called at export progress.
     *
     * @param aEvent
     *            the progress event
     */
    int progressUpdate(ExportProgressEvent aEvent);
}
