/*
 * Supplies the MariaDB settings, driver jar and store URL that the shared JDBC job tests read
 * through the overridden hooks, and adds one test of a profile opened with a consistent snapshot.
 * Settings come from system properties, with environment variables as the fallback. The test
 * inserts a sixth row after the table ref is taken and checks that only a ref opened without the
 * snapshot sees it. It then deletes the row and removes the profile even when an assertion fails.
 */
package net.ralsania.datatable.manager.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.RowCounts;
import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

/// The jobs on MariaDB through the `mariadb` dialect, its driver installed into the store from the jar of
/// org.mariadb.jdbc:mariadb-java-client. Runs when RALSANIA_MARIADB_URL/_USER/_PASSWORD are set (system
/// properties of the same names win), as `.ci/mariadb.sh` does; skipped otherwise.
class MariaDbJdbcTest extends JdbcJobs {

	static @Nullable String setting(String aName) {
		// The environment value is only the default of getProperty, so a set property wins; the
		// result is null when neither is set.
		return System.getProperty(aName, System.getenv(aName));
	}

	@Override
	String dialect() {
		return "mariadb";
	}

	@Override
	@Nullable
	String url() {
		return setting("RALSANIA_MARIADB_URL");
	}

	@Override
	String user() {
		return setting("RALSANIA_MARIADB_USER");
	}

	@Override
	char[] secret() {
		return setting("RALSANIA_MARIADB_PASSWORD").toCharArray();
	}

	@Override
	String schema() {
		return url().replaceAll("^.*/([^/?;]+).*$", "$1");
	}

	@Override
	Connection open() throws SQLException {
		return DriverManager.getConnection(url(), user(), new String(secret()));
	}

	@Override
	@Nullable
	DriverResolver resolver() {
		return null;
	}

	@Override
	Path driverJar() throws Exception {
		// Locates the jar (or class folder) the driver class was loaded from through its code
		// source, so the test installs the very driver on its own class path.
		return Path.of(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	@Override
	String storeUrl() {
		return url();
	}

	@Test
	void consistentSnapshotKeepsTheRowsOfItsOpening() throws Exception {
		DatabaseProfile p = cs.saveProfile(new DatabaseProfile(null, "snap", dialect(), url(), user(), Map.of(), null, true));
		cs.connect(p.id(), secret());
		IDataTableRef people = mgr.getDataTableRef(URI.create("jdbc-db://" + p.id() + "/" + schema() + "/people"), null, null,
			null);
		sql("INSERT INTO people VALUES (6, 'Fay', 50, 6.0, NULL)");
		try {
			// The row inserted just before is not visible through the snapshot ref: the page and
			// both row counts still show five rows.
			assertEquals(5, mgr.getRecords(people, 0, 10, 0).getRowCount());
			assertEquals(new RowCounts(5, 5), mgr.getRowCounts(people).get());
			// A ref opened through the other profile sees the sixth row, which shows the
			// difference comes from the snapshot.
			assertEquals(6, mgr.getRecords(open(mgr, "people"), 0, 10, 0).getRowCount()); // the profile without snapshot
		} finally {
			sql("DELETE FROM people WHERE id = 6");
			cs.removeProfile(p.id());
		}
	}
}
