package net.ralsania.datatable.impl.library;

import java.net.URI;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

/**
 * Base of {@link ILibraryMember} implementations holding library, name, label, URI and file info. Members are equal
 * when all of these are (the library by identity, unless it defines equality).
 */
@Getter
@EqualsAndHashCode
public abstract class AbstractLibraryMember implements ILibraryMember {

    private final IDataTableLibrary library;
    private final String name;
    private final @Nullable String label;
    private final URI uri;
    private final @Nullable FileInfo fileInfo;

    protected AbstractLibraryMember(IDataTableLibrary aLibrary, String aName, @Nullable String aLabel, URI aUri,
            @Nullable FileInfo aFileInfo) {
        library = aLibrary;
        name = aName;
        label = aLabel;
        uri = aUri;
        fileInfo = aFileInfo;
    }
}
