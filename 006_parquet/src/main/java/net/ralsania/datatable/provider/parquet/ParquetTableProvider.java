/*
 * Reads a local Parquet file into a column-cached table. read opens the file, builds the table
 * metadata from the footer through buildMetadata, where each schema field becomes a column whose
 * value type comes from typeOf and whose label, format and length come from the decoded footer
 * entry. It then walks the row groups in turn, reading each record as a Group and converting each
 * field with value into the matching column. Columns are completed only after the last row group.
 * provideMetaData uses the same open and buildMetadata without reading any rows.
 */
package net.ralsania.datatable.provider.parquet;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.LoadingProgressEvent.EventType;
import net.ralsania.datatable.provider.parquet.ParquetMetadataCodec.ColumnEntry;
import net.ralsania.datatable.provider.parquet.ParquetMetadataCodec.TableEntry;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.LocalInputFile;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.schema.LogicalTypeAnnotation.DecimalLogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;
import org.jspecify.annotations.Nullable;

/**
 * Reads a local Parquet file as a data table. INT32/INT64 become LONG, FLOAT/DOUBLE and decimals DOUBLE, BOOLEAN
 * BOOLEAN, anything else STRING; nulls are missing values ({@code .}). Labels, display formats, native types, lengths
 * and the table label come from the footer entry {@code ralsania:meta} ({@link ParquetMetadataCodec}).
 */
public class ParquetTableProvider extends AbstractDataTableProvider {

	public ParquetTableProvider() {
		setName("ParquetTableProvider"); //$NON-NLS-1$
		setDescription("Reads a Parquet file as a data table."); //$NON-NLS-1$
	}

	@Override
	public List<FileInfo> getSupportedFileInfos() {
		return ParquetProviderSupplier.FIS;
	}

	@Override
	public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return load(() -> read(aUri));
	}

	private IDataTable read(URI aUri) throws IOException {
		// The reader is closed on every exit from the block, including when reading or a progress
		// event throws.
		try (ParquetFileReader reader = open(aUri)) {
			MessageType schema = reader.getFooter().getFileMetaData().getSchema();
			DataTableMeta meta = buildMetadata(aUri, reader.getFooter().getFileMetaData(), reader.getRecordCount());
			fireProgressEventOrAbort(null, EventType.METADATA_LOADED, 0, meta.getColumnCount());
			CachedDataTableColumn[] cols = createCachedColumns(meta);
			// Built once from the schema and reused for every row group; only the page store
			// changes per group.
			MessageColumnIO io = new ColumnIOFactory().getColumnIO(schema);
			long rows = 0;
			// readNextRowGroup gives null after the last group, which ends the loop.
			for (PageReadStore pages; (pages = reader.readNextRowGroup()) != null;) {
				RecordReader<Group> records = io.getRecordReader(pages, new GroupRecordConverter(schema));
				for (long r = 0; r < pages.getRowCount(); r++) {
					Group g = records.read();
					for (int c = 0; c < cols.length; c++) {
						// buildMetadata adds the columns in schema field order, so c is both the
						// column index and the field index.
						cols[c].addElement(value(g, c, schema.getType(c)));
					}
				}
				// The progress event carries the running total, so 7 rows in groups of 2, 2, 2 and
				// 1 report 2, 4, 6 and 7.
				rows += pages.getRowCount();
				fireProgressEventOrAbort(null, EventType.ROW_LOADED, rows, cols.length);
			}
			// Completing only here lets every row group append to the same columns first.
			for (CachedDataTableColumn col : cols) {
				col.complete();
			}
			return new ColumnCachedDataTable(meta, cols);
		}
	}

	/** Reads the footer only. */
	@Override
	public DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		try (ParquetFileReader reader = open(aUri)) {
			return buildMetadata(aUri, reader.getFooter().getFileMetaData(), reader.getRecordCount());
		}
	}

	private static ParquetFileReader open(URI aUri) throws IOException {
		// Only a URI that resolves to a local file gives a File; any other URI gets null here and
		// is rejected below.
		File f = URIHelper.asFile(aUri);
		if (f == null) {
			throw new IOException("Only local Parquet files can be read: " + aUri); //$NON-NLS-1$
		}
		return ParquetFileReader.open(new LocalInputFile(f.toPath()));
	}

	private DataTableMeta buildMetadata(URI aUri, FileMetaData aFooter, long aRows) {
		DataTableMetaSupport dtms = new DataTableMetaSupport(metadata);
		dtms.setTable(aUri);
		dtms.setFileFormat("PARQUET", null); //$NON-NLS-1$
		dtms.setDatasetSize(aUri);
		dtms.setEncoding("UTF-8", "FORMAT"); //$NON-NLS-1$ //$NON-NLS-2$
		// decode gives null when the entry is absent, blank or unreadable, and then the columns
		// keep only what the schema gives.
		TableEntry entry = ParquetMetadataCodec.decode(aFooter.getKeyValueMetaData().get(ParquetMetadataCodec.KEY));
		Map<String, ColumnEntry> byName = new HashMap<>();
		// A decoded entry without a columns field can leave the list null.
		if (entry != null && entry.columns() != null) {
			// If two entries share a name, the later one wins.
			entry.columns().forEach(c -> byName.put(c.name(), c));
		}
		for (Type field : aFooter.getSchema().getFields()) {
			var b = dtms.addColumn(field.getName(), typeOf(field));
			ColumnEntry c = byName.get(field.getName());
			// The entry's native type comes first, else the primitive type name such as INT64,
			// else GROUP for a nested field.
			b.nativeType(c != null && c.nativeType() != null ? c.nativeType()
					: field.isPrimitive() ? field.asPrimitiveType().getPrimitiveTypeName().name() : "GROUP"); //$NON-NLS-1$
			if (c != null) {
				// Only what the entry carries replaces what the metadata library gave.
				if (c.label() != null) {
					b.label(c.label());
				}
				if (c.format() != null) {
					b.displayFormat(c.format());
				}
				if (c.length() != null) {
					b.length(c.length());
				}
			}
		}
		// The row count comes from the footer before any row is read, so provideMetaData can
		// report it too.
		var tm = dtms.getTableMeta().rowCount(aRows).totalRowCount(aRows);
		if (entry != null && entry.label() != null) {
			tm.label(entry.label());
		}
		return tm.build();
	}

	private static DataValueType typeOf(Type aField) {
		// Groups and repeated fields are typed STRING because value renders them as joined text.
		if (!aField.isPrimitive() || aField.isRepetition(Type.Repetition.REPEATED)) {
			return DataValueType.STRING;
		}
		// The decimal check comes before the primitive switch, so an INT32 or INT64 decimal
		// becomes DOUBLE rather than LONG.
		if (aField.getLogicalTypeAnnotation() instanceof DecimalLogicalTypeAnnotation) {
			return DataValueType.DOUBLE;
		}
		return switch (aField.asPrimitiveType().getPrimitiveTypeName()) {
			case INT32, INT64 -> DataValueType.LONG;
			case FLOAT, DOUBLE -> DataValueType.DOUBLE;
			case BOOLEAN -> DataValueType.BOOLEAN;
			default -> DataValueType.STRING;
		};
	}

	/** The value of field {@code aIndex} in the record; repeated fields and groups as their text. */
	private static Object value(Group aRecord, int aIndex, Type aField) {
		int n = aRecord.getFieldRepetitionCount(aIndex);
		// A count of zero is a null optional field or an empty repeated one; both become the
		// missing value.
		if (n == 0) {
			return MissingValue.MIS;
		}
		if (!aField.isPrimitive() || aField.isRepetition(Type.Repetition.REPEATED)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				// Elements are joined with a comma and a space, so a repeated field holding 1, 2
				// and 3 gives the text 1, 2, 3.
				sb.append(i > 0 ? ", " : "").append(aField.isPrimitive() ? aRecord.getValueToString(aIndex, i) //$NON-NLS-1$ //$NON-NLS-2$
						: aRecord.getGroup(aIndex, i).toString().strip());
			}
			return sb.toString();
		}
		var type = aField.asPrimitiveType().getPrimitiveTypeName();
		if (aField.getLogicalTypeAnnotation() instanceof DecimalLogicalTypeAnnotation d) {
			BigInteger unscaled = switch (type) {
				case INT32 -> BigInteger.valueOf(aRecord.getInteger(aIndex, 0));
				case INT64 -> BigInteger.valueOf(aRecord.getLong(aIndex, 0));
				// BigInteger reads the bytes as big-endian two's complement; with scale 2 an
				// unscaled 12345 becomes 123.45.
				default -> new BigInteger(aRecord.getBinary(aIndex, 0).getBytes());
			};
			return new BigDecimal(unscaled, d.getScale()).doubleValue();
		}
		return switch (type) {
			// INT32 is widened to long and FLOAT to double so each value matches the LONG or
			// DOUBLE type that typeOf gave the column.
			case INT32 -> (long) aRecord.getInteger(aIndex, 0);
			case INT64 -> aRecord.getLong(aIndex, 0);
			case FLOAT -> (double) aRecord.getFloat(aIndex, 0);
			case DOUBLE -> aRecord.getDouble(aIndex, 0);
			case BOOLEAN -> aRecord.getBoolean(aIndex, 0);
			case BINARY, FIXED_LEN_BYTE_ARRAY -> aRecord.getString(aIndex, 0);
			default -> aRecord.getValueToString(aIndex, 0);
		};
	}
}
