package net.ralsania.datatable.manager.jdbc;

import java.io.InterruptedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A single {@link Connection} shared for a snapshot table, used by one caller at a time.
 *
 * <p>{@link #acquire()} blocks until the previous user has called {@link #release()}.</p>
 */
public final class PinnedConnection implements AutoCloseable
{
    private final Connection connection;

    private final ReentrantLock lock = new ReentrantLock();

    private volatile boolean closed;

    /**
     * Wrap a connection that opened the snapshot.
     *
     * @param aConnection The connection.
     */
    public PinnedConnection(final Connection aConnection)
    {
        connection = aConnection;
    }

    /**
     * Borrow the connection, blocking while another caller uses it. The caller must {@link #release()} it.
     *
     * @return The shared connection.
     * @throws SQLException If the connection was closed.
     * @throws InterruptedIOException If the wait was interrupted.
     */
    public Connection acquire() throws SQLException, InterruptedIOException
    {
        try
        {
            lock.lockInterruptibly();
        }
        catch (InterruptedException e)
        {
            // Restore the interrupt status that the caught exception cleared.
            Thread.currentThread().interrupt();
            InterruptedIOException ie = new InterruptedIOException(
                    "Waiting for the snapshot connection of this table was interrupted.");
            ie.initCause(e);
            throw ie;
        }
        // Checked after taking the lock, which is released before throwing, since the caller gets
        // no connection to release.
        if (closed)
        {
            lock.unlock();
            throw new SQLException("The snapshot connection of this table was closed; reload the table.");
        }
        return connection;
    }

    /**
     * Return the connection borrowed by {@link #acquire()}.
     */
    public void release()
    {
        // Must be called by the thread that acquired the connection; a ReentrantLock throws
        // IllegalMonitorStateException otherwise.
        lock.unlock();
    }

    /**
     * Whether the snapshot connection has been closed.
     *
     * @return Whether the snapshot connection has been closed.
     */
    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public void close()
    {
        // Close does not take the lock, so it can run while another caller still holds the
        // connection.
        if (closed)
        {
            return;
        }
        closed = true;
        try
        {
            // Rolls back the snapshot's transaction before closing. Both failures are swallowed,
            // so closing never throws.
            connection.rollback();
        }
        catch (SQLException e)
        {
            // ignored; the connection is closed next
        }
        try
        {
            connection.close();
        }
        catch (SQLException e)
        {
            // ignored on close
        }
    }
}
