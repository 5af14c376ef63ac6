/*
 * Tests executeSql over R workspace files opened as libraries. Before each test, the dm and ae
 * tables from the statically imported Frames helpers are exported into one study.rda, which is
 * opened as a library. Each query's result is read back as a table. The tests cover joins,
 * grouping and ordering, R missing values as NULL, two libraries addressed by alias, the labels
 * and formats that carry to result columns, and syntax errors.
 */
package net.ralsania.datatable.sql;

import static net.ralsania.datatable.exporter.rds.Frames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.values.DataValueType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// SQL over the tables of R workspaces opened as libraries (`executeSql`).
class SqlJobsTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own manager.
	 */
	final IDataTableManager mgr = DataTableManagerFactory.newInstance();

	@TempDir
	Path dir;

	IDataTableLibraryRef study;

	@BeforeEach
	void openStudy() throws IOException {
		Path rda = dir.resolve("study.rda");
		// Both tables go into the same file, so the library holds dm and ae.
		export(mgr, "dm", rda, true);
		export(mgr, "ae", rda, true);
		study = mgr.getLibraryRef(rda.toUri(), null);
	}

	IDataTable sql(String aSql, IDataTableLibraryRef... aSiblings) throws IOException {
		// No sibling libraries are passed as null rather than as an empty list.
		return mgr.getDataTable(mgr.executeSql(study, aSiblings.length == 0 ? null : List.of(aSiblings), aSql));
	}

	@Test
	void selectWithWhereJoinGroupByAndOrderByOverTwoTables() throws IOException {
		IDataTable t = mgr.getDataTable(mgr.executeSql(study, "SELECT d.sex, COUNT(*) AS n, MAX(a.term) AS last_term"
				+ " FROM dm d JOIN ae a ON d.id = a.id WHERE a.sev <> 'MILD' GROUP BY d.sex ORDER BY n DESC"));
		// Result column names come back in upper case, whatever case the query used.
		assertEquals(List.of("SEX", "N", "LAST_TERM"),
				t.getMetaData().getAllColumns().map(DataTableColumnMeta::getName).toList());
		assertEquals(List.of("M", "F"), column(t, "SEX"));
		// COUNT(*) comes back as a LONG column, shown as "3" and "1".
		assertEquals(List.of("3", "1"), column(t, "N"));
		assertEquals(List.of("Rash", "Nausea"), column(t, "LAST_TERM"));
		assertEquals(DataValueType.LONG, t.getMetaData().getColumn(1).getType());
		// R's missing values are SQL NULLs: neither equal nor unequal to anything
		assertEquals(List.of("5"), column(sql("SELECT id FROM dm WHERE sex IS NULL"), "ID"));
		assertEquals(List.of("1", "3", "4", "5"), column(sql("SELECT id FROM dm WHERE flag OR age > 40 ORDER BY id"), "ID"));
	}

	@Test
	void queryAcrossTwoLibrariesByTheirAliases() throws IOException {
		Path lab = dir.resolve("lab-data.rda");
		export(mgr, "lb", lab, false);
		IDataTableLibraryRef other = mgr.getLibraryRef(lab.toUri(), null);
		// The aliases come from the file names: lab-data.rda is addressed as lab_data and
		// study.rda as study.
		IDataTable t = sql("SELECT s.id, s.sex, l.val FROM study.dm s JOIN lab_data.lb l ON s.id = l.id ORDER BY l.val",
				other);
		assertEquals(List.of("1", "4"), column(t, "ID"));
		assertEquals(List.of("5.5", "7"), column(t, "VAL"));
		// the library's name, with what SQL does not allow replaced
		assertThrows(IOException.class, () -> sql("SELECT * FROM lb"));
	}

	@Test
	void formatsAndLabelsOfSourceColumnsCarryToResultColumns() throws IOException {
		// A column that is only renamed keeps its source's label and Rdate format, while a
		// computed one gets no display format.
		IDataTable t = sql("SELECT id, birth AS born, age + 1 AS next_age FROM dm ORDER BY id");
		DataTableColumnMeta born = t.getMetaData().getColumn(1);
		assertEquals("Rdate", born.getDisplayFormat());
		assertEquals("Birth date", born.getLabel());
		assertEquals("2020-01-01", t.getFormattedDataValue(0, 1).toString());
		assertNull(t.getMetaData().getColumn(2).getDisplayFormat());
	}

	@Test
	void syntaxErrorGivesIOExceptionWithTheEnginesMessage() {
		// The engine's message names the bad token, SELEC, and is passed on inside the
		// IOException.
		IOException ex = assertThrows(IOException.class, () -> sql("SELEC id FROM dm"));
		assertTrue(ex.getMessage().contains("SELEC"), ex.getMessage());
	}
}
