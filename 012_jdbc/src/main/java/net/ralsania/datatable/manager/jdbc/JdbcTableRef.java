package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.order.DataTableOrder;

import org.jspecify.annotations.Nullable;

/**
 * Access to one opened table with an optional condition and order.
 */
public final class JdbcTableRef implements IDataTableRef {

	/** Number of region plans remembered per query state. */
	static final int PLANS_KEPT = 16;

	private final JdbcDataTableManager manager;

	private final DatabaseSession session;

	private final JdbcTable table;

	private final @Nullable ICondition condition;

	private final @Nullable DataTableOrder order;

	private final Sql where;

	private final List<OrderTerm> terms;

	/** The order clause, without the leading ORDER BY. */
	private final String orderClause;

	private final DataTableMeta meta;

	/** Whether the qualifying rows of this access were already confirmed against the threshold. */
	private final boolean confirmed;

	/** Whether this access is large and keyless. */
	private final boolean largeKeyless;

	/** Whether paging runs by keyset rather than by offset. */
	private final boolean pagesByKeyset;

	/** Non-null when ties are unordered; also published as metadata. */
	private final @Nullable String pagingHint;

	/** Per ref reader state, see {@link SequentialRead}. */
	private final QueryState state;

	/** Per reader state: sequential read, page boundaries, counts and remembered plans. */
	static final class QueryState implements SnapshotPin.Reader {
		/**
		 * Volatile so that markReleased from another thread is seen by the check SequentialRead
		 * makes through isReleased.
		 */
		private volatile boolean released;
		final SequentialRead sequence = new SequentialRead(this::isReleased);

		/**
		 * A sorted map, so floorEntry finds the nearest remembered boundary at or below a row. It
		 * is also safe for concurrent readers.
		 */
		final ConcurrentSkipListMap<Long, @Nullable Object[]> boundaries = new ConcurrentSkipListMap<>();
		final AtomicReference<TableAccess.@Nullable CountsFuture> counts = new AtomicReference<>();

		/**
		 * Kept in insertion order and guarded by synchronizing on the map itself.
		 */
		private final Map<PlanKey, Plans> plans = new LinkedHashMap<>();
		volatile boolean plansUnknown;

		@Nullable Plans plansAt(long aFirst, int aRows) {
			synchronized (plans) { return plans.get(new PlanKey(aFirst, aRows)); }
		}

		void rememberPlans(long aFirst, int aRows, Plans aPlans) {
			synchronized (plans) {
				// Putting a key that already exists replaces its value but keeps its old position.
				// Such a key is still the next to be evicted.
				plans.put(new PlanKey(aFirst, aRows), aPlans);
				// Drop the oldest entry
				if (plans.size() > PLANS_KEPT) {
					// With PLANS_KEPT at 16, the 17th distinct key evicts the key inserted first.
					Iterator<PlanKey> it = plans.keySet().iterator();
					it.next();
					it.remove();
				}
			}
		}

		void markReleased() { released = true; }
		@Override
		public boolean isReleased() { return released; }
	}

	/**
	 * The same first row with a different row count is a separate entry.
	 */
	private record PlanKey(long first, int rows) {
	}

	/** Plan shapes of a page statement and a cursor statement. */
	record Plans(@Nullable PlanShape page, @Nullable PlanShape cursor) {

		/**
		 * Both shapes are null, so cursorMayStream() and pageSorts() return false.
		 */
		static final Plans UNKNOWN = new Plans(null, null);

		/** Whether both shapes are known and the cursor's is no worse than the page's. */
		boolean cursorMayStream() {
			// Unknown shapes never count as streaming.
			return page != null && cursor != null && cursor.noWorseThan(page);
		}

		/** Whether the page plan is known and sorts. */
		boolean pageSorts() {
			return page != null && page.sorts();
		}

	}

	/** Ctor. */
	JdbcTableRef(JdbcDataTableManager aManager, DatabaseSession aSession, JdbcTable aTable, @Nullable ICondition aCondition,
			@Nullable DataTableOrder aOrder, Sql aWhere, List<OrderTerm> aTerms, String aOrderClause,
			boolean aConfirmed, boolean aLargeKeyless, boolean aPagesByKeyset, @Nullable String aPagingHint,
			@Nullable QueryState aState) {
		manager = aManager;
		session = aSession;
		table = aTable;
		condition = aCondition;
		order = aOrder;
		where = aWhere;
		terms = List.copyOf(aTerms);
		orderClause = aOrderClause;
		confirmed = aConfirmed;
		largeKeyless = aLargeKeyless;
		// A keyset request on a table that cannot page by keyset falls back to offset paging.
		pagesByKeyset = aPagesByKeyset && aTable.isKeysetCapable();
		pagingHint = aPagingHint;
		// Passing a state shares the sequential read, boundaries, counts and plans with the new
		// ref. Null starts fresh.
		state = aState != null ? aState : new QueryState();
		// The paging variant of the metadata follows the resolved pagesByKeyset, not the requested
		// value.
		var mb = DataTableMeta.builderFrom(aTable.getBaseMeta(pagesByKeyset))
				.condition(aCondition)
				.order(aOrder);
		// A hint always publishes both entries together.
		if (aPagingHint != null) {
			mb.addMetaData("jdbc.tiesUnordered", true);
			mb.addMetaData("jdbc.pagingHint", aPagingHint);
		}
		meta = mb.build();
	}

	/** This access with its qualifying rows confirmed against the threshold. */
	JdbcTableRef confirmed() {
		if (confirmed) {
			return this;
		}
		// The same state is passed on, so the confirmed ref keeps this ref's boundaries, counts
		// and sequential read.
		return new JdbcTableRef(manager, session, table, condition, order, where, terms, orderClause, true,
				largeKeyless, pagesByKeyset, pagingHint, state);
	}

	public IDataTableManager getManager() {
		return manager;
	}

	@Override
	public String getName() {
		return table.getName();
	}

	@Override
	public DataTableMeta getMetaData() {
		return meta;
	}

	public String getUri() {
		return table.getUri().toString();
	}

	/** The session of this table access. */
	DatabaseSession getSession() {
		return session;
	}

	/** Bound shape of the table incl. its snapshot. */
	JdbcTable getTable() {
		return table;
	}

	/** Condition of this access, or <code>null</code>. */
	@Nullable ICondition getCondition() {
		return condition;
	}

	/** Order of this access, or <code>null</code>. */
	@Nullable DataTableOrder getOrder() {
		return order;
	}

	/** The WHERE clause of this access. */
	Sql getWhere() {
		return where;
	}

	/** Whether this access carries a filter. */
	boolean isFiltered() {
		return !where.isTrue();
	}

	/** The order terms of this access. */
	List<OrderTerm> getTerms() {
		return terms;
	}

	/** The order clause, without the leading ORDER BY. */
	String getOrderClause() {
		return orderClause;
	}

	/** Whether this access is large and keyless. */
	boolean isLargeKeyless() {
		return largeKeyless;
	}

	/** Whether this access pages by keyset rather than by offset. */
	boolean pagesByKeyset() {
		return pagesByKeyset;
	}

	/** Whether ties are unordered, i.e. a paging hint is present. */
	boolean isTiesUnordered() {
		return pagingHint != null;
	}

	@Nullable String getPagingHint() {
		return pagingHint;
	}

	/** This reader's own state. */
	QueryState queryState() {
		return state;
	}

	/** This reader's sequential read. */
	SequentialRead sequence() {
		return state.sequence;
	}

	/** This reader's snapshot binding. */
	Snapshot snapshot() throws IOException {
		// This ref's state is the reader used for pinning the snapshot.
		return table.snapshotFor(state);
	}

	/** Whether the qualifying rows were already confirmed against the threshold. */
	boolean isConfirmed() {
		return confirmed;
	}

	/** Remembered page boundaries by first row. */
	Map<Long, @Nullable Object[]> boundaries() {
		return state.boundaries;
	}

	/** The boundary at or below a given row, or null when none. */
	Map.@Nullable Entry<Long, @Nullable Object[]> boundaryAtOrBelow(long aRow) {
		// Returns null when no boundary at or below the row is remembered.
		return state.boundaries.floorEntry(aRow);
	}

	/** Cache of the counts of this access. */
	AtomicReference<TableAccess.@Nullable CountsFuture> countsHolder() {
		return state.counts;
	}

	@Override
	public String toString() {
		return "JdbcTableRef[" + table.getUri() + ", where " + where.text() + "]";
	}

}
