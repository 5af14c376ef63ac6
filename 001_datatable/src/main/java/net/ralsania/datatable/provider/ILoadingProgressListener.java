package net.ralsania.datatable.provider;

import java.util.EventListener;

/**
 * Listener for the progress of loading a table.
 */
@FunctionalInterface
public interface ILoadingProgressListener extends EventListener
{
	/**
	 * Called at loading progress.
	 *
	 * @param aEvent the progress event
	 * @return 0 to go on; any other value asks to abort the loading.
	 */
	int progressUpdate(LoadingProgressEvent aEvent);
}
