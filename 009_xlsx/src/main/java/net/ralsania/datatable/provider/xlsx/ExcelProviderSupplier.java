package net.ralsania.datatable.provider.xlsx;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link ExcelTableProvider} for sheets of Excel workbooks ({@code .xlsx}).
 */
public class ExcelProviderSupplier extends AbstractProviderSupplier {

    public static final FileInfo FI_XLSX = FileInfo.createFor("xlsx", "Excel Workbook", //$NON-NLS-1$ //$NON-NLS-2$
            "d633b3f5-e80d-42cf-88f2-5bd4c7b3faf8"); //$NON-NLS-1$
    public static final List<FileInfo> FIS = List.of(FI_XLSX);

    public ExcelProviderSupplier() {
        super(FIS);
    }

    @Override
    public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // Each call returns a new provider, so listeners are never shared.
        return canProvideFor(aUri, aFileInfo) ? new ExcelTableProvider() : null;
    }
}
