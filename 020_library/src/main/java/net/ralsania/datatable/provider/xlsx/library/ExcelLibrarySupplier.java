package net.ralsania.datatable.provider.xlsx.library;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link ExcelLibraryProvider}, which opens an Excel workbook as a library of its sheets.
 */
public class ExcelLibrarySupplier extends AbstractLibrarySupplier {

    /** Differs from the id of the sheet table file info, so a file info selects the workbook or a sheet. */
    public static final FileInfo FI_XLSX_LIBRARY = FileInfo.createFor("xlsx", "Excel Workbook as Library", //$NON-NLS-1$ //$NON-NLS-2$
            "1a7d8001-121a-45af-b093-f4f776d42f2c"); //$NON-NLS-1$
    public static final List<FileInfo> FIS = List.of(FI_XLSX_LIBRARY);

    public ExcelLibrarySupplier() {
        super(FIS);
    }

    @Override
    public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // Each call returns a new provider.
        return canProvideFor(aUri, aFileInfo) ? new ExcelLibraryProvider() : null;
    }
}
