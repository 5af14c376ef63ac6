/*
 * Runs the R data jobs of one manager end to end: tables are written to .rds files or .rda
 * workspaces in a JUnit temporary directory and read back through the same manager. The checks
 * cover column metadata and values, workspaces opened as libraries, the Append rule, attached
 * metadata, memory locks and library refs. Every test that needs a workspace starts from
 * workspace(), which appends DM and then AE, so member order and row counts are known. The export,
 * column and fragment helpers come from the statically imported Frames class.
 */
package net.ralsania.datatable.exporter.rds;

import static net.ralsania.datatable.exporter.rds.Frames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The R data jobs of the manager: .rds export and read, .rda workspaces as libraries, library jobs.
class RdataJobsTest {

	/**
	 * JUnit 5 makes a new test instance for each test method, so each test gets a fresh manager
	 * with no open libraries; the open-library counts asserted at the end rely on this.
	 */
	final IDataTableManager mgr = DataTableManagerFactory.newInstance();

	/**
	 * JUnit injects a new temporary directory for each test and deletes it afterwards, so file
	 * names such as dm.rds can be reused across tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Resolves the URI to a table ref with no extra argument and reads the whole table; an
	 * IOException from either step reaches the caller, which the assertThrows checks rely on.
	 */
	IDataTable open(java.net.URI aUri) throws IOException {
		return mgr.getDataTable(mgr.getDataTableRef(aUri, null));
	}

	/// DM and AE appended to one workspace.
	Path workspace() throws IOException {
		// The .rda extension picks the workspace format, and the true flag on both exports makes
		// AE a second member rather than a replacement.
		Path rda = dir.resolve("study.rda");
		export(mgr, "dm", rda, true);
		export(mgr, "ae", rda, true);
		return rda;
	}

	@Test
	void rdsExportReadsBackTypesLabelsFactorsDatesAndMissingValues() throws IOException {
		Path rds = dir.resolve("dm.rds");
		// The false flag asks for no Append; an .rds file holds a single data frame.
		export(mgr, "dm", rds, false);
		IDataTable t = open(rds.toUri());

		assertEquals("Demographics", t.getMetaData().getLabel());
		assertEquals(List.of("ID", "SEX", "AGE", "BIRTH", "FLAG"),
				t.getMetaData().getAllColumns().map(DataTableColumnMeta::getName).toList());
		assertEquals(List.of(DataValueType.LONG, DataValueType.STRING, DataValueType.DOUBLE, DataValueType.DOUBLE,
				DataValueType.BOOLEAN), t.getMetaData().getAllColumns().map(DataTableColumnMeta::getType).toList());
		assertEquals("Subject Id", t.getMetaData().getColumn(0).getLabel());
		// The FLAG column has no label, and it reads back as null rather than as an empty text.
		assertNull(t.getMetaData().getColumn(4).getLabel());
		// SEX has 2 distinct values in 5 rows: written as a factor, read back as its level texts
		assertEquals("INT32", t.getMetaData().getColumn(1).getNativeType());
		// Row 4 holds the missing level, which is formatted as the text NA.
		assertEquals(List.of("F", "M", "F", "M", "NA"), column(t, "SEX"));
		assertEquals(List.of("1", "2", "3", "4", "5"), column(t, "ID"));
		// Row 1, column 2 is AGE: a missing double comes back as the MissingValue.NA constant, not
		// as a number.
		assertEquals(MissingValue.NA, t.getValue(1, 2));
		// The logical column keeps three states, with the missing one formatted as NA.
		assertEquals(List.of("true", "false", "NA", "true", "false"), column(t, "FLAG"));
		// the SAS date column is shifted to R's epoch and comes back as an R date
		DataTableColumnMeta birth = t.getMetaData().getColumn(3);
		assertEquals("DATE", birth.getNativeType());
		assertEquals("Rdate", birth.getDisplayFormat());
		// R dates count days from 1970-01-01: 50 years of 365 days plus 12 leap days gives 18262,
		// which is 2020-01-01.
		assertEquals(18262.0, t.getValue(0, 3));
		assertEquals(MissingValue.NA, t.getValue(2, 3));
		assertEquals("2020-01-01", t.getFormattedDataValue(0, 3).toString());
	}

	@Test
	void rdsOfAReadTableIsExportedAgain() throws IOException {
		Path rds = dir.resolve("dm.rds");
		export(mgr, "dm", rds, false);
		IDataTable first = open(rds.toUri());
		Path again = dir.resolve("again.rds");
		// Exports the table read from dm.rds again, with no format id and no properties, to check
		// that a read R table can be a source in turn.
		mgr.exportDataTable(mgr.getDataTableRef(rds.toUri(), null), null, Map.of(), again, null);
		IDataTable second = open(again.toUri());
		assertEquals(column(first, "SEX"), column(second, "SEX"));
		assertEquals(column(first, "BIRTH"), column(second, "BIRTH"));
		// Column 3 is BIRTH; its Rdate display format survives the second round trip.
		assertEquals("Rdate", second.getMetaData().getColumn(3).getDisplayFormat());
	}

	@Test
	void appendedWorkspaceOpensAsLibraryWithMembersColumnsAndFragments() throws IOException {
		Path rda = workspace();
		IDataTableLibraryRef lib = mgr.getLibraryRef(rda.toUri(), null);
		// The library name is the file name without its extension, in upper case: study.rda gives
		// STUDY.
		assertEquals("STUDY", lib.getName());
		List<? extends ILibraryMemberRef> members = mgr.getLibraryMembers(lib).toList();
		// Members are listed in the order in which they were appended.
		assertEquals(List.of("DM", "AE"), members.stream().map(ILibraryMemberRef::getName).toList());
		assertEquals(List.of("ID", "TERM", "SEV"),
				mgr.getColumns(members.get(1)).map(DataTableColumnMeta::getName).toList());
		// Index 1 of AE's columns is TERM, whose label was stored in the workspace.
		assertEquals("Reported term", mgr.getColumns(members.get(1)).toList().get(1).getLabel());

		// A member ref from the library opens as a table in the same way as a URI.
		IDataTable ae = mgr.getDataTable(mgr.getDataTableRef(members.get(1), null));
		assertEquals(List.of("Headache", "Nausea", "Rash", "Fever", "Cough", "Fatigue"), column(ae, "TERM"));
		IDataTable dm = open(fragment(rda, "DM"));
		assertEquals(List.of("1", "2", "3", "4", "5"), column(dm, "ID"));
		// without a fragment the first data frame is read; an unknown one is an error
		assertEquals(5, open(rda.toUri()).getRowCount());
		assertThrows(IOException.class, () -> open(fragment(rda, "LB")));
		// Releases the ref taken above so the manager does not keep the workspace open.
		mgr.releaseLibraryRef(lib);
	}

	@Test
	void appendKeepsTablesAndRenamesACollisionButIsRefusedForRds() throws IOException {
		Path rda = workspace();
		// A third append of AE collides with the existing AE member.
		export(mgr, "ae", rda, true);
		IDataTableLibraryRef lib = mgr.getLibraryRef(rda.toUri(), null);
		// The colliding name gets the suffix _2, and the earlier members keep their place.
		assertEquals(List.of("DM", "AE", "AE_2"), mgr.getLibraryMembers(lib).map(ILibraryMemberRef::getName).toList());
		mgr.releaseLibraryRef(lib);
		// without Append the workspace is replaced
		export(mgr, "ae", rda, false);
		// Six rows is AE's count, so the workspace now holds only the new AE as its first frame.
		assertEquals(6, open(rda.toUri()).getRowCount());
		// Append on an .rds target is refused with an IOException, and no partial x.rds file is
		// left behind.
		assertThrows(IOException.class, () -> export(mgr, "dm", dir.resolve("x.rds"), true));
		assertFalse(Files.exists(dir.resolve("x.rds")));
	}

	@Test
	void libraryJobsAttachMetadataLockRenameAndRelease() throws IOException {
		Path rda = workspace();
		IDataTableLibraryRef lib = mgr.getLibraryRef(rda.toUri(), null);
		Path meta = dir.resolve("meta.csv");
		// A semicolon-separated metadata table: DM.ID gets key sequence 1 and AE.TERM has "." for
		// no key sequence.
		Files.writeString(meta, "DATASET;VARIABLE;KEYSEQ;CORE\n\"DM\";\"ID\";1;\"Req\"\n\"AE\";\"TERM\";.;\"Exp\"\n");
		mgr.attachMetadata(lib, meta.toUri(), null);
		// After the metadata is attached, the library's metadata knows AE by its member name.
		assertTrue(mgr.getMetadataLibrary(lib).getDataTable("AE").isPresent());

		// The metadata table has one row per member column, DM's five columns followed by AE's
		// three, whether or not the CSV named them.
		IDataTable md = mgr.getDataTable(mgr.getMetadataAsTable(lib));
		assertEquals(List.of("DM", "DM", "DM", "DM", "DM", "AE", "AE", "AE"), column(md, "DATASET"));
		assertEquals(List.of("ID", "SEX", "AGE", "BIRTH", "FLAG", "ID", "TERM", "SEV"), column(md, "VARIABLE"));
		// Row 0 is DM.ID; its key sequence from the CSV is read back as the string "1".
		assertEquals("1", md.getValue(0, md.getColumnIndex("KEYSEQ")));
		// Row 6 is AE.TERM (rows 0 to 4 are DM, row 5 is AE.ID), carrying the CORE value Exp from
		// the CSV.
		assertEquals("Exp", md.getValue(6, md.getColumnIndex("CORE")));
		// LABEL is not in the CSV; it comes from the workspace's own column label.
		assertEquals("Subject Id", md.getValue(0, md.getColumnIndex("LABEL")));

		mgr.lockLibraryInMemory(lib, null);
		assertTrue(mgr.isLibraryMemoryLocked(lib));
		mgr.unlockLibraryInMemory(lib);
		assertFalse(mgr.isLibraryMemoryLocked(lib));


		// A second ref to the same file is counted on its own, so releasing lib below leaves one
		// library open.
		IDataTableLibraryRef second = mgr.getLibraryRef(rda.toUri(), null);
		mgr.releaseLibraryRef(lib);
		mgr.releaseLibraryRef(lib); // a second release of one ref is ignored
		// One library is still open because second has not been released.
		assertEquals(1, mgr.getOpenLibraries().count());
		mgr.releaseLibraryRef(second);
		assertEquals(0, mgr.getOpenLibraries().count());
		// Once every ref is released, a job through a released ref fails with an IOException.
		assertThrows(IOException.class, () -> mgr.lockLibraryInMemory(second, null));
	}
}
