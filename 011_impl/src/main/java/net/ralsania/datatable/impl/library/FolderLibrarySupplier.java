package net.ralsania.datatable.impl.library;

import java.io.File;
import java.net.URI;
import java.util.List;

import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link FolderLibraryProvider}, which opens a local folder as a library of its data files.
 */
public class FolderLibrarySupplier extends AbstractLibrarySupplier {

    /** No extension: a folder is never found by file name. */
    public static final FileInfo FI_FOLDER = FileInfo.createFor("", "Folder of Data Files", //$NON-NLS-1$ //$NON-NLS-2$
            "c200927e-b5df-4c74-a1b2-21ea460862e0"); //$NON-NLS-1$
    public static final List<FileInfo> FIS = List.of(FI_FOLDER);

    public FolderLibrarySupplier() {
        super(FIS);
    }

    /** The folder's file info, or without one a {@code file:} URI of an existing directory. */
    @Override
    public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
        if (aFileInfo != null) {
            return FI_FOLDER.equals(aFileInfo);
        }
        File dir = URIHelper.asFile(aUri);
        return dir != null && dir.isDirectory();
    }

    @Override
    public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        return canProvideFor(aUri, aFileInfo) ? new FolderLibraryProvider() : null;
    }
}
