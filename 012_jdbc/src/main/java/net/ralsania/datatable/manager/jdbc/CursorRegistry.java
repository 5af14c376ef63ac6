package net.ralsania.datatable.manager.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A bounded LRU of open {@link SequentialRead} streams, each tracked with the
 * {@link DatabaseSession} it reads from. Streams beyond the limit are evicted coldest first, and a
 * session's streams are closed when the session closes.
 */
final class CursorRegistry
{
  private final int max;

  /**
   * Insertion-ordered: remove-then-put moves a stream to the end, so iteration starts at the
   * coldest.
   */
  private final LinkedHashMap<SequentialRead, DatabaseSession> open = new LinkedHashMap<>();

  /** Sessions already carrying an {@code onClose} sweep (identity — a session closes once). */
  private final Set<DatabaseSession> watched =
    Collections.newSetFromMap( new IdentityHashMap<>() );

  CursorRegistry( final int aMax ) {
    max = aMax;
  }

  /**
   * A limit of zero or less disables tracking.
   */
  boolean enabled() {
    return max > 0;
  }

  /**
   * Register a sequential read as the warmest stream, evicting and closing the coldest other streams
   * over the limit.
   */
  void admit( final SequentialRead aSequence, final DatabaseSession aSession ) {
    final List<SequentialRead> evicted = new ArrayList<>();
    final boolean watch;
    synchronized ( this ) {
      open.remove( aSequence );
      open.put( aSequence, aSession );
      final var it = open.keySet().iterator();
      // Removal is deferred, so size - evicted counts the streams still kept. The new stream is
      // skipped, so it is never evicted. Example: max 2 with four entries evicts the two coldest
      // others.
      while ( open.size() - evicted.size() > max && it.hasNext() ) {
        final var s = it.next();
        if ( s != aSequence )
          evicted.add( s );
      }
      // Removed after iteration so the key-set iterator is not invalidated.
      evicted.forEach( open::remove );
      // register the session's close sweep only once
      watch = watched.add( aSession );
    }
    // Registration and stream closing run outside the registry lock, so stream close code never
    // runs while holding this monitor.
    if ( watch )
      aSession.onClose( () -> closeSession( aSession ) );
    evicted.forEach( CursorRegistry::close );
  }

  /** Mark a stream the reader actually used, making it the warmest. */
  synchronized void touch( final SequentialRead aSequence ) {
    final var s = open.remove( aSequence );
    if ( s != null )
      open.put( aSequence, s );
  }

  /** Stop tracking a stream without closing it. */
  synchronized void forget( final SequentialRead aSequence ) {
    open.remove( aSequence );
  }

  /** Stop tracking a stream and close it. */
  void release( final SequentialRead aSequence ) {
    forget( aSequence );
    close( aSequence );
  }

  /** Test-visible count of open streams. */
  synchronized int openCount() {
    return open.size();
  }

  private void closeSession( final DatabaseSession aSession ) {
    final List<SequentialRead> closing = new ArrayList<>();
    synchronized ( this ) {
      // Dropped from watched so the set does not keep closed sessions.
      watched.remove( aSession );
      for ( final var e : open.entrySet() )
        if ( e.getValue() == aSession )
          closing.add( e.getKey() );
      closing.forEach( open::remove );
    }
    closing.forEach( CursorRegistry::close );
  }

  /** Close every tracked stream. */
  void closeAll() {
    final List<SequentialRead> closing;
    synchronized ( this ) {
      closing = new ArrayList<>( open.keySet() );
      open.clear();
    }
    closing.forEach( CursorRegistry::close );
  }

  /**
   * Ask the stream to close; if it hands back its cursor ({@link SequentialRead#requestClose}), close
   * that cursor here.
   */
  private static void close( final SequentialRead aSequence ) {
    final var c = aSequence.requestClose();
    // requestClose may return null; then there is nothing to close here.
    if ( c != null )
      c.close();
  }
}
