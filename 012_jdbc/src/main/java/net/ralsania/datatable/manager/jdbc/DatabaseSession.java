package net.ralsania.datatable.manager.jdbc;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.jspecify.annotations.Nullable;

/**
 * An open database: its {@link ConnectionPool connection pool} and {@link SqlDialect dialect}.
 * Closing the session runs its close listeners and then closes the pool.
 */
public final class DatabaseSession
  implements Closeable {
  private final DatabaseProfile profile;

  private final SqlDialect dialect;

  private final ConnectionPool pool;

  /**
   * Callbacks run when this session closes, such as the cursor registry's per-session close sweep.
   * Copy-on-write because registration is rare and the callbacks run without a held lock.
   */
  private final List<Runnable> closeListeners = new CopyOnWriteArrayList<>();

  /** The cursor style bound for leased reads, or {@code null} while unbound. */
  private volatile @Nullable CursorKind leasedCursorKind;

  /** The cursor style bound for pinned reads, or {@code null} while unbound. */
  private volatile @Nullable CursorKind pinnedCursorKind;

  public DatabaseSession( final DatabaseProfile aProfile, final SqlDialect aDialect, final ConnectionPool aPool ) {
    profile = aProfile;
    dialect = aDialect;
    pool = aPool;
  }

  public DatabaseProfile getProfile() {
    return profile;
  }

  public SqlDialect getDialect() {
    return dialect;
  }

  public ConnectionPool getPool() {
    return pool;
  }

  public boolean isClosed() {
    // Closed state is the pool's, so closing the pool directly also reports the session closed.
    return pool.isClosed();
  }

  /** Run {@code aListener} when this session closes. */
  void onClose( final Runnable aListener ) {
    // No de-duplication here; CursorRegistry registers once per session through its watched set.
    closeListeners.add( aListener );
  }

  /** The database's bound cursor style for the given pin posture, or {@code null} while unbound. */
  @Nullable CursorKind cursorKind( final boolean aPinned ) {
    // The two postures are bound independently; each stays null until its own setCursorKind call.
    return aPinned ? pinnedCursorKind : leasedCursorKind;
  }

  /** Bind the database's cursor style for the given pin posture. */
  void setCursorKind( final boolean aPinned, final CursorKind aKind ) {
    if ( aPinned )
      pinnedCursorKind = aKind;
    else
      leasedCursorKind = aKind;
  }

  @Override
  public void close() {
    // listeners first, while the pool's connections are still open
    for ( final var r : closeListeners )
      r.run();
    // Cleared so a second close runs no listener again.
    closeListeners.clear();
    pool.close();
  }
}
