/*
 * Opens a local folder as a library whose members are the plain files that some registered table
 * provider accepts. provide checks that the folder exists and resolves the library name from the
 * given properties, passing the folder's name as the default. provideLibraryMembers lists the
 * folder anew on each call, so the members follow its current content. Each member is named by its
 * file name up to the last dot and gets the file info found for that name.
 */
package net.ralsania.datatable.impl.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Opens a local folder as a library: its members are the files that a table provider accepts, named by the file
 * name without extension and listed when asked for. The library name defaults to the folder's name; the member
 * columns come from the tables' own metadata.
 */
public class FolderLibraryProvider extends AbstractLibraryProvider {

    public FolderLibraryProvider() {
        setName("FolderLibraryProvider"); //$NON-NLS-1$
        setDescription("Opens a folder as a library of its data files."); //$NON-NLS-1$
    }

    @Override
    public List<FileInfo> getSupportedFileInfos() {
        return FolderLibrarySupplier.FIS;
    }

    @Override
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        File dir = URIHelper.asFile(aUri);
        return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, dir == null ? "" : dir.getName())); //$NON-NLS-1$
    }

    @Override
    public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // Delegates with no properties, so the folder's name is the only name source.
        return provide(aUri, aFileInfo, Map.of());
    }

    /** @throws FileNotFoundException when the URI names no existing folder */
    @Override
    public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
            throws IOException {
        File dir = URIHelper.asFile(aUri);
        // Fails before any library exists when the URI maps to no File, or to something other than
        // a directory.
        if (dir == null || !dir.isDirectory()) {
            throw new FileNotFoundException("No folder: " + aUri); //$NON-NLS-1$
        }
        String name = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, dir.getName());
        // The anonymous subclass only fixes the type; the file info is FI_FOLDER whatever was
        // passed in.
        return new AbstractDataTableLibrary(name, null, aUri, FolderLibrarySupplier.FI_FOLDER) {
            @Override
            public String getType() {
                return "FOLDER"; //$NON-NLS-1$
            }
        };
    }

    @Override
    public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
        File dir = URIHelper.asFile(aLibrary.getUri());
        // listFiles yields null when the directory cannot be listed, for example if it was removed
        // after provide; File::isFile skips subfolders, so nested folders are not searched.
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        if (files == null) {
            throw new FileNotFoundException("No folder: " + aLibrary.getUri()); //$NON-NLS-1$
        }
        DataTableProviderFactory tables = DataTableProviderFactory.getFactory();
        List<FileInfo> infos = tables.getFileInfos();
        // The stream is lazy, so each file is probed only as it is consumed. Sorting File objects
        // orders them by path. Probing with a null file info lets the factory decide by URI alone.
        // For example, "ae.sas7bdat" becomes member "ae".
        return Arrays.stream(files).sorted().filter(f -> tables.getFirstProviderFor(f.toURI(), null).isPresent())
                .map(f -> new FolderLibraryMember(aLibrary, CDT.getBeforeLast(f.getName(), '.'), null, f.toURI(),
                        FileInfo.findByFileName(f.getName(), infos)));
    }

    @Override
    public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) {
        // Always empty, so the columns are known only once a member is opened as a table.
        return Stream.empty();
    }
}
