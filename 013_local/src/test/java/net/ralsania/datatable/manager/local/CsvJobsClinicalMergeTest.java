/*
 * Tests merging supplemental qualifiers, SUPPDM qualifiers and RELREC relationships into AE or DM
 * tables read from CSV files, with the companion tables written as sibling CSV files in a
 * temporary directory. setUp gives each test a fresh manager and a ref on a four-row AE table, and
 * the tests then write or rewrite suppae.csv, suppdm.csv, relrec.csv and cm.csv before each merge
 * call, so each merge sees the files as they stand at that call. Merges are run both on the table
 * and on a filtered, sorted view, and the view's condition and order must come through unchanged.
 */
package net.ralsania.datatable.manager.local;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SUPP--, SUPPDM and RELREC merges of sibling CSV files, through {@link DataTableManagerFactory#newInstance()}. */
class CsvJobsClinicalMergeTest {

	/**
	 * A fresh temporary directory per test keeps companion files written by one test away from the
	 * others.
	 */
	@TempDir
	Path dir;
	IDataTableManager m;
	IDataTableRef ae;

	@BeforeEach
	void setUp() throws IOException {
		m = DataTableManagerFactory.newInstance();
		// Subject S1-01 has two records, AESEQ 1 and 2, which the tests use to check matching on
		// both USUBJID and AESEQ.
		ae = m.getDataTableRef(write("ae.csv", """
				STUDYID,DOMAIN,USUBJID,AESEQ,AETERM,AESEV
				"S1","AE","S1-01",1,"HEADACHE","MILD"
				"S1","AE","S1-01",2,"NAUSEA","SEVERE"
				"S1","AE","S1-02",1,"HEADACHE","MODERATE"
				"S1","AE","S1-03",1,"RASH","MILD"
				""").toUri(), null);
	}

	/**
	 * Returns the written path so callers can turn it into a URI in one step.
	 */
	Path write(String aName, String aText) throws IOException {
		return Files.writeString(dir.resolve(aName), aText);
	}

	/**
	 * Asks for a page from row 0 with a count of -1 and a single named column, so page column 0 is
	 * that column; the values are returned as formatted texts.
	 */
	List<String> col(IDataTableRef aRef, String aColumn) throws IOException {
		IDataTablePage p = m.getRecords(aRef, 0, -1, aColumn);
		return IntStream.range(0, p.getRowCount()).mapToObj(r -> p.getFormattedDataValue(r, 0).getFormatted()).toList();
	}

	/** The AE rows that are not MODERATE, by AETERM descending: RASH, NAUSEA, HEADACHE. */
	IDataTableRef view() throws IOException {
		// Drops S1-02's MODERATE row and sorts the remaining three AE rows by AETERM descending.
		return m.updateDataTable(ae, new ConditionParser(ae.getMetaData()).parse("AESEV != 'MODERATE'"),
				DataTableOrder.builder().addOrder("AETERM", OrderDirection.DESCENDING).build());
	}

	/**
	 * Condition and order are compared with equals, so the merge may return new objects as long as
	 * they are equal.
	 */
	static void assertSameFilterAndOrder(IDataTableRef aView, IDataTableRef aMerged) {
		DataTableMeta v = aView.getMetaData(), r = aMerged.getMetaData();
		assertEquals(v.getCondition(), r.getCondition());
		assertEquals(v.getOrder(), r.getOrder());
	}

	@Test
	void suppMergeKeepsTheViewsFilterAndOrder() throws IOException {
		String head = "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,QNAM,QLABEL,QVAL\n";
		// With no suppae.csv beside ae.csv the merge fails rather than returning the table
		// unchanged.
		assertThrows(IOException.class, () -> m.mergeSupplementalVariables(ae), "without suppae.csv");
		write("suppae.csv", head + """
				"S1","AE","S1-01","AESEQ","2","AETRTEM","Treatment Emergent","Y"
				"S1","AE","S1-03","AESEQ","1","AETRTEM","Treatment Emergent","N"
				""");
		IDataTableRef all = m.mergeSupplementalVariables(ae);
		// Qualifiers match on USUBJID and on IDVARVAL in the IDVAR column: S1-01 with AESEQ 2 is
		// row 1, giving Y, and S1-03 with AESEQ 1 is row 3, giving N; rows without a qualifier get
		// an empty text.
		assertEquals(List.of("", "Y", "", "N"), col(all, "AETRTEM"));
		// QLABEL becomes the label of the new column.
		assertEquals("Treatment Emergent", all.getMetaData().getColumn("AETRTEM").getLabel());
		IDataTableRef v = view();
		IDataTableRef merged = m.mergeSupplementalVariables(v);
		// In view order, RASH is S1-03 (N), NAUSEA is S1-01 seq 2 (Y) and HEADACHE is S1-01 seq 1
		// (empty).
		assertEquals(List.of("N", "Y", ""), col(merged, "AETRTEM"));
		assertSameFilterAndOrder(v, merged);
		// Rewrites suppae.csv with a single qualifier whose RDOMAIN is CM.
		write("suppae.csv", head + "\"S1\",\"CM\",\"S1-01\",\"CMSEQ\",\"1\",\"X\",\"X\",\"Y\"\n");
		assertEquals(-1, m.mergeSupplementalVariables(ae).getMetaData().getColumnIndex("X"),
				"qualifiers of another domain are not merged");
	}

	@Test
	void suppDmMerge() throws IOException {
		IDataTableRef dm = m.getDataTableRef(write("dm.csv", """
				STUDYID,DOMAIN,USUBJID,AGE
				"S1","DM","S1-01",34
				"S1","DM","S1-02",51
				""").toUri(), null);
		assertThrows(IOException.class, () -> m.mergeSupplementalDmVariables(dm), "without suppdm.csv");
		// SUPPDM has no IDVAR or IDVARVAL, so qualifiers match on USUBJID alone.
		write("suppdm.csv", """
				STUDYID,USUBJID,QNAM,QLABEL,QVAL
				"S1","S1-02","RACEOTH","Race Other","MIXED"
				""");
		// No condition, only an order: AGE descending puts S1-02 (51) before S1-01 (34), so MIXED
		// comes first below.
		IDataTableRef v = m.updateDataTable(dm, null, DataTableOrder.builder().addOrder("AGE", OrderDirection.DESCENDING).build());
		IDataTableRef merged = m.mergeSupplementalDmVariables(v);
		assertEquals(List.of("MIXED", ""), col(merged, "RACEOTH"));
		assertSameFilterAndOrder(v, merged);
	}

	@Test
	void relrecMerge() throws IOException {
		// Both refs resolve to the identical table object, so without relrec.csv the merge builds
		// nothing new.
		assertSame(m.getDataTable(ae), m.getDataTable(m.mergeRelrecRelationships(ae, new RelrecMergeSpec(null))),
				"without relrec.csv the table is unchanged");
		write("relrec.csv", """
				STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,RELTYPE,RELID
				"S1","AE","S1-01","AESEQ","1","","R1"
				"S1","CM","S1-01","CMSEQ","1","","R1"
				""");
		// The relationship names CM, so the merge needs cm.csv and fails while that file is
		// absent.
		assertThrows(IOException.class, () -> m.mergeRelrecRelationships(ae, new RelrecMergeSpec(null)),
				"RELREC names CM, but there is no cm.csv");
		write("cm.csv", """
				STUDYID,DOMAIN,USUBJID,CMSEQ,CMTRT
				"S1","CM","S1-01",1,"ASPIRIN"
				""");
		// AE S1-01 with AESEQ 1 (row 0) and CM S1-01 with CMSEQ 1 share RELID R1, so row 0 gets
		// ASPIRIN and the other three AE rows are empty.
		assertEquals(List.of("ASPIRIN", "", "", ""), col(m.mergeRelrecRelationships(ae, new RelrecMergeSpec(null)), "CMTRT"));
		// a second related CM record adds a row; a view keeps its filter and order
		write("relrec.csv", """
				STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,RELTYPE,RELID
				"S1","AE","S1-01","AESEQ","1","","R1"
				"S1","CM","S1-01","CMSEQ","1","","R1"
				"S1","CM","S1-01","CMSEQ","2","","R1"
				""");
		write("cm.csv", """
				STUDYID,DOMAIN,USUBJID,CMSEQ,CMTRT
				"S1","CM","S1-01",1,"ASPIRIN"
				"S1","CM","S1-01",2,"IBUPROFEN"
				""");
		IDataTableRef v = view();
		IDataTableRef merged = m.mergeRelrecRelationships(v, new RelrecMergeSpec(null));
		// The view's three rows become four: HEADACHE of S1-01 now relates to two CM records and
		// appears once for each, after RASH and NAUSEA.
		assertEquals(List.of("RASH", "NAUSEA", "HEADACHE", "HEADACHE"), col(merged, "AETERM"));
		assertSameFilterAndOrder(v, merged);
	}
}
