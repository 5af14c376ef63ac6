/*
 * Checks the manager's Parquet export by writing a Dataset-JSON source table, exporting it and
 * opening the Parquet file again. source builds the rows and the JSON text and opens the file
 * through the manager, export and open go through the same manager, and column turns a column's
 * values into strings. The first test compares types, labels, formats, missing values and the r
 * footer entry with the source. The second exports over an existing file with small batches, then
 * shows that a rejected batch size leaves the last file readable.
 */
package net.ralsania.datatable.exporter.parquet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueType;

import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.io.LocalInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The Parquet jobs of the manager: export a table and open the file again.
class ParquetJobsTest {

	final IDataTableManager mgr = DataTableManagerFactory.newInstance();

	@TempDir
	Path dir;

	/// A Dataset-JSON table of ID (integer, labelled), VISIT (date, DATE9.), VAL (8.2), OK (boolean) and NOTE, with
	/// missing values, written next to the exports and opened through the manager.
	IDataTableRef source(int aRows) throws IOException {
		StringBuilder rows = new StringBuilder();
		for (int r = 0; r < aRows; r++) {
			// Every third row (indices 2, 5, ...) keeps only its ID, so with 3 rows the last one
			// is all missing.
			boolean miss = r % 3 == 2;
			// Row index 1, for example, is written as [2,"2020-01-02",1.25,false,"n1"].
			rows.append(r == 0 ? "" : ",").append(miss ? "[%d,null,null,null,null]".formatted(r + 1)
					: "[%d,\"%s\",%s,%s,\"n%d\"]".formatted(r + 1, LocalDate.of(2020, 1, 1).plusDays(r), r * 1.25, r % 2 == 0, r));
		}
		// VISIT is a date with integer target type, so the Dataset-JSON reader makes it a DOUBLE
		// day count shown with DATE9.
		Path json = Files.writeString(dir.resolve("vs" + aRows + ".json"), """
				{"datasetJSONVersion":"1.1.0","name":"VS","label":"Vital Signs","records":%d,"columns":[
				 {"name":"ID","label":"Subject Id","dataType":"integer"},
				 {"name":"VISIT","label":"Visit date","dataType":"date","targetDataType":"integer","displayFormat":"DATE9."},
				 {"name":"VAL","dataType":"float","displayFormat":"8.2"},
				 {"name":"OK","dataType":"boolean"},
				 {"name":"NOTE","label":"Note","dataType":"string"}],
				 "rows":[%s]}
				""".formatted(aRows, rows));
		return mgr.getDataTableRef(json.toUri(), null);
	}

	void export(IDataTableRef aTable, Path aFile, Map<Property, String> aProperties) throws IOException {
		mgr.exportDataTable(aTable, null, aProperties, aFile, null);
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
		// VISIT is DOUBLE here because the export keeps the day count of the source, not its text.
		assertEquals(List.of(DataValueType.LONG, DataValueType.DOUBLE, DataValueType.DOUBLE, DataValueType.BOOLEAN,
				DataValueType.STRING), m.getAllColumns().map(DataTableColumnMeta::getType).toList());
		assertEquals("Subject Id", m.getColumn(0).getLabel());
		// VAL has no label and OK no display format in the source, so nothing is carried for them
		// and both stay null.
		assertNull(m.getColumn(2).getLabel());
		assertNull(m.getColumn(3).getDisplayFormat());
		assertEquals(List.of("1", "2", "3"), column(t, 0, false));
		// The DATE9. format turns the day counts back into dates; the missing row shows as a dot.
		assertEquals(List.of("01JAN2020", "02JAN2020", "."), column(t, 1, true));
		// Strip is needed because the 8.2 format pads the value to its width.
		assertEquals(List.of("0.00", "1.25", "."), column(t, 2, true).stream().map(String::strip).toList());
		assertEquals(List.of("true", "false", "."), column(t, 3, false));
		assertEquals(List.of("n0", "n1", "."), column(t, 4, false));
		// Row 2 of NOTE was written as JSON null.
		assertTrue(t.isMissingOrNull(2, 4));

		// the "r" footer entry R's arrow package reads: labels of the labelled columns only
		try (ParquetFileReader reader = ParquetFileReader.open(new LocalInputFile(file))) {
			// The r entry names only labelled columns, so the unlabelled VAL must not appear in
			// it.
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
		// A batch size of 0 is rejected before the file is replaced.
		assertThrows(IllegalArgumentException.class, () -> export(source(1), file, Map.of(ParquetTableExporter.BATCH_SIZE, "0")));
		// The earlier 7-row export is still intact after the failed one.
		assertEquals(7, open(file).getRowCount());
	}
}
