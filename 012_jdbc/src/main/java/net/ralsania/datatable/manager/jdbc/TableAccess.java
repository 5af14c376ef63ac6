package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.manager.LargeReadException;
import net.ralsania.datatable.manager.RowCounts;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads pages, whole tables and row counts of JDBC tables.
 *
 * <p>A page is read by a single offset statement, optionally starting from a remembered keyset boundary,
 * or - where the dialect supports cursors - through an open cursor that a sequential series of reads
 * walks forward. Row counts are cached per reference (filtered) and per table (total).</p>
 */
final class TableAccess {

  private static final Logger LOG = Logger.getLogger(TableAccess.class.getName());

  /** Progress is reported every this many loaded rows. */
  private static final int PROGRESS_EVERY = 10_000;

  /** Alias prefix of the keyset key columns selected along with a page. */
  static final String KEY_ALIAS = "ralsania$key";

  /** A fresh cursor attempt may defer to the offset path only while the read starts within this many pages. */
  static final int DEFER_MAX_START_PAGES = 10;

  private static final int EXPLAIN_TIMEOUT_SECONDS = 10;

  /** The rows of the first page {@link #explainFirstPage} plans. */
  static final int PLANNED_PAGE_ROWS = 512;

  private final QueryRunner runner;

  private final JdbcManagerConfig config;

  private final CursorRegistry cursors;

  /** How many page statements were sent to the server. */
  private final AtomicLong pageStatements = new AtomicLong();

  /** How many page reads went the open-cursor path. */
  private final AtomicLong cursorSteps = new AtomicLong();

  TableAccess(final QueryRunner aRunner, final JdbcManagerConfig aConfig) {
    runner = aRunner;
    config = aConfig;
    // Open cursors are capped by the configured maximum.
    cursors = new CursorRegistry(aConfig.maxOpenCursors());
  }

  /** Reads one page, through an open cursor where that applies, else by an offset statement. */
  JdbcDataTablePage readPage(final JdbcTableRef aRef, final long aFirst, final int aCount, final int[] aColumns) throws IOException {
    final DataTableMeta meta = aRef.getMetaData();
    if (aFirst < 0) {
      throw new IndexOutOfBoundsException("First record must be >= 0, but was %d.".formatted(aFirst));
    }
    for (final int c : aColumns) {
      if (c < 0 || c >= meta.getColumnCount()) {
        throw new IndexOutOfBoundsException("Column " + c + " does not exist.");
      }
    }
    final long threshold = config.largeReadThreshold();
    // The count is only queried when the request could exceed the threshold. A negative aCount
    // means every row from aFirst. Example: threshold 100000, aFirst 50, aCount -1 and 120050 rows
    // give 120000 rows, which throws.
    if ((aCount < 0 || aCount > threshold) && !aRef.isConfirmed()) {
      final long available = Math.max(0, rowCount(aRef) - aFirst);
      final long rows = aCount < 0 ? available : Math.min(aCount, available);
      if (rows > threshold) {
        throw new LargeReadException(rows, threshold);
      }
    }
    if (!cursorsApply(aRef, aCount)) {
      return offsetPage(aRef, aFirst, aCount, aColumns);
    }
    final SequentialRead seq = aRef.sequence();
    final SequentialRead.Plan plan = seq.plan(aFirst, config.cursorAfterPages(), opensEarly(aRef, aCount));
    // a cursor the plan no longer uses is closed first
    final PageCursor left = plan.toClose();
    // Removed from the registry before closing, so the registry never holds a closed cursor.
    if (left != null) {
      cursors.forget(seq);
      left.close();
    }
    if (plan.mode() != SequentialRead.Mode.OFFSET) {
      // Exactly one side claims this flag. Either the work claims it and reads through the cursor,
      // or the finally block claims it because the runner never ran the work, and then abandons
      // the plan. Without it, a plan the runner dropped would keep its cursor and sequence state.
      final AtomicBoolean claimed = new AtomicBoolean();
      // Counts attempts, including those that fall back to the offset path.
      cursorSteps.incrementAndGet();
      final Optional<List<IDataValue[]>> rows;
      try {
        rows = runner.call("Reading rows of " + aRef.getTable().getName(),
          cancellation -> claimed.compareAndSet(false, true) ? cursorPage(aRef, seq, plan, aFirst, aCount, aColumns, cancellation) : Optional.empty());
      } finally {
        if (claimed.compareAndSet(false, true)) {
          // The work never ran - give back what was planned for it.
          abandon(seq, plan);
        }
      }
      if (rows.isPresent()) {
        return new JdbcDataTablePage(meta, aFirst, aColumns, rows.get().toArray(IDataValue[][]::new));
      }
    }
    // Reached in OFFSET mode or when the cursor path handed the page back.
    final JdbcDataTablePage page = offsetPage(aRef, aFirst, aCount, aColumns);
    if (plan.tracked()) {
      // records the rows the offset read actually returned
      seq.offsetRead(aFirst, page.getRowCount());
    }
    return page;
  }

  /** Gives back a planned cursor attempt whose work never ran. */
  private void abandon(final SequentialRead aSeq, final SequentialRead.Plan aPlan) {
    cursors.forget(aSeq);
    // No cursor is kept and the position is unknown.
    aSeq.finish(null, -1);
    final PageCursor taken = aPlan.cursor();
    if (taken != null) {
      taken.close();
    }
  }

  /** Is the open-cursor path an option for this read? */
  private boolean cursorsApply(final JdbcTableRef aRef, final int aCount) {
    // Only positive counts on references not paged by keyset may use a cursor.
    if (aCount > 0 && cursors.enabled() && !aRef.pagesByKeyset()) {
      final boolean pinned = aRef.getTable().pin() != null && !aRef.queryState().isReleased();
      return aRef.getSession().cursorKind(pinned) != CursorKind.NONE;
    }
    return false;
  }

  /**
   * Should the cursor be opened at the first request already?
   *
   * <p>Only for a real order whose plans are not known to be unavailable, on a table with more rows than
   * the pages read before a cursor opens and small enough to be sorted whole.</p>
   */
  private boolean opensEarly(final JdbcTableRef aRef, final int aCount) {
    if (!DataTableOrder.isRealOrder(aRef.getOrder()) || aRef.queryState().plansUnknown) {
      return false;
    }
    final long known = knownRows(aRef);
    // Needs more rows than the pages read before a cursor opens, plus the current one. Example:
    // cursorAfterPages 3 and aCount 500 need over 2000 known rows. 1L keeps the product in long
    // range.
    return known > (config.cursorAfterPages() + 1L) * aCount && sortsWhole(known);
  }

  /** The filtered row count if it is already known, else the table's known rows. */
  private static long knownRows(final JdbcTableRef aRef) {
    final CountsFuture counts = aRef.countsHolder().get();
    // The filtered count is used only once it has completed normally, so join does not block.
    if (counts != null && counts.filtered().isDone() && !counts.filtered().isCompletedExceptionally() && !counts.filtered().isCancelled()) {
      return counts.filtered().join();
    }
    return aRef.getTable().knownRows();
  }

  /** Does sorting the table whole fit the immediate-sort budget? */
  private boolean sortsWhole(final long aKnownRows) {
    // A negative count means unknown and never fits.
    return aKnownRows >= 0 && aKnownRows <= config.immediateSortMaxRows();
  }

  /**
   * Reads a page through the open cursor and records the outcome in the sequence. Returns empty if the
   * offset path must read the page instead.
   */
  private Optional<List<IDataValue[]>> cursorPage(final JdbcTableRef aRef, final SequentialRead aSeq, final SequentialRead.Plan aPlan,
      final long aFirst, final int aCount, final int[] aColumns,
      final QueryRunner.Cancellation aCancellation) throws IOException {
    PageCursor cursor = aPlan.cursor();
    long next = -1;
    try {
      if (cursor == null) {
        cursor = openCursor(aRef, aSeq, aFirst, aCount, aCancellation, aPlan.early(), aPlan.fresh());
        if (cursor == null) {
          next = aFirst;
          // no cursor - the offset path reads this page
          return Optional.empty();
        }
      } else {
        cursors.touch(aSeq);
      }
      List<IDataValue[]> rows;
      try {
        rows = cursor.read(aCount, aColumns, aCancellation);
      } catch (final InterruptedIOException e) {
        cursor.close();
        cursor = null;
        throw e;
      } catch (final IOException e) {
        cursor.close();
        cursor = null;
        if (aCancellation.isCancelled()) {
          throw e;
        }
        // The cursor failed: open a new one and read the page once more.
        cursor = openCursor(aRef, aSeq, aFirst, aCount, aCancellation, false, false);
        if (cursor == null) {
          next = aFirst;
          return Optional.empty();
        }
        // A second failure is not retried. The outer catch closes this cursor and rethrows.
        rows = cursor.read(aCount, aColumns, aCancellation);
      }
      // Example: a read from 1000 returning 500 rows leaves the sequence at 1500.
      next = aFirst + rows.size();
      // An exhausted cursor is closed, so the sequence never keeps a cursor without rows.
      if (cursor.isExhausted()) {
        cursor.close();
        cursor = null;
      }
      return Optional.of(rows);
    } catch (final IOException | RuntimeException e) {
      if (cursor != null) {
        cursor.close();
        cursor = null;
      }
      throw e;
    } finally {
      // Any read that ends without a kept cursor takes the sequence out of the registry. This
      // covers exhaustion, fallback and failure.
      if (cursor == null) {
        cursors.forget(aSeq);
      }
      // Hands the cursor back to the sequence; one it no longer takes is closed here.
      final PageCursor late = aSeq.finish(cursor, next);
      if (late != null) {
        cursors.forget(aSeq);
        late.close();
      }
    }
  }

  /**
   * Opens a cursor for the page range, or returns null when the offset path should read it: no free
   * lease, no cursor support, a deferred fresh read whose page sorts, or a declined early open.
   * The link is closed on every path that returns no cursor.
   *
   * @param aEarly the cursor is opened at the first request - declined unless it streams a sorting page.
   * @param aFresh the attempt may defer to the offset path.
   */
  private @Nullable PageCursor openCursor(final JdbcTableRef aRef, final SequentialRead aSeq, final long aFirst, final int aCount,
      final QueryRunner.Cancellation aCancellation, final boolean aEarly, final boolean aFresh) throws IOException {
    final DatabaseSession session = aRef.getSession();
    final SqlDialect dialect = session.getDialect();
    final JdbcTable table = aRef.getTable();
    final String what = "Reading rows of " + table.getName();
    final PinnedConnection pinned = aRef.snapshot().pinned();
    final PageCursor.Link link;
    if (pinned != null) {
      link = pinnedLink(session.getPool(), pinned);
    } else {
      // Non-blocking: without a free connection the offset path reads the page.
      final ConnectionPool.Lease lease;
      try {
        lease = session.getPool().tryLease();
      } catch (final SQLException e) {
        throw dialect.translate(e, what);
      }
      // No link exists yet, so nothing needs closing.
      if (lease == null) {
        return null;
      }
      link = leaseLink(lease, dialect);
    }
    final boolean onPinned = pinned != null;
    CursorKind kind = session.cursorKind(onPinned);
    try {
      // The cursor kind is probed once per session and connection type, then cached.
      if (kind == null) {
        kind = link.run(what, c -> dialect.cursorKind(c, onPinned));
        session.setCursorKind(onPinned, kind);
      }
      if (kind == CursorKind.NONE) {
        link.close();
        return null;
      }
      final List<JdbcColumn> cols = table.getColumns();
      final Selection all = select(dialect, cols, IntStream.range(0, cols.size()).toArray());
      // next == 1 means no supported column was selected. "1" keeps the select list valid.
      final Sql sql = new Sql(all.next() == 1 ? all.list() + "1" : all.list())
        .append(" FROM " + table.getFromClause());
      if (aRef.isFiltered()) {
        sql.append(" WHERE ").append(aRef.getWhere());
      }
      sql.append(orderBy(aRef));
      final boolean streaming = kind == CursorKind.STREAMING;
      // Deferring is only allowed near the start. Example: with 10 pages of 500 rows, aFirst must
      // be below 5000. The cast keeps the product from overflowing int.
      final boolean mayDefer = aFresh && aFirst < (long) TableAccess.DEFER_MAX_START_PAGES * aCount;
      final JdbcTableRef.Plans plans = streaming || mayDefer
        ? plansAt(aRef, link, dialect, sql, aFirst, aCount, streaming, what, aCancellation)
        : JdbcTableRef.Plans.UNKNOWN;
      final boolean pageSorts = plans.pageSorts();
      if (mayDefer && pageSorts) {
        aSeq.defer();
        link.close();
        return null;
      }
      @Nullable PlanShape cursorPlan = null;
      if (streaming) {
        final PlanShape planned = plans.cursor();
        // A streaming cursor falls back to WINDOWED when its plan is unknown, cannot stream, or
        // sorts a table too large (or of unknown size) to sort whole. && binds tighter than ||.
        if (!plans.cursorMayStream() || planned == null || planned.sorts() && !sortsWhole(knownRows(aRef))) {
          kind = CursorKind.WINDOWED; // streaming buys nothing here
        } else {
          cursorPlan = planned;
        }
      }
      // An early open is kept only for a streaming cursor on a query whose page plan sorts. Every
      // other early attempt is declined and its link closed.
      if (aEarly && (kind != CursorKind.STREAMING || !pageSorts)) {
        aSeq.declineEarly();
        link.close();
        return null;
      }
      cursors.admit(aSeq, session);
      return new PageCursor(link, dialect, sql, cols, all.resultIndex(), kind,
        cursorPlan, aFirst, kind.window(config.cursorWindowRows()), aCount, config.pageTimeoutSeconds(),
        what, pageStatements::incrementAndGet);
    } catch (final IOException | RuntimeException e) {
      // Every failure after the link exists closes it. For a pinned link this is a no-op.
      link.close();
      throw e;
    }
  }

  /**
   * The plans of a page range: the memoised ones, or - if this range is new - an explain of the paged
   * page query plus, when the caller asks for it ({@code aCursorToo}), of the query reading every row from
   * the range's start. A range whose page plan cannot be read marks the plans of the query unknown.
   */
  private static JdbcTableRef.Plans plansAt(final JdbcTableRef aRef, final PageCursor.Link aLink, final SqlDialect aDialect,
      final Sql aQuery, final long aFirst, final int aCount, final boolean aCursorToo,
      final String aWhat, final QueryRunner.Cancellation aCancellation) throws IOException {
    final JdbcTableRef.QueryState state = aRef.queryState();
    if (state.plansUnknown) {
      return JdbcTableRef.Plans.UNKNOWN;
    }
    final JdbcTableRef.Plans known = state.plansAt(aFirst, aCount);
    // A remembered range is reused unless the cursor plan is wanted and was not remembered.
    if (known != null && (known.cursor() != null || !aCursorToo)) {
      return known;
    }
    final StringBuilder pageTail = new StringBuilder();
    aDialect.appendPaging(pageTail, aFirst, aCount);
    final StringBuilder cursorTail = new StringBuilder();
    // A count of -1 asks for paging from aFirst with no row limit, which matches what the cursor
    // reads.
    aDialect.appendPaging(cursorTail, aFirst, -1);
    final Sql page = new Sql().append(aQuery).append(pageTail.toString());
    final Sql cursor = new Sql().append(aQuery).append(cursorTail.toString());
    final JdbcTableRef.Plans plans = aLink.run(aWhat, c -> {
      final Optional<PlanShape> p = explain(c, aDialect, page, aWhat, aCancellation);
      final Optional<PlanShape> q = p.isEmpty() || !aCursorToo ? Optional.empty()
        : explain(c, aDialect, cursor, aWhat, aCancellation);
      return new JdbcTableRef.Plans(p.orElse(null), q.orElse(null));
    });
    // A page without a readable plan marks the whole query's plans unknown, so later calls skip
    // explaining.
    if (plans.page() == null) {
      state.plansUnknown = true;
    } else {
      state.rememberPlans(aFirst, aCount, plans);
    }
    return plans;
  }

  /**
   * Reads the plan of a statement through the dialect. Empty when the dialect gives no plan or the explain
   * fails; a failure while cancelled throws {@link InterruptedIOException}.
   *
   * <p>Each statement the dialect runs is entered into the caller's {@link QueryRunner.Cancellation}.</p>
   */
  static Optional<PlanShape> explain(final Connection aConnection, final SqlDialect aDialect, final Sql aSql,
      final String aWhat, final QueryRunner.Cancellation aCancellation) throws InterruptedIOException {
    // The dialect takes a Consumer, which cannot throw a checked exception. An interruption is
    // tunnelled out wrapped and unwrapped below.
    final Consumer<Statement> running = st -> {
      try {
        aCancellation.enter(st);
      } catch (final InterruptedIOException ioe) {
        throw new UncheckedIOException(ioe);
      }
    };
    try {
      return aDialect.explain(aConnection, aSql, EXPLAIN_TIMEOUT_SECONDS, running);
    } catch (final UncheckedIOException e) {
      // unwraps the interruption tunnelled out of the consumer
      if (e.getCause() instanceof final InterruptedIOException ie) {
        throw ie;
      }
      throw e;
    } catch (final SQLException e) {
      // A statement failure while cancelled is reported as an interruption. Otherwise it only
      // means the plan is unknown.
      if (aCancellation.isCancelled()) {
        final InterruptedIOException ie = new InterruptedIOException(aWhat + " was interrupted.");
        ie.initCause(e);
        throw ie;
      }
      return Optional.empty();
    } finally {
      // leave runs on every path, including failures.
      aCancellation.leave();
    }
  }

  /**
   * Reads the plan of the first page of a table in the given order. Not memoised. Empty when no plan is
   * available or on any failure other than an interruption.
   */
  Optional<PlanShape> explainFirstPage(final DatabaseSession aSession, final JdbcTable aTable, final Sql aWhere,
      final String aOrderClause) throws InterruptedIOException {
    final SqlDialect dialect = aSession.getDialect();
    final List<JdbcColumn> cols = aTable.getColumns();
    final Selection all = select(dialect, cols, IntStream.range(0, cols.size()).toArray());
    final Sql sql = new Sql(all.next() == 1 ? all.list() + "1" : all.list())
      .append(" FROM " + aTable.getFromClause());
    if (!aWhere.isTrue()) {
      sql.append(" WHERE ").append(aWhere);
    }
    final StringBuilder tail = new StringBuilder(" ORDER BY ").append(aOrderClause);
    dialect.appendPaging(tail, 0, PLANNED_PAGE_ROWS);
    sql.append(tail.toString());
    final String what = "Planning the order of " + aTable.getName();
    try {
      return runner.call(what,
        cancellation -> aSession.getPool().withConnection(what,
          c -> explain(c, dialect, sql, what, cancellation)));
    } catch (final InterruptedIOException e) {
      throw e;
    } catch (final IOException | RuntimeException e) {
      LOG.log(Level.FINE, what + " failed; the plan is unknown", e);
      return Optional.empty();
    }
  }

  private static PageCursor.Link pinnedLink(final ConnectionPool aPool, final PinnedConnection aPinned) {
    return new PageCursor.Link() {

      @Override
      public <T> T run(final String aWhat, final ConnectionPool.Work<T> aWork) throws IOException {
        return aPool.withPinned(aPinned, aWhat, aWork);
      }

      @Override
      public ConnectionPool.@Nullable Lease lease() {
        // A pinned link holds no lease.
        return null;
      }

      @Override
      public void close() {
        // the pinned connection is not closed here
      }
    };
  }

  private static PageCursor.Link leaseLink(final ConnectionPool.Lease aLease, final SqlDialect aDialect) {
    return new PageCursor.Link() {

      @Override
      public <T> T run(final String aWhat, final ConnectionPool.Work<T> aWork) throws IOException {
        try {
          return aLease.run(aWork);
        } catch (final SQLException e) {
          throw aDialect.translate(e, aWhat);
        }
      }

      @Override
      public ConnectionPool.Lease lease() {
        return aLease;
      }

      @Override
      public void close() {
        aLease.close();
      }
    };
  }

  /** A select list of the supported columns and their result set positions ({@code -1} = not read). */
  private static final class Selection {

    private final String list;

    private final int[] resultIndex;

    /**
     * The next free 1-based result position; 1 means no column was selected.
     */
    private final int next;

    Selection(final String aList, final int[] aResultIndex, final int aNext) {
      list = aList;
      resultIndex = aResultIndex;
      next = aNext;
    }

    String list() {
      return list;
    }

    int[] resultIndex() {
      return resultIndex;
    }

    int next() {
      return next;
    }
  }

  /** Selects each supported column of {@code aSelected}; unsupported ones get result index {@code -1}. */
  private static Selection select(final SqlDialect aDialect, final List<JdbcColumn> aColumns, final int[] aSelected) {
    final StringBuilder select = new StringBuilder("SELECT ");
    final int[] resultIndex = new int[aSelected.length];
    int next = 1;
    for (int i = 0; i < aSelected.length; i++) {
      final JdbcColumn c = aColumns.get(aSelected[i]);
      if (!c.isSupported()) {
        resultIndex[i] = -1;
        continue;
      }
      if (next > 1) {
        select.append(", ");
      }
      select.append(aDialect.columnValue(c));
      resultIndex[i] = next++;
    }
    return new Selection(select.toString(), resultIndex, next);
  }

  /** Frees the query state of a reference: marks it released, releases its cursors and its table reader. */
  void release(final JdbcTableRef aRef) {
    aRef.queryState().markReleased();
    cursors.release(aRef.sequence());
    aRef.getTable().releaseReader(aRef.queryState());
  }

  /** @return how many page statements were sent to the server. */
  long pageStatements() {
    return pageStatements.get();
  }

  /** @return how many page reads went the open-cursor path. */
  long cursorSteps() {
    return cursorSteps.get();
  }

  /** @return the registry of open cursors. */
  CursorRegistry cursors() {
    return cursors;
  }

  /** Reads a page by an offset statement, starting from a remembered keyset boundary where one exists. */
  private JdbcDataTablePage offsetPage(final JdbcTableRef aRef, final long aFirst, final int aCount, final int[] aColumns) throws IOException {
    final DataTableMeta meta = aRef.getMetaData();
    final JdbcTable table = aRef.getTable();
    final SqlDialect dialect = aRef.getSession().getDialect();
    final List<JdbcColumn> cols = table.getColumns();
    final boolean keyset = aRef.pagesByKeyset();
    final List<OrderTerm> terms = aRef.getTerms();
    final boolean unordered = aRef.getOrderClause().isEmpty();
    // An unordered read selects every column, an ordered one only the requested columns.
    final int[] selected = unordered ? IntStream.range(0, cols.size()).toArray() : aColumns;
    final Selection sel = select(dialect, cols, selected);
    final StringBuilder select = new StringBuilder(sel.list());
    final int[] selectedIndex = sel.resultIndex();
    int next = sel.next();
    // An unordered read maps the requested columns onto the full selection. Example: aColumns [2,
    // 0] with all columns supported gives [3, 1].
    final int[] resultIndex =
        unordered ? Arrays.stream(aColumns).map(c -> selectedIndex[c]).toArray() : selectedIndex;
    // The keyset key expressions are selected along under aliases, after the columns.
    final int firstKey = next;
    if (keyset) {
      for (int k = 0; k < terms.size(); k++) {
        if (next > 1) {
          select.append(", ");
        }
        select.append(terms.get(k).expression()).append(" AS ").append(dialect.quote(KEY_ALIAS + k));
        next++;
      }
    }
    // Reached only when neither a supported column nor a key was selected.
    if (next == 1) { // nothing readable selected - still a valid row set
      select.append('1');
    }
    long offset = aFirst;
    Sql where = aRef.getWhere();
    // Paging restarts at the nearest remembered boundary at or below aFirst, with the offset
    // relative to it. Example: aFirst 1200 with a boundary at 1000 gives offset 200 past the
    // keyset condition.
    if (keyset && aFirst > 0) {
      final Map.Entry<Long, @Nullable Object[]> b = aRef.boundaryAtOrBelow(aFirst);
      if (b != null) {
        offset = aFirst - b.getKey();
        final Sql after = new OrderTranslator(dialect, table).keysetAfter(terms, b.getValue());
        where = FilterTranslator.and(List.of(where, after));
      }
    }
    final Sql sql = new Sql(select.toString()).append(" FROM " + table.getFromClause());
    if (!where.isTrue()) {
      sql.append(" WHERE ").append(where);
    }
    // Reading one row ahead tells whether the last row's boundary is shared with the next row.
    final boolean lookAhead = readsAhead(aRef) && aCount > 0;
    final StringBuilder tail = new StringBuilder(orderBy(aRef));
    // One extra row is fetched for the look-ahead. The cast to long keeps aCount + 1 from
    // overflowing when aCount is Integer.MAX_VALUE.
    dialect.appendPaging(tail, offset, lookAhead ? (long) aCount + 1 : aCount);
    sql.append(tail.toString());
    final int keyCount = keyset ? terms.size() : 0;
    final int limit = aCount;
    final String what = "Reading rows of " + table.getName();
    // Counts offset statements. Cursor statements are counted through the callback passed to
    // PageCursor.
    pageStatements.incrementAndGet();
    final List<IDataValue[]> rows = runner.query(aRef.getSession(), aRef.snapshot(), what, sql, config.pageTimeoutSeconds(), aCount < 0, rs -> {
      final List<IDataValue[]> res = new ArrayList<>();
      @Nullable Object[] last = null; // boundary of the last row read
      // The last boundary known to differ from the row after it, and the row count up to it.
      @Nullable Object[] safe = null;
      long safeAt = -1;
      // The loop stops at the limit, leaving any look-ahead row unread in the result set.
      while (limit < 0 || res.size() < limit) {
        if (!rs.next()) {
          break;
        }
        final IDataValue[] row = new IDataValue[aColumns.length];
        for (int i = 0; i < aColumns.length; i++) {
          final int ri = resultIndex[i];
          final Object v = ri < 0 ? MissingValue.MIS : ValueMapper.read(rs, ri, cols.get(aColumns[i]));
          row[i] = ValueMapper.toDataValue(v);
        }
        if (keyCount > 0) {
          final @Nullable Object[] boundary = readBoundary(rs, firstKey, terms);
          // The boundary changed between the previous row and this one, so the previous row's
          // boundary does not continue into later rows. safeAt counts the rows up to and including
          // that row. Example: rows 0-479 have distinct keys and row 480 repeats a later key;
          // reading row 480 records row 479's boundary at safeAt 480.
          if (lookAhead && last != null && !sameBoundary(last, boundary)) {
            safe = last;
            safeAt = res.size();
          }
          last = boundary;
        }
        res.add(row);
      }
      if (!lookAhead) {
        if (last != null) {
          // Without look-ahead, the last row's boundary is stored at the position after the page.
          // When no keys are selected, last stays null and nothing is stored.
          aRef.boundaries().put(aFirst + res.size(), last);
        }
      } else if (last != null) {
        // Reads the look-ahead row that the loop limit left unread. Example: a 500-row page from
        // 1000 whose extra row has a new key stores the last boundary at 1500. If that key is
        // shared, only the earlier safe boundary is stored, if there is one.
        if (!rs.next() || !sameBoundary(last, readBoundary(rs, firstKey, terms))) {
          // no next row, or one with another boundary: the last row's boundary is safe
          safe = last;
          safeAt = res.size();
        }
        if (safe != null) {
          aRef.boundaries().put(aFirst + safeAt, safe);
        }
      }
      return res;
    });
    return new JdbcDataTablePage(meta, aFirst, aColumns, rows.toArray(IDataValue[][]::new));
  }

  /**
   * @return true if a page reads one row ahead to check its keyset boundary - keyset paging on a user key
   *         that is not verified.
   */
  static boolean readsAhead(final JdbcTableRef aRef) {
    final JdbcTable table = aRef.getTable();
    return aRef.pagesByKeyset() && table.hasUserKey() && !table.isUserKeyVerified();
  }

  private static String orderBy(final JdbcTableRef aRef) {
    final String clause = aRef.getOrderClause();
    return clause.isEmpty() ? "" : " ORDER BY " + clause;
  }

  /** Reads the keyset key values of the current row, starting at result position {@code aFirstIndex}. */
  private static @Nullable Object[] readBoundary(final ResultSet aRs, final int aFirstIndex, final List<OrderTerm> aTerms) throws SQLException {
    final @Nullable Object[] res = new Object[aTerms.size()];
    for (int k = 0; k < res.length; k++) {
      res[k] = ValueMapper.readRaw(aRs, aFirstIndex + k, aTerms.get(k).kind());
    }
    return res;
  }

  /** Value equality of two keyset boundaries - arrays, decimals and floating point values compared by value. */
  static boolean sameBoundary(final @Nullable Object[] aLeft, final @Nullable Object[] aRight) {
    // Both boundaries come from the same terms and so have the same length.
    for (int k = 0; k < aLeft.length; k++) {
      if (!sameValue(aLeft[k], aRight[k])) {
        return false;
      }
    }
    return true;
  }

  private static boolean sameValue(final @Nullable Object aLeft, final @Nullable Object aRight) {
    if (aLeft == null || aRight == null) {
      // null only matches null.
      return aLeft == aRight;
    }
    if (aLeft instanceof final byte[] leftBytes && aRight instanceof final byte[] rightBytes) {
      return Arrays.equals(leftBytes, rightBytes);
    }
    if (aLeft instanceof final BigDecimal leftDecimal && aRight instanceof final BigDecimal rightDecimal) {
      // compareTo ignores scale, so 1.0 and 1.00 are the same boundary.
      return leftDecimal.compareTo(rightDecimal) == 0;
    }
    if ((aLeft instanceof Double || aLeft instanceof Float) && (aRight instanceof Double || aRight instanceof Float)) {
      final double leftDouble = ((Number) aLeft).doubleValue();
      final double rightDouble = ((Number) aRight).doubleValue();
      // Adding 0.0 turns -0.0 into 0.0, so the two zeros compare equal while Double.compare still
      // counts NaN equal to NaN. A float is widened before comparing, so 0.1f differs from 0.1.
      return Double.compare(leftDouble + 0.0, rightDouble + 0.0) == 0; // collapses -0.0
    }
    return aLeft.equals(aRight);
  }

  /** A prepared count run and the action that starts it. */
  private record PendingCounts(CountsFuture future, Runnable start) {
  }

  /**
   * The row counts of the reference: the cached future, or a newly started count when none is cached or
   * the cached one settled without a table total (then only the total is counted again).
   */
  CountsFuture rowCounts(final JdbcTableRef aRef) {
    final AtomicReference<@Nullable CountsFuture> holder = aRef.countsHolder();
    for (;;) {
      final CountsFuture f = holder.get();
      final PendingCounts pending;
      if (f == null) {
        pending = prepareCounts(aRef);
      } else if (!lacksTotal(f)) {
        return f;
      } else {
        // join does not block here, because lacksTotal saw the future settled normally.
        pending = recountTotal(aRef, f.join().rowCount());
      }
      final CountsFuture started = pending.future();
      // Losing the race means another thread installed a future first, so the loop rereads the
      // holder. The prepared future was never started, so no count query runs for it.
      if (!holder.compareAndSet(f, started)) {
        continue;
      }
      forgetOnFailure(holder, started);
      // Starting only after the future is installed keeps a losing thread from sending a count
      // query. The failure hook is attached before the start, so even a count that fails at once
      // is removed from the cache.
      pending.start().run(); // started only once installed in the holder
      return started;
    }
  }

  /** A failed count future must not linger in the cache. */
  private static void forgetOnFailure(final AtomicReference<@Nullable CountsFuture> aHolder, final CountsFuture aCounts) {
    aCounts.whenComplete((r, e) -> {
      if (e != null) {
        aHolder.compareAndSet(aCounts, null);
      }
    });
  }

  /** A settled count without a table total. */
  private static boolean lacksTotal(final CountsFuture aCounts) {
    // A failed future is not "lacking a total". It is replaced through forgetOnFailure.
    return aCounts.isDone() && !aCounts.isCompletedExceptionally() && aCounts.join().totalRowCount() < 0;
  }

  /** Counts only the table total - the filtered count is already known. */
  private PendingCounts recountTotal(final JdbcTableRef aRef, final long aFiltered) {
    final CountsFuture res = new CountsFuture(CompletableFuture.completedFuture(aFiltered));
    // A failed total still completes the counts, with total -1. lacksTotal then has the next call
    // count the total again.
    return new PendingCounts(res, () -> totalCount(aRef).whenComplete((t, e) -> res.complete(counts(aFiltered, t))));
  }

  private static RowCounts counts(final long aFiltered, final @Nullable Long aTotal) {
    // A failed total becomes -1. The total is raised to at least the filtered count. Example:
    // filtered 120 and total 100 give total 120.
    return new RowCounts(aFiltered, aTotal == null ? -1L : Math.max(aFiltered, aTotal));
  }

  /** Prepares a count run: the filtered count first, the table total once that landed. */
  private PendingCounts prepareCounts(final JdbcTableRef aRef) {
    if (!aRef.isFiltered()) {
      // Unfiltered: the table total is both values.
      final CompletableFuture<Long> all = new CompletableFuture<>();
      final CountsFuture res = new CountsFuture(all);
      all.whenComplete((n, e) -> complete(res, n == null ? null : new RowCounts(n, n), e));
      return new PendingCounts(res, () -> totalCount(aRef).whenComplete((n, e) -> complete(all, n, e)));
    }
    final JdbcTable table = aRef.getTable();
    final QueryRunner.QueryFuture<Long> filtered = new QueryRunner.QueryFuture<>();
    final CountsFuture res = new CountsFuture(filtered);
    return new PendingCounts(res, () -> {
      // The table total is started first, so it runs alongside the filtered count.
      final CompletableFuture<Long> total = totalCount(aRef);
      final Sql sql = new Sql("SELECT COUNT(*) FROM " + table.getFromClause() + " WHERE ").append(aRef.getWhere());
      filtered.whenComplete((n, failure) -> {
        // A null count means the filtered count failed or was cancelled, so the counts fail with
        // it.
        if (n == null) {
          complete(res, null, failure);
        } else {
          // A failed total still yields the filtered count, with the total as -1.
          total.whenComplete((t, totalFailure) -> res.complete(counts(n, t)));
        }
      });
      final Snapshot snapshot;
      try {
        snapshot = aRef.snapshot();
      } catch (final IOException e) {
        // The failure flows through the filtered future to the counts, and forgetOnFailure removes
        // them from the cache.
        filtered.completeExceptionally(e);
        return;
      }
      runner.start(filtered, aRef.getSession(), snapshot, "Counting the rows of " + table.getName(),
        sql, TableAccess::singleLong);
    });
  }

  /** The table total, cached on the {@link JdbcTable}; a failed or cancelled count is started anew. */
  CompletableFuture<Long> totalCount(final JdbcTableRef aRef) {
    final JdbcTable table = aRef.getTable();
    final AtomicReference<@Nullable CompletableFuture<Long>> holder = table.totalCountHolder();
    for (;;) {
      final CompletableFuture<Long> f = holder.get();
      // A settled or running count is shared. Only a failed or cancelled one is replaced.
      if (f != null && !f.isCompletedExceptionally() && !f.isCancelled()) {
        return f;
      }
      final QueryRunner.QueryFuture<Long> fresh = new QueryRunner.QueryFuture<>();
      // Only the thread that installs the fresh future starts the query. The others loop and pick
      // it up.
      if (holder.compareAndSet(f, fresh)) {
        final Sql sql = new Sql("SELECT COUNT(*) FROM " + table.getFromClause());
        final Snapshot snapshot;
        try {
          snapshot = aRef.snapshot();
        } catch (final IOException e) {
          fresh.completeExceptionally(e);
          // The failed future stays in the holder until the next call replaces it.
          return fresh;
        }
        runner.start(fresh, aRef.getSession(), snapshot,
          "Counting the rows of " + table.getName(), sql, TableAccess::singleLong);
        return fresh;
      }
    }
  }

  /** Completes the target with the value or the error. */
  private static <T> void complete(final CompletableFuture<T> aTarget, final @Nullable T aValue, final @Nullable Throwable aError) {
    if (aError != null) {
      // unwraps a CompletionException to its cause
      final Throwable t = aError instanceof CompletionException && aError.getCause() != null ? aError.getCause() : aError;
      aTarget.completeExceptionally(t);
    } else {
      aTarget.complete(aValue);
    }
  }

  private static Long singleLong(final ResultSet aRs) throws SQLException {
    if (!aRs.next()) {
      throw new SQLException("COUNT(*) returned no row.");
    }
    // getLong returns 0 for SQL NULL.
    return aRs.getLong(1);
  }

  /** Blocks for the filtered row count. */
  long rowCount(final JdbcTableRef aRef) throws IOException {
    try {
      return rowCounts(aRef).filtered().get();
    } catch (final InterruptedException e) {
      // Restores the interrupt flag before reporting the interruption as an IOException.
      Thread.currentThread().interrupt();
      final InterruptedIOException ie = new InterruptedIOException("Counting was interrupted.");
      ie.initCause(e);
      throw ie;
    } catch (final ExecutionException e) {
      final Throwable c = e.getCause();
      if (c instanceof final IOException io) {
        throw io;
      }
      // A non-IO failure is wrapped so callers see only IOException.
      throw new IOException("Counting the rows failed: " + c, c);
    } catch (final CancellationException e) {
      throw new IOException("Counting the rows was cancelled.", e);
    }
  }

  /** Loads the filtered, ordered rows into a column cached table with a single statement. */
  IDataTable load(final JdbcTableRef aRef, final @Nullable ILoadingProgressListener aListener) throws IOException {
    final long threshold = config.largeReadThreshold();
    long expected = -1;
    // A confirmed read skips the count, and progress then reports the total as -1.
    if (!aRef.isConfirmed()) {
      expected = rowCount(aRef);
      if (expected > threshold) {
        throw new LargeReadException(expected, threshold);
      }
    }
    final JdbcTable table = aRef.getTable();
    final SqlDialect dialect = aRef.getSession().getDialect();
    final List<JdbcColumn> cols = table.getColumns();
    final StringBuilder select = new StringBuilder("SELECT ");
    final int[] resultIndex = new int[cols.size()];
    int next = 1;
    for (final JdbcColumn c : cols) {
      if (!c.isSupported()) {
        resultIndex[c.index()] = -1;
        continue;
      }
      if (next > 1) {
        select.append(", ");
      }
      select.append(dialect.columnValue(c));
      resultIndex[c.index()] = next++;
    }
    if (next == 1) {
      select.append("1"); // no supported column - still a valid row set
    }
    final Sql sql = new Sql(select.toString()).append(" FROM " + table.getFromClause());
    if (aRef.isFiltered()) {
      sql.append(" WHERE ").append(aRef.getWhere());
    }
    sql.append(orderBy(aRef));
    final long total = expected;
    final int colCount = cols.size();
    final CachedDataTableColumn[] data = new CachedDataTableColumn[colCount];
    for (final JdbcColumn c : cols) {
      data[c.index()] = new CachedDataTableColumn(c.index(), c.kind().getType());
    }
    final long rows = runner.query(aRef.getSession(), aRef.snapshot(), "Loading " + table.getName(), sql, 0, true,
      rs -> {
        fire(aListener, rs, LoadingProgressEvent.EventType.LOADING_STARTED, 0, total, colCount);
        long n = 0;
        while (rs.next()) {
          for (final JdbcColumn column : cols) {
            final int ri = resultIndex[column.index()];
            data[column.index()].addElement(ri < 0 ? MissingValue.MIS : ValueMapper.read(rs, ri, column));
          }
          n++;
          // Progress fires at 10000, 20000 and so on, not for the final partial block.
          if (n % PROGRESS_EVERY == 0) {
            fire(aListener, rs, LoadingProgressEvent.EventType.ROW_LOADED, n, total, colCount);
          }
        }
        return n;
      });
    for (final CachedDataTableColumn c : data) {
      c.complete(rows);
    }
    // A filtered load takes the table total only if it has already settled, and never less than
    // the rows loaded. An unfiltered load's total is its row count.
    final long totalRows = Math.max(rows, aRef.isFiltered() ? knownTotal(aRef) : rows);
    final DataTableMeta meta = DataTableMeta.builderFrom(aRef.getMetaData()).rowCount(rows).totalRowCount(totalRows).build();
    final IDataTable res = new ColumnCachedDataTable(meta, data);
    if (aListener != null) {
      aListener.progressUpdate(new LoadingProgressEvent(LoadingProgressEvent.EventType.LOADING_DONE, rows, rows, colCount, colCount));
    }
    return res;
  }

  /** The table total if the count already settled, else -1 for "unknown". */
  private static long knownTotal(final JdbcTableRef aRef) {
    final CompletableFuture<Long> f = aRef.getTable().totalCountHolder().get();
    return f != null && f.isDone() && !f.isCompletedExceptionally() && !f.isCancelled() ? f.join() : -1;
  }

  private static void fire(final @Nullable ILoadingProgressListener aListener, final ResultSet aRs,
      final LoadingProgressEvent.EventType aType, final long aRows, final long aTotal, final int aColumns)
      throws IOException, SQLException {
    if (aListener == null) {
      return;
    }
    final int answer = aListener.progressUpdate(new LoadingProgressEvent(aType, aRows, aTotal, aColumns, aColumns));
    // Any non-zero answer from the listener cancels the running statement and aborts the load.
    if (answer != 0) {
      aRs.getStatement().cancel();
      throw new IOException("User aborted!");
    }
  }

  /**
   * The row counts of one query run, holding the future of its filtered count; cancelling it cancels the
   * filtered count too.
   */
  static final class CountsFuture extends CompletableFuture<RowCounts> {

    /** The filtered count of the run. */
    private final CompletableFuture<Long> filteredCount;

    CountsFuture(final CompletableFuture<Long> aFiltered) {
      filteredCount = aFiltered;
    }

    /** The filtered count of the run. */
    CompletableFuture<Long> filtered() {
      return filteredCount;
    }

    @Override
    public boolean cancel(final boolean aMayInterruptIfRunning) {
      // Cancelling also cancels the filtered count, stopping the query behind it where the future
      // runs one.
      filteredCount.cancel(aMayInterruptIfRunning);
      return super.cancel(aMayInterruptIfRunning);
    }
  }
}
