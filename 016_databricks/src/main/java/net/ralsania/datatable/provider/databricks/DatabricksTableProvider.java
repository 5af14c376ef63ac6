package net.ralsania.datatable.provider.databricks;

import io.delta.kernel.types.FieldMetadata;
import io.delta.kernel.types.StructField;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Reads Unity Catalog Delta tables referenced by <code>databricks://</code> URIs via
 * {@link #provide(URI, FileInfo)}.
 *
 * <p>
 * A data table is built like this: column definitions are assembled from the Delta schema (labels
 * from column comments), then rows are added column by column.
 * </p>
 */
public final class DatabricksTableProvider extends AbstractDataTableProvider {

	/** The file format of this provider's tables. */
	public static final String FILE_FORMAT = "delta";

	/** Table metadata: the Delta snapshot version read. */
	public static final String META_DELTA_VERSION = "delta_version";

	/** Table metadata: the signed-in workspace ({@code host[:port]}). */
	public static final String META_WORKSPACE = "databricks_workspace";

	/** Table metadata: the table's three-part name. */
	public static final String META_TABLE = "databricks_table";

	/** Table metadata: the row limit from the URI, if any. */
	public static final String META_ROW_LIMIT = "delta_row_limit";

	public DatabricksTableProvider() {
		setName("Databricks Delta table");
		setDescription("Reads a Unity Catalog Delta table from S3 with Delta Kernel.");
	}

	@Override
	public List<FileInfo> getSupportedFileInfos() {
		return DatabricksProviderSupplier.FIS;
	}

	@Override
	public IDataTable provide(
		URI aUri,
		@Nullable FileInfo aFileInfo
	) throws IOException {
		fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.LOADING_STARTED, 0, 0);
		try {
			var o = open(aUri);
			var meta = o.meta();
			// A missing URI limit becomes -1, which means no limit from here on.
			var limit = o.ref().limit() == null ? -1L : o.ref().limit();
			var parser = new DeltaTableDataParser(this, meta);
			var expected = o.summary().estimatedRows();
			// A negative estimate means unknown. For example, limit 100 with estimate 40 gives 40;
			// limit 100 with an unknown estimate gives 100; no limit passes the estimate on
			// unchanged, even when it is -1.
			var total = limit < 0 ? expected : (expected < 0 ? limit : Math.min(limit, expected));
			parser.setTotalRows(total);
			parser.setTotalColumns(meta.getColumnCount());
			parser.setLoadingProgressListener(getLoadingProgressListener());
			fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.METADATA_LOADED, -1,
				meta.getColumnCount());
			var read = o.session().getTableReader().read(o.table(), o.summary(), limit,
				parser::addDataRow);
			// The count is checked only without a limit and with a known estimate; under a limit,
			// fewer rows than the estimate is expected.
			if (limit < 0 && expected >= 0 && read != expected) {
				throw new IOException("Invalid number of rows read from %s. Expected %d but found %d!"
					.formatted(o.table().fullName(), expected, read));
			}
			var table = parser.completeTable();
			fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_DONE, 0, 0);
			return table;
		}
		catch (IOException | RuntimeException ex) {
			// The failure is reported, and the original exception is rethrown unchanged.
			fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_FAILED, 0, 0);
			throw ex;
		}
	}

	@Override
	public DataTableMeta provideMetaData(
		URI aUri,
		@Nullable FileInfo aFileInfo
	) throws IOException {
		var o = open(aUri);
		// the row limit (a URI option) caps the reported row count
		var rows = o.summary().estimatedRows();
		var limit = o.ref().limit();
		if (limit != null && rows >= 0) {
			rows = Math.min(rows, limit);
		}
		return DataTableMeta.builderFrom(o.meta())
			.rowCount(rows)
			.totalRowCount(rows)
			.build();
	}

	/** An opened table: the parsed URI, the session, the looked-up table, the snapshot, the meta. */
	private record Opened(
		DatabricksUri ref,
		DatabricksSession session,
		TableInfo table,
		DeltaTableReader.SnapshotSummary summary,
		DataTableMeta meta
	) {}

	/**
	 * Resolves the URI to a reader-ready snapshot: session lookup, Unity Catalog table lookup,
	 * openability check, snapshot description at the URI's (required) version.
	 */
	private Opened open(
		URI aUri
	) throws IOException {
		var ref = parseMember(aUri);
		var session = DatabricksSessions.require(aUri);
		var table = session.getCatalogClient()
			.getTable(ref.catalog(), ref.schema(), ref.table() == null ? "" : ref.table());
		var reason = table.notOpenableReason();
		if (reason != null) {
			throw new IOException(reason);
		}
		// the URI must pin the version
		var version = ref.version();
		// A missing version is rejected instead of reading the latest snapshot, so the table URI
		// always names exactly one snapshot.
		if (version == null) {
			throw new IOException(("%s: the table URI names no Delta version. Open the table from its "
				+ "schema library (Refresh resolves the latest version), or add ?version=<n> to the "
				+ "URI.").formatted(table.fullName()));
		}
		var summary = session.getTableReader().describe(table, version, ref.columns());
		return new Opened(ref, session, table, summary, buildMeta(aUri, ref, table, summary));
	}

	/** Parses the URI and rejects library URIs. */
	static DatabricksUri parseMember(
		URI aUri
	) throws IOException {
		try {
			var ref = DatabricksUri.parse(aUri);
			if (!ref.isMember()) {
				throw new IOException("Not a table URI (it names a schema): " + aUri);
			}
			return ref;
		}
		catch (IllegalArgumentException iae) {
			throw new IOException(iae.getMessage(), iae);
		}
	}

	/**
	 * The column metadata of the parser: kernel schema plus column comments (kernel-schema field
	 * metadata first, Unity Catalog column comment as fallback). Storage types come from
	 * {@link DeltaTypeMapper}.
	 */
	private DataTableMeta buildMeta(
		URI aUri,
		DatabricksUri aRef,
		TableInfo aTable,
		DeltaTableReader.SnapshotSummary aSummary
	) throws IOException {
		var dtms = new DataTableMetaSupport(getMetadata());
		dtms.setTable(aUri, aTable.name().toUpperCase(Locale.ROOT));
		dtms.setFileFormat(FILE_FORMAT, null);
		dtms.setDatasetSize(aSummary.dataBytes());
		dtms.setEncoding(StandardCharsets.UTF_8.name(), "FORMAT");
		// table-level metadata
		var tm = dtms.getTableMeta();
		tm.addMetaData(META_DELTA_VERSION, aSummary.version());
		tm.addMetaData(META_WORKSPACE, aRef.authority());
		tm.addMetaData(META_TABLE, aTable.fullName());
		if (aRef.limit() != null) {
			tm.addMetaData(META_ROW_LIMIT, aRef.limit());
		}

		Map<String, ColumnInfo> catalogCols = new HashMap<>();
		for (var c : aTable.columns()) {
			// Catalog columns are keyed lower-case so that they match kernel field names
			// regardless of case. If two names differ only in case, the last one wins.
			catalogCols.put(c.name().toLowerCase(Locale.ROOT), c);
		}
		for (var f : aSummary.schema().fields()) {
			var b = dtms.addColumn(f.getName(), DeltaTypeMapper.typeOf(f.getDataType()));
			var delta = DeltaTypeMapper.typeText(f.getDataType());
			b.nativeType(delta);
			b.addMetaData("delta_type", delta);
			// complex values arrive as JSON text
			if (DeltaTypeMapper.isComplex(f.getDataType())) {
				b.addMetaData("delta_json_text", true);
			}
			// A label already present on the column builder is kept; the comment fills in only
			// when the label is blank.
			if (isBlank(b.build().getLabel())) {
				var label = commentOf(f, catalogCols.get(f.getName().toLowerCase(Locale.ROOT)));
				if (label != null) {
					b.label(label);
				}
			}
			var fmt = DeltaTypeMapper.displayFormatOf(f.getDataType());
			if (fmt != null) {
				b.displayFormat(fmt);
			}
		}
		var m = dtms.getTableMeta().build();
		// the table's own comment is its label - unless the table has a label already
		var comment = aTable.comment();
		if (isBlank(m.getLabel()) && comment != null && !comment.isBlank()) {
			m = m.toBuilder().label(comment).build();
		}
		return m;
	}

	private static boolean isBlank(
		@Nullable String aText
	) {
		return aText == null || aText.isBlank();
	}

	/**
	 * The comment of a Delta field: the kernel-schema field metadata ('comment' key) first, the
	 * Unity Catalog column comment as fallback; <code>null</code> = absent.
	 */
	static @Nullable String commentOf(
		StructField aField,
		@Nullable ColumnInfo aCatalogColumn
	) {
		FieldMetadata md = aField.getMetadata();
		if (md.contains("comment")) {
			var c = md.get("comment");
			// A non-string or blank "comment" entry falls back to the catalog column comment.
			if (c instanceof String s && !s.isBlank()) {
				return s;
			}
		}
		return aCatalogColumn == null ? null : aCatalogColumn.comment();
	}

	/**
	 * Parses rows into a table; values already typed by Delta need no string parsing. Columns are
	 * filled column-wise.
	 */
	private static final class DeltaTableDataParser extends AbstractTableDataParser<Object[]> {

		DeltaTableDataParser(
			@NonNull IDataTableProvider aProvider,
			@NonNull DataTableMeta aMeta
		) {
			super(aProvider, aMeta);
		}

		@Override
		protected void addData2Column(
			List<Object[]> aRowSlice,
			int aColumnIndex,
			DataTableColumnMeta aMetaColumn,
			CachedDataTableColumn aDataColumn
		) {
			var type = aMetaColumn.getType();
			for (var row : aRowSlice) {
				var v = row[aColumnIndex];
				// values matching the column's storage type go in as primitives
				if (type == DataValueType.LONG && v instanceof Long l) {
					aDataColumn.addElement(l.longValue());
				}
				else if (type == DataValueType.DOUBLE && v instanceof Double d) {
					aDataColumn.addElement(d.doubleValue());
				}
				else {
					aDataColumn.addElement(v);
				}
			}
		}
	}
}
