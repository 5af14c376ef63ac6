package net.ralsania.datatable.impl.library;

import java.net.URI;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.IDataTableLibrary;

import org.jspecify.annotations.Nullable;

/**
 * A data file of a library, opened through the table providers by its URI and file info.
 */
public class FolderLibraryMember extends AbstractLibraryMember {

    public FolderLibraryMember(IDataTableLibrary aLibrary, String aName, @Nullable String aLabel, URI aUri,
            @Nullable FileInfo aFileInfo) {
        super(aLibrary, aName, aLabel, aUri, aFileInfo);
    }
}
