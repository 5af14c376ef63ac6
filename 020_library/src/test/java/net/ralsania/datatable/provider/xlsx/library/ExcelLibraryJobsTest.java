/*
 * Runs the Excel jobs end to end through one shared manager. JSON tables are exported to sheets of
 * a workbook file, with append and sheet-name properties, and the workbook is then reopened as a
 * library. The tests check member names, column types and display formats, and the values read
 * back. They also cover sheet-name clashes, invalid names, replacement without append, and how a
 * mixed date and date-time column is typed.
 */
package net.ralsania.datatable.provider.xlsx.library;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.xlsx.ExcelTableExporter;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.MissingValue;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The Excel jobs through the manager: tables written to sheets of one workbook, the workbook opened as a library.
class ExcelLibraryJobsTest {

	/**
	 * Static, so every test uses one manager. Only the temp directory is fresh per test.
	 */
	static final IDataTableManager MGR = DataTableManagerFactory.newInstance();

	@TempDir
	Path dir;

	IDataTableRef json(String aFile, String aJson) throws IOException {
		// Writes the JSON text into the test's directory and asks the manager for a table ref with
		// no file info.
		return MGR.getDataTableRef(Files.writeString(dir.resolve(aFile), aJson).toUri(), null);
	}

	IDataTableRef dm() throws IOException {
		// The second row holds a non-ASCII id and nulls in every other column, to check text and
		// missing values on the round trip. BRTHDT is a date with an integer target type and
		// DATE9. format.
		return json("dm.json", """
				{"name":"DM","columns":[{"name":"USUBJID","dataType":"string"},{"name":"AGE","dataType":"integer"},
				 {"name":"WT","dataType":"double"},
				 {"name":"BRTHDT","dataType":"date","targetDataType":"integer","displayFormat":"DATE9."}],
				 "rows":[["S1",34,70.25,"1990-01-02"],["Bé",null,null,null]]}""");
	}

	void export(IDataTableRef aTable, Path aFile, Map<Property, String> aProps) throws IOException {
		MGR.exportDataTable(aTable, null, aProps, aFile, null);
	}

	static List<Object> column(IDataTable aTable, int aColumn) {
		List<Object> res = new ArrayList<>();
		// Reads each row of one column in order. The row index is a long because getRowCount is.
		for (long r = 0; r < aTable.getRowCount(); r++) {
			res.add(aTable.getValue(r, aColumn));
		}
		return res;
	}

	List<String> sheets(Path aFile) throws IOException {
		IDataTableLibraryRef lib = MGR.getLibraryRef(aFile.toUri(), null);
		List<String> res = MGR.getLibraryMembers(lib).map(ILibraryMemberRef::getName).toList();
		// an open library is shared: released, the next call reads the workbook again
		MGR.releaseLibraryRef(lib);
		return res;
	}

	@Test
	void sheetsAppendedToAWorkbookOpenAsLibraryMembers() throws IOException {
		Path wb = dir.resolve("wb.xlsx");
		// Without APPEND this export writes a new workbook with the single sheet "DM".
		export(dm(), wb, Map.of(ExcelTableExporter.SHEET_NAME, "DM"));
		IDataTableRef ae = json("ae.json", """
				{"name":"AE","columns":[{"name":"AETERM","dataType":"string"},{"name":"AESER","dataType":"boolean"}],
				 "rows":[["Headache",true],["Rash",false]]}""");
		// APPEND adds a second sheet to the existing workbook, and the space in "AE sheet" is kept
		// in the sheet name.
		export(ae, wb, Map.of(ExcelTableExporter.APPEND, "true", ExcelTableExporter.SHEET_NAME, "AE sheet"));

		IDataTableLibraryRef lib = MGR.getLibraryRef(wb.toUri(), null);
		// The library name is the upper-cased file name without extension, so "wb.xlsx" gives
		// "WB".
		assertEquals("WB", lib.getName());
		List<? extends ILibraryMemberRef> members = MGR.getLibraryMembers(lib).toList();
		assertEquals(List.of("DM", "AE sheet"), members.stream().map(ILibraryMemberRef::getName).toList());
		// Read back from Excel, the integer column is LONG and the double and date columns are
		// DOUBLE. The date's DATE9. format comes back as E8601DA., and the other columns have no
		// display format.
		assertEquals(List.of("USUBJID:STRING:null", "AGE:LONG:null", "WT:DOUBLE:null", "BRTHDT:DOUBLE:E8601DA."),
				MGR.getColumns(members.get(0)).map(c -> c.getName() + ":" + c.getType() + ":" + c.getDisplayFormat())
						.toList());
		assertEquals(List.of("AETERM:STRING", "AESER:BOOLEAN"),
				MGR.getColumns(members.get(1)).map(c -> c.getName() + ":" + c.getType()).toList());

		IDataTable dm = MGR.getDataTable(MGR.getDataTableRef(members.get(0), null));
		assertEquals("DM", dm.getMetaData().getName());
		assertEquals(Arrays.asList("S1", "Bé"), column(dm, 0));
		// The nulls written for the second row read back as MissingValue.MIS, not as null.
		assertEquals(List.of(34L, MissingValue.MIS), column(dm, 1));
		assertEquals(List.of(70.25, MissingValue.MIS), column(dm, 2));
		// The birth date comes back as a day count, 10959.0, not as a date object.
		assertEquals(List.of(10959.0, MissingValue.MIS), column(dm, 3));
		IDataTable aeBack = MGR.getDataTable(MGR.getDataTableRef(members.get(1), null));
		assertEquals(List.of("Headache", "Rash"), column(aeBack, 0));
		assertEquals(List.of(true, false), column(aeBack, 1));
	}

	@Test
	void aColumnOfDatesAndDateTimesReadsAsDateTimes() throws IOException {
		Path file = dir.resolve("when.xlsx");
		// Builds the workbook with POI directly: a header row, then one date-only cell and one
		// date-time cell in the same column.
		try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			Sheet sheet = wb.createSheet("WHEN");
			sheet.createRow(0).createCell(0).setCellValue("WHEN");
			String[] formats = { "yyyy-mm-dd", "yyyy-mm-dd hh:mm" };
			for (int r = 0; r < formats.length; r++) {
				CellStyle style = wb.createCellStyle();
				style.setDataFormat(wb.createDataFormat().getFormat(formats[r]));
				Cell cell = sheet.createRow(r + 1).createCell(0);
				// For r = 0 the time is midnight; for r = 1 it is noon of the same day.
				cell.setCellValue(LocalDateTime.of(1960, 1, 2, 12 * r, 0));
				cell.setCellStyle(style);
			}
			wb.write(out);
		}
		IDataTableLibraryRef lib = MGR.getLibraryRef(file.toUri(), null);
		IDataTable when = MGR.getDataTable(MGR.getDataTableRef(MGR.getLibraryMembers(lib).toList().get(0), null));
		// One date-time cell is enough for the whole column to read as date-times with the
		// E8601DT. format.
		assertEquals("E8601DT.", when.getMetaData().getColumn(0).getDisplayFormat());
		// Values are seconds: 86400.0 is exactly one day, and 129600.0 is one and a half days, the
		// noon cell.
		assertEquals(List.of(86400.0, 129600.0), column(when, 0));
	}

	@Test
	void sheetNamesAreMadeUniqueOnAppendAndInvalidOnesRefused() throws IOException {
		Path wb = dir.resolve("names.xlsx");
		IDataTableRef dm = dm();
		// append to no file is a fresh write
		export(dm, wb, Map.of(ExcelTableExporter.APPEND, "true", ExcelTableExporter.SHEET_NAME, "DM"));
		// "dm" clashes with the existing "DM" although the case differs, so the clash check
		// ignores case and the new sheet is renamed "dm_2".
		export(dm, wb, Map.of(ExcelTableExporter.APPEND, "true", ExcelTableExporter.SHEET_NAME, "dm"));
		assertEquals(List.of("DM", "dm_2"), sheets(wb));
		IOException ex = assertThrows(IOException.class,
				() -> export(dm, wb, Map.of(ExcelTableExporter.APPEND, "true", ExcelTableExporter.SHEET_NAME, "a/b")));
		// A name containing "/" is refused with an IOException whose message quotes the name.
		assertTrue(ex.getMessage().contains("'a/b' is not valid"), ex.getMessage());
		// The refused export leaves the workbook's sheets unchanged.
		assertEquals(List.of("DM", "dm_2"), sheets(wb));
		// without append the workbook is replaced
		export(dm, wb, Map.of());
		// Without APPEND or SHEET_NAME, the workbook is rewritten with one sheet named "Sheet1".
		assertEquals(List.of("Sheet1"), sheets(wb));
	}
}
