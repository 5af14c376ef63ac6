/*
 * Round-trips a small demographics table and a CSV table through the shared manager into XPT and
 * SAS7BDAT files, then reads them back and compares names, labels, formats and values. Each table
 * is written as a file into the per-test directory, turned into a table reference, exported with a
 * property map, and reopened by file URI, with the member name as fragment where needed.
 * `assertDm` holds the expected read-back of the demographics table and is reused by the XPT and
 * SAS7BDAT tests. Other checks cover appending members, refused appends that must leave the file
 * byte-for-byte the same size, and limit warnings versus strict mode.
 */
package net.ralsania.datatable.exporter.sas;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.sas.sas7bdat.BdatTableExporter;
import net.ralsania.datatable.exporter.sas.xpt.XptTableExporter;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.provider.sas.xpt.XptTableProvider;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The SAS jobs through the manager: XPT and SAS7BDAT written from a Dataset-JSON or CSV table and read again.
class SasJobsTest {

	/**
	 * One manager serves every test; isolation comes only from each test writing into its own
	 * temporary directory.
	 */
	static final IDataTableManager MGR = DataTableManagerFactory.newInstance();

	/**
	 * JUnit injects a fresh directory for each test method, so file names can repeat across tests.
	 */
	@TempDir
	Path dir;

	/// DM: text (one non-ASCII), a whole number, a decimal with format, a date with DATE9., one row of missings.
	IDataTableRef dm() throws IOException {
		// Each call writes the file again and returns a new reference to it.
		return json("dm.json", """
				{"datasetJSONVersion":"1.1.0","name":"DM","label":"Demographics","columns":[
				 {"itemOID":"IT.1","name":"USUBJID","label":"Subject","dataType":"string","length":8},
				 {"itemOID":"IT.2","name":"AGE","label":"Age","dataType":"integer"},
				 {"itemOID":"IT.3","name":"WT","label":"Weight","dataType":"double","displayFormat":"8.2"},
				 {"itemOID":"IT.4","name":"BRTHDT","label":"Birth","dataType":"date","targetDataType":"integer","displayFormat":"DATE9."}],
				 "rows":[["S1",34,70.25,"1990-01-02"],["Bé",null,null,null],["S3",-7,1e-5,"1959-12-31"]]}""");
	}

	IDataTableRef json(String aFile, String aJson) throws IOException {
		Path p = Files.writeString(dir.resolve(aFile), aJson);
		return MGR.getDataTableRef(p.toUri(), null);
	}

	IDataTable open(Path aFile, String aMember) throws IOException {
		// A null member opens the file's default table; otherwise the member name is put in the
		// URI fragment.
		return MGR.getDataTable(MGR.getDataTableRef(aMember == null ? aFile.toUri()
				: URIHelper.replaceFragment(aFile.toUri(), aMember), null));
	}

	void export(IDataTableRef aTable, Path aFile, Map<Property, String> aProps) throws IOException {
		MGR.exportDataTable(aTable, null, aProps, aFile, null);
	}

	/**
	 * Collects one row's values in column order, so whole rows can be compared as lists.
	 */
	static List<Object> row(IDataTable aTable, long aRow) {
		List<Object> res = new ArrayList<>();
		for (int c = 0; c < aTable.getColumnCount(); c++) {
			res.add(aTable.getValue(aRow, c));
		}
		return res;
	}

	/// Names, labels, formats and values of DM as the SAS files give them back (numbers are DOUBLE there).
	static void assertDm(IDataTable aTable) {
		DataTableMeta m = aTable.getMetaData();
		assertEquals("DM", m.getName());
		assertEquals("Demographics", m.getLabel());
		assertEquals(List.of("USUBJID:Subject:null", "AGE:Age:null", "WT:Weight:8.2", "BRTHDT:Birth:DATE9."),
				m.getAllColumns().map(c -> c.getName() + ":" + c.getLabel() + ":" + c.getDisplayFormat()).toList());
		// Whole numbers come back as doubles; the date is a day count from 1960-01-01, so
		// 1990-01-02 gives 30 × 365 + 8 leap days + 1 = 10959.
		assertEquals(List.of("S1", 34.0, 70.25, 10959.0), row(aTable, 0));
		// Null numbers and dates read back as the plain missing value, while the null-free text
		// stays as written.
		assertEquals(List.of("Bé", MissingValue.MIS, MissingValue.MIS, MissingValue.MIS), row(aTable, 1));
		// 1959-12-31 is one day before the origin, hence -1.
		assertEquals(List.of("S3", -7.0, 1e-5, -1.0), row(aTable, 2));
	}

	@Test
	void xptRoundTripKeepsValuesLabelsFormatsAndDates() throws IOException {
		Path xpt = dir.resolve("dm.xpt");
		// no charset given: the UTF-8 of the source is taken
		export(dm(), xpt, Map.of());
		assertDm(open(xpt, null));
		// XPT records no charset: a single-byte file is read in the charset the reader is given
		Path cp = dir.resolve("cp.xpt");
		export(dm(), cp, Map.of(XptTableExporter.CHARSET, "windows-1252"));
		// The reader is given the same single-byte charset through the provider property, or "Bé"
		// would not decode.
		assertDm(MGR.getDataTable(MGR.getDataTableRef(cp.toUri(), null,
				Map.of(XptTableProvider.CHARSET, "windows-1252"), null)));
	}

	@Test
	void xptAppendAddsAMemberWithSpecialMissingsAndRefusesATakenName() throws IOException {
		Path xpt = dir.resolve("data.xpt");
		export(dm(), xpt, Map.of(XptTableExporter.CHARSET, "UTF-8"));
		// The CSV cells ".A" and "._" are expected to become the special missing values A and
		// underscore.
		Path csv = Files.writeString(dir.resolve("lb.csv"), "ID,VAL\n1,.A\n2,._\n3,4.5\n");
		IDataTableRef lb = MGR.getDataTableRef(csv.toUri(), null);
		// No dataset name is given, so the member takes its name from the CSV file, "lb".
		export(lb, xpt, Map.of(XptTableExporter.APPEND, "true"));
		// The member is found by "LB" although its name reads back as "lb", so member lookup
		// ignores case.
		IDataTable back = open(xpt, "LB");
		assertEquals("lb", back.getMetaData().getName());
		assertEquals(List.of(1.0, MissingValue.MIS_A), row(back, 0));
		assertEquals(List.of(2.0, MissingValue.MIS_UNDERSCORE), row(back, 1));
		assertEquals(List.of(3.0, 4.5), row(back, 2));
		assertDm(open(xpt, "dm"));

		// Recorded so that each refused append below can be checked to leave the file untouched.
		long size = Files.size(xpt);
		IOException ex = assertThrows(IOException.class,
				() -> export(lb, xpt, Map.of(XptTableExporter.APPEND, "true", XptTableExporter.DATASET_NAME, "Dm")));
		assertTrue(ex.getMessage().contains("already holds a member named DM"), ex.getMessage());
		assertEquals(size, Files.size(xpt));
		// Asking for a member that is not in the file fails rather than falling back to the first
		// member.
		assertThrows(IOException.class, () -> open(xpt, "XX"));
		// appended without a charset, text is US-ASCII: "Bé" fails and the file stays as it was
		ex = assertThrows(IOException.class,
				() -> export(dm(), xpt, Map.of(XptTableExporter.APPEND, "true", XptTableExporter.DATASET_NAME, "DM2")));
		assertTrue(ex.getMessage().contains("can not be written in US-ASCII"), ex.getMessage());
		assertEquals(size, Files.size(xpt));
	}

	@Test
	void sas7bdatRoundTripInUtf8AndASingleByteCharset() throws IOException {
		IDataTableRef dm = dm();
		// "Bé" takes three bytes in UTF-8, two in windows-1252
		for (var cs : Map.of("UTF-8", 3, "windows-1252", 2).entrySet()) {
			Path bdat = dir.resolve(cs.getValue() + ".sas7bdat");
			export(dm, bdat, Map.of(BdatTableExporter.CHARSET, cs.getKey()));
			IDataTable back = open(bdat, null);
			assertDm(back);
			// The SAS7BDAT file records its encoding, unlike XPT, and the reader reports it as
			// metadata.
			assertEquals(cs.getKey(), back.getMetaData().getMetaData("Encoding"));
			// The column length is the byte length of "Bé" in that charset, not the declared
			// length of 8.
			assertEquals(cs.getValue(), back.getMetaData().getColumn(0).getLength());
		}
	}

	@Test
	void limitsWarnAndFailInStrictMode() throws IOException {
		// The 12-character name and the 41-character label each exceed the XPT v5 limits of 8 and
		// 40 bytes by a known amount.
		IDataTableRef lim = json("lim.json", """
				{"name":"LIM","columns":[{"name":"VERYLONGNAME","label":"%s","dataType":"string"}],"rows":[["x"]]}"""
				.formatted("L".repeat(41)));
		List<String> warnings = new ArrayList<>();
		Logger log = Logger.getLogger(XptTableExporter.class.getName());
		Handler h = new Handler() {
			@Override
			public void publish(LogRecord aRecord) {
				// Keeps the second parameter of each record as the warning text.
				warnings.add(String.valueOf(aRecord.getParameters()[1]));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		log.addHandler(h);
		try {
			export(lim, dir.resolve("lim.xpt"), Map.of());
		} finally {
			// Removed in finally, so the handler never stays on the shared logger after this test.
			log.removeHandler(h);
		}
		assertEquals(List.of("name of column VERYLONGNAME 'VERYLONGNAME' has 12 bytes, XPT v5 allows 8",
				"label of column VERYLONGNAME '" + "L".repeat(41) + "' has 41 bytes, XPT v5 allows 40"), warnings);
		DataTableColumnMeta col = open(dir.resolve("lim.xpt"), null).getMetaData().getColumn(0);
		// Without strict mode the file is still written, with the name cut to its first 8
		// characters.
		assertEquals("VERYLONG", col.getName());

		Path strict = dir.resolve("strict.xpt");
		IOException ex = assertThrows(IOException.class,
				() -> export(lim, strict, Map.of(XptTableExporter.STRICT_LIMITS, "true")));
		// Strict mode reports both violations in one exception, not only the first.
		assertTrue(ex.getMessage().contains("has 12 bytes") && ex.getMessage().contains("has 41 bytes"),
				ex.getMessage());
		// A strict failure must leave no file behind.
		assertFalse(Files.exists(strict));
		// an upper-case file name is a violation too
		assertThrows(IOException.class, () -> export(dm(), dir.resolve("Dm.xpt"),
				Map.of(XptTableExporter.STRICT_LIMITS, "true")));
	}
}
