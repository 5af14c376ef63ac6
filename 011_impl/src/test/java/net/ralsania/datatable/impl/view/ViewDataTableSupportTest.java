/*
 * Checks ViewDataTableSupport. It builds filtered and sorted views over DM and maps row indexes
 * between a view and its base. It tests the sort rules for missing values, ties and letter case,
 * and stacks a view on another view. It also aligns and merges a key table onto base rows by key
 * columns, eagerly and lazily.
 */
package net.ralsania.datatable.impl.view;

import static net.ralsania.datatable.impl.Tables.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class ViewDataTableSupportTest {

	static final ViewDataTableSupport VS = new ViewDataTableSupport();
	/**
	 * ID 2 (Ann) has a missing AGE. Names mix upper and lower case, including both "Ann" and
	 * "ann".
	 */
	static final IDataTable DM = table("DM", "ID:L,NAME,AGE:D", 1L, "bob", 30.0, 2L, "Ann", MissingValue.MIS, 3L, "carl", 50.0, 4L, "ann", 40.0, 5L, "Dan", 20.0);

	static ICondition cond(String aText) {
		// The parser gets DM's metadata, so the names in the condition are checked against DM's
		// columns.
		return new ConditionParser(DM.getMetaData()).parse(aText);
	}

	static DataTableOrder order(String aColumn, OrderDirection aDirection) {
		return DataTableOrder.builder().addOrder(aColumn, aDirection).build();
	}

	@Test
	void filterAndSortView() {
		// Dan passes through the name test even though age 20 fails AGE >= 30. Ann's missing age
		// fails the age test.
		IDataTable v = VS.createViewTable(DM, cond("AGE >= 30 || NAME = 'Dan'"), order("AGE", OrderDirection.DESCENDING));
		assertEquals(List.of(row(3L, 50.0), row(4L, 40.0), row(1L, 30.0), row(5L, 20.0)), rows(v, "ID", "AGE"));
		// Four rows are visible out of the base's five.
		assertEquals(List.of(4L, 5L), List.of(v.getMetaData().getRowCount(), v.getMetaData().getTotalRowCount()));
		assertEquals("AGE DESC", v.getMetaData().getOrder().toString());
		// rows map to the base and back; a filtered row is not displayed
		assertEquals(2, v.getRealRowIndex(0));
		assertEquals(0, v.getDisplayRowIndex(2));
		// Base row 1, Ann with a missing age, was filtered out.
		assertEquals(-1, v.getDisplayRowIndex(1));
		// Without an order the view keeps base order: ID 2 before ID 4.
		assertEquals(List.of(row(2L), row(4L)), rows(VS.createViewTable(DM, cond("AGE IS MISSING || ID IN (4)"), null), "ID"));
		// With no condition and NO_ORDER the view is the shared NativeOrderView instance.
		assertSame(NativeOrderView.INSTANCE, VS.createView(DM, null, DataTableOrder.NO_ORDER));
	}

	@Test
	void orderRules() {
		// missing sorts first; equal keys keep row order; case folding only when asked
		assertEquals(List.of(row(MissingValue.MIS), row(20.0), row(30.0), row(40.0), row(50.0)), rows(VS.createViewTable(DM, null, order("AGE", OrderDirection.ASCENDING)), "AGE"));
		// By default upper case sorts before lower case, so "Dan" comes before "ann".
		assertEquals(List.of(row("Ann"), row("Dan"), row("ann"), row("bob"), row("carl")), rows(VS.createViewTable(DM, null, order("NAME", OrderDirection.ASCENDING)), "NAME"));
		DataTableOrder folded = DataTableOrder.builder().setOrders(DataTableColumnOrder.builder().column("NAME").caseSensitive(false).build()).build();
		// Ann (2) and ann (4) compare equal once case is ignored, and keep base order, before bob,
		// carl and Dan.
		assertEquals(List.of(row(2L), row(4L), row(1L), row(3L), row(5L)), rows(VS.createViewTable(DM, null, folded), "ID"));
		// An unknown sort column fails when the view is created.
		assertThrows(RuntimeException.class, () -> VS.createView(DM, null, order("NOPE", OrderDirection.ASCENDING)));
	}

	@Test
	void viewFromViewStepsDownToTheBaseAndKeepsTheColumns() {
		// The column selection also reorders the columns: NAME first, then ID.
		IDataTable cols = VS.createViewTable(DM, cond("ID > 1"), null, DM.getMetaData().getColumns("NAME", "ID"));
		assertEquals(List.of("NAME", "ID"), names(cols));
		// Building from a view reaches down to DM itself instead of wrapping the view.
		ViewDataTable v = (ViewDataTable) VS.createViewTableFromBase(cols, null, order("ID", OrderDirection.DESCENDING));
		assertSame(DM, v.getTable());
		// the condition of the former view is kept, its column selection too
		assertEquals(List.of(row("Dan", 5L), row("ann", 4L), row("carl", 3L), row("Ann", 2L)), rows(v, "NAME", "ID"));
		// View column 0, NAME, is base column 1.
		assertEquals(1, v.getBaseColumnIndex(0));
		// unchanged condition and order reuse the view
		assertSame(((ViewDataTable) cols).getView(), ((ViewDataTable) VS.createViewTableFromBase(cols, null, null)).getView());
	}

	@Test
	void mergeKeyTableAlignsKeyRowsToBaseRows() {
		// The key table's "id" and NAME match base columns except for case. Its id 9 matches no
		// base row.
		IDataTable key = table("K", "id:L,GRADE,SCORE:D,NAME", 3L, "x", 1.5, "n3", 1L, "y", 2.5, "n1", 9L, "z", 3.5, "n9");
		for (boolean lazy : new boolean[] { false, true }) {
			// A key table column that already exists in the base, even with different case, is
			// dropped.
			IDataTable m = VS.mergeKeyTable(DM, key, new String[] { "ID" }, null, lazy);
			// key table columns the base has (ignoring case) are dropped
			assertEquals(List.of("ID", "NAME", "AGE", "GRADE", "SCORE"), names(m));
			// Rows follow base order: ID 1 takes key row (y, 2.5) and ID 3 takes (x, 1.5).
			// Unmatched rows get empty text and missing values.
			assertEquals(List.of(row("bob", "y", 2.5), row("Ann", "", MissingValue.MIS), row("carl", "x", 1.5), row("ann", "", MissingValue.MIS),
				row("Dan", "", MissingValue.MIS)), rows(m, "NAME", "GRADE", "SCORE"));
			// an unmatched base row has no real key row, also when the key table is itself a view
			IDataTable a = VS.alignKeyTableForMerge(DM, VS.createViewTable(key, null, order("id", OrderDirection.DESCENDING)), List.of("ID"), null, lazy);
			// Base row 0 (ID 1) maps to row 1 of the underlying key table, not to a row of the
			// sorted view. Base row 1 (ID 2) has no match.
			assertEquals(List.of(1L, -1L), List.of(a.getRealRowIndex(0), a.getRealRowIndex(1)));
		}
		// The column list "score" selects SCORE regardless of case and keeps only that one.
		assertEquals(List.of("ID", "NAME", "AGE", "SCORE"), names(VS.mergeKeyTable(DM, key, new String[] { "ID" }, new String[] { "score" })));
		// The key table repeats ID 1, so the key is not unique.
		assertThrows(IllegalArgumentException.class, () -> VS.mergeKeyTable(DM, table("K", "ID:L,G", 1L, "a", 1L, "b"), new String[] { "ID" }, null));
		// The key column is text while the base ID is a long.
		assertThrows(IllegalArgumentException.class, () -> VS.mergeKeyTable(DM, table("K", "ID,G", "1", "a"), new String[] { "ID" }, null));
	}
}
