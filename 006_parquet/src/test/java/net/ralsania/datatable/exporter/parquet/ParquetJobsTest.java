package net.ralsania.datatable.exporter.parquet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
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
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.local.LocalDataTableManager;
import net.ralsania.datatable.manager.local.LocalDataTableRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.io.LocalInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The Parquet jobs of the manager: export a table and open the file again.
class ParquetJobsTest {

	final IDataTableManager mgr = DataTableManagerFactory.newInstance();

	@TempDir
	Path dir;

	/// ID (LONG, labelled), VISIT (DATE9.), VAL (8.2), OK (BOOLEAN) and NOTE, with missing values.
	static IDataTable source(int aRows) {
		DataValueType[] types = { DataValueType.LONG, DataValueType.DOUBLE, DataValueType.DOUBLE, DataValueType.BOOLEAN,
				DataValueType.STRING };
		DataTableColumnMeta[] metas = {
			DataTableColumnMeta.builder().index(0).name("ID").type(types[0]).label("Subject Id").build(),
			DataTableColumnMeta.builder().index(1).name("VISIT").type(types[1]).label("Visit date").displayFormat("DATE9.").build(),
			DataTableColumnMeta.builder().index(2).name("VAL").type(types[2]).displayFormat("8.2").build(),
			DataTableColumnMeta.builder().index(3).name("OK").type(types[3]).build(),
			DataTableColumnMeta.builder().index(4).name("NOTE").type(types[4]).label("Note").build() };
		CachedDataTableColumn[] cols = new CachedDataTableColumn[types.length];
		for (int c = 0; c < cols.length; c++) {
			cols[c] = new CachedDataTableColumn(c, types[c]);
		}
		for (int r = 0; r < aRows; r++) {
			boolean miss = r % 3 == 2;
			cols[0].addElement((long) r + 1);
			cols[1].addElement(miss ? MissingValue.MIS : 21915.0 + r);
			cols[2].addElement(miss ? MissingValue.forValue(".A", null) : r * 1.25);
			cols[3].addElement(miss ? null : r % 2 == 0);
			cols[4].addElement(miss ? MissingValue.MIS : "n" + r);
		}
		for (CachedDataTableColumn c : cols) {
			c.complete();
		}
		return new ColumnCachedDataTable(DataTableMeta.builder().name("VS").label("Vital Signs").rowCount(aRows)
				.totalRowCount(aRows).setColumns(metas).build(), cols);
	}

	void export(IDataTable aTable, Path aFile, Map<Property, String> aProperties) throws IOException {
		mgr.exportDataTable(new LocalDataTableRef((LocalDataTableManager) mgr, aTable, null), null, aProperties, aFile,
				null);
	}

	IDataTable open(Path aFile) throws IOException {
		return mgr.getDataTable(mgr.getDataTableRef(aFile.toUri(), null));
	}

	static List<String> column(IDataTable aTable, int aColumn, boolean aFormatted) {
		List<String> res = new ArrayList<>();
		for (long r = 0; r < aTable.getRowCount(); r++) {
			res.add(aTable.getDataValue(r, aColumn, aFormatted).toString());
		}
		return res;
	}

	@Test
	void exportReadsBackTypesLabelsFormatsAndMissingValues() throws IOException {
		Path file = dir.resolve("vs.parquet");
		export(source(3), file, Map.of());
		IDataTable t = open(file);
		DataTableMeta m = t.getMetaData();

		assertEquals("Vital Signs", m.getLabel());
		assertEquals(List.of("ID", "VISIT", "VAL", "OK", "NOTE"), m.getAllColumns().map(DataTableColumnMeta::getName).toList());
		assertEquals(List.of(DataValueType.LONG, DataValueType.DOUBLE, DataValueType.DOUBLE, DataValueType.BOOLEAN,
				DataValueType.STRING), m.getAllColumns().map(DataTableColumnMeta::getType).toList());
		assertEquals("Subject Id", m.getColumn(0).getLabel());
		assertNull(m.getColumn(2).getLabel());
		assertNull(m.getColumn(3).getDisplayFormat());
		assertEquals(List.of("1", "2", "3"), column(t, 0, false));
		assertEquals(List.of("01JAN2020", "02JAN2020", "."), column(t, 1, true));
		assertEquals(List.of("0.00", "1.25", "."), column(t, 2, true).stream().map(String::strip).toList());
		assertEquals(List.of("true", "false", "."), column(t, 3, false));
		assertEquals(List.of("n0", "n1", "."), column(t, 4, false));
		assertTrue(t.isMissingOrNull(2, 4));

		// the "r" footer entry R's arrow package reads: labels of the labelled columns only
		try (ParquetFileReader reader = ParquetFileReader.open(new LocalInputFile(file))) {
			String r = reader.getFooter().getFileMetaData().getKeyValueMetaData().get("r");
			assertTrue(r.contains("Note") && r.contains("NOTE") && !r.contains("VAL"), r);
		}
	}

	@Test
	void exportOverAnExistingFileReplacesIt() throws IOException {
		Path file = dir.resolve("vs.parquet");
		export(source(3), file, Map.of());
		// smaller row groups than rows: the reader goes through all of them
		export(source(7), file, Map.of(ParquetTableExporter.BATCH_SIZE, "2"));
		IDataTable t = open(file);
		assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), column(t, 0, false));
		assertEquals(List.of("n0", "n1", ".", "n3", "n4", ".", "n6"), column(t, 4, false));
		assertThrows(IllegalArgumentException.class, () -> export(source(1), file, Map.of(ParquetTableExporter.BATCH_SIZE, "0")));
		assertEquals(7, open(file).getRowCount());
	}
}
