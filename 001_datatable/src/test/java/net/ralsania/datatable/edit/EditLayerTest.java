/*
 * Exercises the edit layer over three source columns A, B and C, whose cell reader logs each
 * "row:col" request in asked and answers row*10+col as a long. The instance initializer registers
 * events::add, so every event from any test is recorded from the first call. The tests cover four
 * areas: cell edits, deleted and added rows, added columns placed by anchors, and column metadata
 * edits. A last test covers clearAll and listener handling, and most tests check the exact
 * sequence of event types.
 */
package net.ralsania.datatable.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.ralsania.datatable.edit.EditLayerEvent.Type;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class EditLayerTest {

	final List<String> asked = new ArrayList<>();
	/**
	 * captureOriginal reads through this lambda, so cell (0, 0) yields DataValueLong(0) and cell
	 * (2, 1) would yield 21.
	 */
	final EditLayer layer = new EditLayer(new String[] { "A", "B", "C" }, (r, c) -> {
		asked.add(r + ":" + c);
		return new DataValueLong(r * 10 + c);
	});
	final List<EditLayerEvent> events = new ArrayList<>();

	{
		layer.addListener(events::add);
	}

	List<Type> types() {
		return events.stream().map(EditLayerEvent::type).toList();
	}

	/**
	 * Adds a STRING column of width 8 with an empty-string default at the given anchor; the other
	 * optional arguments stay null.
	 */
	AddedColumn add(String aName, InsertAnchor aAnchor) {
		return layer.addColumn(aName, null, DataValueType.STRING, 8, null, new DataValueString(""), aAnchor);
	}

	/**
	 * Maps each view column to its source name, or, for a synthetic added column, to the name the
	 * user gave it, so assertions read as display order.
	 */
	List<String> view() {
		return IntStream.range(0, layer.getViewColumnCount()).mapToObj(layer::getOriginalColumnNameForViewColumn)
			.map(n -> EditLayer.isSyntheticAddedColumnName(n) ? layer.getAddedColumn(n).name() : n).toList();
	}

	@Test
	void cellEditKeepsFirstOriginal() {
		IDataValue v1 = new DataValueString("1"), v2 = new DataValueString("2");
		layer.setCellEdit(0, "A", v1, layer.captureOriginal(0, 0));
		// The original passed here is v1, yet the assertion below expects Long 0, so the first
		// captured original is kept across repeated edits.
		layer.setCellEdit(0, "A", v2, v1);
		assertEquals(new CellEdit(new DataValueLong(0), v2), layer.getCellEdit(0, "A"));
		layer.setCellEdit(1, "A", v1, v1);
		// B has no edit, so no event fires; the event list holds one clear only.
		layer.clearCellEdit(0, "B");
		// Both edits in column A go in one CELL_EDIT_CLEARED event whose row is -1.
		layer.clearCellEditsForColumn("A");
		assertEquals(0, layer.getCellEditCount());
		assertEquals(List.of(Type.CELL_EDIT_SET, Type.CELL_EDIT_SET, Type.CELL_EDIT_SET, Type.CELL_EDIT_CLEARED), types());
		assertEquals(-1, events.get(3).row());
	}

	@Test
	void deletedAndAddedRows() {
		layer.markRowDeleted(5);
		// The repeated mark fires no event: only two ROW_DELETED events appear, and the list keeps
		// insertion order 5, 2.
		layer.markRowDeleted(5);
		layer.markRowDeleted(2);
		assertArrayEquals(new long[] { 5, 2 }, layer.getDeletedRows().toArray());
		layer.unmarkRowDeleted(5);
		// Added row ids count down from Long.MAX_VALUE, and the argument is the row each is
		// inserted after (r2 follows row 3).
		long r1 = layer.addRow(2), r2 = layer.addRow(3);
		assertEquals(List.of(Long.MAX_VALUE, Long.MAX_VALUE - 1), List.of(r1, r2));
		assertTrue(layer.isRowAdded(r2));
		assertEquals(3, layer.getInsertAfter(r2));
		// An added row has no source, so it captures an MIS missing value without asking the
		// reader, and asked stays empty.
		assertEquals(new DataValueMissing(MissingValue.MIS), layer.captureOriginal(r1, 1));
		assertEquals(List.of(), asked);
		layer.setCellEdit(r1, "A", new DataValueString("x"), layer.captureOriginal(r1, 0));
		layer.removeAddedRow(r1);
		assertNull(layer.getCellEdit(r1, "A"));
		assertFalse(layer.isRowAdded(r1));
		// The freed id MAX-1 is not reused; the counter continues at MAX-2.
		assertEquals(Long.MAX_VALUE - 2, layer.addRow(0));
		// Restoring id MAX-7 moves the counter past it, so the next new row is MAX-8; the restore
		// also fires ROW_ADDED.
		layer.addRowFromRecord(new EditLayer.AddedRow(Long.MAX_VALUE - 7, 0));
		assertEquals(Long.MAX_VALUE - 8, layer.addRow(0));
		// Synthetic row ids start at Long.MAX_VALUE / 2.
		assertTrue(EditLayer.isSyntheticAddedRowId(Long.MAX_VALUE / 2));
		assertFalse(EditLayer.isSyntheticAddedRowId(Long.MAX_VALUE / 2 - 1));
		assertEquals(List.of(Type.ROW_DELETED, Type.ROW_DELETED, Type.ROW_UNDELETED, Type.ROW_ADDED, Type.ROW_ADDED, Type.CELL_EDIT_SET,
			Type.ROW_ADD_REMOVED, Type.ROW_ADDED, Type.ROW_ADDED, Type.ROW_ADDED), types());
	}

	@Test
	void addedColumnsFollowTheirAnchors() {
		AddedColumn x = add("X", EditLayer.anchorAfterSourceCol(0));
		assertEquals("__ralsania_added_col_1__", x.syntheticName());
		// Y shares X's anchor and lands between A and X, nearer the anchor; Z follows X and E goes
		// last.
		add("Y", EditLayer.anchorAfterSourceCol(0));
		add("Z", EditLayer.anchorAfterSyntheticCol(x.syntheticName()));
		add("E", EditLayer.anchorAtEnd());
		assertEquals(List.of("A", "Y", "X", "Z", "B", "C", "E"), view());
		// View column 2 is X, which has no source index; view column 4 is B, source index 1.
		assertEquals(-1, layer.getSourceColumnIndex(2));
		assertEquals(1, layer.getSourceColumnIndex(4));
		assertTrue(layer.isAddedColumn(1));
		layer.setCellEdit(0, x.syntheticName(), new DataValueString("v"), new DataValueString(""));
		// Removing X drops its cell edit, and Z, anchored to X, moves after the last source column
		// but stays ahead of E.
		layer.removeAddedColumn(x.syntheticName());
		assertEquals(List.of("A", "Y", "B", "C", "Z", "E"), view());
		assertEquals(0, layer.getCellEditCount());
		// Restoring number 12 raises the name counter, so the next added column is number 13.
		layer.addColumnFromRecord(new AddedColumn("__ralsania_added_col_12__", "R", null, DataValueType.LONG, 8, null, new DataValueLong(0),
			EditLayer.anchorAtEnd()));
		assertEquals("__ralsania_added_col_13__", add("S", EditLayer.anchorAtEnd()).syntheticName());
		// The 8 columns are the 3 source columns plus Y, Z, E, R and S.
		assertEquals(8, layer.getViewColumnCount());
	}

	@Test
	void columnMetaEditsResolveCase() {
		// The lower-case "b" resolves to source column B.
		layer.setColumnMetaEdit("b", "NewB", null);
		assertEquals(new ColumnMetaEdit("NewB", null), layer.getColumnMetaEdit("B"));
		layer.setColumnMetaEdit("B", null, null);
		// Null name and null second value remove the edit; repeating this on a missing edit fires
		// nothing, giving two events in total.
		layer.setColumnMetaEdit("B", null, null);
		assertTrue(layer.getColumnMetaEdits().isEmpty());
		EditLayer twin = new EditLayer(new String[] { "Age", "AGE" }, (r, c) -> null);
		// "age" matches both Age and AGE ignoring case, so it is kept under "age" rather than
		// folded into "Age"; twin has no listener.
		twin.setColumnMetaEdit("age", null, "L");
		twin.setColumnMetaEdit("Age", null, "M");
		assertEquals(List.of("Age", "age"), twin.getColumnMetaEdits().keySet().stream().sorted().toList());
		assertEquals(List.of(Type.COLUMN_META_CHANGED, Type.COLUMN_META_CHANGED), types());
	}

	@Test
	void clearAllAndListeners() {
		layer.clearAll();
		// Clearing a layer with no edits fires no event.
		assertEquals(List.of(), events);
		// The throwing listener blocks neither the operation nor delivery to late, which still
		// gets each event.
		layer.addListener(e -> {
			throw new IllegalStateException("boom");
		});
		List<EditLayerEvent> late = new ArrayList<>();
		EditLayerListener lateListener = late::add;
		layer.addListener(lateListener);
		// Adding the same listener twice still delivers each event once, so late ends up with
		// three events, not six.
		layer.addListener(lateListener);
		AddedColumn c = add("X", EditLayer.anchorAtEnd());
		layer.markRowDeleted(1);
		assertTrue(layer.hasEdits());
		layer.clearAll();
		assertFalse(layer.hasEdits());
		assertEquals(3, layer.getViewColumnCount());
		assertEquals(List.of(Type.COLUMN_ADDED, Type.ROW_DELETED, Type.CLEARED_ALL), types());
		assertEquals(3, late.size());
		layer.removeListener(lateListener);
		// clearAll does not reset the synthetic name counter; after removal, late gets no
		// COLUMN_ADDED.
		assertNotEquals(c.syntheticName(), add("X", EditLayer.anchorAtEnd()).syntheticName());
		assertEquals(3, late.size());
	}
}
