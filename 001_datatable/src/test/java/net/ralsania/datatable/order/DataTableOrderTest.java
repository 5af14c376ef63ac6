/*
 * Checks the order builder: validation at build, the by-group prefix (orders in parentheses in
 * toString) and how adding, moving, removing and replacing orders change it, plus snapshot
 * independence of built orders.
 */
package net.ralsania.datatable.order;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataTableOrderTest {

	static DataTableColumnOrder co(String aColumn) {
		return DataTableColumnOrder.forColumnName(aColumn);
	}

	static List<String> columns(DataTableOrder aOrder) {
		return aOrder.getOrdersAsStream().map(DataTableColumnOrder::getColumn).toList();
	}

	@Test
	void buildRejectsDuplicatesNullsAndBadByGroup() {
		// A duplicate column throws IllegalStateException, a null entry NullPointerException, and
		// a by-group count above the order count IllegalStateException.
		assertThrows(IllegalStateException.class, () -> DataTableOrder.builder().orders(new DataTableColumnOrder[] { co("a"), co("a") }).build());
		assertThrows(NullPointerException.class, () -> DataTableOrder.builder().orders(new DataTableColumnOrder[] { co("a"), null }).build());
		assertThrows(IllegalStateException.class, () -> DataTableOrder.builder().setOrders(co("a")).byGroupCount(2).build());
		// With no orders at all, the requested by-group count comes out as 0.
		assertEquals(0, DataTableOrder.builder().byGroupCount(3).build().getByGroupCount());
		assertFalse(DataTableOrder.isRealOrder(DataTableOrder.NO_ORDER));
		assertFalse(DataTableOrder.isRealOrder(null));
	}

	@Test
	void addOrderReplacesAndKeepsByGroup() {
		// a and b join the by-group and c does not.
		var b = DataTableOrder.builder().addOrder(co("a"), true).addOrder(co("b"), true).addOrder("c", OrderDirection.DESCENDING);
		DataTableOrder o = b.build();
		assertEquals(List.of("a", "b"), o.getByVariables());
		assertEquals("(a ASC, b ASC), c DESC", o.toString());
		// a by-group order only joins the group while the group is the whole list
		assertEquals(2, b.addOrder(co("d"), true).build().getByGroupCount());
		// re-adding a column moves it to the end and shrinks the group it left
		o = b.addOrder("a", OrderDirection.DESCENDING).build();
		assertEquals(List.of("b", "c", "d", "a"), columns(o));
		assertEquals(1, o.getByGroupCount());
		assertEquals(OrderDirection.DESCENDING, o.getOrderForColumn("a").getDirection());
		// Column lookup matches case, so "A" is not found.
		assertEquals(-1, o.getOrderIndexForColumn("A"));
	}

	@Test
	void addFirstRemoveAndSet() {
		var b = DataTableOrder.builder().setOrders(co("a"), co("b"));
		// setOrders starts with an empty group; addOrderFirst moves b to the front and into the
		// group.
		DataTableOrder o = b.addOrderFirst(co("b")).build();
		assertEquals(List.of("b", "a"), columns(o));
		assertEquals(1, o.getByGroupCount());
		// After c is removed, a is taken out on re-adding, leaving b as the whole list, so a joins
		// the group.
		assertEquals("(b ASC, a ASC)", b.addOrderFirst(co("c")).removeOrder("c").addOrder(co("a"), true).build().toString());
		o = b.removeOrder("b").build();
		assertEquals(List.of("a"), columns(o));
		// Removing b shrinks the two-member group to just a.
		assertEquals(1, o.getByGroupCount());
		DataTableOrder before = b.build();
		b.setOrder(0, co("z"));
		// The earlier build is unaffected by setOrder on the builder.
		assertEquals(List.of("a"), columns(before));
		assertEquals(List.of("z"), columns(b.build()));
		// setOrder replaces only an existing index; index 1 is past the single order.
		assertThrows(IndexOutOfBoundsException.class, () -> b.setOrder(1, co("y")));
	}
}
