package net.ralsania.datatable.impl.provider;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Collects the metadata of a table a provider reads: table name and URI, file format, size and encoding (as meta
 * entries), and the columns in order. Labels, formats and lengths the metadata library knows for the table fill in
 * what the provider does not set.
 */
public class DataTableMetaSupport {

    /** Meta entry: the file format, e.g. {@code RDATA}. */
    private static final String META_FILE_FORMAT = "File Format";
    /** Meta entry: the version of the file format. */
    private static final String META_FILE_FORMAT_VERSION = "File Format Version";
    /** Meta entry: the size of the data set in bytes. */
    private static final String META_DATASET_SIZE = "Dataset Size";
    /** Meta entry: the character encoding of the text values (or {@code MIXED}). */
    private static final String META_ENCODING = "Encoding";
    /** Meta entry: where the encoding comes from, e.g. {@code DECLARED}, {@code DEFAULT} or {@code FORMAT}. */
    private static final String META_ENCODING_SOURCE = "Encoding Source";

    private final @Nullable IMetadataLibrary metadata;
    private final DataTableMeta.DataTableMetaBuilder tableMeta = DataTableMeta.builder();
    private final List<DataTableColumnMeta.DataTableColumnMetaBuilder> columns = new ArrayList<>();
    private @Nullable IDataTableMetadata tableMetadata;

    /** @param aMetadata the metadata library completing labels and formats, or null */
    public DataTableMetaSupport(@Nullable IMetadataLibrary aMetadata) {
        metadata = aMetadata;
    }

    /** Sets URI and name of the table; the label comes from the metadata library, if it knows the table. */
    public void setTable(URI aUri, String aName) {
        tableMeta.tableURI(aUri).name(aName);
        tableMetadata = metadata == null ? null : metadata.getDataTable(aName).orElse(null);
        if (tableMetadata != null) {
            tableMeta.label(tableMetadata.getLabel());
        }
    }

    /** Sets the URI of the table, named after the file name of the URI without extension (or the whole URI). */
    public void setTable(URI aUri) {
        String fn = URIHelper.getFileName(aUri);
        setTable(aUri, fn != null ? CDT.getBeforeLast(fn, '.') : aUri.toString());
    }

    /** Records the file format and its version (if any). */
    public void setFileFormat(String aFormat, @Nullable String aVersion) {
        tableMeta.addMetaData(META_FILE_FORMAT, aFormat);
        if (aVersion != null) {
            tableMeta.addMetaData(META_FILE_FORMAT_VERSION, aVersion);
        }
    }

    /** Records the size of the data set in bytes. */
    public void setDatasetSize(long aBytes) {
        tableMeta.addMetaData(META_DATASET_SIZE, aBytes);
    }

    /** Records the size of the file behind a {@code file:} URI; other URIs record nothing. */
    public void setDatasetSize(URI aUri) {
        File f = URIHelper.asFile(aUri);
        if (f != null && f.isFile()) {
            setDatasetSize(f.length());
        }
    }

    /** Records the character encoding and where it comes from. */
    public void setEncoding(String aEncoding, String aSource) {
        tableMeta.addMetaData(META_ENCODING, aEncoding).addMetaData(META_ENCODING_SOURCE, aSource);
    }

    /**
     * Adds the next column; label, display format and length come from the metadata library when it knows the
     * column.
     *
     * @return the builder of the column, to set further properties
     */
    public DataTableColumnMeta.DataTableColumnMetaBuilder addColumn(String aName, DataValueType aType) {
        var b = DataTableColumnMeta.builder().index(columns.size()).name(aName).type(aType);
        Optional.ofNullable(tableMetadata).flatMap(t -> t.getColumn(aName))
                .ifPresent(c -> b.label(c.getLabel()).displayFormat(c.getDisplayFormat()).length(c.getLength()));
        columns.add(b);
        return b;
    }

    /** @return the builder of the table metadata, holding the columns added so far */
    public DataTableMeta.DataTableMetaBuilder getTableMeta() {
        return tableMeta.setColumns(columns.stream().map(DataTableColumnMeta.DataTableColumnMetaBuilder::build).toList());
    }

    public int getTableColumnCount() {
        return columns.size();
    }
}
