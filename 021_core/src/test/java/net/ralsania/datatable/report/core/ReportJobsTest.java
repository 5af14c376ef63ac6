/*
 * Builds one workbook library with an AE sheet of three rows and a DM sheet of one row, then
 * attaches a validation report of each kind through the manager. The tests check which members
 * have findings, the zero-based rows flagged, the findings table, the run info, and the rules and
 * datasets parts. The manager, library and directory are static and shared by all tests, so each
 * test reads results right after its own attach. Report files are written with small helpers: JSON
 * as given, and Excel from pipe-separated rows.
 */
package net.ralsania.datatable.report.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.report.ReportPart;
import net.ralsania.datatable.report.ValidationRunInfo;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// Validation reports of the CORE JSON (v1, v2), CORE Excel and P21 Excel kinds attached to an Excel workbook
/// library (members AE and DM) through the manager.
class ReportJobsTest {

	@TempDir
	static Path dir;
	static IDataTableManager mgr;
	static IDataTableLibraryRef lib;

	@BeforeAll
	static void setUp() throws IOException {
		mgr = DataTableManagerFactory.newInstance();
		// AE has a header and three data rows. The last row "S2|" leaves AETERM without a cell.
		lib = mgr.getLibraryRef(xlsx("lib.xlsx", wb -> {
			sheet(wb, "AE", "USUBJID|AETERM", "S1|Headache", "S1|Nausea", "S2|");
			sheet(wb, "DM", "USUBJID|AGE", "S1|34");
		}), null);
	}

	/// Rows of `|`-separated cells; an empty cell is left out.
	static void sheet(Workbook aWb, String aName, String... aRows) {
		var s = aWb.createSheet(aName);
		for (int r = 0; r < aRows.length; r++) {
			Row row = s.createRow(r);
			// The -1 limit keeps trailing empty strings, so a row such as "S2|" still splits into
			// two cells and the column indexes line up.
			String[] cells = aRows[r].split("\\|", -1);
			for (int c = 0; c < cells.length; c++) {
				if (!cells[c].isEmpty()) {
					row.createCell(c).setCellValue(cells[c]);
				}
			}
		}
	}

	static URI xlsx(String aName, Consumer<Workbook> aSheets) throws IOException {
		Path p = dir.resolve(aName);
		// The workbook is written inside the try, so the file is complete and closed before its
		// URI is handed back.
		try (Workbook wb = new XSSFWorkbook(); OutputStream o = Files.newOutputStream(p)) {
			aSheets.accept(wb);
			wb.write(o);
		}
		return p.toUri();
	}

	static URI json(String aName, String aText) throws IOException {
		return Files.writeString(dir.resolve(aName), aText).toUri();
	}

	/// The members after attaching, by name (the findings flag is taken when the refs are made).
	static Map<String, ILibraryMemberRef> members() throws IOException {
		// toMap throws on a duplicate name. This is fine because the sheet names AE and DM are
		// distinct.
		return mgr.getLibraryMembers(lib).collect(Collectors.toMap(ILibraryMemberRef::getName, m -> m));
	}

	static List<Long> rows(ILibraryMemberRef aMember) throws IOException {
		return Arrays.stream(mgr.getFindings(aMember).getRowsWithFindings()).boxed().toList();
	}

	/// The report part as rows of `|`-joined cells of the given columns.
	static List<String> part(ReportPart aPart, String... aColumns) throws IOException {
		return table(mgr.getReportPartAsTable(lib, aPart), aColumns);
	}

	static List<String> table(IDataTableRef aTable, String... aColumns) throws IOException {
		// Fetches up to 100 records, with columns in the order asked. Column c of the page is
		// aColumns[c], which is why the join follows the argument order.
		IDataTablePage p = mgr.getRecords(aTable, 0, 100, aColumns);
		return IntStream.range(0, p.getRowCount()).mapToObj(r -> IntStream.range(0, aColumns.length)
			.mapToObj(c -> p.getDataValue(r, c).toString()).collect(Collectors.joining("|"))).toList();
	}

	static ValidationRunInfo runInfo() throws IOException {
		return mgr.getReportSummary(lib).getRunInfo();
	}

	@Test
	void coreJsonV1() throws IOException {
		// v1 report: data-set file names such as ae.xpt map to member AE. The second detail row
		// has no row and a scalar variables value, which goes through the scalar-or-list reader.
		mgr.attachReport(lib, json("core.json", """
			{"Conformance_Details":{"Standard":"SDTMIG","Version":"V3-4","CT_Version":"sdtmct-2024-03-29, adamct-2024-03-29"},
			 "Dataset_Details":[{"filename":"ae.xpt","label":"Adverse Events","path":"/d","modification_date":"2025-01-01","size_kb":1.5,"length":3}],
			 "Issue_Summary":[{"dataset":"ae.xpt","core_id":"CORE-000001","message":"m1","issues":5},
			  {"dataset":"ae.xpt","core_id":"CORE-000053","message":"m2","issues":1}],
			 "Issue_Details":[{"core_id":"CORE-000001","message":"m1","executability":"fully executable","dataset":"ae.xpt","USUBJID":"S1",
			   "row":3,"SEQ":1,"variables":["AESTDTC","AEENDTC"],"values":["2020-02","2020-01"]},
			  {"core_id":"CORE-000053","message":"m2","executability":"fully executable","dataset":"ae.xpt","USUBJID":"","row":null,
			   "SEQ":null,"variables":"AETERM","values":"null"}],
			 "Rules_Report":[{"core_id":"CORE-000001","version":"1","cdisc_rule_id":"CG0001","fda_rule_id":"","message":"m1","status":"ISSUE_REPORTED"},
			  {"core_id":"CORE-000053","version":"1","cdisc_rule_id":"CG0053","fda_rule_id":"","message":"m2","status":"SKIPPED"}],
			 "Skipped_Rules":[{"core_id":"CORE-000053","dataset":"dm.xpt","reason":"no column"}]}"""), null);
		var m = members();
		assertTrue(mgr.hasFinding(m.get("AE")));
		assertFalse(mgr.hasFinding(m.get("DM")));
		// Report row 3 becomes zero-based row index 2. The detail without a row flags no row.
		assertEquals(List.of(2L), rows(m.get("AE")));
		// the row finding keeps RECORD; the one without a row, with a scalar variable, is VARIABLE; types from the index
		assertEquals(List.of("CORE-000001|record|Record Data|2|AESTDTC, AEENDTC|2020-02, 2020-01, S1, 1",
			"CORE-000053|variable|Variable Metadata Check|-1|AETERM|NA"),
			table(mgr.getReportAsTable(lib), "ruleId", "scope", "rule_type", "row_index", "location_variables", "values"));
		// the Issue Summary counts 6 issues of which the details list 2: its counts win
		ValidationRunInfo info = runInfo();
		assertEquals(List.of("SDTMIG", "V3-4", "CDISC CORE JSON"), List.of(info.getStandard(), info.getVersion(), info.getFormat()));
		assertEquals(List.of("sdtmct-2024-03-29", "adamct-2024-03-29"), info.getCtPackages());
		// The summary counts 5 + 1 = 6 issues but only 2 details are listed, so the truncation
		// note for 2 of 6 is added.
		assertTrue(info.getNotes().contains(CoreReportSummaryMapper.truncatedNote(2, 6)), info.getNotes()::toString);
		// Findings per rule come from the Issue_Summary counts, 5 and 1, and the skip reason from
		// Skipped_Rules.
		assertEquals(List.of("CORE-000001|FINDINGS|5|AE|", "CORE-000053|SKIPPED|1|AE|no column"),
			part(ReportPart.RULES, "rule_id", "status", "findings", "datasets", "skip_reasons"));
		// AE has 3 records from "length", 1.5 KB, and 6 findings, the summary total.
		assertEquals(List.of("AE|ae.xpt|3|1.5|6"), part(ReportPart.DATASETS, "domain", "fileName", "records", "size_kb", "findings"));
	}

	@Test
	void coreJsonV2() throws IOException {
		// v2 report: findings carry a domain and nested rows. The DM finding's row is "" and it
		// lists no variables.
		mgr.attachReport(lib, json("core2.json", """
			{"Report_Version":"2.0","Conformance_Details":{"Standard":"SDTMIG","Version":"V3-4"},
			 "Findings":[{"core_id":"CORE-000001","message":"m","executability":"fully executable","dataset":"ae.xpt","domain":"AE",
			   "location":{"dataset":"ae.xpt","variables":["AESTDTC"]},"variables":["AESTDTC"],
			   "rows":[{"row":2,"USUBJID":"S1","SEQ":"1","values":["x"]},{"row":3,"USUBJID":"S2","SEQ":null,"values":["y"]}]},
			  {"core_id":"CORE-000200","message":"ds","executability":"fully executable","dataset":"dm.xpt","domain":"DM",
			   "location":{"dataset":"dm.xpt","variables":[]},"variables":[],"rows":[{"row":"","USUBJID":null,"SEQ":null,"values":["null"]}]}]}"""),
			null);
		var m = members();
		assertTrue(mgr.hasFinding(m.get("AE")) && mgr.hasFinding(m.get("DM")));
		// Rows 2 and 3 become indexes 1 and 2. DM has a finding but no flagged row.
		assertEquals(List.of(1L, 2L), rows(m.get("AE")));
		assertEquals(List.of(), rows(m.get("DM")));
		// A null SEQ leaves an empty last value ("y, S2, "). The DM finding with no variables has
		// dataset scope and row_index -1.
		assertEquals(List.of("AE|CORE-000001|record|Record Data|1|x, S1, 1", "AE|CORE-000001|record|Record Data|2|y, S2, ",
			"DM|CORE-000200|dataset|NA|-1|NA"), part(ReportPart.FINDINGS, "domain", "ruleId", "scope", "rule_type", "row_index", "values"));
		ValidationRunInfo info = runInfo();
		assertEquals(List.of("coreJ JSON v2", "coreJ", "ralsania.core"), List.of(info.getFormat(), info.getEngineName(), info.getSource()));
		// Findings per rule are the row counts: 2 for the two rows of CORE-000001 and 1 for
		// CORE-000200.
		assertEquals(List.of("CORE-000001|2", "CORE-000200|1"), part(ReportPart.RULES, "rule_id", "findings"));
	}

	@Test
	void malformedV2IsRefused() throws IOException {
		// A minimal v1 report with only one detail on dm.xpt, attached first so the refused report
		// can be checked against it.
		mgr.attachReport(lib, json("ok.json", """
			{"Issue_Details":[{"core_id":"CORE-000001","dataset":"dm.xpt","row":1}]}"""), null);
		URI bad = json("bad.json", """
			{"Report_Version":"2.0","Findings":[{"core_id":"X","message":"m","executability":"e","dataset":"a","domain":"",
			 "location":{"dataset":"a","variables":[]},"variables":[],"rows":[]}]}""");
		IOException ex = assertThrows(IOException.class, () -> mgr.attachReport(lib, bad, null));
		// The empty domain of the first finding is refused with a message that names Findings[0].
		assertEquals("v2 report: Findings[0].domain is empty; a finding's member needs a domain", ex.getMessage());
		// the report attached before stays
		assertTrue(mgr.hasFinding(members().get("DM")));
	}

	@Test
	void coreExcel() throws IOException {
		// CORE Excel: the labelled Conformance Details rows are read as report keys, and the
		// single-cell rows are section headings. The DM issue row has empty Record and Sequence
		// cells.
		mgr.attachReport(lib, xlsx("core.xlsx", wb -> {
			sheet(wb, "Conformance Details", "Conformance Details", "CORE Engine Version|0.9.3", "Issue Limit per Rule|100",
				"Standards Details", "Standard|SDTMIG", "Version|V3-4", "Define-XML Version|2.1");
			sheet(wb, "Dataset Details", "Dataset|Label|Location|Modified Timestamp|Size (KB)|Number of Records", "ae.xpt|AE|/d|2025|1.5|3");
			sheet(wb, "Issue Details", "CORE-ID|Message|Executability|Dataset|USUBJID|Record|Sequence|Variables|Values",
				"CORE-000001|m|fully executable|ae.xpt|S1|3|1|AESTDTC, AEENDTC|a, b", "CORE-000053|v|fully executable|dm.xpt||||AGE|");
		}), null);
		var m = members();
		assertTrue(mgr.hasFinding(m.get("AE")) && mgr.hasFinding(m.get("DM")));
		assertEquals(List.of(2L), rows(m.get("AE")));
		// USUBJID and SEQ are added to the variables even when empty. The DM row without a record
		// has variable scope, and its empty values show as NA.
		assertEquals(List.of("AE|CORE-000001|record|Record Data|AESTDTC, AEENDTC, USUBJID, SEQ|a, b, S1, 1",
			"DM|CORE-000053|variable|Variable Metadata Check|AGE, USUBJID, SEQ|NA"),
			part(ReportPart.FINDINGS, "domain", "ruleId", "scope", "rule_type", "variables", "values"));
		// labels mapped to the JSON keys, the explicit ones included
		ValidationRunInfo info = runInfo();
		assertEquals(List.of("CDISC CORE Excel", "0.9.3", "100", "2.1", "SDTMIG"), List.of(info.getFormat(), info.getEngineVersion(),
			info.getIssueLimitPerRule(), info.getDefineXmlVersion(), info.getStandard()));
		// AE has 3 records, 1.5 KB and 1 finding, the one AE issue row.
		assertEquals(List.of("AE|3|1.5|1"), part(ReportPart.DATASETS, "domain", "records", "size_kb", "findings"));
	}

	@Test
	void p21Excel() throws IOException {
		// P21 Excel: the "ae" detail row still maps to AE, and the last detail row has no domain
		// and is left out. DM's detail has no record.
		mgr.attachReport(lib, xlsx("p21.xlsx", wb -> {
			sheet(wb, "Validation Summary", "Generated: 2025-01-01", "Software Version: 4.0", "SDTM CT Version: 2024-03-29",
				"Problem|Details", "Missing|define.xml");
			sheet(wb, "Dataset Summary", "Processed Sources", "Domain|Label|Class|Source|Records|Rejects", "AE|Adverse|EVENTS|AE|3|0", "Total");
			// The lone "AE" row heads the summary rows under it.
			sheet(wb, "Issue Summary", "Source|Pinnacle 21 ID|Found|Severity|Message", "AE", "|SD0002|2|Error|Null value");
			sheet(wb, "Details", "Domain|Record|Variables|Values|Pinnacle 21 ID|Message|Severity", "AE|3|AETERM|null|SD0002|Null value|Error",
				"ae|2|AETERM, AESEV|null, MILD|SD0002|Null value|Error", "DM||AGE||SD1000|Variable|Warning", "|1|X|y|SD9|dropped|Error");
			sheet(wb, "Rules", "Pinnacle 21 ID|Severity|Category|Message|Description|Publisher ID", "SD0002|Error|Presence|Null value|d|CG0001");
		}), null);
		var m = members();
		assertTrue(mgr.hasFinding(m.get("AE")) && mgr.hasFinding(m.get("DM")));
		// Records 3 and 2 become indexes 2 and 1, listed in ascending order.
		assertEquals(List.of(1L, 2L), rows(m.get("AE")));
		// Findings keep the order of the Details sheet: record 3, then 2, then the DM row with
		// row_index -1.
		assertEquals(List.of("AE|SD0002|Error|record|2", "AE|SD0002|Error|record|1", "DM|SD1000|Warning|variable|-1"),
			part(ReportPart.FINDINGS, "domain", "ruleId", "severity", "scope", "row_index"));
		ValidationRunInfo info = runInfo();
		assertEquals(List.of("Pinnacle 21", "4.0", "2025-01-01"), List.of(info.getEngineName(), info.getEngineVersion(), info.getGeneratedAt()));
		assertEquals(List.of("2024-03-29"), info.getCtPackages());
		// The Problem and Details row of the summary sheet becomes the note "Missing: define.xml".
		assertTrue(info.getNotes().contains("Missing: define.xml"), info.getNotes()::toString);
		// Category comes from the Rules sheet, and SD0002 has 2 findings.
		assertEquals(List.of("SD0002|FINDINGS|Error|Presence|2"), part(ReportPart.RULES, "rule_id", "status", "severity", "category", "findings"));
		// AE has 3 records from the Dataset Summary; the "Total" row is not counted as a data set.
		assertEquals(List.of("AE|3|2"), part(ReportPart.DATASETS, "domain", "records", "findings"));
	}

	@Test
	void xlsxOfNeitherKindIsRefused() throws IOException {
		URI other = xlsx("other.xlsx", wb -> sheet(wb, "Sheet1", "a"));
		IOException ex = assertThrows(IOException.class, () -> mgr.attachReport(lib, other, null));
		// A workbook matching neither Excel layout is refused, and the message names its URI.
		assertEquals("Can not read %s as validation report!".formatted(other), ex.getMessage());
	}
}
