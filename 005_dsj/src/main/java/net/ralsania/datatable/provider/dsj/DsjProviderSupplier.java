package net.ralsania.datatable.provider.dsj;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link DsjTableProvider} for CDISC Dataset-JSON 1.1 files: JSON, NDJSON and the compressed DSJC.
 */
public class DsjProviderSupplier extends AbstractProviderSupplier {

    public static final FileInfo FI_DSJ_JSON = FileInfo.createFor("json", "CDISC Dataset-JSON", //$NON-NLS-1$ //$NON-NLS-2$
            "322280c4-829b-411d-bb76-b445675faf6a"); //$NON-NLS-1$
    public static final FileInfo FI_DSJ_NDJSON = FileInfo.createFor("ndjson", "CDISC Dataset-JSON (NDJSON)", //$NON-NLS-1$ //$NON-NLS-2$
            "eb44dfd4-21eb-425c-942f-771e369fa6e2"); //$NON-NLS-1$
    public static final FileInfo FI_DSJ_DSJC = FileInfo.createFor("dsjc", "CDISC Dataset-JSON (compressed)", //$NON-NLS-1$ //$NON-NLS-2$
            "db1aad68-1231-48da-9566-b5f88b0fc8e4"); //$NON-NLS-1$
    public static final List<FileInfo> FIS = List.of(FI_DSJ_JSON, FI_DSJ_NDJSON, FI_DSJ_DSJC);

    public DsjProviderSupplier() {
        super(FIS);
    }

    @Override
    public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // Each call returns a new provider, so listeners are never shared.
        return canProvideFor(aUri, aFileInfo) ? new DsjTableProvider() : null;
    }
}
