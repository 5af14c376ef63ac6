package net.ralsania.datatable.exporter;

/**
 * Event fired during export progress.
 */
public record ExportProgressEvent(ExportProgressEvent.EventType type, long exportedRows, long totalRows) {

    /**
     * Phase of the export. exportedRows and totalRows hold the counts at the moment the event is
     * fired.
     */
    public enum EventType {
        /** Export has been started */
        EXPORT_STARTED,
        /** Metadata has been exported */
        METADATA_EXPORTED,
        /** One more row has been exported */
        ROW_EXPORTED,
        /** Export successfully done */
        EXPORT_DONE,
        /** Export has failed */
        EXPORT_FAILED
    }
}
