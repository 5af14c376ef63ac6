package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

/**
 * The libraries opened by a {@link LocalDataTableManager}, by URI. Every owning
 * {@link LocalDataTableLibraryRef} counts once on its library's {@link InstanceOwners}; the
 * library is closed when the last owner releases it. A library locked in memory keeps the tables
 * of its members.
 */
final class LocalCacheSupport {

	private static final System.Logger LOGGER = System.getLogger(LocalCacheSupport.class.getName());

	/** Opens a library; may fail. */
	@FunctionalInterface
	interface LibraryOpener {
		IDataTableLibrary open() throws IOException;
	}

	/** One open library, the number of refs owning it and, when locked, its loaded member tables. */
	static final class InstanceOwners {
		private final IDataTableLibrary library;
		private int count;
		private @Nullable Map<String, IDataTable> pinned;

		InstanceOwners(IDataTableLibrary aLibrary) {
			library = aLibrary;
		}

		IDataTableLibrary getLibrary() {
			return library;
		}
	}

	// Guarded by this.
	private final Map<URI, InstanceOwners> open = new LinkedHashMap<>();

	/**
	 * Counts one more owner of the library at the URI, opening it when it is not open yet.
	 */
	synchronized InstanceOwners acquire(URI aUri, LibraryOpener aOpener) throws IOException {
		InstanceOwners owners = open.get(aUri);
		if (owners == null) {
			owners = new InstanceOwners(aOpener.open());
			open.put(aUri, owners);
		}
		owners.count++;
		return owners;
	}

	/**
	 * Counts one owner less; the last one closes the library.
	 *
	 * @return whether the library was closed
	 */
	boolean release(URI aUri, InstanceOwners aOwners) throws IOException {
		synchronized (this) {
			if (--aOwners.count > 0) {
				return false;
			}
			// Only the entry of this very instance is removed.
			open.remove(aUri, aOwners);
			aOwners.pinned = null;
		}
		aOwners.library.close();
		LOGGER.log(System.Logger.Level.DEBUG, "Closed library {0}.", aUri);
		return true;
	}

	/** The open libraries, in opening order. */
	synchronized Stream<IDataTableLibrary> streamOpen() {
		return List.copyOf(open.values()).stream().map(InstanceOwners::getLibrary);
	}

	/** The owners of the open library, or null when it is not open (any more). */
	synchronized @Nullable InstanceOwners ownersOf(IDataTableLibrary aLibrary) {
		return open.values().stream().filter(o -> o.library == aLibrary).findFirst().orElse(null);
	}

	/** Keeps the given member tables of the open library in memory. */
	synchronized void pin(InstanceOwners aOwners, Map<String, IDataTable> aTables) {
		aOwners.pinned = new LinkedHashMap<>(aTables);
	}

	synchronized void unpin(InstanceOwners aOwners) {
		aOwners.pinned = null;
	}

	synchronized boolean isPinned(IDataTableLibrary aLibrary) {
		InstanceOwners o = ownersOf(aLibrary);
		return o != null && o.pinned != null;
	}

	/** The table of the member kept in memory, or null. */
	synchronized @Nullable IDataTable pinned(ILibraryMember aMember) {
		InstanceOwners o = ownersOf(aMember.getLibrary());
		return o == null || o.pinned == null ? null : o.pinned.get(aMember.getName());
	}
}
