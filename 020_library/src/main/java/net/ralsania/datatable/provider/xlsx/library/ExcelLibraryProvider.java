/*
 * Opens an Excel workbook as a library whose members are its sheets. provide first resolves the
 * library name from the passed properties, falling back to the file-name default. It then asks
 * ExcelTableProvider for every sheet's metadata and builds one member per sheet, with the sheet's
 * table URI and columns, all stored on the new library before it is returned. Later member and
 * column queries only read that stored snapshot and never reopen the file. Library or member
 * objects of any other kind give empty streams.
 */
package net.ralsania.datatable.provider.xlsx.library;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.xlsx.ExcelTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Opens an Excel workbook as a library: one {@link ExcelLibraryMember} per sheet, in workbook order, whose URI names
 * the sheet as fragment (the {@link ExcelTableProvider} opens it as a table) and whose columns are read when the
 * library is opened. The library name defaults to the upper-cased file name without extension.
 */
public class ExcelLibraryProvider extends AbstractLibraryProvider {

    public ExcelLibraryProvider() {
        setName("ExcelLibraryProvider"); //$NON-NLS-1$
        setDescription("Opens an Excel workbook as a library of its sheets."); //$NON-NLS-1$
    }

    @Override
    public List<FileInfo> getSupportedFileInfos() {
        return ExcelLibrarySupplier.FIS;
    }

    @Override
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        // The only provider property is the library name, with the upper-cased file name as its
        // proposed default.
        return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, libraryNameFor(aUri)));
    }

    @Override
    public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // Delegates with no properties, so the library name is always the file-name default.
        return provide(aUri, aFileInfo, Map.of());
    }

    @Override
    public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
            throws IOException {
        // A name in aProperties wins over the default, for example "WB" for ".../wb.xlsx".
        ExcelLibrary lib = new ExcelLibrary(
                ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, libraryNameFor(aUri)), aUri);
        List<ExcelLibraryMember> members = new ArrayList<>();
        // Reads all sheets' metadata at once, so the columns are fixed at open time. A sheet added
        // to the file later shows up only after the library is opened again.
        for (DataTableMeta sheet : new ExcelTableProvider().provideSheetMetaData(aUri)) {
            // Every member gets an empty label and points back to lib, which must exist before the
            // members do.
            members.add(ExcelLibraryMember.builder().name(sheet.getName()).label("").uri(sheet.getTableURI()) //$NON-NLS-1$
                    .library(lib).columns(sheet.getColumns()).build());
        }
        lib.setMembers(members);
        return lib;
    }

    @Override
    public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
        // Returns the members stored by provide. A library made by another provider yields an
        // empty stream, not an error.
        return aLibrary instanceof ExcelLibrary xl ? xl.getMembers() : Stream.empty();
    }

    @Override
    public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember)
            throws IOException {
        // A member without columns, or of another type, yields an empty stream instead of a null.
        return aMember instanceof ExcelLibraryMember m && m.getColumns() != null ? Arrays.stream(m.getColumns())
                : Stream.empty();
    }

    private static String libraryNameFor(URI aUri) {
        // getPath is null for an opaque URI, which then gives an empty default name.
        String path = aUri.getPath();
        // Takes the last path segment, cuts the last extension and upper-cases it with the root
        // locale. For example "/tmp/wb.xlsx" becomes "wb.xlsx", then "wb", then "WB".
        return path == null ? "" : CDT.getBeforeLast(CDT.getAfterLast(path, '/'), '.').toUpperCase(Locale.ROOT); //$NON-NLS-1$
    }
}
