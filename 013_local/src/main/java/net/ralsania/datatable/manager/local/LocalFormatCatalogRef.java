/*
 * Presents a library format catalog of a LocalDataTableManager as a reference with a never-empty
 * display name and a text URI, and equality decided by the manager and catalog alone.
 */
package net.ralsania.datatable.manager.local;

import java.net.URI;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.manager.IFormatCatalogRef;

import org.jspecify.annotations.Nullable;

/**
 * Reference to the format catalog of a library of a {@link LocalDataTableManager}.
 */
@Builder
@RequiredArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class LocalFormatCatalogRef implements IFormatCatalogRef {

    @NonNull @Getter @EqualsAndHashCode.Include
    private final LocalDataTableManager manager;

    @NonNull @Getter @EqualsAndHashCode.Include
    private final IFormatCatalog catalog;

    /** The catalog's name; {@code FORMATS} for a catalog without one. */
    @Override
    public String getName() {
        String name = catalog.getName();
        // A blank name such as "  " also falls back to FORMATS, so callers never get an empty
        // label.
        return name == null || name.isBlank() ? "FORMATS" : name; //$NON-NLS-1$
    }

    @Override
    public @Nullable String getUri() {
        URI uri = catalog.getUri();
        // A catalog without a URI yields null rather than a string.
        return uri != null ? uri.toString() : null;
    }

    @Override
    public String toString() {
        // Uses getName, so unnamed catalogs print as FORMATS.
        return "LocalFormatCatalogRef(catalog=" + getName() + ")";
    }
}
