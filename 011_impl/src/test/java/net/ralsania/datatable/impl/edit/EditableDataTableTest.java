/*
 * Checks the editable table: cell edits, added rows and columns, deletions and renames recorded in
 * its edit layer show through the table, and clearing the layer restores the source. Edits address
 * real source rows, so they follow the data when the display order shifts.
 */
package net.ralsania.datatable.impl.edit;

import static net.ralsania.datatable.impl.Tables.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.edit.AddedColumn;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class EditableDataTableTest {

	static final IDataTable DM = table("DM", "ID:L,NAME,AGE:D", 1L, "bob", 30.0, 2L, "Ann", MissingValue.MIS, 3L, "carl", 50.0);

	@Test
	void editInsertAddColumnAndDelete() {
		EditableDataTable e = EditableDataTable.create(DM);
		EditLayer l = e.getEditLayer();
		// The original passed here is the current cell value read by captureOriginal, Ann from row
		// 1.
		l.setCellEdit(1, "NAME", new DataValueString("ANN"), e.captureOriginal(1, 1));
		// The added row is placed after real row 0; the id returned is what display row 1 maps
		// back to below.
		long added = l.addRow(0);
		l.setCellEdit(added, "AGE", new DataValueDouble(9), new DataValueDouble(0));
		AddedColumn flag = l.addColumn("FLAG", "Flag", DataValueType.STRING, 1, null, new DataValueString("N"), EditLayer.anchorAfterSourceCol(0));
		// Row 2 here is real row 2 (carl), shown at display row 3 because the added row sits
		// before it.
		l.setCellEdit(2, flag.syntheticName(), new DataValueString("Y"), new DataValueString("N"));
		assertEquals(List.of("ID", "FLAG", "NAME", "AGE"), names(e));
		// the added row follows real row 0 and holds type defaults; the added column its default
		assertEquals(List.of(row(1L, "N", "bob", 30.0), row(MissingValue.MIS, "N", "", 9.0), row(2L, "N", "ANN", MissingValue.MIS), row(3L, "Y", "carl", 50.0)),
			rows(e, "ID", "FLAG", "NAME", "AGE"));
		assertEquals(4, e.getMetaData().getRowCount());
		assertEquals(added, e.getRealRowIndex(1));
		// Display indices 1 and 2 are FLAG and NAME.
		assertEquals(List.of(1, 2), e.getEditedColumnIndices());
		l.markRowDeleted(0);
		// The filter view hides real row 0 (bob) and reports three rows in total.
		IDataTable kept = new DeletedRowFilterDataTable(e, l);
		assertEquals(List.of(row(MissingValue.MIS, ""), row(2L, "ANN"), row(3L, "carl")), rows(kept, "ID", "NAME"));
		assertEquals(3, kept.getMetaData().getTotalRowCount());
		l.removeAddedRow(added);
		l.setColumnMetaEdit("NAME", "NM", "Name!");
		assertEquals(List.of("ID", "FLAG", "NM", "AGE"), names(e));
		assertEquals(List.of(row(1L), row(2L), row(3L)), rows(e, "ID"));
		l.clearAll();
		assertEquals(List.of("ID", "NAME", "AGE"), names(e));
		assertEquals("Ann", e.getValue(1, 1));
		// A source column named with the synthetic column prefix is rejected at creation.
		assertThrows(IllegalArgumentException.class, () -> EditableDataTable.create(table("X", EditLayer.SYNTHETIC_COLUMN_PREFIX + "1__", "v")));
	}

	@Test
	void editsFollowRealRowsOfASortedSourceAndOwnFormatsRender() {
		// Sorting by ID descending shows carl, Ann, bob, so real row 0 (bob) is display row 2.
		IDataTable sorted = new ViewDataTableSupport().createViewTable(DM, null, DataTableOrder.builder().addOrder("ID", OrderDirection.DESCENDING).build());
		EditableDataTable e = EditableDataTable.create(sorted);
		EditLayer l = e.getEditLayer();
		l.setCellEdit(0, "NAME", new DataValueString("BOB"), e.captureOriginal(0, 1));
		// The row added after real row 0 is shown right after bob, at display row 3.
		long added = l.addRow(0);
		assertEquals(List.of(row(3L, "carl"), row(2L, "Ann"), row(1L, "BOB"), row(MissingValue.MIS, "")), rows(e, "ID", "NAME"));
		assertEquals(3, e.getDisplayRowIndex(added));
		assertEquals(2, e.getDisplayRowIndex(0));
		// an added column and a user-set display format render their own format
		l.addColumn("D", "Date", DataValueType.DOUBLE, 8, "DATE9.", new DataValueDouble(23000), EditLayer.anchorAtEnd());
		l.setColumnMetaEdit("NAME", null, null, "$UPCASE.");
		assertEquals("21DEC2022", e.getFormattedDataValue(0, 3).getValueAsString());
		assertEquals("CARL", e.getFormattedDataValue(0, 1).getValueAsString());
		assertEquals("3", e.getFormattedDataValue(0, 0).getValueAsString());
	}
}
