package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.locks.ReentrantLock;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/**
 * Lazy cache of one library member as a {@link IDataTable} for the data-aware
 * checks: the table is loaded on first access and kept via a
 * {@link SoftReference}, so it can be reclaimed under memory pressure and
 * re-loaded later. Concurrent loads of the same member are locked.
 */
final class DatasetEntry {

  private static final System.Logger LOGGER =
      System.getLogger(DatasetEntry.class.getName());

  private final IDataTableManager manager;
  private final ILibraryMemberRef memberRef;

  private final String domain;

  private final @Nullable String fileName;

  private volatile @Nullable SoftReference<IDataTable> cache;

  private final ReentrantLock loadLock = new ReentrantLock();

  DatasetEntry(IDataTableManager aManager, ILibraryMemberRef aMemberRef,
      String aDomain, @Nullable String aFileName) {
    manager = aManager;
    memberRef = aMemberRef;
    domain = aDomain;
    fileName = aFileName;
  }

  String domain() {
    return domain;
  }

  @Nullable String fileName() {
    return fileName;
  }

  /** The dataset as {@link IDataTable} (cached). */
  IDataTable table() {
    // Fast path without the lock. The volatile field is read once, and the local strong reference
    // keeps the table from being reclaimed before it is returned.
    SoftReference<IDataTable> ref = cache;
    IDataTable t = ref != null ? ref.get() : null;
    if (t != null) {
      return t;
    }
    // Re-checks under the lock because another thread may have finished loading while this one
    // waited. Waiting threads block for the whole load, so one member is loaded only once at a
    // time.
    loadLock.lock();
    try {
      ref = cache;
      t = ref != null ? ref.get() : null;
      if (t != null) {
        return t;
      }
      // If the load throws, the cache stays as it was, so the next call tries again.
      t = doLoad();
      cache = new SoftReference<>(t);
      return t;
    } finally {
      loadLock.unlock();
    }
  }

  private IDataTable doLoad() {
    String name = memberRef.getName();
    LOGGER.log(System.Logger.Level.DEBUG,
        "Loading dataset ''{0}'' for the coreJ check", name);
    long start = System.currentTimeMillis();
    try {
      IDataTableRef tref = manager.getDataTableRef(memberRef, null, null);
      IDataTable table = manager.getDataTable(tref);
      long elapsed = System.currentTimeMillis() - start;
      LOGGER.log(System.Logger.Level.DEBUG,
          "Dataset ''{0}'' loaded in {1} ms ({2} rows, {3} columns)",
          name, elapsed, table.getRowCount(), table.getColumnCount());
      return table;
    } catch (IOException ex) {
      // Wrapped because table() declares no checked exceptions; callers see an
      // UncheckedIOException carrying the member name.
      throw new UncheckedIOException(
          "Failed to load dataset '" + name + "' for the coreJ check", ex);
    }
  }

  /**
   * Runs without the lock. The next table() call loads the member again.
   */
  void clearCacheForTesting() {
    cache = null;
  }
}
