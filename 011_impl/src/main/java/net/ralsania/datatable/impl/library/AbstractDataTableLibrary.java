package net.ralsania.datatable.impl.library;

import java.net.URI;

import lombok.Getter;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.IDataTableLibrary;

import org.jspecify.annotations.Nullable;

/**
 * Base of {@link IDataTableLibrary} implementations holding name, label, URI and file info; the type is left to the
 * subclasses.
 */
@Getter
public abstract class AbstractDataTableLibrary implements IDataTableLibrary {

    private final String name;
    private final @Nullable String label;
    private final URI uri;
    private final @Nullable FileInfo fileInfo;

    protected AbstractDataTableLibrary(String aName, @Nullable String aLabel, URI aUri, @Nullable FileInfo aFileInfo) {
        name = aName;
        label = aLabel;
        uri = aUri;
        fileInfo = aFileInfo;
    }

    /** A library without a known file info. */
    protected AbstractDataTableLibrary(String aName, @Nullable String aLabel, URI aUri) {
        this(aName, aLabel, aUri, null);
    }
}
