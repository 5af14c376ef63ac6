/*
 * Runs every JdbcJobs test against an in-memory H2 database in the same process, through the
 * standard dialect. The resolver hands out the H2 driver directly, so setUp installs nothing into
 * a driver store. Two tests apply only to H2: one checks that single-row reads in sequence on a
 * table without a key switch to one server cursor, the other that a connection reporting itself
 * invalid is refused.
 */
package net.ralsania.datatable.manager.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.junit.jupiter.api.Test;

/// The jobs on H2 in this process, through the `standard` dialect.
class H2JdbcTest extends JdbcJobs {

	@Override
	String dialect() {
		return "standard";
	}

	@Override
	String url() {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so
		// tables created over the test's own connection remain for the manager. DATABASE_TO_LOWER
		// gives the lowercase table and column names that JdbcJobs expects.
		return "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
	}

	@Override
	String user() {
		return "sa";
	}

	@Override
	char[] secret() {
		return "pw".toCharArray();
	}

	@Override
	String schema() {
		return "public";
	}

	@Override
	Connection open() throws SQLException {
		// Connects straight through the driver, bypassing the manager, with the usual user and
		// password properties.
		Properties p = new Properties();
		p.put("user", user());
		p.put("password", new String(secret()));
		return new org.h2.Driver().connect(url(), p);
	}

	@Override
	DriverResolver resolver() {
		// Ignores its argument and always returns a fresh H2 driver.
		return p -> new org.h2.Driver();
	}

	@Override
	Path driverJar() throws Exception {
		// The jar or class directory that H2 was loaded from, used for installing the driver from
		// files.
		return Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	@Override
	String storeUrl() {
		// A different in-memory database from the one in url().
		return "jdbc:h2:mem:store";
	}

	@Test
	void sequentialReadsOfAKeylessTableMoveOnToAServerCursor() throws Exception {
		// visits has no key, so it pages by offset.
		IDataTableRef visits = open(mgr, "visits");
		long steps = mgr.cursorStepCount();
		List<String> vals = new ArrayList<>();
		// Reads one row at a time at starts 0 to 4, taking only column 2 (val).
		for (int i = 0; i < 5; i++) {
			vals.addAll(column(mgr.getRecords(visits, i, 1, 2), 0));
		}
		assertEquals(List.of("1", "2", "3", "4", "5"), vals);
		// The step count rose, so the later reads moved along a cursor instead of rerunning
		// queries.
		assertTrue(mgr.cursorStepCount() > steps);
		// The cursor stays open for the reference until it is released.
		assertEquals(1, mgr.openCursorCount());
		mgr.releaseDataTableRef(visits);
		assertEquals(0, mgr.openCursorCount());
	}

	@Test
	void aConnectionThatReportsItselfInvalidDoesNotConnect() throws Exception {
		DriverResolver invalid = p -> new org.h2.Driver() {
			@Override
			public Connection connect(String aUrl, Properties aInfo) throws SQLException {
				Connection c = super.connect(aUrl, aInfo);
				// Every call except isValid is passed to the real connection; isValid always
				// answers false.
				return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
					(o, m, a) -> m.getName().equals("isValid") ? Boolean.FALSE : m.invoke(c, a));
			}
		};
		// A separate directory keeps this manager's profiles apart from the shared manager's.
		try (var m = new JdbcDataTableManager(JdbcManagerConfig.under(dir.resolve("invalid"), invalid))) {
			DatabaseProfile p = m.getConnectSupport().saveProfile(profile(url(), Map.of()));
			// The connection opens but fails validation, so connect fails and no session remains.
			assertThrows(IOException.class, () -> m.getConnectSupport().connect(p.id(), secret()));
			assertFalse(m.getConnectSupport().isConnected(p.id()));
		}
	}
}
