/*
 * Refers to one database schema of a JDBC manager. The URI is narrowed with toLibrary at
 * construction, and name, label, URI string and toString all derive from it. An optional Ownership
 * marks an owning reference, and its AtomicBoolean lets exactly one markReleased call succeed,
 * even across threads. Two refs are equal only when they share the same manager instance and equal
 * library URIs.
 */
package net.ralsania.datatable.manager.jdbc;

import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;

import org.jspecify.annotations.Nullable;

/**
 * A database schema addressed through the JDBC manager.
 */
public final class JdbcLibraryRef implements IDataTableLibraryRef {

    /**
     * The ownership of an owning reference; it can be released exactly once.
     */
    static final class Ownership {

        private final AtomicBoolean released = new AtomicBoolean();

        /** @return whether this call released the ownership; {@code false} if it was released already. */
        boolean markReleased() {
            // compareAndSet means only the first caller sees true; every later call, on any
            // thread, gets false.
            return released.compareAndSet(false, true);
        }
    }

    private final JdbcDataTableManager manager;

    private final JdbcUri uri;

    /** Always empty. */
    private final MetaTable metaData = MetaTable.builder().build();

    /**
     * null for a non-owning reference, which is what isOwning tests.
     */
    private final @Nullable Ownership ownership;

    JdbcLibraryRef(JdbcDataTableManager aManager, JdbcUri aUri) {
        this(aManager, aUri, null);
    }

    JdbcLibraryRef(JdbcDataTableManager aManager, JdbcUri aUri, @Nullable Ownership aOwnership) {
        this.manager = aManager;
        // Refs built from different URIs that map to the same library URI compare equal.
        this.uri = aUri.toLibrary();
        this.ownership = aOwnership;
    }

    public boolean isOwning() {
        return ownership != null;
    }

    @Nullable Ownership getOwnership() {
        return ownership;
    }

    public IDataTableManager getManager() {
        return manager;
    }

    @Override
    public String getName() {
        return uri.schema();
    }

    public String getLabel() {
        return uri.schema();
    }

    public MetaTable getMetaData() {
        return metaData;
    }

    /** The library URI. */
    @Override
    public String getUri() {
        return uri.toString();
    }

    JdbcUri getJdbcUri() {
        return uri;
    }

    @Override
    public boolean equals(@Nullable Object aObj) {
        // The manager is compared by identity, so equal URIs under two managers are distinct refs.
        return aObj instanceof JdbcLibraryRef other
            && other.manager == manager && other.uri.equals(uri);
    }

    @Override
    public int hashCode() {
        // Hashing the URI alone is consistent with equals, since equal refs always have equal
        // URIs.
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
