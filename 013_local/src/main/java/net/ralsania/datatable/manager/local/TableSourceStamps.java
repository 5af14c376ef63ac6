package net.ralsania.datatable.manager.local;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.library.IDataTableLibrary;

import org.jspecify.annotations.Nullable;

/**
 * Provenance stamps for tables: for every table, the member it was sourced from (and its
 * {@code lastModified}) and, when that member came from a library, the library (+ its own
 * {@code lastModified}). The library is held weakly.
 *
 * <p>Keyed by {@link IDataTable} identity with GC reclamation: the key holds a {@link WeakReference}
 * back to its table (so the map never pins a table) and is bound to a {@link ReferenceQueue}; a dead
 * key (table collected) expunges its stale stamp. Stamps live as long as their table is reachable.
 */
final class TableSourceStamps {

	/**
	 * The library is held weakly so a stamp never keeps it alive; libraryKey and libraryMtime
	 * belong with the library.
	 */
	record Stamp(URI memberUri, long memberMtime,
			@Nullable WeakReference<IDataTableLibrary> library,
			@Nullable URI libraryKey, long libraryMtime) {}

	private final Map<Key, Stamp> stamps = new ConcurrentHashMap<>();
	private final ReferenceQueue<IDataTable> queue = new ReferenceQueue<>();

	void put(IDataTable aTable, Stamp aStamp) {
		// Entries whose tables have been collected are removed before each insert, so the map does
		// not grow with dead keys.
		expunge();
		stamps.put(new Key(aTable, queue), aStamp);
	}

	@Nullable
	Stamp get(IDataTable aTable) {
		// A lookup key gets no queue, so it is never enqueued; it matches the stored key while the
		// table is alive.
		return stamps.get(new Key(aTable, null));
	}

	int size() {
		expunge();
		return stamps.size();
	}

	private void expunge() {
		// Polled references are the stored Key instances themselves, which still equal themselves
		// after being cleared.
		for (Object k = queue.poll(); k != null; k = queue.poll())
			stamps.remove(k);
	}

	private static final class Key extends WeakReference<IDataTable> {
		private final int hash;

		Key(IDataTable aTable, @Nullable ReferenceQueue<IDataTable> aQueue) {
			super(aTable, aQueue);
			// The hash is captured now because it must stay the same after the referent is
			// cleared, or the stale entry could not be found for removal.
			hash = System.identityHashCode(aTable);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(@Nullable Object aOther) {
			if (this == aOther) return true;
			if (!(aOther instanceof Key other)) return false;
			IDataTable mine = get();
			// A cleared key equals only itself, so a dead entry never matches a lookup.
			return mine != null && mine == other.get();
		}
	}
}
