package net.ralsania.datatable.manager.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

/**
 * Runs read queries against a database on a cached thread pool and propagates interruption as
 * an {@link InterruptedIOException}.
 */
public final class QueryRunner implements Closeable {

    /** Consumes a result set and builds the caller's result. */
    @FunctionalInterface
    public interface RowsHandler<T> {

        /**
         * Called on the pool thread while the statement is open; the result set is closed as soon
         * as this returns.
         */
        T handle(java.sql.ResultSet aRs) throws SQLException, IOException;
    }

    /**
     * A one-shot query step given the caller's {@link Cancellation}.
     */
    @FunctionalInterface
    interface Step<T> {

        /**
         * Runs on a pool thread and gets the cancellation to register its statement with, so that
         * interrupting the caller can reach the query.
         */
        T run(Cancellation aCancellation) throws IOException;
    }

    /**
     * The future of an asynchronous query. Cancelling the future cancels the statement of the
     * running query.
     */
    public static final class QueryFuture<T> extends CompletableFuture<T> {

        // The cancellation state of this future's query.
        private final Cancellation cancellation = new Cancellation();

        /**
         * Cancels the query running for this future, then completes the future.
         */
        @Override
        public boolean cancel(boolean aMayInterruptIfRunning) {
            // The statement is cancelled before the future completes, so the query on the pool
            // thread stops rather than running on unseen; start also skips queued work once the
            // future is done.
            cancellation.cancel();
            return super.cancel(aMayInterruptIfRunning);
        }
    }

    /**
     * The cancellation state of a query in flight: cancelling cancels the registered statement
     * and runs the registered cancel action.
     */
    static final class Cancellation {

        /**
         * Null between queries; cancel reads it, so a cancel after leave() touches no statement.
         */
        private final AtomicReference<@Nullable Statement> statement = new AtomicReference<>();
        private final AtomicReference<@Nullable Runnable> action = new AtomicReference<>();
        private volatile boolean cancelled;

        /**
         * Cancels the registered statement (if any) and runs the registered cancel action. Safe
         * to call multiple times and from any thread.
         */
        void cancel() {
            // The flag is set before the statement is read, and enter sets the statement before
            // reading the flag. With both fields volatile, either cancel sees the statement or
            // enter sees the flag, so a race never leaves a query running uncancelled.
            cancelled = true;
            cancelStatement(statement.get());
            Runnable cancelAction = action.get();
            if (cancelAction != null) {
                cancelAction.run();
            }
        }

        /**
         * Whether {@link #cancel()} has been called.
         *
         * @return {@code true} once cancelled
         */
        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Registers a cancel action to run on cancellation.
         *
         * @param aCancel action run when the query is cancelled
         * @throws InterruptedIOException if already cancelled or the thread is interrupted
         */
        void enter(Runnable aCancel) throws InterruptedIOException {
            // Same order as enter(Statement): register first, then check, so a concurrent cancel
            // is not missed.
            action.set(aCancel);
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Cancelled");
            }
        }

        /**
         * Registers a statement, and checks the cancellation right after.
         *
         * @param aStatement statement to register
         * @throws InterruptedIOException if already cancelled or the thread is interrupted
         */
        void enter(Statement aStatement) throws InterruptedIOException {
            statement.set(aStatement);
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Cancelled");
            }
        }

        /**
         * Unregisters the query.
         */
        void leave() {
            // Cleared so a later cancel of the same Cancellation leaves alone a statement that has
            // already been closed.
            statement.set(null);
            action.set(null);
        }
    }

    private final ExecutorService executor;

    private final AtomicLong started = new AtomicLong();

    public QueryRunner() {
        // Threads are named jdbc-query-1, jdbc-query-2, … in creation order. They are daemons so
        // an unclosed runner does not keep the JVM alive.
        var n = new AtomicInteger();
        ThreadFactory tf = r -> {
            var t = new Thread(r, "jdbc-query-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        // Cached pool: one thread per concurrent query, with no limit on the number of threads.
        executor = Executors.newCachedThreadPool(tf);
    }

    /**
     * Runs a query and builds the caller's result.
     *
     * @param aSession     database session
     * @param aSnapshot    snapshot to read under
     * @param aWhat        what is being read — part of error messages
     * @param aSql         statement with its binds
     * @param aTimeoutSeconds statement timeout in seconds, {@code 0} for none
     * @param aStreaming   whether to prepare the statement for streaming
     * @param aHandler     consumer of the result set
     * @param <T>          result type
     * @return built result
     * @throws IOException if the query fails, the connection is lost, or the read is
     *                     interrupted
     */
    public <T> T query(DatabaseSession aSession, Snapshot aSnapshot, String aWhat, Sql aSql,
            int aTimeoutSeconds, boolean aStreaming, RowsHandler<T> aHandler) throws IOException {
        return call(aWhat,
                c -> run(aSession, aSnapshot, aWhat, aSql, aTimeoutSeconds, aStreaming, aHandler, c));
    }

    /**
     * Runs a query step on a pool thread, cancelling it when the calling thread is
     * interrupted.
     *
     * @param <T>   result type
     * @param aWhat what is being read — part of error messages
     * @param aStep the step to run
     * @return the step's result
     * @throws IOException if the step fails or is interrupted
     */
    <T> T call(String aWhat, Step<T> aStep) throws IOException {
        // Fails before submitting, so an already interrupted caller starts no query and borrows no
        // connection.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException(aWhat + " was interrupted.");
        }
        var cancellation = new Cancellation();
        // The step runs on the pool so this thread can wait interruptibly in get() and react by
        // cancelling the statement.
        Future<T> f = executor.submit(() -> aStep.run(cancellation));
        try {
            return f.get();
        } catch (InterruptedException e) {
            // Cancelling the statement is what stops the query. f.cancel(false) does not interrupt
            // the pool thread, which ends once the driver reports the cancel.
            cancellation.cancel();
            f.cancel(false);
            // Catching InterruptedException cleared the flag; restore it for the caller.
            Thread.currentThread().interrupt();
            var ie = new InterruptedIOException(aWhat + " was interrupted.");
            ie.initCause(e);
            throw ie;
        } catch (ExecutionException e) {
            // Unchecked causes are rethrown as they are inside unwrap, which returns only
            // IOExceptions.
            throw unwrap(e);
        }
    }

    /**
     * Starts a query on the pool and hands back its future.
     *
     * @param aSession database session
     * @param aSnapshot snapshot to read under
     * @param aWhat what is being read — part of error messages
     * @param aSql statement with its binds
     * @param aHandler consumer of the result set
     */
    public <T> QueryFuture<T> submit(DatabaseSession aSession, Snapshot aSnapshot, String aWhat,
            Sql aSql, RowsHandler<T> aHandler) {
        var res = new QueryFuture<T>();
        start(res, aSession, aSnapshot, aWhat, aSql, aHandler);
        return res;
    }

    /**
     * Starts a query on the pool and completes the caller's future with its result, or fails it.
     * Does nothing if the future is already done.
     *
     * @param aFuture  future to complete with the result
     * @param aSession database session
     * @param aSnapshot snapshot to read under
     * @param aWhat    what is being read — part of error messages
     * @param aSql     statement with its binds
     * @param aHandler consumer of the result set
     * @param <T>      result type
     */
    public <T> void start(QueryFuture<T> aFuture, DatabaseSession aSession, Snapshot aSnapshot, String aWhat, Sql aSql, RowsHandler<T> aHandler) {
        // A future that is already cancelled or completed starts nothing and is not counted.
        if (aFuture.isDone()) {
            return;
        }
        // Counts only queries handed over by start and submit; query() does not count.
        started.incrementAndGet();
        executor.execute(() -> {
            // Checked again on the pool thread, since the future may have been cancelled while the
            // task waited for a thread.
            if (aFuture.isDone()) {
                return;
            }
            try {
                // Asynchronous reads run with no timeout and without streaming preparation. If the
                // future was cancelled meanwhile, complete() has no effect.
                aFuture.complete(run(aSession, aSnapshot, aWhat, aSql, 0, false, aHandler,
                        aFuture.cancellation));
            } catch (IOException | RuntimeException e) {
                aFuture.completeExceptionally(e);
            }
        });
    }

    private static <T> T run(DatabaseSession aSession, Snapshot aSnapshot, String aWhat, Sql aSql,
            int aTimeoutSeconds, boolean aStreaming, RowsHandler<T> aHandler, Cancellation aCancellation)
            throws IOException {
        // Checked before a connection is borrowed.
        if (aCancellation.isCancelled()) {
            throw new InterruptedIOException(aWhat + " was cancelled.");
        }
        ConnectionPool.Work<T> work = c -> execute(c, aSession.getDialect(), aSql,
                aTimeoutSeconds, aStreaming, aHandler, aCancellation);
        // Reads under a pinned snapshot use its connection.
        PinnedConnection pinned = aSnapshot.pinned();
        if (pinned != null) {
            // Pinned reads share the snapshot's one connection; all others borrow any pool
            // connection.
            return aSession.getPool().withPinned(pinned, aWhat, work);
        }
        return aSession.getPool().withConnection(aWhat, work);
    }

    private static <T> T execute(Connection aConnection, SqlDialect aDialect, Sql aSql,
            int aTimeoutSeconds, boolean aStreaming, RowsHandler<T> aHandler,
            Cancellation aCancellation) throws SQLException, IOException {
        try (PreparedStatement ps = aConnection.prepareStatement(aSql.text(),
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            // Registered before anything runs on the statement. If the cancel came first, this
            // throws and try-with-resources closes ps.
            aCancellation.enter(ps);
            // Zero or negative leaves the driver's default in place.
            if (aTimeoutSeconds > 0) {
                ps.setQueryTimeout(aTimeoutSeconds);
            }
            if (aStreaming) {
                aDialect.prepareStreaming(ps);
            }
            aDialect.bindAll(ps, aSql.binds());
            try (ResultSet rs = ps.executeQuery()) {
                return aHandler.handle(rs);
            }
        } finally {
            // Runs after ps is closed, so a cancel in between hits a closed statement;
            // cancelStatement ignores the resulting SQLException.
            aCancellation.leave();
        }
    }

    private static void cancelStatement(@Nullable Statement aStatement) {
        if (aStatement == null) {
            return;
        }
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // Cancel runs on whichever thread cancels, so the driver's own loader is made the context
        // loader for the call. A null (bootstrap) loader leaves the context loader unchanged, and
        // finally restores the previous one.
        ClassLoader own = aStatement.getClass().getClassLoader();
        if (own != null) {
            t.setContextClassLoader(own);
        }
        try {
            aStatement.cancel();
        } catch (SQLException ignored) {
            // the statement may already be done — nothing to cancel
        } finally {
            t.setContextClassLoader(old);
        }
    }

    /**
     * Returns the IOException for the caller to throw. Runtime exceptions and errors escape
     * directly, and any other checked cause is wrapped.
     */
    private static IOException unwrap(ExecutionException aException) {
        Throwable c = aException.getCause();
        if (c instanceof IOException io) {
            return io;
        }
        if (c instanceof UncheckedIOException uio) {
            // Passes on the wrapped IOException, so callers see the same type as if the step had
            // thrown it.
            return Objects.requireNonNull(uio.getCause());
        }
        if (c instanceof RuntimeException re) {
            throw re;
        }
        if (c instanceof Error err) {
            throw err;
        }
        return new IOException(c);
    }

    /**
     * @return number of queries started on this runner so far
     */
    long startedQueries() {
        return started.get();
    }

    @Override
    public void close() {
        // Interrupts running workers and drops tasks not yet started.
        executor.shutdownNow();
    }
}
