package net.ralsania.datatable.manager.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.datatable.impl.statistics.StatisticsSupport;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.RowCounts;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.manager.database.UserTableKey;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/// An {@link IDataTableManager} for database tables reached through JDBC (type {@code jdbc}). A
/// `jdbc` URI names either a table or a schema (the library view); both forms parse through
/// [JdbcUri]. Tables are paged server-side; frequency and descriptive statistics are computed by
/// the database and returned as memory tables. Export and formats are not supported.
public class JdbcDataTableManager implements IDataTableManager, Closeable {

    public static final String CLASS_NAME = "net.ralsania.datatable.manager.jdbc.JdbcDataTableManager";
    public static final String TYPE = "jdbc";

    /// Closes a table's snapshot pin once the table becomes unreachable.
    private static final Cleaner CLEANER = Cleaner.create();

    private final JdbcManagerConfig config;

    private final JdbcConnectSupport connect;

    private final QueryRunner runner = new QueryRunner();

    private final TableAccess access;
    private final StatisticsQueries statistics;

    private static final System.Logger LOGGER = System.getLogger(JdbcDataTableManager.class.getName());

    /// The schema URIs currently open. Each entry is the set of ownership tokens, one per ref handed
    /// out by [#getLibraryRef(URI, FileInfo, Map, ILoadingProgressListener)] and not yet released,
    /// compared by identity. Guarded by this map's own monitor.
    private final Map<JdbcUri, Set<JdbcLibraryRef.Ownership>> openLibraries = new LinkedHashMap<>();


    public JdbcDataTableManager() {
        this(JdbcManagerConfig.defaults());
    }


    public JdbcDataTableManager(JdbcManagerConfig aConfig) {
        this(aConfig, new JdbcConnectSupport(aConfig));
    }

    /// Uses the given connect support instead of building one from the config.
    JdbcDataTableManager(JdbcManagerConfig aConfig, JdbcConnectSupport aConnect) {
        config = aConfig;
        connect = aConnect;
        access = new TableAccess(runner, aConfig);
        statistics = new StatisticsQueries(runner, aConfig);
    }


    public JdbcConnectSupport getConnectSupport() {
        return connect;
    }


    @Override
    public Set<Feature> getSupportedFeatures() {
        // The set is wrapped so callers cannot change the features reported.
        return Collections.<Feature> unmodifiableSet(
                EnumSet.of(
                        Feature.FREQUENCY_TABLE,
                        Feature.DESCRIPTIVE_TABLE,
                        Feature.DATABASE_CONNECT,
                        Feature.INTERRUPTIBLE_READS,
                        Feature.USER_TABLE_KEY,
                        Feature.SEQUENTIAL_READS));
    }


    @Override
    public Optional<IDatabaseConnectSupport> getDatabaseConnectSupport() {
        return Optional.of(connect);
    }


    @Override
    public String getType() {
        return TYPE;
    }


    /// The implementation version of this package, `development` when the jar carries none.
    @Override
    public String getVersion() {
        String v = JdbcDataTableManager.class.getPackage().getImplementationVersion();

        // The implementation version is null when the jar manifest has none.
        return v != null ? v : "development";
    }


    /// No file formats: tables are opened by `jdbc` URI.
    @Override
    public List<FileInfo> getSupportedDataTableInfos() {
        return List.of();
    }


    /// No file as data library.
    @Override
    public List<FileInfo> getSupportedDataLibraryInfos() {
        return List.of();
    }


    /// A `jdbc` URI naming a table (see [JdbcUri]).
    @Override
    public boolean isSupportedAsTable(URI aUri, @Nullable FileInfo aFileInfo) {
        // A null or non-`jdbc` URI gives false.
        return parse(aUri).map(JdbcUri::isMember).orElse(false);
    }


    /// A `jdbc` URI naming a schema, the library view.
    @Override
    public boolean isSupportedAsLibrary(URI aUri, @Nullable FileInfo aFileInfo) {
        return parse(aUri).map(u -> !u.isMember()).orElse(false);
    }


    /// The [JdbcUri] when the given uri is a parseable `jdbc` uri, otherwise empty.
    private static Optional<JdbcUri> parse(@Nullable URI aUri) {
        if (aUri == null || !JdbcUri.isJdbcUri(aUri)) {
            return Optional.empty();
        }
        try {
            return Optional.of(JdbcUri.parse(aUri));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }


    /// The [JdbcUri] of the given string; a missing or unparseable URI fails with an [IOException].
    private static JdbcUri parseOrThrow(@Nullable String aUri) throws IOException {
        if (aUri == null) {
            throw new IOException("No database URI given.");
        }
        try {
            return JdbcUri.parse(aUri);
        } catch (IllegalArgumentException e) {
            // The parse message is kept so the caller sees why the URI was rejected.
            throw new IOException(e.getMessage(), e);
        }
    }


    @Override
    public IDataTableRef getDataTableRef(
        URI aUri, @Nullable FileInfo aFileInfo, @Nullable Map<Property, String> aProperties,
        @Nullable ILoadingProgressListener aProgressListener
    ) throws IOException {
        JdbcUri u = parseOrThrow(aUri.toString());
        if (!u.isMember()) {
            throw new IOException(aUri + " names a schema, not a table.");
        }
        return open(u, true);
    }


    @Override
    public IDataTableRef getDataTableRef(
        ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
        @Nullable Map<Property, String> aProperties,
        @Nullable ILoadingProgressListener aProgressListener
    ) throws IOException {
        return open(memberUri(aMember), true);
    }


    @Override
    public DataTableMeta provideMetaData(
        URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties
    ) throws IOException {
        JdbcUri u = parseOrThrow(aUri.toString());
        if (!u.isMember()) {
            throw new IOException(aUri + " names a schema, not a table.");
        }
        return open(u, false).getMetaData();
    }


    @Override
    public DataTableMeta provideMetaData(
        ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties
    ) throws IOException {
        return open(memberUri(aMember), false).getMetaData();
    }


    /// The [JdbcUri] for a [#getDataTableRef] / [#provideMetaData] member argument. [JdbcMemberRef] is
    /// the native case and avoids a parse. A URI naming a schema is rejected.
    private static JdbcUri memberUri(ILibraryMemberRef aMember) throws IOException {
        // A native member ref already holds its parsed URI, and no schema check is made for it.
        if (aMember instanceof JdbcMemberRef m) {
            return m.getJdbcUri();
        }
        JdbcUri u = parseOrThrow(aMember.getUri());
        if (!u.isMember()) {
            throw new IOException(aMember.getUri() + " names a schema, not a table.");
        }
        return u;
    }


    /// Resolves a table and builds its ref.
    ///
    /// @param aUri the URI of the table.
    /// @param aSnapshot whether a snapshot is opened for reading; `false` for a meta query.
    JdbcTableRef open(JdbcUri aUri, boolean aSnapshot) throws IOException {
        DatabaseSession session = connect.session(aUri.profileId());
        SqlDialect dialect = session.getDialect();
        String schema = aUri.schema();
        // Callers pass only URIs that name a table, so a null table name here fails at once.
        String name = Objects.requireNonNull(aUri.table());

        // Table entry, columns, enforced unique key and row estimate are read on one connection.
        Described d = session.getPool().withConnection("Opening " + schema + "." + name,
                c -> {
                    TableEntry entry = dialect.listTables(c, schema).stream()
                            .filter(t -> t.name().equals(name))
                            .findFirst()
                            .orElse(null);
                    // A table missing from the schema listing is reported as absent or unreadable.
                    if (entry == null) {
                        throw new IOException("The table " + schema + "." + name
                                + " does not exist or is not readable.");
                    }
                    List<JdbcColumn> columns = dialect.readColumns(c, schema, name);
                    // A table with no readable columns is rejected instead of yielding a ref with
                    // zero columns.
                    if (columns.isEmpty()) {
                        throw new IOException(
                                "The table " + schema + "." + name + " has no readable columns.");
                    }

                    // The unique key the engine enforces, if any.
                    List<String> key = dialect.findEnforcedUniqueKey(
                            c,
                            schema,
                            name,
                            columns,
                            entry.view());

                    return new Described(entry,
                            columns,
                            key,
                            dialect.estimateRowCount(c, schema, name, entry.view()));
                });
        // The user-marked key, read only when the engine enforces none. A marking that no longer
        // fits the columns is dropped.
        UserKey marked = d.key().isEmpty() ? userKey(aUri.profileId(), schema, name, d.columns())
                : UserKey.NONE;

        // The key to page by: the engine-enforced unique key, else the user-marked key, else none.
        List<String> key = d.key().isEmpty() ? marked.columns() : d.key();

        // A snapshot is opened only when the table is read.
        boolean view = d.entry().view();
        // A meta query gets `Snapshot.NONE` and opens no snapshot.
        Snapshot snapshot = aSnapshot ? dialect.openSnapshot(session.getPool(),
                session.getProfile(),
                schema,
                name,
                view): Snapshot.NONE;

        // A snapshot pinned to a connection can be opened again through [#repin].
        PinnedConnection pinned = snapshot.pinned();
        // Only a snapshot held on a pinned connection gets a pin; `Snapshot.NONE` from a meta
        // query, or a snapshot without a pinned connection, leaves `pin` null and nothing is
        // registered with the cleaner.
        SnapshotPin pin = pinned == null ? null
                : new SnapshotPin(
                        pinned,
                        () -> repin(session, schema, name, view));

        // The user-key flag is true only when the marked key is in use; it stays false when the
        // engine enforces a key (the marking is then not read) and when a stale marking was
        // dropped.
        JdbcTable table = new JdbcTable(
                aUri,
                dialect,
                view,
                d.entry().comment(),
                d.columns(),
                key,
                !marked.columns().isEmpty(),
                marked.verified(),
                dialect.rowIdPseudoColumn(view),
                snapshot,
                d.estimate(),
                marked.stale(),
                pin);

        if (pin != null) {
            // The cleanup action is `pin::close` and the pin's repin supplier captures only the
            // session, schema, name and view, never the table, so the table can still become
            // unreachable and the pin is closed when it does.
            CLEANER.register(table, pin::close);
        }

        // A new ref has no filter, no order, no large-read confirmation and no query state.
        return newRef(session, table, null, null, false, null);
    }


    /// Opens the table's snapshot again for a [SnapshotPin]; fails when no pinned connection results.
    private static PinnedConnection repin(DatabaseSession aSession, String aSchema, String aTable,
            boolean aView) throws IOException {
        // A result without a pinned connection is an error here, since the pin has nothing to hold
        // on to.
        PinnedConnection p = aSession.getDialect()
                .openSnapshot(aSession.getPool(), aSession.getProfile(), aSchema, aTable, aView)
                .pinned();
        if (p == null) {
            throw new IOException("The snapshot of " + aSchema + "." + aTable
                    + " could not be opened again; reload the table.");
        }
        return p;
    }


    /// The user-marked key, either used (`stale` null: its columns and whether it is verified
    /// unique) or dropped (`stale` set to a message for the user). [#NONE] when nothing is marked.
    private record UserKey(List<String> columns, boolean verified, @Nullable String stale) {
        static final UserKey NONE = new UserKey(List.of(), false, null);
    }


    /// Reads the user-marked key and drops it when one of its columns is missing or not supported.
    private UserKey userKey(String aProfileId, String aSchema, String aTable, List<JdbcColumn> aColumns)
            throws IOException {
        UserTableKey marking =
                connect.getUserTableKeyMarking(aProfileId, aSchema, aTable).orElse(null);
        if (marking == null) {
            return UserKey.NONE;
        }
        List<String> marked = marking.columns();
        List<String> gone = new ArrayList<>();
        // Every marked column is checked, so the message lists all broken columns, not just the
        // first.
        for (String k : marked) {
            // A column that is gone (renamed, dropped) or no longer comparable (type change)
            // breaks the key.
            if (aColumns.stream().noneMatch(c -> c.name().equals(k) && c.isSupported())) {
                gone.add(k);
            }
        }
        if (gone.isEmpty()) {
            // When all marked columns still fit, the stored verified flag is kept as it is.
            return new UserKey(marked, marking.isVerifiedUnique(), null);
        }
        String message = "The key marked for " + aSchema + "." + aTable
                + " (" + String.join(", ", marked) + ") no longer fits the table: "
                + (gone.size() == 1 ? "the column " : "the columns ") + String.join(", ", gone)
                + (gone.size() == 1 ? " no longer exists" : " no longer exist")
                + " or cannot be compared. The table pages without the marked key (slower); mark"
                + " its key again with \"Mark Columns as Key\u2026\".";
        // A dropped key leaves no columns and is not verified; only the message tells the user why
        // paging is slower.
        return new UserKey(List.of(), false, message);
    }


    private JdbcTableRef newRef(
        DatabaseSession aSession, JdbcTable aTable, @Nullable ICondition aCondition,
        @Nullable DataTableOrder aOrder, boolean aConfirmed,
        JdbcTableRef.@Nullable QueryState aState
    ) throws IOException {
        SqlDialect dialect = aSession.getDialect();
        Sql where = new FilterTranslator(dialect, aTable).translate(aCondition);
        OrderTranslator translator = new OrderTranslator(dialect, aTable);

        boolean keyed = aTable.isKeysetCapable();
        boolean largeKeyless = largeKeyless(aTable, dialect, config.fullOrderThreshold());

        // On a large keyed table a sort that does not cover the key pages by the sort terms alone,
        // unless the full order is served by an index.
        boolean largeKeyed = largeKeyed(aTable, config.fullOrderThreshold());
        // An order with an empty term array counts as unsorted.
        boolean sorted = aOrder != null && aOrder.getOrders().length > 0;
        // On a large keyless table the full order is not requested (`!largeKeyless`); that read is
        // fast but may be inexact at ties, which the paging hint reports.
        List<OrderTerm> full = translator.translate(
                aOrder,
                !largeKeyless);
        boolean sortOnlyKeyed = false;
        List<OrderTerm> terms = full;
        if (largeKeyed && sorted) {
            List<OrderTerm> sortOnly = translator.sortTerms(aOrder);
            // The explain query runs only when the sort does not already cover the key; when the
            // plan reads the first page without a sort step, the full order is kept because it
            // costs no extra sort.
            if (!translator.sortCoversKey(sortOnly) && !exactOrderIndexed(aSession, aTable, where, translator.clause(full))) {
                sortOnlyKeyed      = true;
                terms = sortOnly;
            }
        }

        // A hint is needed when the order may be inexact at ties: on a large keyless table, or on
        // a large keyed table paged by its sort terms alone.
        String hint      = pagingHint(largeKeyless || sortOnlyKeyed, sorted, !where.isTrue(), dialect, sortOnlyKeyed && translator.keyCanCompleteSort());

        String orderClause = translator.clause(terms);

        // Keyed paging only when the full order is used.
        boolean keyedOrder = keyed && !sortOnlyKeyed;
        // Keyset paging is used only with the full order; paging by sort terms alone has no unique
        // tie-break, so `keyedOrder` is false even on a keyed table.
        return new JdbcTableRef(this, aSession, aTable, aCondition, aOrder, where, terms, orderClause, aConfirmed, largeKeyless, keyedOrder, hint, aState);
    }


    /// Whether the engine's plan reads the first page of the given order without a sort step. Only
    /// engines with indexes are asked, and never for an unverified user key.
    private boolean exactOrderIndexed(DatabaseSession aSession, JdbcTable aTable, Sql aWhere,
            String aOrderClause) throws IOException {
        // An unverified user key might not be unique, so an index-based plan is not relied on for
        // it.
        if (!aSession.getDialect().hasIndexes()
                || (aTable.hasUserKey() && !aTable.isUserKeyVerified())) {
            return false;
        }
        return access.explainFirstPage(aSession, aTable, aWhere, aOrderClause)
                .map(p -> !p.sorts())
                .orElse(false);
    }


    /// The paging hint for a read whose order may not be exact at ties, or `null` when none is
    /// needed.
    static @Nullable String pagingHint(boolean aFastInexact, boolean aSorted,
        boolean aFiltered, SqlDialect aDialect, boolean aKeyCompletesSort) {
        if (!aFastInexact) {
            return null;
        }
        if (aSorted) {
            return aKeyCompletesSort ? "sorted-ties-keyed" : "sorted-ties";
        }
        // Without a sort, a null hint is returned only when the read is unfiltered and the engine
        // keeps unsorted order stable; any filter, or an unstable engine, gives `unsorted`.
        return !aFiltered && aDialect.unsortedOrderStable() ? null : "unsorted";
    }


    /// Whether a table without a usable key is too large (or of unknown size) to be given a full
    /// order. Engines that page keyless tables by sort only always count as large.
    static boolean largeKeyless(JdbcTable aTable, SqlDialect aDialect, long aThreshold) {
        if (aTable.isKeysetCapable()) {
            return false;
        }
        if (aDialect.pagesKeylessBySortOnly()) {
            return true;
        }
        // A threshold of `Long.MAX_VALUE` turns the size check off, so every keyless table gets a
        // full order unless the engine pages keyless tables by sort only.
        if (aThreshold == Long.MAX_VALUE) {
            return false;
        }
        long rows = aTable.knownRows();
        // A negative count means the size is unknown and counts as large; with a threshold of
        // 100000, -1 and 250000 give true and 80000 gives false.
        return rows < 0 || rows > aThreshold;
    }


    /// Whether a keyed table is known to have more rows than the threshold. An unknown size keeps
    /// the full order.
    static boolean largeKeyed(JdbcTable aTable, long aThreshold) {
        // A keyless table, or a threshold of `Long.MAX_VALUE`, never counts as large keyed.
        if (!aTable.isKeysetCapable() || aThreshold == Long.MAX_VALUE) {
            return false;
        }
        long rows = aTable.knownRows();
        // Unlike the keyless case, an unknown size (-1) gives false here; with a threshold of
        // 100000, 100000 rows give false and 100001 give true.
        return rows >= 0 && rows > aThreshold;
    }


    @Override
    public IDataTable getDataTable(IDataTableRef aRef) throws IOException {
        return getDataTable(aRef, (ILoadingProgressListener) null);
    }


    @Override
    public IDataTable getDataTable(IDataTableRef aRef, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        // Memory refs come from statistics results and from views over them; they are served
        // locally.
        if (aRef instanceof MemoryTableRef m) {
            return m.getTable();
        }
        return access.load(jdbcRef(aRef), aListener);
    }


    /// Served by the ref itself.
    @Override
    public DataTableMeta getMetaData(IDataTableRef aRef) throws IOException {
        return aRef.getMetaData();
    }


    @Override
    public IDataTablePage getRecords(
        IDataTableRef aRef, long aFirstRecord, int aCount,
        int... aColumns
    ) throws IOException {
        if (aRef instanceof MemoryTableRef m) {
            return memoryPage(m.getTable(), aFirstRecord, aCount, aColumns);
        }
        return access.readPage(jdbcRef(aRef), aFirstRecord, aCount, aColumns);
    }


    private static IDataTablePage memoryPage(
        IDataTable aTable, long aFirst, int aCount,
        int[] aColumns
    ) {
        // Only a negative start is rejected; a start past the end yields an empty page.
        if (aFirst < 0) {
            throw new IndexOutOfBoundsException("First record must be >= 0, but was %d.".formatted(aFirst));
        }

        // The number of records left from `aFirst`, never negative; with 10 rows and `aFirst` 12
        // this is 0, so an empty page is returned and nothing is thrown.
        long avail = Math.max(0, aTable.getRowCount() - aFirst);
        // A negative `aCount` asks for all remaining records, and the result is capped at
        // `Integer.MAX_VALUE`; with 10 rows, `aFirst` 8 and `aCount` -1 or 5, the page holds 2
        // records.
        int count = (int) Math.min(Integer.MAX_VALUE, aCount < 0 ? avail
                : Math.min(aCount,
                        avail));
        IDataValue[][] rows = new IDataValue[count][];
        for (int r = 0; r < count; r++) {
            IDataValue[] row = new IDataValue[aColumns.length];
            for (int c = 0; c < aColumns.length; c++) {
                row[c] = aTable.getDataValue(aFirst + r, aColumns[c]);
            }
            rows[r] = row;
        }
        return new JdbcDataTablePage(aTable.getMetaData(), aFirst, aColumns, rows);
    }


    @Override
    public void releaseDataTableRef(IDataTableRef aTable) {
        // Only a database ref of this manager holds resources to release.
        if (aTable instanceof JdbcTableRef r && r.getManager() == this) {
            access.release(r);
        }
    }


    /// Statements prepared for paging so far.
    long pageStatementCount() {
        return access.pageStatements();
    }


    /// Cursor steps taken so far.
    long cursorStepCount() {
        return access.cursorSteps();
    }


    /// Cursors currently open.
    int openCursorCount() {
        return access.cursors().openCount();
    }


    @Override
    public long getDisplayRowIndex(IDataTableRef aTable, long aRealRowIndex) throws IOException {
        // A memory ref may be a view with its own row mapping, so its table resolves the index.
        if (aTable instanceof MemoryTableRef m) {
            return m.getTable().getDisplayRowIndex(aRealRowIndex);
        }
        // The real index is the positional index over the (filtered, ordered) result, no indirection.
        return aRealRowIndex;
    }


    @Override
    public CompletableFuture<RowCounts> getRowCounts(IDataTableRef aTable) {
        if (aTable instanceof JdbcTableRef r) {
            return access.rowCounts(r);
        }
        // Refs other than database refs fall back to the interface's default counting.
        return IDataTableManager.super.getRowCounts(aTable);
    }


    public long getLargeReadThreshold() {
        return config.largeReadThreshold();
    }


    public IDataTableRef confirmLargeRead(IDataTableRef aTable) {
        if (aTable instanceof JdbcTableRef r) {
            return r.confirmed();
        }
        // Any other ref is returned unchanged.
        return aTable;
    }


    /// Lists the schema as open until the returned ref is released ([#releaseLibraryRef]).
    ///
    /// @throws IOException when the profile cannot be connected.
    @Override
    public IDataTableLibraryRef getLibraryRef(
        URI aUri, @Nullable FileInfo aFileInfo,
        @Nullable Map<Property, String> aProperties,
        @Nullable ILoadingProgressListener aProgressListener
    ) throws IOException {
        JdbcUri u = parseOrThrow(aUri.toString()).toLibrary();
        // The session is opened before the schema is listed, so a failed connection leaves
        // `openLibraries` unchanged.
        connect.session(u.profileId()); // connect now (fail fast), not later per catalog call
        // Every call gets a fresh token, so two refs opened for the same schema are counted as two
        // owners.
        JdbcLibraryRef.Ownership token = new JdbcLibraryRef.Ownership();
        synchronized (openLibraries) {
            // Tokens are compared by identity, so distinct tokens never collapse into one entry
            // even if they compare equal.
            openLibraries.computeIfAbsent(u, uri -> Collections.newSetFromMap(new IdentityHashMap<>()))
                    .add(token);
        }
        return new JdbcLibraryRef(this, u, token);
    }


    @Override
    public IDataTableLibraryRef getLibraryRef(ILibraryMemberRef aMember) throws IOException {
        JdbcUri u = memberUri(aMember).toLibrary();
        connect.session(u.profileId()); // connect now (fail fast), not later per catalog call
        // This ref has no ownership token: the schema is not listed as open, and releasing this
        // ref is ignored.
        return new JdbcLibraryRef(this, u);
    }


    @Override
    public void releaseLibraryRef(IDataTableLibraryRef aLibrary) throws IOException {
        if (aLibrary instanceof JdbcLibraryRef ref && ref.getManager() == this) {
            JdbcLibraryRef.Ownership token = ref.getOwnership();
            if (token == null) {
                // A borrowed reference carries no ownership token, so nothing is unlisted.
                LOGGER.log(System.Logger.Level.WARNING,
                    ("Ignoring releaseLibraryRef for library \"%s\": the ref is a borrowed view (obtained"
                    + " from a member or from getOpenLibraries()) and holds no reference count."
                    + " Only the ref returned by getLibraryRef(URI, ...) may be released.")
                        .formatted(aLibrary.getName()),
                    new IllegalStateException("release of a borrowed library ref"));
                return;
            }
            // The released mark is set outside the lock; a second release of the same ref stops
            // here and leaves the other owners of the schema untouched.
            if (!token.markReleased()) {
                // A second release of one handle must not unlist the library for other owners:
                // the handle is dead and removed from the set already.
                LOGGER.log(System.Logger.Level.WARNING,
                    ("Ignoring releaseLibraryRef for library \"%s\": this ref was already released."
                    + " Nothing is unlisted.").formatted(ref.getName()),
                    new IllegalStateException("repeated release of a library ref"));
                return;
            }
            synchronized (openLibraries) {
                Set<JdbcLibraryRef.Ownership> owners = openLibraries.get(ref.getJdbcUri());
                // A token that has been marked released but is missing from its schema's set is
                // treated as an inconsistency and fails loudly.
                if (owners == null || !owners.remove(token)) {
                    throw new IllegalStateException(
                        "library ref token is not among its schema's references");
                }
                // The schema is unlisted only when its last owning ref is released.
                if (owners.isEmpty()) {
                    openLibraries.remove(ref.getJdbcUri());
                }
            }
            return;
        }
        // Refs of another manager or of another type end here, even a `JdbcLibraryRef` from a
        // different manager.
        throw new IOException("Given reference is not supported!");
    }


    /// Borrowed refs, holding no ownership, of the schemas currently open.
    @Override
    public Stream<? extends IDataTableLibraryRef> getOpenLibraries() {
        List<JdbcUri> open;
        synchronized (openLibraries) {
            // The keys are copied under the lock, so building the stream never holds the monitor
            // and never sees a later change to the map.
            open = List.copyOf(openLibraries.keySet());
        }
        // Refs built here carry no token, so releasing them is ignored.
        return open.stream().map(u -> new JdbcLibraryRef(this, u));
    }


    @Override
    public Stream<? extends ILibraryMemberRef> getLibraryMembers(IDataTableLibraryRef aLibrary)
            throws IOException {
        JdbcUri u = parseOrThrow(aLibrary.getUri()).toLibrary();
        DatabaseSession s = connect.session(u.profileId());
        List<TableEntry> tables = s.getPool().withConnection("Listing the tables of " + u.schema(),
                c -> s.getDialect().listTables(c, u.schema()));
        return tables.stream().map(
                t -> new JdbcMemberRef(
                        this,
                        JdbcUri.member(u.profileId(),
                                u.schema(),
                                t.name()),
                        t));
    }


    /// Reads the columns from the database on each call.
    @Override
    public Stream<? extends DataTableColumnMeta> getColumns(ILibraryMemberRef aMember)
            throws IOException {
        JdbcUri u = memberUri(aMember);
        DatabaseSession s = connect.session(u.profileId());
        String table = Objects.requireNonNull(u.table());
        List<JdbcColumn> cols = s.getPool().withConnection("Reading the columns of " + table,
                c -> s.getDialect().readColumns(c, u.schema(), table));
        return cols.stream().map(JdbcColumn::toColumnMeta);
    }


    @Override
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        return List.of();
    }


    @Override
    public List<Property> getProviderProperties(
        ILibraryMemberRef aMember,
        @Nullable FileInfo aFileInfo
    ) {
        return List.of();
    }


    @Override
    public List<Property> getLibraryProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        return List.of();
    }


    /// No export formats: export is not supported.
    @Override
    public List<FileInfo> getSupportedExportFormats() {
        return List.of();
    }


    /// No export properties: export is not supported.
    @Override
    public List<Property> getExportProperties(String aFileName, @Nullable FileInfo aFileInfo) {
        return List.of();
    }


    /// Export is not supported.
    @Override
    public void exportDataTable(
        IDataTableRef aTable, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties,
        Path aPath, @Nullable IExportProgressListener aListener,
        int... aColumns
    ) {
        throw new UnsupportedOperationException("Export is not supported for database tables.");
    }


    /// No format support: database tables have no formats.
    @Override
    public @Nullable IFormatRef getFormat(IDataTableRef aTable, String aColumnName) {
        return null;
    }


    /// No format support: database tables have no formats.
    @Override
    public @Nullable IFormatRef getFormat(IDataTableRef aTable, int aColumn) {
        return null;
    }


    /// No format support: there are no formats to list.
    @Override
    public Stream<IFormatRef> getFormats(IDataTableRef aTable) {
        return Stream.empty();
    }


    /// No format support: there are no format keys to list.
    @Override
    public Stream<String> getFormatKeys(IFormatRef aFormat) {
        return Stream.empty();
    }


    /// A database table has no file behind it.
    @Override
    public @Nullable FileInfo getFileInfo(ILibraryMemberRef aMember) {
        return null;
    }


    /// No format refs are ever issued (see [#getFormats(IDataTableRef)] and [#getFormat(IDataTableRef,
    /// String)]), so a format ref is never handed back.
    @Override
    public IDataTableRef getDataTableRef(IFormatRef aFormat) {
        throw new UnsupportedOperationException("Database tables have no formats.");
    }


    /// Attaching metadata is not supported for database schemas.
    @Override
    public void attachMetadata(
        IDataTableLibraryRef aLibrary, URI aUri,
        @Nullable ILoadingProgressListener aProgressListener
    ) {
        throw new UnsupportedOperationException("Attaching metadata is not supported for database schemas.");
    }


    @Override
    public void attachReport(
        IDataTableLibraryRef aLibrary, URI aUri,
        @Nullable ILoadingProgressListener aProgressListener
    ) {
        throw new UnsupportedOperationException("Attaching reports is not supported for database schemas.");
    }


    /// Database tables carry no findings.
    @Override
    public boolean hasFinding(ILibraryMemberRef aMember) {
        return false;
    }


    /// No finding report (see [#hasFinding]).
    @Override
    public @Nullable MemberFindingReport getFindings(ILibraryMemberRef aMember) {
        return null;
    }


    /// No format catalog exists for a database schema.
    @Override
    public @Nullable IFormatCatalogRef getFormatCatalog(IDataTableLibraryRef aLibrary) {
        return null;
    }


    /// No formats (see [#getFormatCatalog]).
    @Override
    public Stream<IFormatRef> getFormats(IFormatCatalogRef aCatalog) {
        return Stream.empty();
    }


    /// No formats (see [#getFormatCatalog]).
    @Override
    public @Nullable IFormatRef getFormat(
        IFormatCatalogRef aCatalog,
        String aFormatName,
        DataValueType aType
    ) {
        return null;
    }


    /// Creates a ref over the optional filter and sort.
    ///
    /// @param aTable the table to filter and sort.
    /// @param aCondition an optional filter, `null` to keep all records.
    /// @param aOrder an optional sort of the records.
    @Override
    public IDataTableRef updateDataTable(
        IDataTableRef aTable, @Nullable ICondition aCondition,
        @Nullable DataTableOrder aOrder
    ) throws IOException {
        if (aTable instanceof MemoryTableRef m) {
            IDataTable res = new ViewDataTableSupport().createViewTableFromBase(
                    m.getTable(),
                    aCondition,
                    aOrder);
            return new MemoryTableRef(this, res, m.getUri());
        }

        // The large-read confirmation is not carried over.
        JdbcTableRef r = jdbcRef(aTable);
        // The session and table of the old ref are reused, so no new snapshot is opened; the new
        // ref starts unconfirmed and without carried query state.
        return newRef(r.getSession(), r.getTable(), aCondition, aOrder, false, null);
    }


    /// Computes the frequency table; for a database table on the server ([StatisticsQueries]),
    /// returning the result as a memory table.
    ///
    /// @throws IOException when the database fails.
    @Override
    public IDataTableRef frequencyTable(
        IDataTableRef aTable, String @Nullable [] aByColumns,
        String... aFreqColumns
    ) throws IOException, NoSuchElementException {
        if (aTable instanceof MemoryTableRef m) {
            IDataTable t = m.getTable();
            // A null or empty by-column array gives a plain frequency table over `aFreqColumns`.
            IDataTable res = aByColumns == null || aByColumns.length == 0
                    ? new StatisticsSupport().frequencyTable(t, aFreqColumns)
                    : new StatisticsSupport().frequencyTableBy(t, columns(t, aByColumns),
                            columns(t, aFreqColumns));
            return new MemoryTableRef(this, res, m.getUri());
        }
        JdbcTableRef r = jdbcRef(aTable);

        // The result is a memory table, so later calls on it take the `MemoryTableRef` branches
        // and never touch the database.
        return new MemoryTableRef(this, statistics.frequency(r, aByColumns, aFreqColumns), r.getUri());
    }


    /// The column metas of the named columns.
    private static DataTableColumnMeta[] columns(IDataTable aTable, String[] aNames) {
        return aTable.getMetaData().getColumns(aNames).toArray(DataTableColumnMeta[]::new);
    }


    /// Computes the descriptive statistics; for a database table on the server
    /// ([StatisticsQueries]), returning the result as a memory table.
    ///
    /// @throws IOException when the database fails.
    @Override
    public IDataTableRef descriptiveTable(
        IDataTableRef aTable, String @Nullable [] aByColumns,
        String... aValueColumns
    ) throws IOException, NoSuchElementException {
        return descriptive(aTable, aByColumns, null, aValueColumns);
    }


    @Override
    public IDataTableRef descriptiveTable(
        IDataTableRef aTable, String @Nullable [] aByColumns,
        ILoadingProgressListener aListener, String... aValueColumns
    )
            throws IOException, NoSuchElementException {
        return descriptive(aTable, aByColumns, aListener, aValueColumns);
    }


    /// The descriptive branch: a memory table is computed locally, a database table by
    /// [StatisticsQueries#descriptive], reporting through the listener.
    private IDataTableRef descriptive(IDataTableRef aTable, String @Nullable [] aByColumns,
            @Nullable ILoadingProgressListener aListener, String... aValueColumns)
            throws IOException {
        if (aTable instanceof MemoryTableRef m) {
            IDataTable res = new StatisticsSupport().descStatTable(
                    m.getTable(),
                    aByColumns,
                    aValueColumns);
            return new MemoryTableRef(this, res, m.getUri());
        }
        JdbcTableRef r = jdbcRef(aTable);
        return new MemoryTableRef(this,
                statistics.descriptive(r, aByColumns, aListener, aValueColumns),
                r.getUri());
    }


    /// Statements run for statistics so far.
    long statisticsStatementCount() {
        return statistics.statementCount();
    }


    private JdbcTableRef jdbcRef(IDataTableRef aRef) throws IOException {
        if (aRef instanceof JdbcTableRef r && r.getManager() == this) {
            return r;
        }
        throw new IOException("The table " + aRef.getName() + " does not belong to this database session.");
    }


    /// The indexes of all columns of the ref.
    static int[] allColumns(IDataTableRef aRef) {
        // With three columns this gives [0, 1, 2].
        return IntStream.range(0, aRef.getMetaData().getColumnCount()).toArray();
    }


    @Override
    public void close() {
        // Closes the open cursors before the connections.
        access.cursors().closeAll();
        connect.close();
        runner.close();
    }
}
