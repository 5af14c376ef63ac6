/*
 * Exercises the CSV jobs of the local manager: paging, filtered and sorted views, statistics, key
 * comparison and merge, transposition, edits, export, format catalogs, source-change detection and
 * folders opened as libraries. Each test writes its CSV text into a fresh temporary directory and
 * works through a fresh manager, so no refs or files carry over. Views made by filtered() keep
 * pointing at the real rows of their table, which many assertions check through real and display
 * row indices. The col helper reads a whole column as formatted texts, so the expected values are
 * exactly what the manager displays.
 */
package net.ralsania.datatable.manager.local;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.exporter.csv.CsvTableExporter;
import net.ralsania.datatable.exporter.rds.RdataTableExporter;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.RowCounts;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.provider.rds.RdataProviderSupplier;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CSV jobs of the local manager, each run through {@link DataTableManagerFactory#newInstance()}. */
class CsvJobsTest {

	/**
	 * AEDUR mixes 1.5 and whole numbers, so it is read as DOUBLE, and "." in row 2 is its missing
	 * value.
	 */
	static final String AE = """
			STUDYID,DOMAIN,USUBJID,AESEQ,AETERM,AESEV,AEDUR
			"S1","AE","S1-01",1,"HEADACHE","MILD",1.5
			"S1","AE","S1-01",2,"NAUSEA","SEVERE",2
			"S1","AE","S1-02",1,"HEADACHE","MODERATE",.
			"S1","AE","S1-03",1,"RASH","MILD",4
			""";
	/**
	 * SEX value X has no entry in the format catalog used below, which makes it the unmapped
	 * value.
	 */
	static final String DM = """
			STUDYID,DOMAIN,USUBJID,AGE,SEX
			"S1","DM","S1-01",34,"M"
			"S1","DM","S1-02",51,"F"
			"S1","DM","S1-03",28,"X"
			""";

	@TempDir
	Path dir;
	/**
	 * Reassigned before each test, so no state of one manager is shared between tests.
	 */
	IDataTableManager m;

	@BeforeEach
	void manager() {
		m = DataTableManagerFactory.newInstance();
	}

	/**
	 * Writes the text under the given name and opens a ref on it; the file name also gives the
	 * table its name.
	 */
	IDataTableRef open(String aName, String aText) throws IOException {
		return m.getDataTableRef(Files.writeString(dir.resolve(aName), aText).toUri(), null);
	}

	/** The formatted values of a column, all rows. */
	List<String> col(IDataTableRef aRef, String aColumn) throws IOException {
		IDataTablePage p = m.getRecords(aRef, 0, -1, aColumn);
		return IntStream.range(0, p.getRowCount()).mapToObj(r -> p.getFormattedDataValue(r, 0).getFormatted()).toList();
	}

	/**
	 * Parses the condition against the metadata of the ref it is applied to and sorts by the
	 * single column in descending order.
	 */
	IDataTableRef filtered(IDataTableRef aRef, String aCondition, String aOrderColumn) throws IOException {
		return m.updateDataTable(aRef, new ConditionParser(aRef.getMetaData()).parse(aCondition),
				DataTableOrder.builder().addOrder(aOrderColumn, OrderDirection.DESCENDING).build());
	}

	@Test
	void openTableMetadataPagesAndDisplayRows() throws IOException {
		IDataTableRef ae = open("ae.csv", AE);
		DataTableMeta md = m.getMetaData(ae);
		// The table name is the file name without its extension.
		assertEquals("ae", md.getName());
		assertEquals(4, md.getRowCount());
		assertEquals(List.of(DataValueType.STRING, DataValueType.LONG, DataValueType.DOUBLE),
				List.of(md.getColumn("AETERM").getType(), md.getColumn("AESEQ").getType(), md.getColumn("AEDUR").getType()));
		// Starts at row 1 and takes 2 rows, with column indices 4 (AETERM) and 3 (AESEQ), so page
		// cell (0, 0) is AETERM of real row 1.
		IDataTablePage p = m.getRecords(ae, 1, 2, 4, 3);
		assertEquals(2, p.getRowCount());
		assertEquals(2, p.getColumnCount());
		assertEquals("NAUSEA", p.getDataValue(0, 0).getValueAsString());
		// Without a view, the page rows map to consecutive real rows.
		assertEquals(1L, p.getRealRowIndex(1) - p.getRealRowIndex(0));
		// Rows 2 to 11 are requested but only rows 2 and 3 exist, so the page is cut short rather
		// than failing.
		assertEquals(2, m.getRecords(ae, 2, 10).getRowCount(), "a page ends at the last row");
		assertEquals(0, m.getRecords(ae, 9, 10).getRowCount());
		// The missing value stays "." and the whole number prints as 2, not 2.0.
		assertEquals(List.of("1.5", "2", ".", "4"), col(ae, "AEDUR"));
		assertThrows(IndexOutOfBoundsException.class, () -> m.getRecords(ae, -1, 1));
		// In an unfiltered table a real row is displayed at its own index.
		assertEquals(3, m.getDisplayRowIndex(ae, 3));
		// Metadata is available from the URI without first taking a ref.
		assertEquals(7, m.provideMetaData(dir.resolve("ae.csv").toUri(), null).getColumnCount());
		assertThrows(IOException.class, () -> m.getDataTableRef(dir.resolve("absent.csv").toUri(), null));
	}

	@Test
	void filterAndSortKeepRealRows() throws IOException {
		IDataTableRef ae = open("ae.csv", AE);
		// Row 2 (MODERATE) is dropped; AETERM descending gives real rows 3, 1 and 0.
		IDataTableRef v = filtered(ae, "AESEV != 'MODERATE'", "AETERM");
		assertEquals(List.of("RASH", "NAUSEA", "HEADACHE"), col(v, "AETERM"));
		// Real row 0 (HEADACHE) is the last of the three displayed rows, at index 2.
		assertEquals(2, m.getDisplayRowIndex(v, 0));
		assertEquals(-1, m.getDisplayRowIndex(v, 2), "a filtered-out row is not displayed");
		assertEquals(3L, m.getRecords(v, 0, 1).getRealRowIndex(0));
		// a new condition on the view is applied to all rows of the table, not to the view's rows
		IDataTableRef v2 = m.updateDataTable(v, new ConditionParser(ae.getMetaData()).parse("AESEV = 'MODERATE'"), null);
		assertEquals(List.of("S1-02"), col(v2, "USUBJID"));
		// The counts of v are still 3 shown out of 4 after v2 was derived, so deriving returns a
		// new ref and leaves v as it was.
		assertEquals(new RowCounts(3, 4), m.getRowCounts(v).join());
	}

	@Test
	void frequencyAndDescriptiveStatistics() throws IOException {
		IDataTableRef ae = open("ae.csv", AE);
		IDataTableRef f = m.frequencyTable(ae, null, "AETERM");
		// One row per distinct value in ascending order, with HEADACHE counted twice.
		assertEquals(List.of("HEADACHE", "NAUSEA", "RASH"), col(f, "AETERM"));
		assertEquals(List.of("2", "1", "1"), col(f, IDataTableManager.COLUMN_NAME_COUNT));
		IDataTableRef fb = m.frequencyTable(ae, new String[] { "USUBJID" }, "AETERM");
		// Percentages are within each USUBJID group: S1-01 has HEADACHE and NAUSEA at 50 each,
		// while S1-02 and S1-03 each have a single term at 100.
		assertEquals(List.of("50.00", "50.00", "100.0", "100.0"), col(fb, IDataTableManager.COLUMN_NAME_PERCENT));
		IDataTableRef d = m.descriptiveTable(ae, null, "AEDUR", "AESEQ");
		assertEquals(List.of("AEDUR", "AESEQ"), col(d, IDataTableManager.COLUMN_NAME_COLUMN));
		// AEDUR misses one value (row 2) and AESEQ none.
		assertEquals(List.of("1", "0"), col(d, "COUNT_MISSING"));
		IDataTableRef db = m.descriptiveTable(ae, new String[] { "USUBJID" }, "AESEQ");
		// The mean of AESEQ per subject: S1-01 has (1 + 2) / 2 = 1.5, and S1-02 and S1-03 have 1.
		assertEquals(List.of("1.5", "1", "1"), col(db, "MEAN_ARITHMETIC"));
		// A string column can't be described and is refused with IllegalArgumentException, and an
		// unknown column name raises NoSuchElementException.
		assertThrows(IllegalArgumentException.class, () -> m.descriptiveTable(ae, null, "AETERM"));
		assertThrows(NoSuchElementException.class, () -> m.frequencyTable(ae, null, "NOPE"));
	}

	@Test
	void compareByKeyColumns() throws IOException {
		IDataTableRef a = open("ae.csv", AE);
		// Against AE, key S1-01/1 differs only in AEDUR by 0.00001, S1-01/2 differs in AESEV,
		// S1-04 is new, and S1-02 and S1-03 are missing.
		IDataTableRef b = open("ae2.csv", """
				STUDYID,DOMAIN,USUBJID,AESEQ,AETERM,AESEV,AEDUR
				"S1","AE","S1-01",1,"HEADACHE","MILD",1.50001
				"S1","AE","S1-01",2,"NAUSEA","MILD",2
				"S1","AE","S1-04",1,"RASH","MILD",4
				""");
		String[] keys = { "USUBJID", "AESEQ" };
		// Matched keys come first, then the keys only in B, then those only in A.
		assertEquals(List.of("MODIFIED", "MODIFIED", "ONLY_IN_B", "ONLY_IN_A", "ONLY_IN_A"),
				col(m.compareTables(a, b, keys, null), "_STATUS"));
		// 0.00001 is under the 0.001 tolerance, so the first pair becomes EQUAL, while the AESEV
		// text difference keeps the second pair MODIFIED.
		assertEquals(List.of("EQUAL", "MODIFIED", "ONLY_IN_B", "ONLY_IN_A", "ONLY_IN_A"),
				col(m.compareTables(a, b, keys, 0.001), "_STATUS"), "within the tolerance numbers are equal");
	}

	@Test
	void mergeKeyTableAndTranspose() throws IOException {
		IDataTableRef ae = open("ae.csv", AE);
		IDataTableRef dm = open("dm.csv", DM);
		// The view's rows RASH, NAUSEA and HEADACHE belong to S1-03, S1-01 and S1-01, so DM's AGE
		// joins as 28, 34 and 34 in view order.
		IDataTableRef mk = m.mergeKeyTable(filtered(ae, "AESEV != 'MODERATE'", "AETERM"), dm, new String[] { "USUBJID" }, null);
		assertEquals(List.of("28", "34", "34"), col(mk, "AGE"), "a view keeps its filter and order");
		assertEquals(List.of("X", "M", "M"), col(mk, "SEX"), "without key columns all other columns are merged");
		// The fourth argument limits the merged columns, so with AGE alone SEX is not added.
		assertEquals(-1, m.getMetaData(m.mergeKeyTable(ae, dm, new String[] { "USUBJID" }, new String[] { "AGE" }))
				.getColumnIndex("SEX"));
		assertThrows(NoSuchElementException.class, () -> m.mergeKeyTable(ae, dm, new String[] { "NOPE" }, null));
		IDataTableRef lb = open("lb.csv", """
				USUBJID,LBTESTCD,LBTEST,LBSTRESN
				"S1-02","HGB","Hemoglobin",12
				"S1-01","WBC","Leukocytes",6.1
				"S1-01","HGB","Hemoglobin",13.5
				""");
		// USUBJID keys the rows, LBTESTCD names the new columns, LBTEST labels them and LBSTRESN
		// fills them.
		IDataTableRef t = m.transposeDataTable(lb, new String[] { "USUBJID" }, "LBTESTCD", "LBTEST", "LBSTRESN", null);
		assertEquals(List.of("USUBJID", "HGB", "WBC"), t.getMetaData().getAllColumns().map(c -> c.getName()).toList());
		assertEquals("Hemoglobin", t.getMetaData().getColumn("HGB").getLabel());
		assertEquals(List.of("S1-01", "S1-02"), col(t, "USUBJID"));
		// S1-02 has no WBC record, so its cell is missing and prints as ".".
		assertEquals(List.of("6.1", "."), col(t, "WBC"));
		// Without a key, HGB occurs twice in LBTESTCD, which is not unique, so the transpose fails
		// with an IOException.
		assertThrows(IOException.class, () -> m.transposeDataTable(lb, null, "LBTESTCD", null, "LBSTRESN", null),
				"not unique by the key alone");
		assertThrows(NoSuchElementException.class, () -> m.transposeDataTable(lb, null, "NOPE", null, "LBSTRESN", null));
	}

	@Test
	void editCellsRowsAndColumnsThenExport() throws IOException {
		IDataTableRef dm = open("dm.csv", DM);
		// AGE > 30 keeps S1-01 (34) and S1-02 (51), with S1-02 first in descending order.
		IDataTableRef v = filtered(dm, "AGE > 30", "AGE");
		assertNull(m.getEditLayer(v));
		assertTrue(m.isEditableCandidate(v));
		IDataTableRef e = m.makeEditable(v);
		assertFalse(m.isEditableCandidate(e));
		// A ref that is already editable is returned as it is.
		assertSame(e, m.makeEditable(e));
		EditLayer layer = m.getEditLayer(e);
		// real row 1 (S1-02) is shown first in the view sorted by AGE descending
		layer.setCellEdit(1, "AGE", new DataValueLong(52), layer.captureOriginal(1, 3));
		// The returned id of the new row is what later edits and display lookups use.
		long added = layer.addRow(1);
		layer.setCellEdit(added, "USUBJID", new DataValueString("S1-09"), layer.captureOriginal(added, 2));
		// The new column is filled with N by default and placed at the end; its synthetic name is
		// the key for cell edits in it.
		String flag = layer.addColumn("FLAG", "Flag", DataValueType.STRING, 1, null, new DataValueString("N"),
				EditLayer.anchorAtEnd()).syntheticName();
		// Real row 0 (S1-01) gets Y, so FLAG reads N, N, Y in display order.
		layer.setCellEdit(0, flag, new DataValueString("Y"), new DataValueString("N"));
		assertEquals(List.of("S1-02", "S1-09", "S1-01"), col(e, "USUBJID"));
		// The added row has no AGE; its missing value is mapped from "." to an empty text so it
		// compares in either form.
		assertEquals(List.of("52", "", "34"), col(e, "AGE").stream().map(s -> s.equals(".") ? "" : s).toList());
		assertEquals(List.of("N", "N", "Y"), col(e, "FLAG"));
		assertEquals(1, m.getDisplayRowIndex(e, added));
		// Marking real row 0 (S1-01) deleted removes it from the export below.
		layer.markRowDeleted(0);
		Path out = dir.resolve("out.csv");
		m.exportDataTable(e, null, Map.of(), out, null);
		IDataTableRef back = m.getDataTableRef(out.toUri(), null);
		assertEquals(List.of("S1-02", "S1-09"), col(back, "USUBJID"), "deleted rows are not exported");
		assertEquals(List.of("N", "N"), col(back, "FLAG"));
		// A new view over the edited ref, sorted by USUBJID descending, still leaves out the
		// deleted S1-01.
		m.exportDataTable(filtered(e, "USUBJID != 'S1-03'", "USUBJID"), null, Map.of(), out, null);
		assertEquals(List.of("S1-09", "S1-02"), col(m.getDataTableRef(out.toUri(), null), "USUBJID"),
				"nor from a view of the edited table");
	}

	@Test
	void exportCsvAlsoExpanded() throws IOException {
		IDataTableRef dm = open("dm.csv", DM);
		Path out = dir.resolve("sub.csv");
		// The last two arguments are column indices 2 (USUBJID) and 3 (AGE); the output is
		// semicolon-separated with quoted strings, in the view's order, and S1-03 (SEX X) is
		// filtered out.
		m.exportDataTable(filtered(dm, "SEX != 'X'", "AGE"), null, Map.of(), out, null, 2, 3);
		// Line ends are normalized so the check holds whatever line separator the exporter writes.
		assertEquals("USUBJID;AGE\n\"S1-02\";51\n\"S1-01\";34\n", Files.readString(out).replace("\r\n", "\n"));
		// With ExpandOptions(2, "USUBJID") each row is written twice, with a 0001 or 0002 suffix
		// on USUBJID; the order is not checked, hence the sort.
		m.exportDataTable(dm, null, Map.of(), out, null, new ExpandOptions(2, "USUBJID"));
		IDataTableRef x = m.getDataTableRef(out.toUri(), null);
		assertEquals(List.of("S1-010001", "S1-010002", "S1-020001", "S1-020002", "S1-030001", "S1-030002"),
				col(x, "USUBJID").stream().sorted().toList());
		assertThrows(NoSuchElementException.class,
				() -> m.exportDataTable(dm, null, Map.of(), out, null, new ExpandOptions(2, "NOPE")));
		// An extension with no exporter fails with an IOException.
		assertThrows(IOException.class, () -> m.exportDataTable(dm, null, Map.of(), dir.resolve("dm.nope"), null));
		// Properties follow the target file name out.csv even though the format id names .rda.
		assertEquals(new CsvTableExporter().getExportProperties(), m.getExportProperties("out.csv", RdataProviderSupplier.FI_RDA),
				"the export format decides, not the source's");
		assertFalse(m.getExportProperties("csv", null).isEmpty());
		assertTrue(m.getExportProperties("out.rda", null).contains(RdataTableExporter.APPEND));
	}

	@Test
	void formatCatalogBesideTable() throws IOException {
		// A format catalog beside the table: SEX is a character format, and NY is numeric with the
		// key " 1" stored with a leading space.
		Files.writeString(dir.resolve("formats.csv"), """
				FMTNAME,TYPE,START,LABEL
				"SEX","C","M","Male"
				"SEX","C","F","Female"
				"NY","N"," 1","Yes"
				""");
		// Appends an FL column with the values 1, 0 and 1 for S1-01, S1-02 and S1-03.
		IDataTableRef dm = open("dm.csv", DM.replace("SEX\n", "SEX,FL\n").replace("\"M\"", "\"M\",1").replace("\"F\"", "\"F\",0")
				.replace("\"X\"", "\"X\",1"));
		assertEquals(List.of(), m.getFormats(dm).toList(), "no column has a display format");
		// The character format is looked up with a $ prefix, and its keys keep the file's order, M
		// then F.
		IFormatRef sex = m.getFormat(dm, "$SEX");
		assertEquals(List.of("M", "F"), m.getFormatKeys(sex).toList());
		// The numeric key " 1" is trimmed to "1".
		assertEquals(List.of("1"), m.getFormatKeys(m.getFormat(dm, "NY")).toList());
		// A format ref opens as a table of its entries, with labels in the LABEL column.
		IDataTableRef ft = m.getDataTableRef(sex);
		assertEquals(List.of("Male", "Female"), col(ft, "LABEL"));
		IDataTableRef e = m.makeEditable(dm);
		// Gives SEX the display format $SEX through the edit layer, since the CSV has no formats
		// of its own.
		m.getEditLayer(e).setColumnMetaEdit("SEX", null, null, "$SEX");
		assertEquals(List.of("$SEX"), m.getFormats(e).map(IFormatRef::getName).toList());
		assertEquals(List.of("Male", "Female", "X"), col(e, "SEX"));
		// Column 4 is SEX; X is its only value without a format entry.
		assertEquals(List.of("X"), m.getUnmappedFormatValues(e, 4, 10).values());
		assertTrue(m.getSupportedFeatures().containsAll(
				Set.of(Feature.UNMAPPED_VALUES, Feature.DICTIONARY_FORMATS, Feature.VALIDATION_REPORT_DETAILS)));
		assertNull(m.getFormat(e, 3), "AGE has no format");
		// The name with a trailing dot, NY., resolves to the numeric NY format.
		m.getEditLayer(e).setColumnMetaEdit("FL", null, null, "NY.");
		assertEquals(List.of("Yes", "0", "Yes"), col(e, "FL"), "numeric values match the trimmed keys");
		// Column 5 is FL; 0 has no entry in NY.
		assertEquals(List.of("0"), m.getUnmappedFormatValues(e, 5, 10).values());
	}

	@Test
	void sourceChangeAndRowCounts() throws IOException {
		IDataTableRef dm = open("dm.csv", DM);
		IDataTableRef v = filtered(dm, "AGE > 30", "AGE");
		assertFalse(m.isSourceChanged(v));
		assertEquals(new RowCounts(3, 3), m.getRowCounts(dm).join());
		Path f = dir.resolve("dm.csv");
		// Adds a fourth DM row, S1-04, to the file on disk.
		Files.writeString(f, DM + "\"S1\",\"DM\",\"S1-04\",60,\"F\"\n");
		// Moves the file's modification time 5 seconds ahead so it differs from its time when the
		// table was opened.
		Files.setLastModifiedTime(f, FileTime.fromMillis(System.currentTimeMillis() + 5000));
		assertTrue(m.isSourceChanged(dm));
		assertTrue(m.isSourceChanged(v), "a view tells of its table's file");
		// A new ref reads the changed file, so both counts become 4.
		assertEquals(new RowCounts(4, 4), m.getRowCounts(m.getDataTableRef(f.toUri(), null)).join());
	}

	@Test
	void folderOpensAsLibraryOfItsDataFiles() throws IOException {
		// A folder of data files opens as a library whose members are its data files.
		Path study = Files.createDirectories(dir.resolve("study"));
		Files.writeString(study.resolve("ae.csv"), AE);
		// A Dataset-JSON member whose SEX column names $SEX as its display format.
		Files.writeString(study.resolve("dm.json"), """
				{"datasetJSONVersion":"1.1.0","name":"DM","records":3,"columns":[
				 {"itemOID":"IT.USUBJID","name":"USUBJID","dataType":"string"},
				 {"itemOID":"IT.AGE","name":"AGE","dataType":"integer"},
				 {"itemOID":"IT.SEX","name":"SEX","dataType":"string","displayFormat":"$SEX."}],
				 "rows":[["S1-01",34,"M"],["S1-02",51,"F"],["S1-03",28,"X"]]}
				""");
		Files.writeString(study.resolve("formats.csv"), "FMTNAME,TYPE,START,LABEL\nSEX,C,M,Male\nSEX,C,F,Female\n");
		// A file that is not a data file is not listed as a member.
		Files.writeString(study.resolve("notes.txt"), "no data file");
		IDataTableLibraryRef lib = m.getLibraryRef(study.toUri(), null);
		assertEquals("study", lib.getName());
		List<? extends ILibraryMemberRef> members = m.getLibraryMembers(lib).toList();
		// Member names are the file names without extension, kept in lower case, as is the library
		// name study.
		assertEquals(List.of("ae", "dm", "formats"), members.stream().map(ILibraryMemberRef::getName).toList());
		assertEquals("csv", m.getFileInfo(members.get(0)).getFileExtension());
		IDataTableRef dm = m.getDataTableRef(members.get(1), null);
		// AGE comes from the JSON integer column.
		assertEquals(List.of("34", "51", "28"), col(dm, "AGE"));
		assertEquals(List.of("Male", "Female", "X"), col(dm, "SEX"), "the folder's format table decodes a member");
		assertEquals(List.of("Male", "Female", "X"), col(m.executeSql(lib, null, "SELECT USUBJID, SEX FROM dm"), "SEX"),
				"and the same column of an SQL result");
		// a member locked in memory tells of a later change of its file
		m.lockLibraryInMemory(lib, null);
		Files.setLastModifiedTime(study.resolve("ae.csv"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
		assertTrue(m.isSourceChanged(m.getDataTableRef(members.get(0), null)));
		// A folder that doesn't exist can't be opened as a library and fails with an IOException.
		assertThrows(IOException.class, () -> m.getLibraryRef(dir.resolve("nothere").toUri(), null));
	}
}
