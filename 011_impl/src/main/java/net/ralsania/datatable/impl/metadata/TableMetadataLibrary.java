/*
 * Turns a flat metadata table into an IMetadataLibrary in one pass. `of` walks the rows, groups
 * them by DATASET into TableBuilder instances kept in first-seen order, and turns each row with a
 * non-empty VARIABLE into a TableColumnMetadata holding a RowValues snapshot of that row's trimmed
 * cell strings. Cols resolves the optional header indices once, and absent headers read as empty
 * strings. The column getters parse the snapshot on each call: empty text becomes null, an unknown
 * TYPE becomes STRING and unparseable numbers become 0. The library always reports no codelists
 * and no library-level meta.
 */
package net.ralsania.datatable.impl.metadata;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.metadata.ICodeList;
import net.ralsania.datatable.metadata.IColumnMetadata;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * {@link IMetadataLibrary} over a metadata {@link IDataTable}.
 *
 * <p>Rows are grouped by their DATASET value into tables; <b>column names come from the VARIABLE
 * values</b>, and per-column attributes (LABEL, TYPE, LENGTH, ...) are read from further columns of
 * the same row. Table and column names are matched case-insensitively
 * ({@link #isColumnNameCaseSensitive()} is {@code false}). The library carries no codelists.
 */
public final class TableMetadataLibrary implements IMetadataLibrary {

	/**
	 * Keys under which genericMeta exposes the row's CORE, ROLE, CODELIST and BYGROUP values;
	 * their spelling differs from the metadata table's upper-case headers.
	 */
	public static final String META_KEY_CORE = "Core";
	public static final String META_KEY_ROLE = "Role";
	public static final String META_KEY_BYGROUP = "ByGroup";
	public static final String META_KEY_CODELIST = "codelist";

	private final String name;
	private final List<IDataTableMetadata> dataTables;

	private TableMetadataLibrary(String aName, List<IDataTableMetadata> aTables) {
		name = aName;
		// List.copyOf gives an unmodifiable list, so getDataTables can return it directly without
		// callers being able to change the library.
		dataTables = List.copyOf(aTables);
	}

	/**
	 * Build from the metadata table, grouping its rows by DATASET (in order of first appearance)
	 * and taking the columns from the VARIABLE values. Rows with an empty VARIABLE are skipped.
	 *
	 * @param aTable       the metadata table
	 * @param aLibraryName the library name
	 * @throws IOException if the table is {@code null} or carries no DATASET / VARIABLE columns
	 */
	public static TableMetadataLibrary of(IDataTable aTable, String aLibraryName) throws IOException {
		if (aTable == null) {
			throw new IOException("No metadata table provided.");
		}
		final DataTableMeta meta = aTable.getMetaData();
		final int datasetIdx = meta.getColumnIndex("DATASET");
		final int variableIdx = meta.getColumnIndex("VARIABLE");
		// Only DATASET and VARIABLE are required; every header resolved by Cols may be missing and
		// then reads as an empty string for every row.
		if (datasetIdx < 0 || variableIdx < 0) {
			throw new IOException("Not a METADATA table: missing DATASET / VARIABLE columns.");
		}
		final Cols cols = new Cols(meta);
		// LinkedHashMap keeps datasets in the order of their first row, and that becomes the order
		// of getDataTables; rows of one dataset need not be contiguous.
		final Map<String, TableBuilder> byDataset = new LinkedHashMap<>();
		final long rowCount = aTable.getRowCount();
		for (long r = 0; r < rowCount; ++r) {
			final String dataset = cols.str(aTable, r, datasetIdx);
			final String variable = cols.str(aTable, r, variableIdx);
			// DATASET itself is not checked, so rows with an empty DATASET are grouped under the
			// "" key.
			if (variable.isEmpty()) {
				continue; // a dataset row without a variable name carries no column
			}
			// DSLABEL is read on every row, but computeIfAbsent uses it only when a dataset is
			// first seen. For example, rows (AE, "Adverse Events") then (AE, "") give the AE table
			// the label "Adverse Events".
			final String dsLabelValue = cols.str(aTable, r, cols.dsLabel);
			final TableBuilder tb = byDataset.computeIfAbsent(dataset, d -> new TableBuilder(d, dsLabelValue));
			// The position is the number of columns already collected for this dataset, so it is
			// the 0-based row order within that dataset; getIndex falls back to it when VARNUM is
			// not a positive number.
			tb.columns.add(new TableColumnMetadata(variable, cols.read(aTable, r), tb.columns.size()));
		}
		final List<IDataTableMetadata> tables = new ArrayList<>(byDataset.size());
		for (TableBuilder tb : byDataset.values()) {
			// The record's compact constructor copies tb.columns, so the builder list is not
			// shared with the finished table.
			tables.add(new TableDataMetadata(tb.name, tb.label, tb.columns));
		}
		return new TableMetadataLibrary(aLibraryName, tables);
	}

	public String getName() {
		return name;
	}

	public @Nullable String getVersion() {
		return null;
	}

	public boolean isColumnNameCaseSensitive() {
		return false;
	}

	@Override
	public List<IDataTableMetadata> getDataTables() {
		return dataTables;
	}

	@Override
	public Optional<IDataTableMetadata> getDataTable(String aDomainName) {
		// A null name gives an empty result rather than an exception; if two datasets match under
		// the case-insensitive comparison, the first in list order is returned.
		if (aDomainName == null) {
			return Optional.empty();
		}
		return dataTables.stream()
			.filter(t -> CDT.equalsIgnoreCase(t.getName(), aDomainName))
			.findFirst();
	}

	@Override
	public List<ICodeList> getCodelists() {
		// With this empty list, MetadataFormatCatalogAdapter.toFormatCatalog returns null for this
		// library.
		return List.of();
	}

	public Optional<ICodeList> getCodelist(String aName) {
		return Optional.empty();
	}

	public Set<String> getMetaKeys() {
		return Set.of();
	}

	public Optional<Object> getMetaValue(String aKey) {
		return Optional.empty();
	}

	/** Resolved column indices of the metadata table (negative when absent). */
	private static final class Cols {

		private final int dsLabel;
		private final int varnum;
		private final int label;
		private final int type;
		private final int length;
		private final int format;
		private final int keyseq;
		private final int bygroup;
		private final int core;
		private final int role;
		private final int codelist;

		Cols(DataTableMeta aMeta) {
			dsLabel = aMeta.getColumnIndex("DSLABEL");
			varnum = aMeta.getColumnIndex("VARNUM");
			label = aMeta.getColumnIndex("LABEL");
			type = aMeta.getColumnIndex("TYPE");
			length = aMeta.getColumnIndex("LENGTH");
			format = aMeta.getColumnIndex("FORMAT");
			keyseq = aMeta.getColumnIndex("KEYSEQ");
			bygroup = aMeta.getColumnIndex("BYGROUP");
			core = aMeta.getColumnIndex("CORE");
			role = aMeta.getColumnIndex("ROLE");
			codelist = aMeta.getColumnIndex("CODELIST");
		}

		/**
		 * A negative index and a null cell both give "", and values are trimmed, so a blank cell
		 * counts as empty in every later check.
		 */
		String str(IDataTable aTable, long aRow, int aCol) {
			if (aCol < 0) {
				return "";
			}
			Object v = aTable.getValue(aRow, aCol);
			return v != null ? v.toString().trim() : "";
		}

		/**
		 * All attribute strings of a row are captured at build time; the TableColumnMetadata
		 * getters read only from this snapshot, never from the table again.
		 */
		RowValues read(IDataTable aTable, long aRow) {
			return new RowValues(
				str(aTable, aRow, label),
				str(aTable, aRow, type),
				str(aTable, aRow, length),
				str(aTable, aRow, format),
				str(aTable, aRow, keyseq),
				str(aTable, aRow, bygroup),
				str(aTable, aRow, core),
				str(aTable, aRow, role),
				str(aTable, aRow, codelist),
				str(aTable, aRow, varnum));
		}
	}

	/** Per-column metadata-row values as read from the metadata table. */
	private record RowValues(
		String label,
		String type,
		String length,
		String format,
		String keyseq,
		String bygroup,
		String core,
		String role,
		String codelist,
		String varnum) {}

	private static final class TableBuilder {

		private final String name;
		private final String label;
		private final List<IColumnMetadata> columns = new ArrayList<>();

		TableBuilder(String aName, String aLabel) {
			name = aName;
			label = aLabel;
		}
	}

	/** Data-set metadata assembled from the grouped metadata rows. */
	private record TableDataMetadata(
		String name,
		String label,
		List<IColumnMetadata> columns) implements IDataTableMetadata {

		private TableDataMetadata {
			// The copy wrapped as unmodifiable keeps getColumns read-only and independent of the
			// list passed in.
			columns = Collections.unmodifiableList(new ArrayList<>(columns));
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public @Nullable String getLabel() {
			// An empty or missing DSLABEL is reported as null.
			return label.isEmpty() ? null : label;
		}

		@Override
		public @Nullable URI getTableURI() {
			return null;
		}

		@Override
		public List<IColumnMetadata> getColumns() {
			return columns;
		}

		@Override
		public Optional<IColumnMetadata> getColumn(String aColumnName) {
			if (aColumnName == null) {
				return Optional.empty();
			}
			return columns.stream()
				.filter(c -> CDT.equalsIgnoreCase(c.getName(), aColumnName))
				.findFirst();
		}

		public Set<String> getMetaKeys() {
			return Set.of();
		}

		@Override
		public Optional<Object> getMetaValue(String aKey) {
			return Optional.empty();
		}
	}

	/** Column metadata mapped from one row of the metadata table. */
	private static final class TableColumnMetadata implements IColumnMetadata {

		private final String name;
		private final RowValues row;
		private final int position;

		TableColumnMetadata(String aName, RowValues aRow, int aPosition) {
			name = aName;
			row = aRow;
			position = aPosition;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public @Nullable String getLabel() {
			return nullIfEmpty(row.label());
		}

		@Override
		public @Nullable String getDisplayFormat() {
			return nullIfEmpty(row.format());
		}

		@Override
		public int getIndex() {
			final int v = parseInt(row.varnum(), 0);
			// For example, VARNUM "3" gives index 2; "0", "" or "abc" parse to 0 and fall back to
			// the row position.
			return v > 0 ? v - 1 : position; // VARNUM is 1-based; fall back to row order
		}

		@Override
		public DataValueType getType() {
			final String t = row.type();
			if (t.isEmpty()) {
				return DataValueType.STRING;
			}
			try {
				// Locale.ROOT keeps upper-casing independent of the default locale, so "string"
				// maps to STRING; any text that names no constant also falls back to STRING below.
				return DataValueType.valueOf(t.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ex) {
				return DataValueType.STRING;
			}
		}

		@Override
		public int getLength() {
			return parseInt(row.length(), 0);
		}

		@Override
		public @Nullable String getNativeType() {
			return null;
		}

		@Override
		public int getKeySequence() {
			return parseInt(row.keyseq(), 0);
		}

		@Override
		public boolean isByGroup() {
			// Only "Y" in either case counts as a by-group column; "Yes" or "1" give false.
			return "Y".equalsIgnoreCase(row.bygroup());
		}

		@Override
		public @Nullable String getCore() {
			return nullIfEmpty(row.core());
		}

		@Override
		public @Nullable String getRole() {
			return nullIfEmpty(row.role());
		}

		@Override
		public @Nullable String getCodelist() {
			return nullIfEmpty(row.codelist());
		}

		@Override
		public Set<String> getMetaKeys() {
			// The map is rebuilt on every call, so each call returns the key set of a new map
			// holding only the attributes set on this row.
			return genericMeta().keySet();
		}

		@Override
		public Optional<Object> getMetaValue(String aKey) {
			return Optional.ofNullable(genericMeta().get(aKey));
		}

		/** Generic meta under the convention keys, holding only the attributes that are set. */
		private Map<String, Object> genericMeta() {
			// Insertion order is Core, Role, codelist, ByGroup; ByGroup holds Boolean.TRUE rather
			// than the cell text and is left out when false.
			final Map<String, Object> m = new LinkedHashMap<>();
			if (!row.core().isEmpty()) {
				m.put(META_KEY_CORE, row.core());
			}
			if (!row.role().isEmpty()) {
				m.put(META_KEY_ROLE, row.role());
			}
			if (!row.codelist().isEmpty()) {
				m.put(META_KEY_CODELIST, row.codelist());
			}
			if ("Y".equalsIgnoreCase(row.bygroup())) {
				m.put(META_KEY_BYGROUP, Boolean.TRUE);
			}
			return m;
		}
	}

	private static @Nullable String nullIfEmpty(@Nullable String aValue) {
		return aValue == null || aValue.isEmpty() ? null : aValue;
	}

	private static int parseInt(String aValue, int aDefault) {
		// Callers pass RowValues strings, which are already trimmed, so the trim below matters
		// only for other input.
		if (aValue == null || aValue.isEmpty()) {
			return aDefault;
		}
		final String trimmed = aValue.trim();
		try {
			return Integer.parseInt(trimmed);
		} catch (NumberFormatException ignored) {
			// Fall back to a decimal value ("8.0"), rounded to the nearest integer.
			try {
				// Decimal text is rounded with Math.round, so "8.0" gives 8 and "7.5" gives 8;
				// text that also fails this parse returns aDefault.
				return (int) Math.round(Double.parseDouble(trimmed));
			} catch (NumberFormatException ex) {
				return aDefault;
			}
		}
	}
}
