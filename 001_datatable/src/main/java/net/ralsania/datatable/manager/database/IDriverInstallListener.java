package net.ralsania.datatable.manager.database;

/**
 * Progress feedback of a driver installation.
 * <p>Returning {@code false} cancels the installation.
 *
 */
@FunctionalInterface
public interface IDriverInstallListener {

    /**
     * Reports progress.
     *
     * @param aCompleted Bytes completed so far.
     * @param aTotal Total bytes.
     * @return {@code false} to cancel the installation.
     */
    boolean progress(long aCompleted, long aTotal);

}
