package net.ralsania.datatable.order;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Generated;
import lombok.Getter;
import lombok.NonNull;

import net.ralsania.datatable.ExMsgs;

import org.jspecify.annotations.Nullable;

/**
 * build() enforces that no order or column is null or repeated and that the first byGroupCount
 * orders, 0 to length, form the by group.
 */
@JsonDeserialize(builder = DataTableOrder.DataTableOrderBuilder.class)
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@Builder(toBuilder = true, buildMethodName = "_build")
public class DataTableOrder {
	/**
	 * Empty orders and byGroupCount 0; isRealOrder returns false for it.
	 */
	public static final DataTableOrder NO_ORDER = builder().orders(new DataTableColumnOrder[0]).build();

	@NonNull
	private final DataTableColumnOrder[] orders;
	// how many of the leading orders form the by group (0 means no by group)
	private final int byGroupCount;

	/**
	 * Null and an order without any columns both count as no order.
	 */
	public static boolean isRealOrder(@Nullable DataTableOrder aOrder) {
		return (aOrder != null && aOrder.getOrderCount() > 0);
	}

	// returns a copy so the internal array cannot be modified
	public DataTableColumnOrder[] getOrders() {
		return Arrays.copyOf(orders, orders.length);
	}

	@JsonIgnore
	public List<String> getByVariables() {
		// Example: orders A, B, C with byGroupCount 2 give [A, B].
		if (byGroupCount <= 0) {
			return Collections.emptyList();
		}
		return Arrays.stream(orders, 0, byGroupCount).map(DataTableColumnOrder::getColumn).toList();
	}

	@JsonIgnore
	public Stream<DataTableColumnOrder> getOrdersAsStream() {
		return Arrays.stream(orders);
	}

	@JsonIgnore
	public int getOrderCount() {
		return orders.length;
	}

	@JsonIgnore
	public DataTableColumnOrder getOrder(int aIndex) {
		return orders[aIndex];
	}
	
	@JsonIgnore
	public @Nullable DataTableColumnOrder getOrderForColumn(String aColumnName) {
		var idx = getOrderIndexForColumn(aColumnName);
		return (idx >= 0) ? orders[idx] : null;
	}

	/**
	 * Column names match exactly and case-sensitively; -1 means the column has no order.
	 */
	public int getOrderIndexForColumn(String aColumnName) {
		// linear search is probably fast enough
		for (var i = 0; i < orders.length; i++) {
			var o = orders[i];
			if (o.getColumn().equals(aColumnName)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		var cnt = getOrderCount();
		if (cnt == 0) {
			return "";
		}

		var sb = new StringBuilder();
		
		// With orders a, b, c the text is (a, b), c for byGroupCount 2 and (a, b, c) for
		// byGroupCount 3.
		if (this.byGroupCount > 0) {
			sb.append('(');
		}
		
		for (var i = 0; i < cnt; i++) {
			if (i > 0) {
				// looks stupid, but might pass the end.
				if (this.byGroupCount == i) {
					sb.append(')');
				}
				sb.append(", ");
			}
			
			var co = getOrder(i);
			sb.append(co);
		}
		// if we reach the end of the orders and still no closing we have to close now
		if (this.byGroupCount == cnt) {
			sb.append(')');
		}
		return sb.toString();
	}

	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	public static class DataTableOrderBuilder {
		/**
		 * Null orders become an empty array, and an empty array forces byGroupCount to 0.
		 */
		public DataTableOrder build() {
			if (orders == null) {
				orders = new DataTableColumnOrder[0];
			}
			if (orders.length == 0) {
				this.byGroupCount = 0;
			} else {
				if (byGroupCount < 0 || byGroupCount > orders.length) {
					throw new IllegalStateException(ExMsgs.indexOutOfBounds("ByGroupCount", byGroupCount, 0, orders.length + 1));
				}
				var nameSet = new HashSet<String>();
				for (var co : orders) {
					Objects.requireNonNull(co,
							"Found at least one order to be null, what is not allowed!");

					var name = co.getColumn();
					if (nameSet.contains(name)) {
						throw new IllegalStateException("Multiple orders defined for column %s"
								.formatted(name));
					}
					nameSet.add(name);
				}
			}
			return this._build();
		}

		public DataTableOrderBuilder setOrders(DataTableColumnOrder... aOrders) {
			return this.orders(aOrders);
		}

		/**
		 * Adds an order and makes sure there is only a single order for each column.
		 * 
		 * @param aColumn    name of the column
		 * @param aDirection direction to sort
		 * @return this instance to allow continuing to chain.
		 */
		public DataTableOrderBuilder addOrder(String aColumn, OrderDirection aDirection) {
			return this.addOrder(DataTableColumnOrder.builder().column(aColumn).direction(aDirection).build());
		}

		/**
		 * Adds an order and makes sure there is only a single order for each column.
		 * 
		 * @param aOrder the order to add
		 * @return this instance to allow continuing to chain.
		 */
		public DataTableOrderBuilder addOrder(DataTableColumnOrder aOrder) {
			return addOrder(aOrder, false);
		}

		/**
		 * Sets a new order replacing old at the index. does not check if order is duplicated elsewhere.
		 * 
		 * @param aIndex where to set the order, throws {@link IndexOutOfBoundsException} if not in range, because it would modify the Array!
		 * @param aOrder the order to set
		 * @return this instance to allow continuing to chain.
		 */
		public DataTableOrderBuilder setOrder(int aIndex, @NonNull DataTableColumnOrder aOrder) {
			int length = (orders == null) ? 0 : orders.length;
			if (length <= aIndex) {
				throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("index", aIndex, 0, length));
			}
			// Copying instead of writing in place keeps an order already built from this builder
			// unchanged, since it holds the same array.
			var newOrders = Arrays.copyOf(orders, orders.length);
			newOrders[aIndex] = aOrder;
			this.orders = newOrders;
			return this;
		}
		
		/**
		 * Adds an order and makes sure there is only a single order for each column.
		 * 
		 * @param aOrder the order to add
		 * @param aAddToByGroup should it be added to the by group part of the order?
		 * @return this instance to allow continuing to chain.
		 */
		public DataTableOrderBuilder addOrder(@NonNull DataTableColumnOrder aOrder, boolean aAddToByGroup) {
			// An empty list simply gets this single order.
			if (orders == null || orders.length == 0) {
				this.setOrders(aOrder);
				if (aAddToByGroup) {
					byGroupCount++;
				}
				return this;
			}
			// first check if there is an order for the column and remove.
			this.removeOrder(aOrder.getColumn());
			var res = Arrays.copyOf(orders, orders.length + 1);
			res[res.length - 1] = aOrder;
			this.setOrders(res);
			// check if the new order is at the end of the byGroup (which was previously the whole
			// order list)
			if (aAddToByGroup && (byGroupCount == res.length - 1)) {
				byGroupCount++;
			}
			return this;
		}

		/**
		 * Position 0 is always inside the by group, so the count grows by one in every case.
		 * Example: A, B with byGroupCount 0 become C, A, B with 1.
		 */
		public DataTableOrderBuilder addOrderFirst(@NonNull DataTableColumnOrder aOrder) {
			if (orders == null || orders.length == 0) {
				this.setOrders(aOrder);
				byGroupCount++;
				return this;
			}
			// first check if there is an order for the column and remove.
			this.removeOrder(aOrder.getColumn());
			// shift all to right and put into 0 position
			var res = new DataTableColumnOrder[orders.length + 1];
			System.arraycopy(orders, 0, res, 1, orders.length);
			res[0] = aOrder;
			this.setOrders(res);
			byGroupCount++;
			return this;
		}

		/**
		 * Removes only the first order with that column name; an unknown name leaves everything
		 * unchanged.
		 */
		public DataTableOrderBuilder removeOrder(@NonNull String aColumn) {
			if (orders == null || orders.length == 0) {
				return this;
			}
			// first check if there is a order for the column and remove.
			for (int i = 0; i < orders.length; i++) {
				if (orders[i].getColumn().equals(aColumn)) {
					var newArr = new DataTableColumnOrder[orders.length - 1];
					System.arraycopy(orders, 0, newArr, 0, i);
					System.arraycopy(orders, i + 1, newArr, i, orders.length - i - 1);
					this.orders = newArr;
					// if the removed was in the byGroup also reduce the index.
					if (i < byGroupCount) {
						byGroupCount--;
					}
					return this;
				}
			}
			return this;
		}
	}
}
