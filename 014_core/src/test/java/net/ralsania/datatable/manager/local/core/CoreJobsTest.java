/*
 * Runs the factory-made manager against files the test writes into one temporary folder. The
 * static setup runs once, before any test. It selects the manager class through a system property,
 * opens two workbook libraries and writes a rule folder and a pickle folder. It passes both
 * folders through system properties and seeds the metadata store from the pickles, so every test
 * reads the same store and the same open libraries. A test that opens a further library releases
 * it again. The refusal and cancel tests compare the report summary object before and after a run
 * to show that a failed run leaves the summary unchanged. Results are read back through the table
 * helper as pipe-joined strings.
 */
package net.ralsania.datatable.manager.local.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.DefineOptions;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.report.ReportPart;
import net.ralsania.datatable.report.ValidationRunInfo;
import net.ralsania.datatable.report.ValidationRunSummary;

import net.razorvine.pickle.Pickler;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The jobs of `CoreLocalDataTableManager`, made by the factory: the CORE check's dialog and pickers, CORE and
/// Define-XML checks whose reports are read through the report jobs, the metadata-cache seed from a local folder and the
/// define.xml enriched from that cache. The library is an Excel workbook (AE, DM); the rules are the stand-in engine's
/// rule files; the metadata store is seeded from pickles the test writes.
class CoreJobsTest {

	@TempDir
	static Path dir;
	/**
	 * One manager serves every test, so reports attached by one test stay visible to the next.
	 */
	static IDataTableManager mgr;
	/**
	 * Workbook library with AE (three data rows) and DM (two rows); most checks run on it, and it
	 * lists the other library as REF in its reference-library picker.
	 */
	static IDataTableLibraryRef lib;
	/**
	 * Second workbook library holding only a TS sheet; it gets the define.xml attached and lists
	 * lib as LIB.
	 */
	static IDataTableLibraryRef ref;
	/**
	 * Rule folder, also the default of the Rules Directory field through corej.rules.dir.
	 */
	static Path rules;
	static Path pickles;
	/**
	 * Zip the setup seed writes; it is the default of the Metadata Store field through
	 * cdisc.metadata.store.
	 */
	static Path store;

	/**
	 * The id the manager lists for the package file rules-cdisc-sdtmig-3-4.json, as the
	 * allowedValues assertion shows.
	 */
	static final String PKG = "cdisc-sdtmig-3-4";

	@BeforeAll
	static void setUp() throws IOException {
		// Must be set before newInstance, which reads it to choose the manager class.
		System.setProperty("net.ralsania.datatable.manager.IDataTableManager", CoreLocalDataTableManager.class.getName());
		mgr = DataTableManagerFactory.newInstance();
		// Row "S1||MILD" leaves AETERM empty and row "S2|Rash|Severe" has a severity outside the
		// allowed list, since matching is by exact case. DM's XTRA is not a variable of the seeded
		// product.
		lib = mgr.getLibraryRef(xlsx("lib.xlsx", new String[] { "AE", "USUBJID|AETERM|AESEV", "S1|Headache|MILD", "S1||MILD",
			"S2|Rash|Severe" }, new String[] { "DM", "USUBJID|SEX|XTRA", "S1|F|1", "S2|M|2" }), null);
		// TSPARMCD is the header, SDTIGVER the only data row.
		ref = mgr.getLibraryRef(xlsx("ref.xlsx", new String[] { "TS", "TSPARMCD", "SDTIGVER" }), null);

		rules = Files.createDirectories(dir.resolve("rules"));
		// Two packages for the same standard and version from different families; this pairing
		// raises the duplicate-family note. ruleCount is the figure shown in the package labels.
		Files.writeString(rules.resolve("packages.json"), """
			{"packages":[{"file":"rules-cdisc-sdtmig-3-4.json","family":"CDISC","standard":"SDTMIG","version":"3.4","ruleCount":2,
			  "standards":[{"id":"sdtmig/3-4","role":"ig"}]},
			 {"file":"rules-corej-sdtmig-3-4.json","family":"corej","standard":"SDTMIG","version":"3.4","ruleCount":1}]}""");
		// CORE-000002 applies only to AE and needs all its conditions; CORE-000001 applies to
		// every domain except DM. They are listed here in descending id order.
		Files.writeString(rules.resolve("rules-cdisc-sdtmig-3-4.json"), """
			{"rules":[{"Core":{"Id":"CORE-000002","Version":"1"},"Description":"AESEV in CT","Severity":"Error",
			  "Scope":{"Domains":{"Include":["AE"]}},"Outcome":{"Message":"AESEV not in CT"},
			  "Check":{"all":[{"name":"--SEV","operator":"non_empty"},
			   {"name":"AESEV","operator":"is_not_contained_by","value":["MILD","MODERATE","SEVERE"]}]}},
			 {"Core":{"Id":"CORE-000001","Version":"2"},"Description":"AETERM present","Severity":"Warning",
			  "Scope":{"Domains":{"Include":["ALL"],"Exclude":["DM"]}},"Outcome":{"Message":"AETERM is empty"},
			  "Check":{"name":"AETERM","operator":"empty"}}]}""");
		// A rule without Version, Severity or Scope; its SD prefix shows up as its family tag in
		// the rule picker.
		Files.writeString(rules.resolve("rules-corej-sdtmig-3-4.json"), """
			{"rules":[{"Core":{"Id":"SD0046"},"Description":"DM sex","Check":{"name":"SEX","operator":"empty"}}]}""");
		System.setProperty("corej.rules.dir", rules.toString());

		// Each pickle's file name without .pkl becomes a CT package id or the product entry.
		pickles = Files.createDirectories(dir.resolve("pickles"));
		// One CT package with a SEX codelist and two terms carrying concept ids; the writeDefine
		// test expects these ids in its output.
		pickle("sdtmct-2024-03-29", Map.of("codelists", List.of(Map.of("submissionValue", "SEX", "conceptId", "C66731",
			"extensible", false, "terms", List.of(Map.of("submissionValue", "F", "conceptId", "C16576"),
				Map.of("submissionValue", "M", "conceptId", "C20197"))))));
		// An empty CT package that still counts as a package; it is the older of the two dates, so
		// <recent> never picks it.
		pickle("sdtmct-2023-12-15", List.of());
		// A product for standards/sdtmig/3-4 whose only dataset is DM, with SEX bound to codelist
		// SEX; AE therefore counts as not defined in the guide.
		pickle("products", Map.of("standards/sdtmig/3-4", Map.of("classes", List.of(Map.of("name", "Special-Purpose",
			"classVariables", List.of(Map.of("name", "STUDYID")), "datasets", List.of(Map.of("name", "DM",
				"datasetVariables", List.of(Map.of("name", "USUBJID"), Map.of("name", "SEX", "codelists", List.of("SEX"))))))))));
		store = dir.resolve("cache/store.zip");
		System.setProperty("cdisc.metadata.store", store.toString());
		// The two flags are refresh and dry run, as the seed test uses them; both are off here, so
		// the store is really written.
		mgr.seedMetadataCache(SeedRequest.fromLocalDirectory(store, pickles, false, false), null);
	}

	/**
	 * Pickler.dumps turns the map or list into pickle bytes, which the seed reads back.
	 */
	static void pickle(String aName, Object aValue) throws IOException {
		Files.write(pickles.resolve(aName + ".pkl"), new Pickler().dumps(aValue));
	}

	/// A workbook of sheets, each given as its name followed by rows of `|`-separated cells (an empty cell is left out).
	static URI xlsx(String aName, String[]... aSheets) throws IOException {
		// The name may contain a subfolder, such as def/dm.xlsx, which must already exist.
		Path p = dir.resolve(aName);
		try (Workbook wb = new XSSFWorkbook(); OutputStream o = Files.newOutputStream(p)) {
			for (String[] sheet : aSheets) {
				var s = wb.createSheet(sheet[0]);
				// Array entry r goes to sheet row r - 1, so the header is sheet row 0 and data
				// starts at row 1.
				for (int r = 1; r < sheet.length; r++) {
					Row row = s.createRow(r - 1);
					// The -1 limit keeps trailing empty strings, so columns stay aligned:
					// "S1||MILD" splits into S1, empty, MILD, and MILD stays in column 2.
					String[] cells = sheet[r].split("\\|", -1);
					for (int c = 0; c < cells.length; c++) {
						if (!cells[c].isEmpty()) {
							row.createCell(c).setCellValue(cells[c]);
						}
					}
				}
			}
			// Written inside the try so both the workbook and the stream are closed afterwards.
			wb.write(o);
		}
		return p.toUri();
	}

	/**
	 * Takes alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException, a wrong type throws ClassCastException, and a repeated key
	 * keeps its last value.
	 */
	static Map<Property, String> props(Object... aPairs) {
		Map<Property, String> res = new HashMap<>();
		for (int i = 0; i < aPairs.length; i += 2) {
			res.put((Property) aPairs[i], (String) aPairs[i + 1]);
		}
		return res;
	}

	static List<String> options(List<LabeledOption> aOptions) {
		return aOptions.stream().map(o -> o.value() + "|" + o.displayLabel()).toList();
	}

	/**
	 * Looks a field up by its display name; orElseThrow fails the test when the dialog lacks the
	 * field.
	 */
	static Property field(List<Property> aFields, String aName) {
		return aFields.stream().filter(p -> p.name().equals(aName)).findFirst().orElseThrow();
	}

	/**
	 * Reads only the first 100 rows and joins each row's values with "|". For example, AE's
	 * severity finding reads "AE|CORE-000002|Error|2|Severe".
	 */
	static List<String> table(IDataTableRef aTable, String... aColumns) throws IOException {
		IDataTablePage p = mgr.getRecords(aTable, 0, 100, aColumns);
		return IntStream.range(0, p.getRowCount()).mapToObj(r -> IntStream.range(0, aColumns.length)
			.mapToObj(c -> p.getDataValue(r, c).toString()).collect(Collectors.joining("|"))).toList();
	}

	@Test
	void checkPropertiesAndPickers() throws IOException {
		// lib has no metadata attached yet, so nothing in its dialog comes from a define.xml.
		List<Property> fields = mgr.getCoreCheckProperties(lib);
		assertEquals(rules.toString(), field(fields, "Rules Directory").defaultValue());
		assertEquals(store.toString(), field(fields, "Metadata Store").defaultValue());
		Property packages = field(fields, "Rule Packages");
		// Package ids follow the order of packages.json.
		assertEquals(List.of(PKG, "corej-sdtmig-3-4"), packages.allowedValues());
		// no metadata attached: nothing preselected; the corej twin of a CDISC package is pointed out
		assertEquals("", packages.defaultValue());
		assertTrue(packages.description().contains(CoreCheckProperties.DUPLICATE_FAMILY_NOTE), packages::description);
		// The picker offers the empty choice and the other open library, never the library itself.
		assertEquals(List.of("", "REF"), field(fields, "Reference Library").allowedValues());

		// a define.xml declaring SDTMIG 3.4 preselects the CDISC package only, and fills the define fields
		Path define = Files.writeString(dir.resolve("define.xml"), DEFINE);
		// DEFINE declares SDTMIG 3.4 and DefineVersion 2.1.0, which the assertions below read back
		// as the package preselection and "2.1".
		mgr.attachMetadata(ref, define.toUri(), null);
		List<Property> refFields = mgr.getCoreCheckProperties(ref);
		assertEquals(PKG, field(refFields, "Rule Packages").defaultValue());
		assertEquals(define.toString(), field(refFields, "Define-XML File").defaultValue());
		assertEquals("2.1", field(refFields, "Define-XML Version").defaultValue());
		assertEquals(List.of("", "LIB"), field(refFields, "Reference Library").allowedValues());

		// The label is family, standard and version, then the ruleCount from packages.json, with
		// no plural handling ("1 rules").
		assertEquals(List.of(PKG + "|CDISC \u00b7 SDTMIG 3.4 \u2014 2 rules", "corej-sdtmig-3-4|corej \u00b7 SDTMIG 3.4 \u2014 1 rules"),
			options(mgr.getCoreCheckPackageOptions(lib, Map.of())));
		// rules of the selected packages, by family then id
		assertEquals(List.of("CORE-000001|[CORE] CORE-000001 - AETERM present", "CORE-000002|[CORE] CORE-000002 - AESEV in CT",
			"SD0046|[SD] SD0046 - DM sex"), options(mgr.getCoreCheckRuleOptions(lib,
				props(CoreCheckProperties.RULE_PACKAGES, PKG + ", corej-sdtmig-3-4"))));
		// With no package selected there are no rules to offer.
		assertEquals(List.of(), mgr.getCoreCheckRuleOptions(lib, Map.of()));
		// The product comes from the package's standards entry with role ig: id sdtmig/3-4 becomes
		// standards/sdtmig/3-4.
		assertEquals(List.of("standards/sdtmig/3-4|standards/sdtmig/3-4 \u2014 implied (ig of " + PKG + ")"),
			options(mgr.getCoreCheckMetadataProductOptions(lib, props(CoreCheckProperties.RULE_PACKAGES, PKG))));
		// <recent> comes first, then the store's CT packages in ascending name order.
		assertEquals(List.of("<recent>|<recent>", "sdtmct-2023-12-15|sdtmct-2023-12-15", "sdtmct-2024-03-29|sdtmct-2024-03-29"),
			options(mgr.getCoreCheckCtPackageOptions(lib, Map.of())));
		assertEquals(List.of("AE|AE", "DM|DM"), options(mgr.getCoreCheckTableOptions(lib, Map.of())));
		// a store that is no metadata store fails the CT picker
		Path bad = Files.writeString(dir.resolve("bad.zip"), "x");
		// A one-byte text file is not a readable store, so the picker throws instead of returning
		// no options.
		assertThrows(IOException.class, () -> mgr.getCoreCheckCtPackageOptions(lib,
			props(CoreCheckProperties.METADATA_STORE, bad.toString())));
	}

	/**
	 * Base settings for a run: the rules folder given as a file URI rather than a plain path, the
	 * CDISC package, and the newest CT. Extra pairs are added after these, so they override them.
	 */
	static Map<Property, String> coreRun(Object... aMore) {
		Map<Property, String> res = props(CoreCheckProperties.RULES_DIR, rules.toUri().toString(),
			CoreCheckProperties.RULE_PACKAGES, PKG, CoreCheckProperties.CT_PACKAGES, "<recent>");
		res.putAll(props(aMore));
		return res;
	}

	@Test
	void coreCheckAttachesItsReport() throws IOException {
		mgr.runCoreCheck(lib, coreRun(), null);
		Map<String, ILibraryMemberRef> m = mgr.getLibraryMembers(lib).collect(Collectors.toMap(ILibraryMemberRef::getName, x -> x));
		// DM has no finding, because CORE-000001 excludes DM and CORE-000002 covers only AE.
		assertTrue(mgr.hasFinding(m.get("AE")));
		assertFalse(mgr.hasFinding(m.get("DM")));
		// Data rows 1 and 2: row 1 has an empty AETERM, row 2 has "Severe", which is not among
		// MILD, MODERATE and SEVERE.
		assertEquals(List.of(1L, 2L), Arrays.stream(mgr.getFindings(m.get("AE")).getRowsWithFindings()).boxed().toList());
		// The values column carries the offending AESEV for CORE-000002 and is empty for the
		// empty-term rule.
		assertEquals(List.of("AE|CORE-000002|Error|2|Severe", "AE|CORE-000001|Warning|1|"),
			table(mgr.getReportAsTable(lib), "domain", "ruleId", "severity", "row_index", "values"));
		assertEquals(List.of("CORE-000002|FINDINGS|1|AE|1|1|AESEV in CT", "CORE-000001|FINDINGS|1|AE|1|1|AETERM present"),
			table(mgr.getReportPartAsTable(lib, ReportPart.RULES), "rule_id", "status", "findings", "datasets", "executed",
				"skipped", "description"));
		// AE counts 3 records, 3 columns, 2 findings and 2 of 2 rules run; DM has no applicable
		// rule, so both its rule counts are 0.
		assertEquals(List.of("AE|3|3|2|2|2", "DM|2|3|0|0|0"), table(mgr.getReportPartAsTable(lib, ReportPart.DATASETS),
			"domain", "records", "columns", "findings", "rules_executed", "rules_total"));
		// <recent> was resolved to the newest CT package the store holds for the package's CT root
		ValidationRunInfo info = mgr.getReportSummary(lib).getRunInfo();
		assertEquals(List.of("SDTMIG", "3.4"), List.of(info.getStandard(), info.getVersion()));
		// Of sdtmct-2023-12-15 and sdtmct-2024-03-29, the later date is taken.
		assertEquals(List.of("sdtmct-2024-03-29"), info.getCtPackages());

		// only the chosen rules, only the chosen tables
		mgr.runCoreCheck(lib, coreRun(CoreCheckProperties.USE_RULES, "CORE-000001", CoreCheckProperties.USE_TABLES, "AE"), null);
		assertEquals(List.of("AE|CORE-000001"), table(mgr.getReportAsTable(lib), "domain", "ruleId"));
		assertEquals(List.of("AE"), table(mgr.getReportPartAsTable(lib, ReportPart.DATASETS), "domain"));
	}

	@Test
	void coreCheckRefusesWhatItCannotRun() throws IOException {
		ValidationRunSummary before = mgr.getReportSummary(lib);
		// In turn: no rule package given, use and exclude both set, CT packages the store does not
		// hold, an unknown reference library, and a package absent from packages.json.
		for (Map<Property, String> bad : List.of(props(CoreCheckProperties.RULES_DIR, rules.toString()),
			coreRun(CoreCheckProperties.USE_RULES, "CORE-000001", CoreCheckProperties.EXCLUDE_RULES, "CORE-000002"),
			coreRun(CoreCheckProperties.CT_PACKAGES, "sdtmct-2024-02-30"),
			coreRun(CoreCheckProperties.CT_PACKAGES, "adamct-2024-03-29"),
			coreRun(CoreCheckProperties.REFERENCE_LIBRARY, "NOPE"),
			coreRun(CoreCheckProperties.RULE_PACKAGES, "sendig-3-1"))) {
			// bad::toString names the failing case in the assertion message.
			assertThrows(IOException.class, () -> mgr.runCoreCheck(lib, bad, null), bad::toString);
		}
		// Same object: none of the refused runs attached a new summary.
		assertSame(before, mgr.getReportSummary(lib));
		// the reference library is another open library named in the field: the check runs and reports
		mgr.runCoreCheck(lib, coreRun(CoreCheckProperties.REFERENCE_LIBRARY, "REF"), null);
		assertNotSame(before, mgr.getReportSummary(lib));
	}

	@Test
	void cancelledCoreCheckStops() throws IOException {
		ValidationRunSummary before = mgr.getReportSummary(lib);
		List<LoadingProgressEvent.EventType> events = new ArrayList<>();
		// The callback returns 1 on its first event; after LOADING_STARTED the run throws
		// InterruptedIOException and sends no further event.
		assertThrows(InterruptedIOException.class, () -> mgr.runCoreCheck(lib, coreRun(), e -> {
			events.add(e.type());
			return 1;
		}));
		assertEquals(List.of(LoadingProgressEvent.EventType.LOADING_STARTED), events);
		// A cancelled run attaches no report either.
		assertSame(before, mgr.getReportSummary(lib));
	}

	/**
	 * DM's leaf points to dm.xlsx and AE's to ae.xlsx; the ItemDef has no Description and the
	 * CodeList no Alias, which the Define-XML rules below look for.
	 */
	static final String DEFINE = """
		<ODM xmlns="http://www.cdisc.org/ns/odm/v1.3" xmlns:def="http://www.cdisc.org/ns/def/v2.1" xmlns:xlink="http://www.w3.org/1999/xlink"
		 FileOID="F" ODMVersion="1.3.2">
		 <Study OID="S"><GlobalVariables><StudyName>X</StudyName></GlobalVariables>
		  <MetaDataVersion OID="M" Name="M" def:DefineVersion="2.1.0">
		   <def:Standards><def:Standard OID="STD.1" Name="SDTMIG" Type="IG" Version="3.4" Status="Final"/></def:Standards>
		   <ItemGroupDef OID="IG.DM" Name="DM" Repeating="No"><ItemRef ItemOID="IT.A" Mandatory="Yes"/>
		    <def:leaf ID="LF.DM" xlink:href="dm.xlsx"/></ItemGroupDef>
		   <ItemGroupDef OID="IG.AE" Name="AE" Repeating="No"><def:leaf ID="LF.AE" xlink:href="ae.xlsx"/></ItemGroupDef>
		   <ItemDef OID="IT.A" Name="A" DataType="text"/>
		   <CodeList OID="CL.X" Name="X" DataType="text"/>
		  </MetaDataVersion></Study></ODM>""";

	@Test
	void defineCheckOfADefineXmlLibrary() throws IOException {
		// Three packages: two versions of the core family and one ct family without a version.
		Path defRules = Files.createDirectories(dir.resolve("define-rules"));
		Files.writeString(defRules.resolve("packages.json"), """
			{"packages":[{"family":"core","version":"2.1","file":"core21.json"},{"family":"core","version":"2.0","file":"core20.json"},
			 {"family":"ct","file":"ct.json"}]}""");
		Files.writeString(defRules.resolve("core21.json"), """
			{"rules":[{"id":"DD0001","severity":"REJECT","message":"ItemDef without Description","xpath":"//ItemDef[not(Description)]"}]}""");
		// Written for Define-XML 2.0, so against this 2.1 define it is skipped.
		Files.writeString(defRules.resolve("core20.json"), """
			{"rules":[{"id":"DD0900","xpath":"//ItemDef"}]}""");
		// Marked as requiring CT, so it runs only when a CT package is chosen.
		Files.writeString(defRules.resolve("ct.json"), """
			{"rules":[{"id":"CT0001","severity":"WARNING","message":"No NCI code","requires":"ct","xpath":"//CodeList[not(Alias)]/@OID"}]}""");
		System.setProperty("corej.define.rules.dir", defRules.toString());
		Path define = Files.writeString(Files.createDirectories(dir.resolve("def")).resolve("define.xml"), DEFINE);
		// Only dm.xlsx is written beside define.xml, with column A and two rows; ae.xlsx stays
		// missing.
		xlsx("def/dm.xlsx", new String[] { "DM", "A", "1", "2" });
		IDataTableLibraryRef defLib = mgr.getLibraryRef(define.toUri(), null);
		// the datasets whose file is there
		ILibraryMemberRef dm = mgr.getLibraryMembers(defLib).findFirst().orElseThrow();
		// AE is left out because its file does not exist.
		assertEquals(List.of("DM"), mgr.getLibraryMembers(defLib).map(ILibraryMemberRef::getName).toList());
		assertEquals(2, mgr.getMetaData(mgr.getDataTableRef(dm, null)).getRowCount());
		// A file named DEFINE.XML in capitals holding only "<ODM>" is not well-formed, so opening
		// it fails.
		assertThrows(IOException.class, () -> mgr.getLibraryRef(Files.writeString(Files.createDirectories(dir.resolve("bad")).resolve("DEFINE.XML"), "<ODM>").toUri(), null));
		assertFalse(mgr.supportsDefineCheck(lib));
		assertEquals(List.of(), mgr.getDefineCheckProperties(lib));
		assertTrue(mgr.supportsDefineCheck(defLib));
		List<Property> fields = mgr.getDefineCheckProperties(defLib);
		// The first field offers the store's CT packages; the second offers the distinct families
		// of packages.json.
		assertEquals(List.of("sdtmct-2023-12-15", "sdtmct-2024-03-29"), fields.get(0).allowedValues());
		assertEquals(List.of("core", "ct"), fields.get(1).allowedValues());

		// every family: the rule of another Define-XML version does not apply, the CT rule is skipped without CT
		mgr.runDefineCheck(defLib, Map.of());
		assertEquals(List.of("DEFINE-CT-BASIS|Warning|library_warning|NA", "DD0001|Error|rule_violation|ItemDef"),
			table(mgr.getReportAsTable(defLib), "ruleId", "severity", "kind", "variables"));
		assertEquals(List.of("DD0001|FINDINGS|1", "DD0900|SKIPPED|0", "CT0001|SKIPPED|0"),
			table(mgr.getReportPartAsTable(defLib, ReportPart.RULES), "rule_id", "status", "findings"));
		assertEquals(List.of("DEFINE|define.xml|1"),
			table(mgr.getReportPartAsTable(defLib, ReportPart.DATASETS), "domain", "fileName", "findings"));

		// with a CT package the CT rule runs; an unknown family beside a known one is dropped
		mgr.runDefineCheck(defLib, props(CoreCheckProperties.DEFINE_CT_PACKAGES, "sdtmct-2024-03-29",
			CoreCheckProperties.DEFINE_RULE_FAMILIES, "CT, nope"));
		assertEquals(List.of("CT0001|No NCI code [/ODM[1]/Study[1]/MetaDataVersion[1]/CodeList[1]/@OID]|CodeList, OID"),
			table(mgr.getReportAsTable(defLib), "ruleId", "message", "variables"));
		// With no known family left the check fails, and the message lists the known ones.
		var ex = assertThrows(IOException.class, () -> mgr.runDefineCheck(defLib,
			props(CoreCheckProperties.DEFINE_RULE_FAMILIES, "nope")));
		assertTrue(ex.getMessage().contains("core, ct"), ex::getMessage);
		// A workbook library has no define to check.
		assertThrows(IOException.class, () -> mgr.runDefineCheck(lib, Map.of()));
		// Released so the later tests see the same set of open libraries.
		mgr.releaseLibraryRef(defLib); // the other tests see the open libraries
	}

	@Test
	void seedMetadataCacheFromALocalFolder() throws IOException {
		// Its folder does not exist yet; the file exists only after a real seed.
		Path other = dir.resolve("seed/other.zip");
		// a dry run and an aborted run leave the target alone
		SeedOutcome dry = mgr.seedMetadataCache(SeedRequest.fromLocalDirectory(other, pickles, false, true), null);
		assertTrue(dry.summary().startsWith("Seeded 2 CT package(s) and 1 product(s)"), dry::summary);
		// The abort supplier answers true, so the run stops and writes nothing.
		assertTrue(mgr.seedMetadataCache(SeedRequest.fromLocalDirectory(other, pickles, false, false), () -> true).aborted());
		assertFalse(Files.exists(other));

		mgr.seedMetadataCache(SeedRequest.fromLocalDirectory(other, pickles, false, false), null);
		Path newer = Files.createDirectories(dir.resolve("newer"));
		// newer holds one CT package with a later date and no product.
		Files.copy(pickles.resolve("sdtmct-2024-03-29.pkl"), newer.resolve("sdtmct-2024-09-27.pkl"));
		// seeding again keeps what the store holds, unless refreshed
		Map<Property, String> ct = props(CoreCheckProperties.METADATA_STORE, other.toString());
		mgr.seedMetadataCache(SeedRequest.fromLocalDirectory(other, newer, false, false), null);
		// Without refresh, the new package is added to the two already there: three packages plus
		// <recent> make 4.
		assertEquals(4, mgr.getCoreCheckCtPackageOptions(lib, ct).size());
		// Refresh replaces the store's content, so only the newer folder's package remains.
		mgr.seedMetadataCache(SeedRequest.fromLocalDirectory(other, newer, true, false), null);
		assertEquals(List.of("<recent>", "sdtmct-2024-09-27"),
			mgr.getCoreCheckCtPackageOptions(lib, ct).stream().map(LabeledOption::value).toList());
	}

	@Test
	void writeDefineEnrichedFromTheStore() throws IOException {
		Path out = Files.createDirectories(dir.resolve("out"));
		// The fixed timestamp string keeps the written file the same from run to run.
		var res = mgr.writeDefine(lib, List.of("AE", "DM"), out, null, "2024-01-02T03:04:05", DefineOptions.builder()
			.igVersion("standards/sdtmig/3-4").ctPackages(List.of("sdtmct-2024-03-29")).build());
		assertEquals(DefineWriteResult.Outcome.GENERATED, res.outcome());
		// AE is not a dataset of the seeded product, so it is reported and marked non-standard.
		assertTrue(res.message().contains("Dataset AE is not defined in SDTMIG 3.4"), res::message);
		String xml = Files.readString(out.resolve("define.xml"));
		// the guide and the CT package declared; DM bound to the guide, its extra variable and AE non-standard; SEX
		// given a codelist of its values with the NCI codes of the CT package
		for (String part : List.of("<def:Standard Name=\"SDTMIG\" OID=\"STD.SDTMIG.3.4\"",
			"OID=\"STD.CT.SDTM.2024-03-29\" PublishingSet=\"SDTM\"", "\"LF.DM\" def:StandardOID=\"STD.SDTMIG.3.4\"",
			"\"IT.DM.XTRA\" Mandatory=\"No\" OrderNumber=\"3\" def:IsNonStandard=\"Yes\"", "\"LF.AE\" def:IsNonStandard=\"Yes\"",
			"<CodeListRef CodeListOID=\"CL.DM.SEX\"/>", "def:StandardOID=\"STD.CT.SDTM.2024-03-29\"", "Name=\"C16576\"",
			"Name=\"C66731\"")) {
			assertTrue(xml.contains(part), part);
		}
		// a guide the store lacks leaves a to-do instead
		mgr.writeDefine(lib, List.of("DM"), out, null, "2024-01-02T03:04:05",
			DefineOptions.builder().igVersion("standards/sdtmig/3-3").build());
		xml = Files.readString(out.resolve("define.xml"));
		assertTrue(xml.contains("Implementation guide standards/sdtmig/3-3 is not held by the metadata store"), xml);
		// With no guide resolved, nothing is bound to a standard.
		assertFalse(xml.contains("def:StandardOID=\""), xml);
	}
}
