/*
 * Holds an Excel workbook opened as a library, with its sheet members set once by the provider in
 * the same package. The members start empty, are copied into an immutable list, and are streamed
 * on demand. The file info is always the workbook-library entry, and the label is left null.
 */
package net.ralsania.datatable.provider.xlsx.library;

import java.net.URI;
import java.util.List;
import java.util.stream.Stream;

import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;

/**
 * An Excel workbook opened as a library; its members are the sheets.
 */
public class ExcelLibrary extends AbstractDataTableLibrary {

    /**
     * Not volatile, unlike the R library, so setMembers is expected before the library is handed
     * to other threads.
     */
    private List<ExcelLibraryMember> members = List.of();

    public ExcelLibrary(String aName, URI aUri) {
        // Passes a null label and the fixed library file info, whatever file info the caller used
        // to open the workbook.
        super(aName, null, aUri, ExcelLibrarySupplier.FI_XLSX_LIBRARY);
    }

    @Override
    public String getType() {
        return "XLSX"; //$NON-NLS-1$
    }

    void setMembers(List<ExcelLibraryMember> aMembers) {
        // Package-private, so only the provider can fill the members. The copy rejects null
        // elements.
        members = List.copyOf(aMembers);
    }

    public Stream<ExcelLibraryMember> getMembers() {
        return members.stream();
    }
}
