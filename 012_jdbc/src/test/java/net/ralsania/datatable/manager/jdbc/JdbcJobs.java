/*
 * Runs one suite of JdbcDataTableManager jobs against a database chosen by a subclass. The
 * subclass gives the dialect, URL, credentials, schema, a raw connection, a driver resolver, the
 * driver jar and a URL for the driver store. With PER_CLASS, setUp runs once as an instance
 * method. It creates the people and visits tables over the raw connection, builds the shared
 * manager in a temporary directory, installs the driver when there is no resolver, and saves and
 * connects a profile. All tests then use mgr, cs and profile, and tearDown closes the manager.
 * Tests that build their own managers close them themselves.
 */
package net.ralsania.datatable.manager.jdbc;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.LargeReadException;
import net.ralsania.datatable.manager.RowCounts;
import net.ralsania.datatable.manager.database.DatabaseProfile;
import net.ralsania.datatable.manager.database.DatabaseSchemaInfo;
import net.ralsania.datatable.manager.database.UserKeyCheck;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValueString;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/// The jobs of [JdbcDataTableManager] on a database a subclass provides, over tables the test creates.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class JdbcJobs {

	/**
	 * The temporary directory. Other managers live in subdirectories, or in this same directory
	 * when they should share the saved profile.
	 */
	Path dir;
	JdbcDataTableManager mgr;
	JdbcConnectSupport cs;
	DatabaseProfile profile;

	abstract String dialect();

	/**
	 * A null URL makes setUp skip the whole class.
	 */
	abstract @Nullable String url();

	abstract String user();

	abstract char[] secret();

	abstract String schema();

	/// A connection of the test's own, for DDL and DML.
	abstract Connection open() throws SQLException;

	/// The resolver of the main manager; `null` to connect through the driver store.
	abstract @Nullable DriverResolver resolver();

	/// The driver's jar, for [JdbcConnectSupport#installDriverFromFiles].
	abstract Path driverJar() throws Exception;

	/// A URL the driver loaded from the store can reach.
	abstract String storeUrl();

	@BeforeAll
	void setUp(@TempDir Path aDir) throws Exception {
		// An unmet assumption marks the tests skipped, not failed.
		assumeTrue(url() != null, "no " + dialect() + " database configured");
		dir = aDir;
		// Dropping first lets the suite run again on a database that persists. people has a
		// primary key, so it pages by keyset; visits has none, so it pages by offset. 'E_%' holds
		// LIKE wildcards, and the NULLs give missing values.
		sql("DROP TABLE IF EXISTS people", "DROP TABLE IF EXISTS visits",
			"CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(20), age INT, score DOUBLE, born DATE)",
			"INSERT INTO people VALUES (1, 'Ann', 34, 1.5, DATE '1990-01-02'), (2, 'Bob', 28, 2.25, NULL),"
				+ " (3, 'Cy', 41, NULL, DATE '1983-05-06'), (4, 'Dee', 28, 4.0, DATE '1997-07-08'), (5, 'E_%', NULL, 5.5, NULL)",
			"CREATE TABLE visits (subj VARCHAR(10), visit INT, val DOUBLE)",
			"INSERT INTO visits VALUES ('S1', 1, 1), ('S1', 2, 2), ('S2', 1, 3), ('S2', 1, 4), ('S3', NULL, 5)");
		mgr = new JdbcDataTableManager(JdbcManagerConfig.under(dir, resolver()));
		cs = mgr.getConnectSupport();
		// Without a resolver, the manager can only connect through a driver installed from the
		// jar.
		if (resolver() == null) {
			cs.installDriverFromFiles(dialect(), List.of(driverJar()));
		}
		// The profile is built with a null id, and the saved copy carries the id used by all
		// tests.
		profile = cs.saveProfile(profile(url(), Map.of()));
		cs.connect(profile.id(), secret());
	}

	@AfterAll
	void tearDown() {
		if (mgr != null) {
			mgr.close();
		}
	}

	void sql(String... aStatements) throws SQLException {
		// The statements run in order on one connection, and the first failure stops the rest.
		try (Connection c = open(); Statement s = c.createStatement()) {
			for (String q : aStatements) {
				s.execute(q);
			}
		}
	}

	DatabaseProfile profile(String aUrl, Map<String, String> aProperties) {
		return new DatabaseProfile(null, "test", dialect(), aUrl, user(), aProperties, null, false);
	}

	URI uri(String aTable) {
		return URI.create("jdbc-db://" + profile.id() + "/" + schema() + (aTable.isEmpty() ? "" : "/" + aTable));
	}

	IDataTableRef open(JdbcDataTableManager aManager, String aTable) throws IOException {
		return aManager.getDataTableRef(uri(aTable), null, null, null);
	}

	/// Column `aColumn` of a page as strings.
	static List<String> column(IDataTablePage aPage, int aColumn) {
		// Takes the values as text, so a missing value appears as ".".
		return IntStream.range(0, aPage.getRowCount()).mapToObj(r -> aPage.getDataValue(r, aColumn).toString()).toList();
	}

	static List<String> column(IDataTable aTable, String aColumn) {
		int c = aTable.getMetaData().getColumnIndex(aColumn);
		List<String> res = new ArrayList<>();
		// Table row indexes are long, unlike page rows.
		for (long r = 0; r < aTable.getRowCount(); r++) {
			res.add(aTable.getDataValue(r, c).toString());
		}
		return res;
	}

	@Test
	void profileIsSavedConnectedAndListsTheSchema() throws IOException {
		assertTrue(cs.getProfiles().contains(profile));
		assertTrue(cs.isConnected(profile.id()));
		assertTrue(cs.listSchemas(profile.id()).contains(new DatabaseSchemaInfo(schema(), uri(""))));
	}

	@Test
	void secretsAndUnknownDialectsAreRefusedBeforeAnythingIsStored() throws IOException {
		// A snapshot taken to show that none of the refused saves below stored anything.
		List<DatabaseProfile> before = cs.getProfiles();
		assertThrows(IOException.class, () -> cs.saveProfile(profile(url(), Map.of("keyStorePassword", "x"))));
		// The password is appended as a query parameter, with & or ? depending on whether the URL
		// already has a query.
		assertThrows(IOException.class, () -> cs.saveProfile(profile(url() + (url().contains("?") ? "&" : "?") + "Password=x",
			Map.of())));
		// Upper-casing the dialect gives an unknown name, so dialect names are case-sensitive.
		assertThrows(IllegalArgumentException.class, () -> cs.saveProfile(
			new DatabaseProfile(null, "t", dialect().toUpperCase(), url(), user(), Map.of(), null, false)));
		assertEquals(before, cs.getProfiles());
	}

	@Test
	void wrongSecretFailsAndKeepsTheOpenSession() {
		// Connecting with a wrong secret must not drop the session that is already open.
		IOException e = assertThrows(IOException.class, () -> cs.connect(profile.id(), "wrong".toCharArray()));
		assertTrue(e.getMessage().contains("wrong user name or password"), e.getMessage());
		assertTrue(cs.isConnected(profile.id()));
	}

	@Test
	void schemaOpensAsLibraryOfTablesWithColumns() throws IOException {
		var lib = mgr.getLibraryRef(uri(""), null, null, null);
		List<? extends ILibraryMemberRef> members = mgr.getLibraryMembers(lib).toList();
		// The schema may hold other tables, so only the two test tables are kept, and people comes
		// before visits.
		assertEquals(List.of("people", "visits"), members.stream().map(ILibraryMemberRef::getName)
			.filter(n -> n.equals("people") || n.equals("visits")).toList());
		assertEquals(1, mgr.getOpenLibraries().count());
		ILibraryMemberRef people = members.stream().filter(m -> m.getName().equals("people")).findFirst().orElseThrow();
		// INT maps to LONG, VARCHAR to STRING, and DATE to DOUBLE as a day count.
		assertEquals(List.of("id LONG", "name STRING", "age LONG", "score DOUBLE", "born DOUBLE"),
			mgr.getColumns(people).map(c -> c.getName() + " " + c.getType()).toList());
		var meta = mgr.getDataTableRef(people, null, null, null).getMetaData();
		assertEquals("keyset", meta.getMetaData(JdbcTable.META_PAGING));
		assertEquals(List.of("id"), meta.getMetaData("jdbc.keyColumns"));
		assertEquals("offset", open(mgr, "visits").getMetaData().getMetaData(JdbcTable.META_PAGING));
		// A reference taken from getOpenLibraries is not the caller's own, so releasing it changes
		// nothing.
		mgr.releaseLibraryRef(mgr.getOpenLibraries().findFirst().orElseThrow()); // a borrowed ref is ignored
		assertEquals(1, mgr.getOpenLibraries().count());
		mgr.releaseLibraryRef(lib);
		mgr.releaseLibraryRef(lib); // a second release is ignored
		assertEquals(0, mgr.getOpenLibraries().count());
		assertTrue(assertThrows(IOException.class, () -> open(mgr, "nosuch")).getMessage().contains("does not exist"));
		// A schema URI does not open as a table.
		assertThrows(IOException.class, () -> mgr.getDataTableRef(uri(""), null, null, null));
	}

	@Test
	void pagesReadByKeysetAndByOffset() throws IOException {
		IDataTableRef people = open(mgr, "people");
		// After the start and the count come the column indexes to read; page column 0 is the
		// first one asked for.
		assertEquals(List.of("1", "2", "3"), column(mgr.getRecords(people, 0, 3, 0, 1), 0));
		// Columns 1 and 4 are name and born.
		IDataTablePage next = mgr.getRecords(people, 3, 3, 1, 4);
		assertEquals(List.of("Dee", "E_%"), column(next, 0));
		assertEquals(List.of("13703", "."), column(next, 1)); // days since 1960-01-01; NULL is missing
		// A fresh reference can still start at row 2 without reading the earlier rows.
		assertEquals(List.of("3", "4"), column(mgr.getRecords(open(mgr, "people"), 2, 2, 0), 0));
		IDataTableRef visits = open(mgr, "visits");
		// Asking for 10 rows returns only the three that are left.
		assertEquals(List.of("3", "4", "5"), column(mgr.getRecords(visits, 2, 10, 2), 0));
		// visits has three columns, so index 3 is out of range.
		assertThrows(IndexOutOfBoundsException.class, () -> mgr.getRecords(visits, 0, 1, 3));
	}

	@Test
	void filterAndSortRunOnTheServerWithBoundValues() throws Exception {
		IDataTableRef people = open(mgr, "people");
		IDataTableRef f = mgr.updateDataTable(people, new ConditionParser(people.getMetaData()).parse("age >= 30"),
			DataTableOrder.builder().addOrder("name", OrderDirection.DESCENDING).build());
		// Only Ann (34) and Cy (41) pass the filter, since E_%'s age is NULL, and they come in
		// descending name order.
		assertEquals(List.of("Cy", "Ann"), column(mgr.getRecords(f, 0, 10, 1), 0));
		// The counts are the filtered rows, then the total.
		assertEquals(new RowCounts(2, 5), mgr.getRowCounts(f).get());
		assertEquals(new RowCounts(5, 5), mgr.getRowCounts(people).get());
		// LIKE wildcards in the value match only themselves
		IDataTableRef like = mgr.updateDataTable(people, ConditionSimple.builder().column("name")
			.operator(ConditionOperator.CONTAINS).value(new DataValueString("_%")).build(), null);
		// The pattern "_%" matches only E_%, the row with id 5.
		assertEquals(List.of("5"), column(mgr.getRecords(like, 0, 10, 0), 0));
		// Without metadata, the column is looked up when the condition is applied.
		IDataTableRef missing = mgr.updateDataTable(people, new ConditionParser(null).parse("age is missing"), null);
		assertEquals(List.of("5"), column(mgr.getRecords(missing, 0, 10, 0), 0));
		// The quote is part of the bound value and not of the SQL, so no row matches.
		IDataTableRef quote = mgr.updateDataTable(people, new ConditionParser(null).parse("name = \"Ann' OR 'a'='a\""), null);
		assertEquals(0, mgr.getRecords(quote, 0, 10, 0).getRowCount());
		// An unknown column is refused when the view is updated, before any read.
		assertThrows(JdbcRefusedException.class,
			() -> mgr.updateDataTable(people, new ConditionParser(null).parse("nosuch = 1"), null));
	}

	@Test
	void frequencyAndDescriptiveStatisticsRunOnTheServer() throws IOException {
		IDataTableRef people = open(mgr, "people");
		IDataTable freq = mgr.getDataTable(mgr.frequencyTable(people, null, "age"));
		// The missing value comes first, and 28 occurs twice.
		assertEquals(List.of(".", "28", "34", "41"), column(freq, freq.getMetaData().getColumn(0).getName()));
		assertEquals(List.of("1", "2", "1", "1"), column(freq, freq.getMetaData().getColumn(1).getName()));
		IDataTable desc = mgr.getDataTable(mgr.descriptiveTable(people, null, "age", "score"));
		assertEquals(List.of("age", "score"), column(desc, "Column"));
		// means and percentiles are rounded to one digit more than the data has (age 0, score 2), half even
		for (var e : Map.of("COUNT_MISSING", new double[] { 1, 1 }, "COUNT_NOT_MISSING", new double[] { 4, 4 },
			"MEAN_ARITHMETIC", new double[] { 32.8, 3.312 }, "MEDIAN", new double[] { 31, 3.125 }, "SUM",
			new double[] { 131, 13.25 }).entrySet()) {
			// Ages 34, 28, 41, 28 sum to 131 with mean 32.75, which rounds half even to 32.8.
			// Scores 1.5, 2.25, 4.0, 5.5 give mean 3.3125, which becomes 3.312, and median
			// (2.25+4)/2 = 3.125.
			int c = desc.getMetaData().getColumnIndex(e.getKey());
			assertArrayEquals(e.getValue(), new double[] { desc.getDataValue(0, c).getValueAsDouble(),
				desc.getDataValue(1, c).getValueAsDouble() }, 1e-9, e.getKey());
		}
		// Asking for an unknown column fails at once.
		assertThrows(NoSuchElementException.class, () -> mgr.frequencyTable(people, null, "nosuch"));
	}

	@Test
	void userKeyIsCheckedMarkedUsedForPagingAndDroppedWhenStale() throws Exception {
		// marks has no primary key, and the pair (S2, 1) occurs twice.
		sql("DROP TABLE IF EXISTS marks", "CREATE TABLE marks (subj VARCHAR(10), visit INT, val INT)",
			"INSERT INTO marks VALUES ('S2', 1, 3), ('S1', 2, 2), ('S2', 1, 4), ('S1', 1, 1), ('S3', NULL, 5)");
		String id = profile.id();
		assertEquals(new UserKeyCheck(1, 1, 1000), cs.checkUserTableKey(id, schema(), "marks", List.of("subj", "visit")));
		assertThrows(IOException.class, () -> cs.setUserTableKey(id, schema(), "marks", List.of("nosuch")));
		// Column names match regardless of case and are stored as the table spells them.
		cs.setUserTableKey(id, schema(), "marks", List.of("SUBJ", "visit"));
		assertEquals(List.of("subj", "visit"), cs.getUserTableKey(id, schema(), "marks"));
		IDataTableRef marks = open(mgr, "marks");
		// The user key alone makes keyset paging possible on a table without a primary key.
		assertEquals("keyset", marks.getMetaData().getMetaData(JdbcTable.META_PAGING));
		// Set without a check result, so the key counts as not verified.
		assertEquals(false, marks.getMetaData().getMetaData("jdbc.userKeyVerified"));
		// the duplicate key (S2, 1) spans the page end; the next page still yields each row once
		List<String> vals = new ArrayList<>(column(mgr.getRecords(marks, 0, 3, 2), 0));
		vals.addAll(column(mgr.getRecords(marks, 3, 3, 2), 0));
		assertEquals(List.of("1", "2", "3", "4", "5"), vals.stream().sorted().toList());

		UserKeyCheck unique = cs.checkUserTableKey(id, schema(), "marks", List.of("val"));
		assertTrue(unique.isUnique());
		// Passing the unique check result marks the key as verified.
		cs.setUserTableKey(id, schema(), "marks", List.of("val"), unique);
		assertEquals(true, open(mgr, "marks").getMetaData().getMetaData("jdbc.userKeyVerified"));
		// Dropping val makes the stored key stale, so paging falls back to offset and the stale
		// column is named.
		sql("ALTER TABLE marks DROP COLUMN val");
		var stale = open(mgr, "marks").getMetaData();
		assertEquals("offset", stale.getMetaData(JdbcTable.META_PAGING));
		assertTrue(String.valueOf(stale.getMetaData("jdbc.staleUserKey")).contains("val"));
		// An empty list removes both the key and its marking.
		cs.setUserTableKey(id, schema(), "marks", List.of());
		assertTrue(cs.getUserTableKeyMarking(id, schema(), "marks").isEmpty());
	}

	@Test
	void largeReadsAreRefusedUntilConfirmedAndCloseDisconnects() throws Exception {
		// Shares the directory, and with it the saved profile, but limits reads to 3 rows and
		// frequency tables to 2 values.
		var small = new JdbcDataTableManager(JdbcManagerConfig.under(dir, resolver()).withLargeReadThreshold(3)
			.withFrequencyCap(2));
		small.getConnectSupport().connect(profile.id(), secret());
		IDataTableRef people = open(small, "people");
		// people has 5 rows, which is over the limit of 3, both for a whole-table read and for a
		// read of all records.
		assertThrows(LargeReadException.class, () -> small.getDataTable(people));
		assertThrows(LargeReadException.class, () -> small.getRecords(people, 0, -1, 0));
		assertEquals(5, small.getDataTable(small.confirmLargeRead(people)).getRowCount());
		// The filter leaves 2 rows, so the read is allowed without confirmation.
		assertEquals(List.of("3", "4"),
			column(small.getDataTable(small.updateDataTable(people, new ConditionParser(null).parse("id > 2 && id < 5"), null)), "id"));
		// age has four distinct values, missing included, which is over the cap of 2.
		assertThrows(FrequencyCapException.class, () -> small.frequencyTable(people, null, "age"));
		small.releaseDataTableRef(people);
		small.close();
		// Closing this manager ends its own session but, as checked below, not the shared
		// manager's.
		assertFalse(small.getConnectSupport().isConnected(profile.id()));
		assertThrows(IOException.class, () -> open(small, "people"));
		assertTrue(cs.isConnected(profile.id()));
	}

	@Test
	void driverInstalledFromFilesConnectsUntilRemoved() throws Exception {
		// A null resolver and an empty store mean no driver is available at first.
		try (var m = new JdbcDataTableManager(JdbcManagerConfig.under(dir.resolve("store"), null))) {
			JdbcConnectSupport s = m.getConnectSupport();
			DatabaseProfile p = s.saveProfile(profile(storeUrl(), Map.of()));
			assertTrue(assertThrows(IOException.class, () -> s.connect(p.id(), secret())).getMessage().contains("is installed"));
			// The annotations jar holds no driver, so installing from it fails.
			Path noDriver = Path.of(Nullable.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			assertThrows(IOException.class, () -> s.installDriverFromFiles(dialect(), List.of(noDriver)));
			assertThrows(IllegalArgumentException.class, () -> s.installDriverFromFiles("nosuch", List.of(driverJar())));
			// After a successful install the driver is the only one listed.
			var d = s.installDriverFromFiles(dialect(), List.of(driverJar()));
			assertEquals(List.of(d), s.getInstalledDrivers());
			s.connect(p.id(), secret());
			assertFalse(s.listSchemas(p.id()).isEmpty());
			// Removing the driver empties the list again.
			s.removeDriver(d.id());
			assertEquals(List.of(), s.getInstalledDrivers());
		}
	}
}
