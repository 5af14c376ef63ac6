/*
 * Checks that Dataset-JSON survives a round trip through the local manager. open writes a fixed
 * six-column, three-row source and returns its reference. The first test asserts how that source
 * is read, then exports it once for each FileInfo in DsjProviderSupplier.FIS and reopens each
 * output. assertSameTable then compares each reopened table with the source, and the item group
 * OID and a column's item OID must also come back. The second test passes no FileInfo and checks
 * that the file extension alone chooses the written form.
 */
package net.ralsania.datatable.manager.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;
import net.ralsania.datatable.values.DataValueType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dataset-JSON jobs: export to JSON, NDJSON and DSJC and open again, through the local manager. */
class DsjJobsTest {

	/** A Dataset-JSON 1.1 source: text, integer, float, decimal, date and datetime (as SAS counts), with missing values. */
	static final String SOURCE = """
			{"datasetJSONCreationDateTime":"2024-01-01T00:00:00","datasetJSONVersion":"1.1.0","itemGroupOID":"IG.DM",
			 "studyOID":"ST.X","metaDataVersionOID":"MDV.X","records":3,"name":"DM","label":"Demographics",
			 "columns":[
			  {"itemOID":"IT.DM.USUBJID","name":"USUBJID","label":"Unique Subject Identifier","dataType":"string","length":8,"keySequence":1},
			  {"itemOID":"IT.DM.AGE","name":"AGE","label":"Age","dataType":"integer"},
			  {"itemOID":"IT.DM.HEIGHT","name":"HEIGHT","label":"Height","dataType":"float"},
			  {"itemOID":"IT.DM.DOSE","name":"DOSE","label":"Dose","dataType":"decimal","targetDataType":"decimal"},
			  {"itemOID":"IT.DM.BRTHDT","name":"BRTHDT","label":"Birth Date","dataType":"date","targetDataType":"integer","displayFormat":"DATE9."},
			  {"itemOID":"IT.DM.RFSTDTM","name":"RFSTDTM","label":"Start","dataType":"datetime","targetDataType":"integer"}],
			 "rows":[["S1",34,172.5,"0.125","1990-05-17","2024-02-03T10:20:30"],
			         ["S2",null,null,null,null,null],
			         ["S3",61,160.25,"12.50","1960-01-01","1960-01-01T00:00:01"]]}
			""";

	/**
	 * The source goes under src/ so that the exports written directly into aDir cannot overwrite
	 * it.
	 */
	static IDataTableRef open(IDataTableManager aManager, Path aDir) throws IOException {
		Path src = aDir.resolve("src").resolve("dm.json");
		Files.createDirectories(src.getParent());
		Files.writeString(src, SOURCE);
		return aManager.getDataTableRef(src.toUri(), null, null, null);
	}

	/** Same columns (name, type, label), and the same values (missing cells stay missing). */
	static void assertSameTable(IDataTable aExpected, IDataTable aActual) {
		assertEquals(aExpected.getRowCount(), aActual.getRowCount());
		assertEquals(aExpected.getMetaData().getLabel(), aActual.getMetaData().getLabel());
		// Columns are matched by name through getColumnIndex, so the comparison holds even if a
		// reopened file orders its columns differently.
		List<DataTableColumnMeta> ec = aExpected.getMetaData().getAllColumns().toList();
		for (DataTableColumnMeta c : ec) {
			DataTableColumnMeta a = aActual.getMetaData().getColumn(aActual.getColumnIndex(c.getName()));
			assertEquals(c.getType(), a.getType(), c.getName());
			assertEquals(c.getLabel(), a.getLabel(), c.getName());
			for (long r = 0; r < aExpected.getRowCount(); r++) {
				// The missing state must match in every cell, while values and formatted text are
				// compared only in cells that are not missing.
				assertEquals(aExpected.isMissingOrNull(r, c.getIndex()), aActual.isMissingOrNull(r, a.getIndex()));
				if (!aExpected.isMissingOrNull(r, c.getIndex())) {
					assertEquals(aExpected.getValue(r, c.getIndex()), aActual.getValue(r, a.getIndex()), c.getName());
					assertEquals(aExpected.getFormattedDataValue(r, c.getIndex()).getFormatted(),
							aActual.getFormattedDataValue(r, a.getIndex()).getFormatted(), c.getName());
				}
			}
		}
	}

	@Test
	void exportToJsonNdjsonAndDsjcAndOpenAgain(@TempDir Path aDir) throws IOException {
		IDataTableManager mgr = DataTableManagerFactory.newInstance();
		IDataTableRef ref = open(mgr, aDir);
		IDataTable src = mgr.getDataTable(ref);
		// the reading rules the round trip rests on: types, SAS day and second counts, decimals
		assertEquals(List.of(DataValueType.STRING, DataValueType.LONG, DataValueType.DOUBLE, DataValueType.DOUBLE,
				DataValueType.DOUBLE, DataValueType.DOUBLE),
				src.getMetaData().getAllColumns().map(DataTableColumnMeta::getType).toList());
		assertEquals(34L, src.getValue(0, 1));
		assertEquals(0.125, src.getValue(0, 3));
		// Row 2's birth date, 1960-01-01, is SAS day 0, read as the double 0.0.
		assertEquals(0.0, src.getValue(2, 4));
		assertEquals("DATE9.", src.getMetaData().getColumn(4).getDisplayFormat());
		// RFSTDTM has no displayFormat in the source, yet it reads with E8601DT.
		assertEquals("E8601DT.", src.getMetaData().getColumn(5).getDisplayFormat());
		// Row 1 (S2) keeps its USUBJID while its AGE and BRTHDT are missing.
		assertTrue(!src.isMissingOrNull(1, 0) && src.isMissingOrNull(1, 1) && src.isMissingOrNull(1, 4));

		for (FileInfo fi : DsjProviderSupplier.FIS) {
			// Each output is named from its FileInfo's extension, so the reopening below picks its
			// reader by that extension.
			Path out = aDir.resolve("dm." + fi.getFileExtension());
			mgr.exportDataTable(ref, fi, Map.of(), out, null);
			IDataTableRef back = mgr.getDataTableRef(out.toUri(), null, null, null);
			assertSameTable(src, mgr.getDataTable(back));
			// Dataset-JSON attributes on the table and on a column must survive the export as
			// well.
			assertEquals("IG.DM", mgr.getMetaData(back).getMetaData("itemGroupOID"));
			assertEquals("IT.DM.AGE", mgr.getMetaData(back).getColumn(1).getMetaData("itemOID"));
		}
	}

	@Test
	void exportWithoutFileInfoChoosesTheFormByExtension(@TempDir Path aDir) throws IOException {
		IDataTableManager mgr = DataTableManagerFactory.newInstance();
		IDataTableRef ref = open(mgr, aDir);
		mgr.exportDataTable(ref, null, Map.of(), aDir.resolve("a.ndjson"), null);
		mgr.exportDataTable(ref, null, Map.of(), aDir.resolve("a.dsjc"), null);
		// One line for each of the three rows plus one more line, which is the NDJSON form's
		// layout.
		assertEquals(4, Files.readAllLines(aDir.resolve("a.ndjson")).size());
		// A first byte of 0x1F shows the .dsjc output is not plain JSON, which would begin with
		// '{'.
		assertEquals(0x1F, Files.readAllBytes(aDir.resolve("a.dsjc"))[0]);
	}
}
