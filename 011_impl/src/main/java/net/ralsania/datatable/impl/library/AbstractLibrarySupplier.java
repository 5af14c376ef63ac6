package net.ralsania.datatable.impl.library;

import java.util.List;

import lombok.NonNull;

import net.ralsania.datatable.io.AbstractGenericSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.library.ILibrarySupplier;

/**
 * Supplier of {@link ILibraryProvider} instances; the supported file list goes unchanged to the generic base
 * constructor.
 */
public abstract class AbstractLibrarySupplier extends AbstractGenericSupplier<ILibraryProvider>
        implements ILibrarySupplier {

    protected AbstractLibrarySupplier(@NonNull List<FileInfo> aSupportedFiles) {
        super(aSupportedFiles);
    }
}
