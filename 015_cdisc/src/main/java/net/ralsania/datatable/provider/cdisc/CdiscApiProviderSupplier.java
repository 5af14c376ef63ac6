/*
 * Registers a single file type for CDISC Library API tables and returns a new
 * CdiscApiTableProvider whenever the inherited canProvideFor accepts the URI and file info,
 * otherwise null. FIS, the list given to the base class, holds just that file type.
 */
package net.ralsania.datatable.provider.cdisc;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link CdiscApiTableProvider} for a CDISC Library API URI given with {@link #FI_CDISC}.
 */
public class CdiscApiProviderSupplier extends AbstractProviderSupplier {

    private static final String ID_FI_CDISC = "9c0f5d2e-3b7a-4e51-8d6c-2f1a7b4e9c30";
    public static final FileInfo FI_CDISC = FileInfo.createFor("", "CDISC Library API Table", ID_FI_CDISC);
    public static final List<FileInfo> FIS = List.of(FI_CDISC);

    public CdiscApiProviderSupplier() {
        super(FIS);
    }

    @Override
    public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // A fresh provider on every accepted call, so none is shared between URIs.
        return canProvideFor(aUri, aFileInfo) ? new CdiscApiTableProvider() : null;
    }
}
