package net.ralsania.datatable.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;

/** Builds small tables as the providers do: a ColumnCachedDataTable of completed CachedDataTableColumns. */
public final class Tables {

	private Tables() {
	}

	/**
	 * @param aHeader comma-separated column names, {@code NAME:D} for a DOUBLE, {@code NAME:L} for a LONG column
	 * @param aCells the cells row by row
	 */
	public static ColumnCachedDataTable table(String aName, String aHeader, Object... aCells) {
		String[] h = aHeader.split(",");
		int n = h.length;
		int rows = aCells.length / n;
		DataTableColumnMeta[] metas = new DataTableColumnMeta[n];
		CachedDataTableColumn[] cols = new CachedDataTableColumn[n];
		for (int c = 0; c < n; c++) {
			String[] p = h[c].split(":");
			DataValueType t = p.length == 1 ? DataValueType.STRING : p[1].equals("D") ? DataValueType.DOUBLE : DataValueType.LONG;
			metas[c] = DataTableColumnMeta.builder().index(c).name(p[0]).label(p[0]).type(t).build();
			cols[c] = new CachedDataTableColumn(c, t);
			cols[c].setExpectedSize(rows);
			for (int r = 0; r < rows; r++) {
				cols[c].addElement(aCells[r * n + c]);
			}
			cols[c].complete();
		}
		return new ColumnCachedDataTable(DataTableMeta.builder().name(aName).rowCount(rows).totalRowCount(rows).setColumns(metas).build(), cols);
	}

	/** The native values of the named columns, row by row. */
	public static List<List<Object>> rows(IDataTable aTable, String... aColumns) {
		List<List<Object>> res = new ArrayList<>();
		for (long r = 0; r < aTable.getRowCount(); r++) {
			long row = r;
			res.add(IntStream.range(0, aColumns.length).mapToObj(i -> aTable.getValue(row, aTable.getColumnIndex(aColumns[i]))).toList());
		}
		return res;
	}

	/** One expected row (nulls allowed). */
	public static List<Object> row(Object... aValues) {
		return Arrays.asList(aValues);
	}

	/** The column names of a table. */
	public static List<String> names(IDataTable aTable) {
		return aTable.getMetaData().getAllColumns().map(DataTableColumnMeta::getName).toList();
	}
}
