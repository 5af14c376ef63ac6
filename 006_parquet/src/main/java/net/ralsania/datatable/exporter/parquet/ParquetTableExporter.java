/*
 * Writes the selected columns of a data table to a Parquet file. LONG, DOUBLE and BOOLEAN columns
 * become optional INT64, DOUBLE and BOOLEAN fields, and every other type becomes an optional UTF-8
 * string field. export resolves the column list and the batch size, then fires the start event. It
 * then builds the schema and the footer key-value metadata, and streams every row through a
 * Snappy-compressed writer. On success it fires metadata-exported and then done; on any
 * IOException or RuntimeException it fires failed and rethrows.
 */
package net.ralsania.datatable.exporter.parquet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.CustomLog;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.parquet.ParquetMetadataCodec;
import net.ralsania.datatable.values.IDataValue;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;
import org.jspecify.annotations.Nullable;

@CustomLog
public class ParquetTableExporter extends AbstractDataTableExporter {

    /**
     * Default is 32768 rows per row group; the value is read as a long and narrowed to int by
     * batchSize.
     */
    public static final Property BATCH_SIZE = Property.forInteger(
        "Batch Size",
        "Number of rows per row group during export.",
        32768L);

    private static final List<Property> PROPERTIES = List.of(BATCH_SIZE);

    // Row-group size cap in bytes.
    private final long rowGroupByteCap;

    public ParquetTableExporter() {
        // Default byte cap is 128 × 1024 × 1024 = 134,217,728 bytes.
        this(128L * 1_024 * 1_024);
    }

    /** Package-private constructor that sets a custom row-group byte cap. */
    ParquetTableExporter(long aRowGroupByteCap) {
        super(PROPERTIES);
        this.rowGroupByteCap = aRowGroupByteCap;
    }

    @Override
    public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath,
            int... aColumns) throws IOException {
        var cols = aColumns;
        if (CDT.isEmptyOrNull(cols)) {
            // A null or empty column array means every column, taken in the order the metadata
            // streams them, each by its own index.
            cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
        }

        // A null property map is treated as empty, so the Batch Size lookup passes null on to
        // getLongValue.
        var p = aProperties != null ? aProperties : Collections.<Property, String>emptyMap();
        int batchSize = batchSize(p.get(BATCH_SIZE));

        // Called outside the try, so a failure here does not fire EXPORT_FAILED.
        fireStartEventAndFailOnAbort(aTable);
        try {
            var schema = buildSchema(aTable, cols);
            writeParquet(aTable, cols, batchSize, schema, aPath, buildFileMetadata(aTable, cols));
            // Fired only after writeParquet has closed the writer, which is when the footer
            // holding the metadata is written; both events carry the table's total row count.
            fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, aTable.getRowCount());
            fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, aTable.getRowCount());
        } catch (IOException | RuntimeException ex) {
            // Reports zero rows and rethrows the original exception unchanged.
            fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0L);
            throw ex;
        }
    }

    private int batchSize(@Nullable String aValue) {
        long batch = getLongValue(BATCH_SIZE, aValue);
        // For example, "1000" gives 1000, while "0" or "3000000000" throws because the value
        // cannot be a positive int.
        if (batch < 1 || batch > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Property \"" + BATCH_SIZE.name()
                + "\" has invalid value \"" + aValue + "\" — must be between 1 and "
                + Integer.MAX_VALUE);
        return (int) batch;
    }

    // -------------------------------------------------------------------------

    private MessageType buildSchema(IDataTable aTable, int[] aCols) {
        Types.MessageTypeBuilder builder = Types.buildMessage();
        // Fields are added in aCols order, and writeParquet relies on this when it looks up field
        // names by position.
        for (int col : aCols) {
            DataTableColumnMeta meta = aTable.getMetaData().getColumn(col);
            String name = meta.getName();
            switch (meta.getType()) {
                case LONG    -> builder.optional(PrimitiveType.PrimitiveTypeName.INT64).named(name);
                case DOUBLE  -> builder.optional(PrimitiveType.PrimitiveTypeName.DOUBLE).named(name);
                case BOOLEAN -> builder.optional(PrimitiveType.PrimitiveTypeName.BOOLEAN).named(name);
                // Covers every type not listed above; writeParquet stores these through
                // getValueAsString.
                default      -> builder.optional(PrimitiveType.PrimitiveTypeName.BINARY)
                                       .as(LogicalTypeAnnotation.stringType())
                                       .named(name);
            }
        }
        return builder.named("table");
    }

    private void writeParquet(IDataTable aTable, int[] aCols, int aBatchSize, MessageType aSchema,
            Path aPath, Map<String, String> aFileMetadata) throws IOException {
        // One factory serves the whole schema, and each row gets a fresh group from it.
        SimpleGroupFactory groupFactory = new SimpleGroupFactory(aSchema);
        List<Type> schemaFields = aSchema.getFields();

        // A row group is closed at aBatchSize rows or at rowGroupByteCap bytes, whichever is
        // reached first.
        var builder = ExampleParquetWriter.builder(new LocalOutputFile(aPath))
            .withType(aSchema)
            .withCompressionCodec(CompressionCodecName.SNAPPY)
            .withRowGroupRowCountLimit(aBatchSize)
            .withRowGroupSize(rowGroupByteCap)
            .withWriterVersion(ParquetProperties.WriterVersion.PARQUET_2_0)
            .withConf(new Configuration())
            // An existing file is replaced, as by the other exporters.
            .withWriteMode(ParquetFileWriter.Mode.OVERWRITE);

        // buildFileMetadata never returns null, so in practice this only skips the case where
        // neither blob was produced.
        if (aFileMetadata != null && !aFileMetadata.isEmpty()) {
            builder = builder.withExtraMetaData(aFileMetadata);
        }

        // Closing the writer flushes the last, possibly partial, row group and writes the footer.
        try (var writer = builder.build()) {
            long rowCount = aTable.getRowCount();

            for (long r = 0; r < rowCount; r++) {
                IDataTableRow row = aTable.getRow(r);
                Group group = groupFactory.newGroup();

                for (int c = 0; c < aCols.length; c++) {
                    IDataValue val = row.getDataValue(aCols[c]);
                    // Skipping the add leaves the optional field unset, which Parquet reads back
                    // as null.
                    if (val == null || val.isMissingOrInvalid()) {
                        continue;
                    }

                    // Position c in aCols matches field c in the schema, so the name comes from
                    // the schema.
                    String fieldName = schemaFields.get(c).getName();

                    // Each case expects the value object to fit the column type; for example, an
                    // Integer 5 in a LONG column is widened to 5L.
                    switch (aTable.getMetaData().getColumn(aCols[c]).getType()) {
                        case LONG -> group.add(fieldName, ((Number) val.getValue()).longValue());
                        case DOUBLE -> group.add(fieldName, ((Number) val.getValue()).doubleValue());
                        case BOOLEAN -> group.add(fieldName, ((Boolean) val.getValue()).booleanValue());
                        default -> group.add(fieldName, val.getValueAsString());
                    }
                }
                // Every table row yields one record, even when all of its fields were skipped.
                writer.write(group);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Metadata building
    // -------------------------------------------------------------------------

    private Map<String, String> buildFileMetadata(IDataTable aTable, int[] aCols) throws IOException {
        Map<String, String> kv = new HashMap<>();

        // The codec's blob is stored under ParquetMetadataCodec.KEY only when it is non-null.
        String blob = ParquetMetadataCodec.encodeAll(aTable, aCols);
        if (blob != null)
            kv.put(ParquetMetadataCodec.KEY, blob);

        // The R blob is null when no selected column has a non-empty label, so "r" is left out.
        // Otherwise its bytes go through bytesToKvString, because the footer map holds only
        // strings.
        byte[] rBlob = ParquetRBlobCodec.encodeRBlob(aTable, aCols);
        if (rBlob != null)
            kv.put("r", ParquetMetadataCodec.bytesToKvString(rBlob));

        return kv;
    }
}
