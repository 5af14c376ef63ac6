package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * One read cursor over a query, shared by paging and streaming.
 *
 * <p>The statement is opened lazily at the current position, limited to the window when there is one, and
 * read in chunks on request. A {@code STREAMING} cursor is cancelled and closed early through the dialect's
 * streaming support; otherwise the statement is simply closed.</p>
 *
 * <p>{@code closeLock} keeps a cancel or close from touching the statement while it is in an unsafe state,
 * and the flags read by the cancel from another thread are volatile.</p>
 */
final class PageCursor
{
    private static final Logger LOG = Logger.getLogger(PageCursor.class.getName());

    private final Link link;

    private final SqlDialect dialect;

    private final Sql query;

    /** The table's columns, for reading each one's value by its type. */
    private final List<JdbcColumn> columns;

    /** Requested table column index to the ResultSet position it was read into. */
    private final int[] resultIndex;

    /** Whether the cursor pages or streams. */
    private final CursorKind kind;

    /** The plan shape, or {@code null}. */
    private final @Nullable PlanShape plan;

    /** The rows one statement returns, or 0 or less for no limit. */
    private final long window;

    private final int fetchRows;

    private final int timeoutSeconds;

    /** A label for errors. */
    private final String what;

    /** Run before each statement is opened. */
    private final Runnable onStatement;

    private final Object closeLock = new Object();

    /** Whether a streaming fetch is in progress. */
    private boolean reading;

    private long position;

    private long inWindow;

    private @Nullable PreparedStatement statement;

    private @Nullable ResultSet result;

    private volatile long serverSessionId = -1;

    private volatile boolean failed;

    private volatile boolean cancelled;

    private volatile boolean exhausted;

    private volatile boolean closed;

    /**
     * Build a cursor.
     *
     * @param aLink How the cursor gets and returns its connection.
     * @param aDialect The target dialect.
     * @param aQuery The query.
     * @param aColumns The table's columns.
     * @param aResultIndex The column to result index map.
     * @param aKind Whether the cursor pages or streams.
     * @param aPlan The plan shape, or {@code null}.
     * @param aFirst The first position to return.
     * @param aWindow The rows one statement returns, or 0 or less for no limit.
     * @param aFetchRows The fetch hint.
     * @param aTimeoutSeconds The time limit, or 0.
     * @param aWhat A label for errors.
     * @param aOnStatement Run before each statement is opened.
     */
    PageCursor(final Link aLink, final SqlDialect aDialect, final Sql aQuery, final List<JdbcColumn> aColumns, final int[] aResultIndex, final CursorKind aKind, final @Nullable PlanShape aPlan, final long aFirst, final long aWindow, final int aFetchRows, final int aTimeoutSeconds, final String aWhat, final Runnable aOnStatement)
    {
        link = aLink;
        dialect = aDialect;
        query = aQuery;
        columns = aColumns;
        // The cursor keeps its own copy of the index map.
        resultIndex = aResultIndex.clone();
        kind = aKind;
        plan = aPlan;
        position = aFirst;
        window = aWindow;
        fetchRows = aFetchRows;
        timeoutSeconds = aTimeoutSeconds;
        what = aWhat;
        onStatement = aOnStatement;
    }

    /**
     * The next position to return.
     *
     * @return next position to return
     */
    long position()
    {
        return position;
    }

    /**
     * Whether the cursor pages or streams.
     *
     * @return the cursor kind
     */
    CursorKind kind()
    {
        return kind;
    }

    /**
     * The plan shape, or {@code null}.
     *
     * @return plan shape, or {@code null}
     */
    @Nullable PlanShape plan()
    {
        return plan;
    }

    /**
     * The rows one statement returns, or 0 or less for no limit.
     *
     * @return the window
     */
    long window()
    {
        return window;
    }

    boolean isExhausted()
    {
        return exhausted;
    }

    boolean isClosed()
    {
        return closed;
    }

    /**
     * Fetch up to {@code aCount} rows at the current position.
     *
     * @param aCount The rows wanted.
     * @param aColumns The table columns to return, in request order.
     * @param aCancellation The read's cancel slot.
     * @return The rows read, in cursor read order, possibly fewer than asked.
     * @throws IOException If the table could not be read.
     */
    List<IDataValue[]> read(final int aCount, final int[] aColumns, final QueryRunner.Cancellation aCancellation) throws IOException
    {
        if (closed)
        {
            throw new IOException(what + " failed: the cursor was closed.");
        }
        // A negative count reads nothing and returns an empty list.
        List<IDataValue[]> rows = new ArrayList<>(Math.max(0, aCount));
        // A filled window ends its statement without exhausting the cursor, so the loop opens the
        // next window at the new position. With a window of 100, reading 250 rows runs statements
        // at 0, 100 and 200.
        while (rows.size() < aCount && !exhausted)
        {
            if (result == null)
            {
                open(aCancellation);
            }
            boolean ended;
            try
            {
                ended = link.run(what, c -> fetch(rows, aCount, aColumns, aCancellation));
            }
            catch (IOException | RuntimeException e)
            {
                failed = true;
                throw e;
            }
            // A cancel that lets the fetch return normally is still reported as an interruption.
            if (cancelled)
            {
                // a cancelled fetch leaves the cursor failed
                failed = true;
                throw new InterruptedIOException(what + " was cancelled.");
            }
            if (ended)
            {
                closeStatement(false);
                // a window that was not filled means the query has no more rows
                exhausted = window <= 0 || inWindow < window;
            }
        }
        return rows;
    }

    private void open(final QueryRunner.Cancellation aCancellation) throws IOException
    {
        StringBuilder tail = new StringBuilder();
        // The paging tail starts at the current position, so a reopened statement continues after
        // the last row returned; -1 asks for no limit.
        dialect.appendPaging(tail, position, window > 0 ? window : -1);
        Sql sql = new Sql().append(query).append(tail.toString());
        // Runs before every statement, including each reopen for a new window.
        onStatement.run();
        try
        {
            link.run(what, c -> execute(c, sql, aCancellation));
        }
        catch (IOException | RuntimeException e)
        {
            failed = true;
            throw e;
        }
    }

    private Boolean execute(final Connection aConnection, final Sql aSql, final QueryRunner.Cancellation aCancellation) throws SQLException, IOException
    {
        if (kind == CursorKind.STREAMING)
        {
            ConnectionPool.Lease lease = link.lease();
            // Taken before the query runs, so a cancel from another thread can address the server
            // session. The lease's id is used when there is one.
            serverSessionId = lease != null ? lease.serverSessionId() : dialect.serverSessionId(aConnection);
        }

        PreparedStatement ps = aConnection.prepareStatement(aSql.text(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        try
        {
            aCancellation.enter(ps);
            if (timeoutSeconds > 0)
            {
                ps.setQueryTimeout(timeoutSeconds);
            }
            dialect.prepareCursor(ps, fetchRows, kind);
            dialect.bindAll(ps, aSql.binds());

            // The statement is kept only once the query has started. The window count and the
            // failure flags start over for each statement.
            result = ps.executeQuery();
            statement = ps;
            inWindow = 0;
            failed = false;
            cancelled = false;
            return Boolean.TRUE;
        }
        catch (SQLException | IOException | RuntimeException e)
        {
            // A statement that failed to start is never stored, so it is closed here.
            ps.close();
            throw e;
        }
        finally
        {
            aCancellation.leave();
        }
    }

    /**
     * Read rows from the open result until {@code aCount} are collected or the result ends.
     *
     * @param aRows the rows to fill
     * @param aCount The rows wanted.
     * @param aColumns The table columns to return, in request order.
     * @param aCancellation The read's cancel slot.
     * @return Whether the result ended.
     * @throws SQLException If the table could not be read.
     * @throws IOException If the table could not be read.
     */
    private boolean fetch(final List<IDataValue[]> aRows, final int aCount, final int[] aColumns, final QueryRunner.Cancellation aCancellation) throws SQLException, IOException
    {
        ResultSet rs = Objects.requireNonNull(result);
        boolean streaming = kind == CursorKind.STREAMING;
        try
        {
            if (streaming)
            {
                // Set under closeLock so cancelStream never sees a running fetch as idle.
                synchronized (closeLock)
                {
                    reading = true;
                }
                // A streaming read is cancelled through the dialect; a paged read cancels its
                // statement directly.
                aCancellation.enter(this::cancelStream);
            }
            else
            {
                aCancellation.enter(Objects.requireNonNull(statement));
            }
            while (aRows.size() < aCount)
            {
                if (!rs.next())
                {
                    return true;
                }
                IDataValue[] row = new IDataValue[aColumns.length];
                for (int i = 0; i < aColumns.length; i++)
                {
                    int ri = resultIndex[aColumns[i]];
                    // A requested column that is not in the result reads as a missing value.
                    Object v = ri < 0 ? MissingValue.MIS : ValueMapper.read(rs, ri, columns.get(aColumns[i]));
                    row[i] = ValueMapper.toDataValue(v);
                }
                aRows.add(row);
                // Advanced per row, so the position stays correct even if the fetch fails part
                // way.
                position++;
                inWindow++;
            }
            return false;
        }
        finally
        {
            if (streaming)
            {
                synchronized (closeLock)
                {
                    reading = false;
                }
            }
            aCancellation.leave();
        }
    }

    /**
     * Cancel the streaming fetch in progress, if any.
     */
    private void cancelStream()
    {
        synchronized (closeLock)
        {
            PreparedStatement ps = statement;
            // A cancel only acts during a running streaming fetch, and only once per statement.
            if (!reading || closed || ps == null || cancelled)
            {
                return;
            }
            // Set before the cancel is attempted, so read reports the cancellation even if the
            // cancel fails.
            cancelled = true;
            ConnectionPool.Lease lease = link.lease();
            SqlDialect.OpenStream stream = new SqlDialect.OpenStream(ps, lease, plan, serverSessionId, false, false);
            try
            {
                if (lease == null)
                {
                    dialect.cancelStreaming(stream);
                }
                else
                {
                    link.run(what, c -> {
                        dialect.cancelStreaming(stream);
                        return Boolean.TRUE;
                    });
                }
            }
            catch (SQLException | IOException | RuntimeException e)
            {
                // A failed cancel drops the connection instead of throwing, since this runs on the
                // cancelling thread.
                if (lease != null)
                {
                    lease.markBroken();
                }
                LOG.log(Level.FINE, what + ": the cancel of a streaming fetch failed", e);
            }
        }
    }

    /**
     * The cancellation to register with a read session while {@link #read} runs.
     *
     * @return The action.
     */
    Runnable cancelAction()
    {
        return this::cancelStream;
    }

    /**
     * Close the statement. An early close of a streaming cursor goes through the dialect's streaming close;
     * if that fails, the connection's lease is marked broken.
     *
     * @param aEarly Whether the statement is closed before its rows ended.
     */
    private void closeStatement(final boolean aEarly)
    {
        synchronized (closeLock)
        {
            closeStatementLocked(aEarly);
        }
    }

    private void closeStatementLocked(final boolean aEarly)
    {
        PreparedStatement ps = statement;
        // Cleared before closing, so a failed close still leaves no statement behind, and a later
        // read opens a new one.
        statement = null;
        result = null;
        if (ps == null)
        {
            return;
        }
        ConnectionPool.Lease lease = link.lease();
        try
        {
            // Only a streaming statement closed before its rows ended needs the dialect's fast
            // close, which is told whether the cursor failed or was cancelled.
            if (aEarly && kind == CursorKind.STREAMING)
            {
                SqlDialect.OpenStream stream = new SqlDialect.OpenStream(ps, lease, plan, serverSessionId, failed, cancelled);
                link.run(what, c -> {
                    dialect.closeStreaming(stream);
                    return Boolean.TRUE;
                });
            }
            else
            {
                link.run(what, c -> {
                    ps.close();
                    return Boolean.TRUE;
                });
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Failures of a plain close are ignored.
            if (aEarly && kind == CursorKind.STREAMING && lease != null)
            {
                lease.markBroken();
                LOG.log(Level.FINE, what + ": the fast close of a streaming cursor failed; its connection is dropped", e);
            }
        }
    }

    /**
     * The server session identifier, or {@code -1}.
     *
     * @return server session identifier, or {@code -1}
     */
    long serverSessionId()
    {
        return serverSessionId;
    }

    /**
     * The open statement, or {@code null}.
     *
     * @return open statement, or {@code null}
     */
    @Nullable PreparedStatement statement()
    {
        return statement;
    }

    /**
     * Close the cursor and its link.
     */
    void close()
    {
        synchronized (closeLock)
        {
            // A second close does nothing.
            if (closed)
            {
                return;
            }
            closed = true;
            try
            {
                // Closing the cursor counts as an early close, whether or not rows remain. The
                // link is closed even if this throws.
                closeStatementLocked(true);
            }
            finally
            {
                link.close();
            }
        }
    }

    /**
     * How the cursor gets and returns its connection.
     */
    interface Link
    {
        <T> T run(String aAction, ConnectionPool.Work<T> aWork) throws IOException;

        /**
         * The lease, or {@code null} when there is none.
         *
         * @return The lease, or {@code null} when there is none.
         */
        ConnectionPool.@Nullable Lease lease();

        void close();
    }
}
