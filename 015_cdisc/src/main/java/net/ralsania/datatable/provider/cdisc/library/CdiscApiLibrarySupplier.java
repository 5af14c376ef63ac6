/*
 * Registers one file info, the CDISC Library API entry, with the base supplier. It then hands out
 * a provider for each URI and file info pair that the inherited canProvideFor check accepts.
 */
package net.ralsania.datatable.provider.cdisc.library;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link CdiscApiLibraryProvider} for a CDISC Library API URI given with {@link #FI_LIBRARY}.
 */
public class CdiscApiLibrarySupplier extends AbstractLibrarySupplier {

    private static final String ID_FI_LIBRARY = "4e8b1c7a-6d2f-4a93-b5e0-1c9d3f7a2b68";
    public static final FileInfo FI_LIBRARY = FileInfo.createFor("", "CDISC Library API", ID_FI_LIBRARY);
    public static final List<FileInfo> FIS = List.of(FI_LIBRARY);

    public CdiscApiLibrarySupplier() {
        super(FIS);
    }

    @Override
    public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // A rejected pair yields null rather than an exception, and each accepted call builds a
        // fresh provider that shares no state with earlier ones.
        return canProvideFor(aUri, aFileInfo) ? new CdiscApiLibraryProvider() : null;
    }
}
