package net.ralsania.datatable.manager.local;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.manager.IDataTableLibraryRef;

import org.jspecify.annotations.Nullable;

/**
 * Wrapper implementation of IDataTableLibraryRef for local datatables
 */
@lombok.Builder
@lombok.Getter
@lombok.RequiredArgsConstructor
@lombok.EqualsAndHashCode(of = {"manager", "library"})
@lombok.ToString(of = "library")
public final class LocalDataTableLibraryRef implements IDataTableLibraryRef {
    // Equality and hash code use only manager and library. References to the same library compare
    // equal whatever their metaData or ownership.
    @NonNull
    private final LocalDataTableManager manager;

    @NonNull
    private final IDataTableLibrary library;

    private final @Nullable MetaTable metaData;

    // Null for a non-owning reference.
    private final @Nullable Ownership ownership;

    /**
     * Whether this reference owns its backing instance, i.e. has an {@link Ownership} record.
     */
    public boolean isOwning() {
        return ownership != null;
    }

    /**
     * Ownership record of a referenced instance: its URI and the
     * {@link net.ralsania.datatable.manager.local.LocalCacheSupport.InstanceOwners owners} it was counted on.
     */
    public static final class Ownership {
        private final URI uri;

        private final LocalCacheSupport.InstanceOwners owners;

        /**
         * Lets the release take effect at most once, even under concurrent calls.
         */
        private final AtomicBoolean released = new AtomicBoolean();

        Ownership(final URI aUri, final LocalCacheSupport.InstanceOwners aOwners) {
            this.uri = aUri;
            this.owners = aOwners;
        }

        URI getUri() {
            return uri;
        }

        LocalCacheSupport.InstanceOwners getOwners() {
            return owners;
        }

        /** Returns {@code true} only for the first call; later calls are a no-op. */
        boolean markReleased() {
            return released.compareAndSet(false, true);
        }
    }

    @Override
    public String getName() {
        return library.getName();
    }

    public @Nullable String getLabel() {
        return library.getLabel();
    }

    @Override
    public @Nullable String getUri() {
        final URI uri = library.getUri();
        // Null when the library has no URI.
        return uri != null ? uri.toString() : null;
    }

}
