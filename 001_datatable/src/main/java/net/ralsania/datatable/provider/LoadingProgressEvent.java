package net.ralsania.datatable.provider;

/**
 * Event fired while loading a table. The counts are those at the moment the event is fired; -1
 * stands for unknown. Callers without rows or columns may put other units (e.g. steps) in them.
 */
public record LoadingProgressEvent(LoadingProgressEvent.EventType type, long loadedRows, long totalRows, int loadedColumns,
	int totalColumns)
{
	/**
	 * Phase of the loading.
	 */
	public enum EventType
	{
		/** Loading has been started */
		LOADING_STARTED,
		/** Metadata has been loaded */
		METADATA_LOADED,
		/** More rows have been loaded */
		ROW_LOADED,
		/** More columns have been loaded */
		COLUMN_LOADED,
		/** Loading successfully done */
		LOADING_DONE,
		/** Loading has failed */
		LOADING_FAILED
	}
}
