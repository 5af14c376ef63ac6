package net.ralsania.datatable.exporter.rds;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.local.LocalDataTableManager;
import net.ralsania.datatable.manager.local.LocalDataTableRef;
import net.ralsania.datatable.values.DataValueType;

/// Small in-memory tables handed to the manager's jobs, and the R files made of them.
final class Frames {

	private Frames() {
	}

	/// A table of the columns `NAME:TYPE[:label[:format]]` (TYPE S, L, D or B), cells row by row.
	static IDataTable table(String aName, String aLabel, List<String> aColumns, Object... aCells) {
		int n = aColumns.size();
		int rows = aCells.length / n;
		DataTableColumnMeta[] metas = new DataTableColumnMeta[n];
		CachedDataTableColumn[] cols = new CachedDataTableColumn[n];
		for (int c = 0; c < n; c++) {
			String[] p = aColumns.get(c).split(":");
			DataValueType t = switch (p[1]) {
				case "L" -> DataValueType.LONG;
				case "D" -> DataValueType.DOUBLE;
				case "B" -> DataValueType.BOOLEAN;
				default -> DataValueType.STRING;
			};
			metas[c] = DataTableColumnMeta.builder().index(c).name(p[0]).type(t).label(p.length > 2 ? p[2] : null)
					.displayFormat(p.length > 3 ? p[3] : null).build();
			cols[c] = new CachedDataTableColumn(c, t);
			for (int r = 0; r < rows; r++) {
				cols[c].addElement(aCells[r * n + c]);
			}
			cols[c].complete();
		}
		return new ColumnCachedDataTable(DataTableMeta.builder().name(aName).label(aLabel).rowCount(rows)
				.totalRowCount(rows).setColumns(metas).build(), cols);
	}

	static IDataTableRef ref(IDataTableManager aManager, IDataTable aTable) {
		return new LocalDataTableRef((LocalDataTableManager) aManager, aTable, null);
	}

	static void export(IDataTableManager aManager, IDataTable aTable, Path aFile, boolean aAppend) throws IOException {
		aManager.exportDataTable(ref(aManager, aTable), null,
				aAppend ? Map.<Property, String>of(RdataTableExporter.APPEND, "true") : Map.of(), aFile, null);
	}

	/// The values of a column as text, row by row.
	static List<String> column(IDataTable aTable, String aColumn) {
		int c = aTable.getColumnIndex(aColumn);
		List<String> res = new ArrayList<>();
		for (long r = 0; r < aTable.getRowCount(); r++) {
			res.add(aTable.getDataValue(r, c).toString());
		}
		return res;
	}

	static URI fragment(Path aFile, String aName) {
		return URI.create(aFile.toUri() + "#" + aName);
	}

	/// Subjects: ID, SEX (few distinct values: a factor), AGE, BIRTH (a SAS date), FLAG.
	static IDataTable dm() {
		return table("DM", "Demographics", List.of("ID:L:Subject Id", "SEX:S:Sex", "AGE:D:Age", "BIRTH:D:Birth date:DATE9.",
				"FLAG:B"),
				1L, "F", 34.5, 21915.0, true,
				2L, "M", null, 0.0, false,
				3L, "F", 41.0, null, null,
				4L, "M", 28.0, 3653.0, true,
				5L, null, 52.25, 21916.0, false);
	}

	/// Adverse events of the subjects in [#dm()].
	static IDataTable ae() {
		return table("AE", "Adverse Events", List.of("ID:L", "TERM:S:Reported term", "SEV:S"),
				1L, "Headache", "MILD",
				1L, "Nausea", "SEVERE",
				2L, "Rash", "MODERATE",
				4L, "Fever", "SEVERE",
				4L, "Cough", "MILD",
				4L, "Fatigue", "SEVERE");
	}
}
