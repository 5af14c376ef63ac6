/*
 * Checks the table comparer, keyed and positional, through encoded row statuses, counts and column
 * differences. It then checks the display table built from a keyed result: its column layout, peer
 * metadata and cell values.
 */
package net.ralsania.datatable.impl.compare;

import static net.ralsania.datatable.impl.Tables.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.compare.ColumnDifference;
import net.ralsania.datatable.compare.ColumnStatus;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class DataTableComparerTest {

	/**
	 * A repeats key 2 in rows 1 and 3, and B names its key id in lower case; only ID and NAME
	 * occur in both tables.
	 */
	static final IDataTable A = table("A", "ID:D,NAME,X:D", 1.0, "a", 10.0, 2.0, "b", 20.0, 3.0, "c", 30.0, 2.0, "b2", 21.0);
	static final IDataTable B = table("B", "id:D,NAME,Y", 3.0, "c", "y", 1.0, "A", "y", 4.0, "d", "y", 2.0, "b", "y");

	static CompareResult compare(IDataTable aA, IDataTable aB, CompareConfig.CompareConfigBuilder aConfig) {
		return new DataTableComparer(aA, aB, aConfig.build()).compare();
	}

	/**
	 * Encodes each row difference as rowA:rowB:status; the expected lists show -1 for the side
	 * that has no row.
	 */
	static List<String> statuses(CompareResult aResult) {
		return aResult.getRowDifferences().stream().map(d -> d.rowIndexA() + ":" + d.rowIndexB() + ":" + d.status()).toList();
	}

	@Test
	void byKeyFindsEqualChangedAddedAndRemovedRows() {
		CompareResult r = compare(A, B, CompareConfig.builder().keyColumns(new String[] { "ID" }));
		// rows of B in order, then unmatched rows of A; the duplicate key 2 of A pairs in row order
		assertEquals(List.of("2:0:EQUAL", "0:1:MODIFIED", "-1:2:ONLY_IN_B", "1:3:EQUAL", "3:-1:ONLY_IN_A"), statuses(r));
		// Row 1 pairs A row 0 (a) with B row 1 (A): NAME is its only differing cell, the one cell
		// difference counted below.
		assertEquals(List.of(new CellDifference("NAME", A.getDataValue(0, 1), B.getDataValue(1, 1))), r.getRowDifferences().get(1).cellDifferences());
		assertEquals(List.of(2L, 1L, 1L, 1L, 1L), List.of(r.getEqualRowCount(), r.getModifiedRowCount(), r.getOnlyInACount(), r.getOnlyInBCount(),
			r.getTotalCellDifferences()));
		assertEquals(List.of("ID", "NAME"), r.getComparedColumns());
		// names match ignoring case unless configured; the label ID/id differs
		assertEquals(List.of(new ColumnDifference("ID", ColumnStatus.COMMON, false, true, false), new ColumnDifference("NAME", ColumnStatus.COMMON, false, false, false),
			ColumnDifference.onlyIn("X", ColumnStatus.ONLY_IN_A), ColumnDifference.onlyIn("Y", ColumnStatus.ONLY_IN_B)), r.getColumnDifferences());
		assertFalse(r.isEqual());
		// With case-sensitive names, ID and id no longer match, so only NAME is left to compare.
		assertEquals(List.of("NAME"), compare(A, B, CompareConfig.builder().keyColumns(new String[] { "ID" }).columnNameCaseSensitive(true)).getComparedColumns());
		// a key column one table lacks: every row is one-sided
		assertEquals(List.of("-1:0:ONLY_IN_B", "-1:1:ONLY_IN_B", "-1:2:ONLY_IN_B", "-1:3:ONLY_IN_B", "0:-1:ONLY_IN_A", "1:-1:ONLY_IN_A", "2:-1:ONLY_IN_A",
			"3:-1:ONLY_IN_A"), statuses(compare(A, B, CompareConfig.builder().keyColumns(new String[] { "X" }))));
	}

	@Test
	void positionalAndCellRules() {
		IDataTable shorter = table("C", "ID:D,NAME,X:D", 1.0, "a", 10.0, 2.0, "B", 20.0);
		// Positional pairing: row 1 differs only in the case of NAME (b against B), and A rows 2
		// and 3 have no partner.
		assertEquals(List.of("0:0:EQUAL", "1:1:MODIFIED", "2:-1:ONLY_IN_A", "3:-1:ONLY_IN_A"), statuses(compare(A, shorter, CompareConfig.builder())));
		assertTrue(compare(A, A, CompareConfig.builder()).isEqual());
		IDataTable t1 = table("T", "X:D,S", 1.0, "", 2.0, "x");
		IDataTable t2 = table("T", "X:D,S", 1.04, MissingValue.MIS, 2.2, "x");
		// Row 0 differs by 0.04 and has a blank against a missing value; row 1 differs by 0.2,
		// beyond the tolerance of 0.05 used next.
		assertEquals(List.of("0:0:MODIFIED", "1:1:MODIFIED"), statuses(compare(t1, t2, CompareConfig.builder())));
		// within the tolerance, with blanks equal to missing
		assertEquals(List.of("0:0:EQUAL", "1:1:MODIFIED"), statuses(compare(t1, t2, CompareConfig.builder().numericTolerance(0.05).blankEqualsMissing(true))));
		assertThrows(IllegalArgumentException.class, () -> CompareConfig.builder().numericTolerance(-1.0));
	}

	@Test
	void compareTableShowsStatusThenPairsThenOneSidedColumns() {
		CompareDataTable t = new CompareDataTable(A, B, compare(A, B, CompareConfig.builder().keyColumns(new String[] { "ID" })));
		// Each compared column is followed by its B-side column, named by its own position (2, 4);
		// the one-sided columns X and Y come last.
		assertEquals(List.of("_STATUS", "ID", "_cmp_b_2", "NAME", "_cmp_b_4", "X", "Y"), names(t));
		assertEquals("NAME", t.getMetaData().getColumn(4).getMetaData(CompareDataTable.META_COMPARE_PEER));
		// Rows follow the order of the row differences; the absent side of a one-sided row reads
		// as missing.
		assertEquals(List.of(row("EQUAL", "c", "c", 30.0, "y"), row("MODIFIED", "a", "A", 10.0, "y"), row("ONLY_IN_B", MissingValue.MIS, "d", MissingValue.MIS, "y"),
			row("EQUAL", "b", "b", 20.0, "y"), row("ONLY_IN_A", "b2", MissingValue.MIS, 21.0, MissingValue.MIS)), rows(t, "_STATUS", "NAME", "_cmp_b_4", "X", "Y"));
		// Row 2 is ONLY_IN_B, so its A-side NAME (column 3) is not supplied.
		assertFalse(t.isSupplied(2, 3));
	}
}
