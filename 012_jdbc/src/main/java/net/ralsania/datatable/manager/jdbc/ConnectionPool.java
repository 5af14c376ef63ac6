package net.ralsania.datatable.manager.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.jspecify.annotations.Nullable;

/**
 * A small, bounded, thread-safe pool of connections to one database.
 *
 * <p>Connections are opened straight off the {@link Driver} ({@code driver.connect(url, props)}),
 * with the driver's classloader installed as the thread's context classloader while driver code runs.
 *
 * <p><b>Connection loss.</b> The dialect classifies a forcibly closed connection ({@link SqlDialect#isConnectionLost});
 * {@link #withConnection} then discards the connection — never returns it to the idle queue —
 * and re-runs the work once on another connection. A connection loss <em>inside</em> a {@link Lease}
 * is never retried; the lease is only marked broken. A {@link PinnedConnection} cannot be replaced
 * at all — {@link #withPinned} closes it and throws {@link #snapshotLost(String, SQLException)}.
 *
 * <p><b>Sessions.</b> Every fresh connection runs the dialect's session-initialization statements
 * first ({@link SqlDialect#sessionInit}).
 *
 * <p><b>Idle validation.</b> A connection idle past a short window is cheap-probed before reuse
 * ({@link Connection#isValid}); a dead one is closed and another taken instead.
 */
public final class ConnectionPool
  implements Closeable {
  /**
   * A connection idle longer than this is probed with {@link Connection#isValid} before reuse; the
   * window keeps the hot path (back-to-back calls) free of a round trip.
   */
  private static final long VALIDATE_AFTER_NANOS = TimeUnit.SECONDS.toNanos( 30 );

  /**
   * How long a borrow waits for a free connection before failing, so saturation surfaces as an
   * error rather than an endless stall.
   */
  private static final long BORROW_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis( 120 );

  /** What runs on a borrowed connection. */
  @FunctionalInterface
  public interface Work<T> {
    T run( Connection aConnection ) throws SQLException, IOException;
  }

  /**
   * since is a System.nanoTime reading taken when the connection was returned, compared against
   * VALIDATE_AFTER_NANOS.
   */
  private record Idle( Connection connection, long since ) {
  }

  private final Driver driver;

  private final String url;

  private final Properties properties;

  private final SqlDialect dialect;

  private final DatabaseProfile profile;

  private final Semaphore permits;

  private final long borrowTimeoutMillis;

  /**
   * Used as a stack: giveBack adds at the front and take polls the front, so the warmest
   * connection is reused and older ones age into the probe window. Guarded by itself.
   */
  private final Deque<Idle> idle = new ArrayDeque<>();

  /** Open pinned sessions; closed wholesale when the pool closes. Guarded by itself. */
  private final List<PinnedConnection> pinned = new ArrayList<>();

  /** Standalone borrows ({@link #tryLease}, {@link #tryIdleLease}); closed when the pool closes. Guarded by itself. */
  private final List<Lease> leases = new ArrayList<>();

  /**
   * Per-connection server session ids, identity-keyed. {@link #discard(Connection)} is the only
   * remover.
   */
  private final IdentityHashMap<Connection, Long> sessionIds = new IdentityHashMap<>();

  /**
   * Volatile so borrows and returns on other threads see close() without taking a lock.
   */
  private volatile boolean closed;

  public ConnectionPool( final Driver aDriver, final DatabaseProfile aProfile, final SqlDialect aDialect,
                         final Properties aProperties, final int aMaxSize ) {
    this( aDriver, aProfile, aDialect, aProperties, aMaxSize, BORROW_TIMEOUT_MILLIS );
  }

  /** Test seam — production uses the fixed {@link #BORROW_TIMEOUT_MILLIS}. */
  ConnectionPool( final Driver aDriver, final DatabaseProfile aProfile, final SqlDialect aDialect,
                  final Properties aProperties, final int aMaxSize, final long aBorrowTimeoutMillis ) {
    borrowTimeoutMillis = aBorrowTimeoutMillis;
    driver = aDriver;
    url = aProfile.url();
    profile = aProfile;
    dialect = aDialect;

    // Copy — never keep a reference to the caller's set.
    properties = new Properties();
    properties.putAll( aProperties );

    // Fair, so waiting borrowers get permits in arrival order. A size of zero or less still allows
    // one connection.
    permits = new Semaphore( Math.max( 1, aMaxSize ), true );
  }

  public SqlDialect getDialect() {
    return dialect;
  }

  public DatabaseProfile getProfile() {
    return profile;
  }

  /**
   * A brand-new connection, not pooled — for stateful work that must not reuse (or be reused by) a
   * pooled connection, such as {@link PinnedConnection}. The caller owns and must
   * {@link Connection#close close} it. {@link Driver#connect} is called directly.
   */
  public Connection openConnection() throws SQLException {
    // Takes no permit itself, so connections opened straight through here are not counted against
    // the pool size.
    if ( closed )
      throw new SQLException( "The connection to " + profile.name() + " was closed.", "08003" );
    final var loader = enterDriverLoader();
    try {
      final var c = driver.connect( url, properties );
      // Driver.connect returns null when the driver does not accept the URL.
      if ( c == null )
        throw new SQLException( "The installed driver does not accept the URL " + url, "08001" );
      try {
        execute( c, dialect.sessionInit( profile ) );
        return c;
      } catch ( final SQLException | RuntimeException e ) {
        // A failed session init closes the fresh connection so it does not leak.
        closeQuietly( c );
        throw e;
      }
    } finally {
      leaveDriverLoader( loader );
    }
  }

  /** Run each statement on the given connection, closing every statement. */
  private static void execute( final Connection aConnection, final List<String> aStatements )
    throws SQLException {
    for ( final var s : aStatements )
      try ( var st = aConnection.createStatement() ) {
        st.execute( s );
      }
  }

  /**
   * Borrow a connection, run the work, and return it.
   *
   * <p>A connection lost mid-work ({@link SqlDialect#isConnectionLost}) is discarded — not returned
   * idle — and the work re-runs once on another connection, unless the pool is closed.
   *
   * <p>The driver classloader is installed as the thread's context classloader for the duration of
   * the work.
   */
  public <T> T withConnection( final String aWhat, final Work<T> aWork ) throws IOException {
    try {
      return attempt( aWork );
    } catch ( final SQLException e ) {
      // No retry after close, and no retry for errors other than connection loss. The retry runs
      // at most once.
      if ( closed || ! dialect.isConnectionLost( e ) )
        throw dialect.translate( e, aWhat );
      try {
        return attempt( aWork );
      } catch ( final SQLException e2 ) {
        // The second failure is reported, with the first kept as suppressed.
        e2.addSuppressed( e );
        throw dialect.translate( e2, aWhat );
      }
    }
  }

  private <T> T attempt( final Work<T> aWork ) throws SQLException, IOException {
    final var loader = enterDriverLoader();
    try {
      final var c = borrow();
      // Starts true so an Error escaping the work, which neither catch handles, still discards the
      // connection.
      var broken = true;
      try {
        final var res = aWork.run( c );
        broken = false;
        return res;
      } catch ( final SQLException e ) {
        broken = dialect.isConnectionLost( e );
        throw e;
      } catch ( final IOException | RuntimeException e ) {
        // Non-SQL failures leave the connection usable, so it goes back to the idle queue.
        broken = false;
        throw e;
      } finally {
        // giveBack releases the permit on every path.
        giveBack( c, broken );
      }
    } finally {
      leaveDriverLoader( loader );
    }
  }

  /**
   * Run the work on the pinned session. Not retried on connection loss: the pinned connection is
   * closed and this throws {@link #snapshotLost}.
   */
  public <T> T withPinned( final PinnedConnection aPinned, final String aWhat, final Work<T> aWork )
    throws IOException {
    try {
      // If acquire fails, release is not called; the SQLException still reaches the loss check
      // below.
      final var c = aPinned.acquire();
      final var loader = enterDriverLoader();
      try {
        return aWork.run( c );
      } finally {
        leaveDriverLoader( loader );
        aPinned.release();
      }
    } catch ( final SQLException e ) {
      // A pinned session cannot move to another connection, so on loss it is closed rather than
      // retried.
      if ( dialect.isConnectionLost( e ) ) {
        aPinned.close();
        throw snapshotLost( aWhat, e );
      }
      throw dialect.translate( e, aWhat );
    }
  }

  private static IOException snapshotLost( final String aWhat, final SQLException aException ) {
    return new IOException( aWhat + " failed: " + aException.getMessage() + " (the connection holding "
                            + "this table's snapshot was lost; snapshot lost — reload the table)",
                            aException );
  }

  /** Point the thread at the driver classloader; returns the previous context classloader (may be null). */
  private @Nullable ClassLoader enterDriverLoader() {
    final var t = Thread.currentThread();
    final var old = t.getContextClassLoader();
    // A bootstrap-loaded driver has a null class loader; then the context loader is left
    // unchanged, but the old one is still returned for restoring.
    final var own = driver.getClass().getClassLoader();
    if ( own != null )
      t.setContextClassLoader( own );
    return old;
  }

  private static void leaveDriverLoader( final @Nullable ClassLoader aPrevious ) {
    Thread.currentThread().setContextClassLoader( aPrevious );
  }

  /**
   * Open a dedicated, long-lived connection outside the shared pool, running setup statements (e.g.
   * {@code SET TRANSACTION SNAPSHOT}) once.
   */
  public PinnedConnection pin( final List<String> aStatements )
    throws SQLException {
    // openConnection has already run sessionInit, so the setup statements run after it.
    final var c = openConnection();
    final var loader = enterDriverLoader();
    try {
      execute( c, aStatements );
    } catch ( final SQLException | RuntimeException e ) {
      closeQuietly( c );
      throw e;
    } finally {
      leaveDriverLoader( loader );
    }
    final var p = new PinnedConnection( c );
    synchronized ( pinned ) {
      // Closed pins are pruned here so the list does not grow with every pin.
      pinned.removeIf( PinnedConnection::isClosed );
      pinned.add( p );
    }
    return p;
  }

  private Connection borrow()
    throws SQLException, IOException {
    try {
      // With the default timeout the message reads "120.0 s". HYT00 is the SQLState for a timeout.
      if ( ! permits.tryAcquire( borrowTimeoutMillis, TimeUnit.MILLISECONDS ) )
        throw new SQLException( "No free database connection within " + borrowTimeoutMillis / 1000.0
                                + " s; every connection is busy.", "HYT00" );
    } catch ( final InterruptedException e ) {
      // Restore the interrupt flag and report the interruption as an IOException, which callers
      // already handle.
      Thread.currentThread().interrupt();
      final var ie = new InterruptedIOException( "Interrupted" );
      ie.initCause( e );
      throw ie;
    }
    return take();
  }

  /**
   * An open connection: the most recently returned idle one, probed first if it has been idle too
   * long (a dead one is discarded and the next tried), or a fresh one when none is idle. The caller
   * must already hold a permit; it is released here on failure.
   */
  private Connection take()
    throws SQLException {
    try {
      final Connection c = pollLiveIdle();
      return c != null ? c : openConnection();
    } catch ( final SQLException | RuntimeException e ) {
      // No connection leaves on failure, so the permit taken by the caller is returned here.
      permits.release();
      throw e;
    }
  }

  /**
   * The most recently returned idle connection that is still alive, or {@code null} once none is
   * left. The caller holds a permit throughout.
   */
  private @Nullable Connection pollLiveIdle() {
    while ( true ) {
      final Idle i;
      synchronized ( idle ) {
        i = idle.pollFirst();
      }
      if ( i == null )
        return null;
      // a short-idle connection is handed out as-is, a stale one is probed
      if ( System.nanoTime() - i.since() < VALIDATE_AFTER_NANOS || isValid( i.connection() ) )
        return i.connection();
      // a dead one is discarded and the next idle connection tried
      discard( i.connection() );
    }
  }

  /**
   * A connection held until the returned {@link Lease} is closed. Does not wait for a permit:
   * {@code null} when every connection is busy. Fails when the pool is closed.
   */
  public @Nullable Lease tryLease()
    throws SQLException {
    if ( closed )
      throw new SQLException( "The connection to " + profile.name() + " was closed.", "08003" );
    if ( ! permits.tryAcquire() )
      return null;
    final var loader = enterDriverLoader();
    final Connection c;
    try {
      c = take(); // releases the permit if it throws
    } finally {
      leaveDriverLoader( loader );
    }
    final var l = new Lease( c );
    synchronized ( leases ) {
      // The closed flag is re-checked under the leases lock. close() sets the flag before copying
      // the list under the same lock, so each lease is either in that copy or refused here.
      if ( ! closed ) {
        leases.add( l );
        return l;
      }
    }
    // the pool closed on another thread after the check above: return the connection and permit
    l.close();
    throw new SQLException( "The connection to " + profile.name() + " was closed.", "08003" );
  }

  /**
   * A lease on an already-open idle connection — never a fresh connect. {@code null} when no
   * connection is idle, no permit is free, or the pool is closed.
   */
  public @Nullable Lease tryIdleLease() {
    if ( ! closed && permits.tryAcquire() ) {
      final Connection c;
      final var loader = enterDriverLoader();
      try {
        c = pollLiveIdle();
      } finally {
        leaveDriverLoader( loader );
      }
      if ( c == null ) {
        // No idle connection to hand out, so give back the permit this call took.
        permits.release();
        return null;
      }
      final var l = new Lease( c );
      synchronized ( leases ) {
        if ( ! closed ) {
          leases.add( l );
          return l;
        }
      }
      l.close();
      return null;
    }
    return null;
  }

  /** Test-visible count of held leases. */
  int leaseCount() {
    synchronized ( leases ) {
      return leases.size();
    }
  }

  /**
   * A leased connection. {@link #run} brackets work with the driver-loader install, tracks a lost
   * connection as broken, and guards use-after-close. Idempotent {@link #close}.
   */
  public final class Lease
    implements AutoCloseable {
    private final Connection connection;

    /**
     * Atomic so concurrent close calls give the connection back only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Volatile because abort and markBroken may run on a thread other than the one running work.
     */
    private volatile boolean broken;

    private Lease( final Connection aConnection ) {
      connection = aConnection;
    }

    /**
     * Run work on the leased connection under the driver-loader classloader.
     *
     * <p>A connection-lost failure ({@link SqlDialect#isConnectionLost}) marks the lease
     * {@link #isBroken broken} and is rethrown — never re-run here.
     */
    public <T> T run( final Work<T> aWork )
      throws SQLException, IOException {
      if ( closed.get() )
        throw new SQLException( "The cursor's connection was closed.", "08003" );
      final var loader = enterDriverLoader();
      try {
        return aWork.run( connection );
      } catch ( final SQLException e ) {
        if ( dialect.isConnectionLost( e ) )
          broken = true;
        throw e;
      } finally {
        leaveDriverLoader( loader );
      }
    }

    /** Flag the connection unusable without running work on it. */
    public void markBroken() {
      broken = true;
    }

    /** Whether the connection is flagged unusable; a broken lease's connection is discarded on close. */
    public boolean isBroken() {
      return broken;
    }

    /** The pool this lease was taken from. */
    public ConnectionPool pool() {
      return ConnectionPool.this;
    }

    /**
     * This connection's server-side session id, via the dialect's introspection query — cached per
     * connection.
     */
    public long serverSessionId()
      throws SQLException {
      // The cache is read and written in separate lock sections so the query runs unlocked. Two
      // concurrent callers may both query, and the last put is kept.
      synchronized ( sessionIds ) {
        final var known = sessionIds.get( connection );
        if ( known != null )
          return known.longValue();
      }
      final var id = dialect.serverSessionId( connection );
      synchronized ( sessionIds ) {
        sessionIds.put( connection, Long.valueOf( id ) );
      }
      return id;
    }

    /**
     * Abort the connection: flag it broken first, skip after close, and leave returning it to the
     * owner's close.
     */
    public void abort()
      throws SQLException {
      // Set first so the owner's close discards the aborted connection instead of pooling it.
      broken = true;
      if ( closed.get() )
        return;
      final var loader = enterDriverLoader();
      try {
        // This executor runs abort's cleanup synchronously on the calling thread.
        connection.abort( Runnable::run );
      } finally {
        leaveDriverLoader( loader );
      }
    }

    /** Return the connection to the pool. Idempotent. */
    @Override
    public void close() {
      // Only the first close removes the lease and gives the connection back.
      if ( ! closed.compareAndSet( false, true ) )
        return;
      synchronized ( leases ) {
        leases.remove( this );
      }
      giveBack( connection, broken );
    }
  }

  private static boolean isValid( final Connection aConnection ) {
    try {
      return aConnection.isValid( 2 ); // cheap probe, bounded at 2 s
    } catch ( final SQLException e ) {
      return false;
    }
  }

  private void giveBack( final Connection aConnection, final boolean aBroken ) {
    try {
      // After the pool closes, returned connections are discarded rather than queued.
      if ( aBroken || closed )
        discard( aConnection );
      else
        synchronized ( idle ) {
          if ( closed )
            discard( aConnection );
          else
            idle.addFirst( new Idle( aConnection, System.nanoTime() ) );
        }
    } finally {
      // The permit is released even if discarding throws a RuntimeException.
      permits.release();
    }
  }

  /** Test-visible count of currently idle connections. */
  int idleCount() {
    synchronized ( idle ) {
      return idle.size();
    }
  }

  public boolean isClosed() {
    return closed;
  }

  @Override
  public void close() {
    // Set first, so leases and borrows returning during close are discarded and new tryLease calls
    // fail.
    closed = true;
    synchronized ( idle ) {
      for ( final var i : idle )
        discard( i.connection() );
      idle.clear();
    }
    synchronized ( pinned ) {
      for ( final var p : pinned )
        p.close();
      pinned.clear();
    }
    // close every open lease outside the lock; each removes itself from the list
    final List<Lease> open;
    synchronized ( leases ) {
      open = List.copyOf( leases );
    }
    // Each close goes through giveBack, which discards the connection because the pool is closed.
    for ( final var l : open )
      l.close();
  }

  /**
   * The identity map holds the connection strongly, so its entry is removed before closing.
   */
  private void discard( final Connection aConnection ) {
    synchronized ( sessionIds ) {
      sessionIds.remove( aConnection );
    }
    closeQuietly( aConnection );
  }

  static void closeQuietly( final @Nullable Connection aConnection ) {
    if ( aConnection == null )
      return;
    try {
      aConnection.close();
    } catch ( final SQLException ignored ) {
      // nothing useful to do with a failed close of an already-suspect connection
    }
  }
}
