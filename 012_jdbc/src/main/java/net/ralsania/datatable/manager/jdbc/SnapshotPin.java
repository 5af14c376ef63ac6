package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shares one pinned connection among readers.
 *
 * <p>Releasing the last reader closes the connection. A reader asking for the connection after
 * that gets a fresh one through the {@link Repin}, if there is one.</p>
 */
final class SnapshotPin {

    /** A reader of the pinned connection. */
    interface Reader {

        boolean isReleased();
    }

    /**
     * Borrows a fresh connection for the snapshot.
     */
    @FunctionalInterface
    interface Repin {

        PinnedConnection pin() throws IOException;
    }

    private final @Nullable Repin repin;
    /**
     * Readers are told apart by identity, never by equals(), and a reader added twice counts once.
     */
    private final Set<Reader> readers = Collections.newSetFromMap(new IdentityHashMap<>());
    private PinnedConnection current;
    private boolean released;

    SnapshotPin(PinnedConnection aPinned, @Nullable Repin aRepin) {
        current = aPinned;
        repin = aRepin;
    }

    /**
     * Hands out the connection to a reader.
     *
     * @param aReader the reader to register
     * @return the connection, {@code null} when the reader is already released
     */
    synchronized @Nullable PinnedConnection forReader(Reader aReader) throws IOException {
        if (aReader.isReleased()) {
            return null;
        }
        // After the last release, a reader gets a newly pinned connection. Without a Repin, the
        // released connection is handed out again.
        if (released && repin != null) {
            // If pin() throws, released stays true and the reader is not registered.
            current = repin.pin();
            released = false;
        }
        readers.add(aReader);
        return current;
    }

    /**
     * Takes one reader off, closing the connection when the last one goes.
     */
    void release(Reader aReader) {
        PinnedConnection toClose = null;
        synchronized (this) {
            // Only the removal that empties the set closes, and only once. Releasing an unknown
            // reader, or the same reader twice, does nothing.
            if (readers.remove(aReader) && readers.isEmpty() && !released) {
                released = true;
                toClose = current;
            }
        }
        // Closed outside the lock so a slow close does not block forReader and the other methods.
        if (toClose != null) {
            toClose.close();
        }
    }

    /**
     * @return whether the current connection is closed
     */
    synchronized boolean isClosed() {
        return current.isClosed();
    }

    synchronized int readerCount() {
        return readers.size();
    }

    /**
     * Closes the current connection.
     */
    void close() {
        PinnedConnection toClose;
        synchronized (this) {
            toClose = current;
            // Marks the pin released so the next forReader repins. Readers stay registered, and
            // releasing them later does not close again.
            released = true;
        }
        toClose.close();
    }
}
