package net.ralsania.datatable.impl.expand;

import static net.ralsania.datatable.impl.Tables.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class ExpandingDataTableTest {

	@Test
	void replicasGetNumberedIds() {
		ExpandingDataTable x = new ExpandingDataTable(table("T", "USUBJID,V:D", "S1", 1.0, "Sü2", 2.0), 3, 0);
		assertEquals(List.of(row("S10001", 1.0), row("Sü20001", 2.0), row("S10002", 1.0), row("Sü20002", 2.0), row("S10003", 1.0), row("Sü20003", 2.0)),
			rows(x, "USUBJID", "V"));
		// the id length grows by the suffix over the longest id in UTF-8 bytes
		assertEquals(8, x.getMetaData().getColumn(0).getLength());
		assertEquals(List.of(6L, 6L), List.of(x.getRowCount(), x.getMetaData().getRowCount()));
		assertEquals("S10003", x.getDataValue(4, 0).getValue());
		assertThrows(IndexOutOfBoundsException.class, () -> x.getValue(6, 1));
		// a missing id gives the suffix alone and still counts as supplied
		ExpandingDataTable m = new ExpandingDataTable(table("T", "USUBJID,V:D", MissingValue.MIS, 1.0), 2, 0, 12);
		assertEquals(List.of(row("0001"), row("0002")), rows(m, "USUBJID"));
		assertTrue(m.isSupplied(1, 0));
	}
}
