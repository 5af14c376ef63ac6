package net.ralsania.datatable.impl.metadata;

import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.metadata.IColumnMetadata;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Creates a cached {@link IDataTable} from a set of in-memory
 * {@link IMetadataLibrary} domains.
 *
 * <p>This is the inverse of {@link TableMetadataLibrary}, which reads such a
 * METADATA table back into metadata objects.</p>
 *
 * <p>One row is emitted per column of every supplied table, in the METADATA
 * convention (dataset, dataset label, variable, varnum, label, type, length,
 * format, keyseq, bygroup, core, role, codelist).</p>
 */
public final class MetadataTableFactory {

	/** Canonical name of the metadata table. */
	public static final String TABLE_NAME = "METADATA";

	// The METADATA table column set, in construction order.
	public static final String COL_DATASET = "DATASET";
	public static final String COL_DSLABEL = "DSLABEL";
	public static final String COL_VARIABLE = "VARIABLE";
	public static final String COL_VARNUM = "VARNUM";
	public static final String COL_LABEL = "LABEL";
	public static final String COL_TYPE = "TYPE";
	public static final String COL_LENGTH = "LENGTH";
	public static final String COL_FORMAT = "FORMAT";
	public static final String COL_KEYSEQ = "KEYSEQ";
	public static final String COL_BYGROUP = "BYGROUP";
	public static final String COL_CORE = "CORE";
	public static final String COL_ROLE = "ROLE";
	public static final String COL_CODELIST = "CODELIST";

	/**
	 * This order fixes the column indexes. buildRow must return its values in exactly this order,
	 * because the row and column arrays are indexed in parallel.
	 */
	private static final String[] COLUMN_NAMES = {
			COL_DATASET, COL_DSLABEL, COL_VARIABLE, COL_VARNUM, COL_LABEL,
			COL_TYPE, COL_LENGTH, COL_FORMAT, COL_KEYSEQ, COL_BYGROUP,
			COL_CORE, COL_ROLE, COL_CODELIST };

	/**
	 * Convenience: builds the metadata table for all tables of a library.
	 */
	public IDataTable getAsTable(IMetadataLibrary aLibrary) {
		// A null library yields a table with all columns and zero rows, not null.
		return getAsTable(aLibrary != null ? aLibrary.getDataTables() : List.of());
	}

	/**
	 * Builds a (cached) {@link IDataTable} from the supplied domains: one row
	 * per column of every table. Columns are typed as {@code STRING}, absent
	 * values are rendered as empty strings (never {@code null}).
	 */
	public IDataTable getAsTable(List<? extends IDataTableMetadata> aTables) {
		final int n = COLUMN_NAMES.length;
		CachedDataTableColumn[] cols = new CachedDataTableColumn[n];
		int[] maxLen = new int[n];
		for (int i = 0; i < n; i++) {
			cols[i] = new CachedDataTableColumn(i, DataValueType.STRING);
			// The length starts at the header name length, at least 1, so a column whose values
			// are all empty still has a length. For example, KEYSEQ starts at 6.
			maxLen[i] = Math.max(1, COLUMN_NAMES[i].length());
		}

		long rowCount = 0L;
		// A null list yields zero rows.
		if(aTables != null) {
			for (IDataTableMetadata dt : aTables) {
				for (IColumnMetadata c : dt.getColumns()) {
					String[] row = buildRow(dt, c);
					for (int i = 0; i < n; i++) {
						cols[i].addElement(row[i]);
						// Track the fixed length property of the column.
						maxLen[i] = Math.max(maxLen[i], row[i].length());
					}
					rowCount++;
				}
			}
		}
		for(CachedDataTableColumn c : cols) {
			// Each column is completed only after every row has been appended.
			c.complete();
		}
		return new ColumnCachedDataTable(buildMeta(maxLen, rowCount), cols);
	}

	private static String[] buildRow(IDataTableMetadata aTable, IColumnMetadata aColumn) {
		// Every element must be non-null, because getAsTable calls length() on each one. VARNUM is
		// 1-based, so index 0 is written as "1", and a negative index is written as "". A length
		// or key sequence of zero or below is written as "". A null type is written as STRING.
		return new String[] {
			nz(aTable.getName()),
			nz(aTable.getLabel()),
			nz(aColumn.getName()),
			aColumn.getIndex() >= 0 ? Integer.toString(aColumn.getIndex() + 1) : "",
			nz(aColumn.getLabel()),
			aColumn.getType() != null ? aColumn.getType().name() : DataValueType.STRING.name(),
			aColumn.getLength() > 0 ? Integer.toString(aColumn.getLength()) : "",
			nz(aColumn.getDisplayFormat()),
			aColumn.getKeySequence() > 0 ? Integer.toString(aColumn.getKeySequence()) : "",
			aColumn.isByGroup() ? "Y" : "",
			nz(aColumn.getCore()),
			nz(aColumn.getRole()),
			nz(aColumn.getCodelist()) };
	}

	private static String nz(@Nullable String aValue) {
		return aValue != null ? aValue : "";
	}

	/**
	 * Builds the {@link DataTableMeta} describing the generated table: real
	 * column names, STRING/{@code TEXT} columns with max rendered length.
	 */
	private static DataTableMeta buildMeta(int[] aMaxLen, long aRowCount) {
		DataTableColumnMeta[] columns = new DataTableColumnMeta[COLUMN_NAMES.length];
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			columns[i] = DataTableColumnMeta.builder()
					.name(COLUMN_NAMES[i])
					.label(COLUMN_NAMES[i])
					.type(DataValueType.STRING)
					.nativeType("TEXT")
					.index(i)
					.length(aMaxLen[i])
					.build();
		}
		// The table is fully built in memory, so rowCount and totalRowCount are the same.
		return DataTableMeta.builder()
				.name(TABLE_NAME)
				.columns(columns)
				.rowCount(aRowCount)
				.totalRowCount(aRowCount)
				.columnNameCaseSensitive(false)
				.build();
	}
}
