package net.ralsania.datatable.provider.databricks;

import io.delta.kernel.Scan;
import io.delta.kernel.Snapshot;
import io.delta.kernel.Table;
import io.delta.kernel.data.ColumnVector;
import io.delta.kernel.data.FilteredColumnarBatch;
import io.delta.kernel.data.Row;
import io.delta.kernel.defaults.engine.DefaultEngine;
import io.delta.kernel.engine.Engine;
import io.delta.kernel.engine.FileReadResult;
import io.delta.kernel.exceptions.KernelException;
import io.delta.kernel.exceptions.TableNotFoundException;
import io.delta.kernel.exceptions.UnsupportedTableFeatureException;
import io.delta.kernel.internal.InternalScanFileUtils;
import io.delta.kernel.internal.data.ScanStateRow;
import io.delta.kernel.internal.util.Utils;
import io.delta.kernel.types.DataType;
import io.delta.kernel.types.StructField;
import io.delta.kernel.types.StructType;
import io.delta.kernel.utils.CloseableIterator;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.S3Client;

/// Reads Delta tables located on S3 with delta-kernel.
///
/// The data access credentials Unity Catalog vends for a table are presented to S3 directly.
///
/// ## Identity
///
/// The credentials, S3 client and engine of a table are cached by {@link TableInfo#tableId()},
/// which is why a reader refuses a table without one.
public final class DeltaTableReader implements Closeable {

    private static final System.Logger LOGGER = System.getLogger(DeltaTableReader.class.getName());

    /**
     * The table feature names that mark a catalog-managed table, whose newest commits live in
     * the catalog rather than in the transaction log.
     */
    static final Set<String> CATALOG_MANAGED_FEATURES = Set.of("catalogManaged", "catalogOwned-preview");

    /** The prefix of the table properties that mark a coordinated-commits table. */
    static final String COORDINATED_COMMITS_PREFIX = "delta.coordinatedCommits.";

    private final CredentialVendor vendor;
    private final S3ClientFactory clientFactory;
    private final Duration renewalMargin;
    private final Clock clock;

    /** Vends data access credentials scoped to one table. */
    @FunctionalInterface
    public interface CredentialVendor {

        TemporaryCredentials vend(TableInfo aTable) throws IOException;
    }

    /**
     * Receives each row of a {@link #read scan} as values aligned with the schema's columns, as
     * {@link DeltaTypeMapper#value} gives them. An {@link IOException} aborts the read and
     * propagates.
     */
    @FunctionalInterface
    public interface RowSink {

        void accept(Object[] aValues) throws IOException;
    }

    /**
     * What {@link #describe} learns without reading a row: the version, the schema to read, and
     * how large the scan would be — its file count and its bytes, and its row count, which is
     * {@code -1} when some live file has no usable statistics.
     */
    record SnapshotSummary(
            long version, StructType schema, long fileCount, long dataBytes, long estimatedRows) {}

    /** What one table's cache slot keeps. */
    private record ClientEntry(VendingCredentials credentials, S3Client client, Engine engine) {}

    /**
     * The credentials of one table's client, vended on demand by the {@link CredentialVendor}
     * and replaced {@code margin} before {@linkplain TemporaryCredentials#expiration() their
     * expiration}.
     */
    static final class VendingCredentials implements AwsCredentialsProvider {

        /**
         * How long before their expiration credentials are replaced when the renewal margin
         * exceeds their remaining lifetime.
         */
        static final Duration SHORT_FLOOR = Duration.ofSeconds(30);

        private final TableInfo table;
        private final CredentialVendor vendor;
        private final Duration margin;
        private final Clock clock;
        private @Nullable TemporaryCredentials current;
        /**
         * Instant.MIN keeps the first call's check true even apart from current being null.
         */
        private Instant usableUntil = Instant.MIN;
        private boolean warnedShortLived;

        VendingCredentials(
                TableInfo aTable, CredentialVendor aVendor, Duration aMargin, Clock aClock) {
            table = aTable;
            vendor = aVendor;
            margin = aMargin;
            clock = aClock;
        }

        /**
         * The current credentials, vending new ones when they are no longer usable.
         * <p>
         * Credentials that already expire inside {@link #margin} — short-lived ones, or a wrong
         * clock — are used until {@link #SHORT_FLOOR} before their expiration, with a warning
         * logged once per table.
         */
        synchronized TemporaryCredentials fresh() throws IOException {
            // Synchronized so concurrent SDK requests vend at most once per renewal.
            TemporaryCredentials c = current;
            Instant now = clock.instant();
            // Renewal is due once now reaches usableUntil, not only at the expiration itself.
            if (c == null || !now.isBefore(usableUntil)) {
                if (c != null) {
                    LOGGER.log(
                            System.Logger.Level.DEBUG,
                            "Credentials for {0} expire at {1}; vending new ones.",
                            table.fullName(),
                            c.expiration());
                }
                var n = vendor.vend(table);
                // With a 5-minute margin, credentials expiring at 12:00 are replaced from 11:55
                // on.
                var until = n.expiration().minus(margin);
                if (!now.isBefore(until)) {
                    // Credentials vended at 11:58 that expire at 12:00 are used until 11:59:30. If
                    // even that is past, the next call vends again.
                    until = n.expiration().minus(SHORT_FLOOR);
                    // Warned once per provider, so once per cached table.
                    if (!warnedShortLived) {
                        warnedShortLived = true;
                        LOGGER.log(
                                System.Logger.Level.WARNING,
                                "Unity Catalog vended credentials for {0} that expire at {1},"
                                        + " inside the renewal margin of {2} (is this computer''s"
                                        + " clock right?); they are used until shortly before"
                                        + " they expire.",
                                table.fullName(),
                                n.expiration(),
                                margin);
                    }
                }
                current = n;
                usableUntil = until;
                c = n;
            }
            return c;
        }

        @Override
        public AwsCredentials resolveCredentials() {
            try {
                return fresh().toAws();
            } catch (IOException ioe) {
                // resolveCredentials cannot throw IOException; it stays the cause, so kernel's
                // cause-chain search still finds it, and a NotSignedInException within it.
                throw SdkClientException.create(
                        "Renewing the storage credentials of " + table.fullName() + " failed: "
                                + ioe.getMessage(), ioe);
            }
        }

        @Override
        public String toString() {
            return "VendingCredentials[" + table.fullName() + "]";
        }
    }

    /** One call into delta-kernel, whose failures {@link #kernel} translates. */
    @FunctionalInterface
    interface KernelCall<T> {

        T call() throws IOException;
    }

    /** One cached entry per table ID. */
    private final Map<String, ClientEntry> clients = new HashMap<>();

    DeltaTableReader(
            CredentialVendor aVendor,
            S3ClientFactory aClientFactory,
            Duration aRenewalMargin,
            Clock aClock) {
        vendor = Objects.requireNonNull(aVendor, "vendor");
        clientFactory = Objects.requireNonNull(aClientFactory, "clientFactory");
        renewalMargin = Objects.requireNonNull(aRenewalMargin, "renewalMargin");
        clock = Objects.requireNonNull(aClock, "clock");
    }

    /** The table's latest version. */
    public long resolveLatestVersion(TableInfo aTable) throws IOException {
        Engine engine = engineFor(aTable);
        // engineFor runs outside kernel, so a table that cannot be opened, or a failed vend,
        // propagates untranslated.
        return kernel(aTable, () -> snapshot(engine, aTable, null).getVersion());
    }

    /**
     * The version, size, row count and columns of a snapshot — the latest when {@code aVersion}
     * is {@code null}.
     */
    public DeltaSnapshotInfo snapshotInfo(TableInfo aTable, @Nullable Long aVersion)
            throws IOException {
        var s = describe(aTable, aVersion, null);
        return new DeltaSnapshotInfo(
                s.version(),
                s.dataBytes(),
                s.fileCount(),
                s.estimatedRows() < 0 ? null : s.estimatedRows(),
                columnsOf(s.schema()));
    }

    /**
     * One column per schema entry; a Delta type {@link DeltaTypeMapper} names no data type for
     * becomes an {@linkplain DeltaSnapshotInfo.Column#unshowable unshowable} one.
     */
    static List<DeltaSnapshotInfo.Column> columnsOf(StructType aSchema) {
        List<DeltaSnapshotInfo.Column> cols = new ArrayList<>();
        for (var f : aSchema.fields()) {
            // The Delta type's text is kept for both showable and unshowable columns.
            var text = DeltaTypeMapper.typeText(f.getDataType());
            try {
                cols.add(new DeltaSnapshotInfo.Column(f.getName(),
                        DeltaTypeMapper.typeOf(f.getDataType()), text));
            } catch (IOException unshowable) {
                // typeOf signals an unmapped type with an IOException; the fallback covers one
                // without a message.
                cols.add(DeltaSnapshotInfo.Column.unshowable(f.getName(), text, Objects
                        .requireNonNullElse(unshowable.getMessage(),
                                "The Delta type " + text + " cannot be shown.")));
            }
        }
        return cols;
    }

    /**
     * A table's snapshot at the given version — the latest when {@code null} — with the schema
     * narrowed to the named columns: what a reading needs to know before it streams a single row.
     */
    SnapshotSummary describe(TableInfo aTable, @Nullable Long aVersion,
            @Nullable List<String> aColumns) throws IOException {
        Engine engine = engineFor(aTable);
        return kernel(aTable, () -> {
            // Resolved inside the kernel call so that a missing table or unsupported features are
            // reported with the table's name.
            var snap = snapshot(engine, aTable, aVersion);
            return summarize(engine, snap,
                    readSchema(snap.getSchema(), aColumns, aTable));
        });
    }

    /**
     * The rows of one snapshot — at most {@code aLimit}, all when it is negative — each handed to
     * the {@link RowSink}, and their number returned.
     */
    long read(TableInfo aTable, SnapshotSummary aSummary, long aLimit, RowSink aSink)
            throws IOException {
        Engine engine = engineFor(aTable);
        return kernel(aTable, () -> {
            // The snapshot is resolved again at the summary's version, so the rows match the
            // summary's schema even if the table has moved on.
            var snap = snapshot(engine, aTable, aSummary.version());
            return readRows(engine, snap, aSummary.schema(), aLimit, aSink);
        });
    }

    private static long readRows(Engine aEngine, Snapshot aSnap, StructType aSchema, long aLimit,
            RowSink aSink) throws IOException {
        Scan scan = aSnap.getScanBuilder().withReadSchema(aSchema).build();
        // The data files are read with the physical schema; transformPhysicalData turns their
        // batches into logical ones.
        Row generalState = scan.getScanState(aEngine);
        StructType readSchema = ScanStateRow.getPhysicalDataReadSchema(generalState);
        List<String> names = aSchema.fieldNames();
        long read = 0;
        try (var files = scan.getScanFiles(aEngine)) {
            // The limit is checked at each level, so no further file is opened once it is reached.
            // A limit of 0 reads nothing; a negative one reads all.
            while (files.hasNext() && (aLimit < 0 || read < aLimit)) {
                var batch = files.next();
                try (var scanFiles = batch.getRows()) {
                    while (scanFiles.hasNext() && (aLimit < 0 || read < aLimit)) {
                        var scanFile = scanFiles.next();
                        // Each file is read on its own, so reading stops at a file boundary once
                        // the limit is met.
                        var fileStatus = InternalScanFileUtils.getAddFileStatus(scanFile);
                        try (
                                var phys = aEngine.getParquetHandler()
                                        .readParquetFiles(
                                                Utils.singletonCloseableIterator(fileStatus),
                                                readSchema, Optional.empty())
                                        .map(FileReadResult::getData);
                                var data = Scan.transformPhysicalData(aEngine, generalState,
                                        scanFile, phys);
                        ) {
                            // drain continues the running total, so the limit applies across
                            // files.
                            read = drain(data, aSchema, names, aLimit, read, aSink);
                        }
                    }
                }
            }
        }
        return read;
    }

    /**
     * Hands the selected rows of one file's batches to the sink, up to the limit, and returns the
     * count handed on so far in total.
     */
    private static long drain(CloseableIterator<FilteredColumnarBatch> aData, StructType aSchema,
            List<String> aNames, long aLimit, long aCount, RowSink aSink) throws IOException {
        long count = aCount;
        var n = aNames.size();
        // Resolved once per file rather than per value.
        var types = new DataType[n];
        for (int c = 0; c < n; c++) {
            types[c] = aSchema.at(c).getDataType();
        }
        while (aData.hasNext() && (aLimit < 0 || count < aLimit)) {
            var batch = aData.next();
            var filtered = batch.getData();
            var selection = batch.getSelectionVector().orElse(null);
            var vectors = new ColumnVector[n];
            for (int c = 0; c < n; c++) {
                vectors[c] = filtered.getColumnVector(c);
            }
            var rows = filtered.getSize();
            for (int r = 0; r < rows && (aLimit < 0 || count < aLimit); r++) {
                // Without a selection vector every row is selected; with one, only rows marked true.
                if (selection != null && (selection.isNullAt(r) || !selection.getBoolean(r))) {
                    continue;
                }
                var values = new Object[n];
                for (int c = 0; c < n; c++) {
                    // Values follow the read schema's order, which is the order the columns were
                    // requested in.
                    values[c] = DeltaTypeMapper.value(vectors[c], types[c], r, aNames.get(c));
                }
                aSink.accept(values);
                count++;
            }
        }
        return count;
    }

    private static SnapshotSummary summarize(Engine aEngine, Snapshot aSnap, StructType aSchema)
            throws IOException {
        Scan scan = aSnap.getScanBuilder().withReadSchema(aSchema).build();
        // A table with no live files yields zero files, zero bytes and a known row count of 0.
        long files = 0, bytes = 0, rows = 0;
        // One file's unknown count makes the table's count unknown.
        boolean known = true;
        // true asks kernel for the files' statistics, which numRecords reads. readRows does not
        // ask for them.
        try (var it = scan.getScanFiles(aEngine, true)) {
            while (it.hasNext()) {
                try (var scanFiles = it.next().getRows()) {
                    while (scanFiles.hasNext()) {
                        var scanFile = scanFiles.next();
                        files++;
                        bytes += InternalScanFileUtils.getAddFileStatus(scanFile).getSize();
                        var n = numRecords(scanFile);
                        if (n < 0) {
                            known = false;
                        } else {
                            // The statistics count the rows a deletion vector removes too.
                            var dv = InternalScanFileUtils.getDeletionVectorDescriptorFromRow(
                                    scanFile);
                            // A file whose stats say 1000 records, with a deletion vector of
                            // cardinality 40, adds 960 rows.
                            rows += n - (dv == null ? 0 : dv.getCardinality());
                        }
                    }
                }
            }
        }
        // -1 stands for an unknown row count; snapshotInfo turns it into null.
        return new SnapshotSummary(aSnap.getVersion(), aSchema, files, bytes, known ? rows : -1);
    }

    /**
     * The record count the statistics of one scan file assert as {@code numRecords}, or
     * {@code -1} when there are no usable statistics — no {@code stats} node, no count in it, or
     * one that does not fit in a long.
     */
    static long numRecords(Row aScanFile) {
        var add = aScanFile.getStruct(InternalScanFileUtils.ADD_FILE_ORDINAL);
        // The add struct may carry no stats column at all, or a null one.
        var idx = add.getSchema().indexOf("stats");
        if (idx < 0 || add.isNullAt(idx)) {
            return -1;
        }
        try {
            var node = HttpSupport.JSON.readTree(add.getString(idx)).get("numRecords");
            // A missing count, a non-numeric one, or a number outside the long range gives -1.
            // Unparseable JSON gives -1 through the catch.
            return node != null && node.canConvertToLong() ? node.asLong() : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * The schema to read: the named columns, matched case-insensitively, or the whole schema when
     * none are named.
     */
    static StructType readSchema(
            StructType aSchema, @Nullable List<String> aColumns, TableInfo aTable)
            throws IOException {
        // Null and an empty list both mean every column.
        if (aColumns == null || aColumns.isEmpty()) {
            return aSchema;
        }
        Map<String, StructField> byName = new HashMap<>();
        for (var f : aSchema.fields()) {
            // Fields whose names differ only in case leave the later one in the map.
            byName.put(f.getName().toLowerCase(Locale.ROOT), f);
        }
        List<StructField> selection = new ArrayList<>();
        for (var c : aColumns) {
            var f = byName.get(c.toLowerCase(Locale.ROOT));
            if (f == null) {
                throw new IOException("%s has no column '%s'; its columns are %s.".formatted(
                        aTable.fullName(), c, aSchema.fieldNames()));
            }
            // Duplicates are found after case folding, so "id" and "ID" count as the same request.
            if (selection.contains(f)) {
                throw new IOException("Column '" + c + "' is requested twice.");
            }
            selection.add(f);
        }
        // The read schema keeps the requested order, not the table's.
        return new StructType(selection);
    }

    private static Table table(Engine aEngine, TableInfo aTable) {
        // A null storage location throws NullPointerException. kernel rethrows it unchanged unless
        // an IOException is in its cause chain.
        return Table.forPath(aEngine, Objects.requireNonNull(aTable.storageLocation()));
    }

    /**
     * @param aVersion the version to read, or {@code null} for the latest.
     */
    private static Snapshot snapshot(Engine aEngine, TableInfo aTable, @Nullable Long aVersion)
            throws IOException {
        var t = table(aEngine, aTable);
        var snap = aVersion == null ? t.getLatestSnapshot(aEngine)
                : t.getSnapshotAsOfVersion(aEngine, aVersion);
        // Checked on every snapshot, a pinned version included, since reading the log alone cannot
        // tell the latest version of such a table.
        requireLogManaged(snap, aTable);
        return snap;
    }

    /**
     * Rejects catalog-managed tables (see {@link #CATALOG_MANAGED_FEATURES}), recognized by their
     * table features or their coordinated-commits table properties.
     */
    static void requireLogManaged(Snapshot aSnap, TableInfo aTable) throws IOException {
        String why = null;
        // Table features are checked before properties; the first match found is the one reported.
        for (var f : aSnap.getProtocol().getReaderAndWriterFeatures()) {
            if (CATALOG_MANAGED_FEATURES.contains(f)
                    || f.startsWith("coordinatedCommits")) {
                why = "table feature " + f;
                break;
            }
        }
        if (why == null) {
            for (var k : aSnap.getTableProperties().keySet()) {
                if (k.startsWith(COORDINATED_COMMITS_PREFIX)) {
                    why = "table property " + k;
                    break;
                }
            }
        }
        if (why != null) {
            throw new IOException(
                    ("%s is a catalog-managed Delta table (%s): its newest commits live in the"
                            + " catalog, not in the transaction log, so reading the log alone"
                            + " would show an older version as the latest. The data browser"
                            + " cannot open catalog-managed tables yet.").formatted(aTable.fullName(), why));
        }
    }

    /**
     * The engine for one table: on first use its credentials ({@link VendingCredentials}), S3
     * client and {@link Engine} are created and cached by table ID.
     *
     * @throws IOException a table that cannot be opened, or a failure to vend its credentials
     */
    synchronized Engine engineFor(TableInfo aTable) throws IOException {
        // Checked before the cache lookup, so a cached table whose reason is now set is refused
        // too.
        var reason = aTable.notOpenableReason();
        if (reason != null) {
            throw new IOException(reason);
        }
        // A table without an ID throws NullPointerException here, since the cache is keyed by it.
        String id = Objects.requireNonNull(aTable.tableId());
        ClientEntry e = clients.get(id);
        if (e != null) {
            // Renewing here brings a vend failure out as an IOException before kernel runs, rather
            // than as an SDK failure inside a read.
            e.credentials().fresh();
            return e.engine();
        }
        var provider = new VendingCredentials(aTable, vendor, renewalMargin, clock);
        // Vended before anything is cached, so a failed vend leaves no entry and the next call
        // tries afresh.
        provider.fresh();
        var client = clientFactory.create(provider);
        var engine = DefaultEngine.create(new S3FileIO(client));
        clients.put(id, new ClientEntry(provider, client, engine));
        return engine;
    }

    synchronized int cachedClientCount() {
        return clients.size();
    }

    /**
     * Closes the cached S3 clients.
     */
    @Override
    public synchronized void close() {
        // Only the S3 clients are closed. The cache is cleared, so a later engineFor builds
        // everything anew.
        for (var e : clients.values()) {
            e.client().close();
        }
        clients.clear();
    }

    /**
     * Runs a delta-kernel call, turning its failures into {@link IOException}s that name the
     * table; a {@link NotSignedInException} in the cause chain is thrown as it is.
     */
    static <T> T kernel(TableInfo aTable, KernelCall<T> aCall) throws IOException {
        try {
            return aCall.call();
        } catch (UnsupportedTableFeatureException utfe) {
            throw new IOException("%s uses Delta table features this reader does not support: %s."
                    .formatted(aTable.fullName(), utfe.getUnsupportedFeatures()), utfe);
        } catch (TableNotFoundException tnfe) {
            throw new IOException("No Delta table at the storage location of " + aTable.fullName()
                    + " (" + aTable.storageLocation() + ").", tnfe);
        } catch (UncheckedIOException uioe) {
            // A NotSignedInException is rethrown as it is, with the wrapper attached as
            // suppressed, so callers can recognize it.
            var nsie = notSignedIn(uioe);
            if (nsie != null) {
                nsie.addSuppressed(uioe);
                throw nsie;
            }
            throw new IOException("Reading " + aTable.fullName() + " failed: "
                    + Objects.requireNonNull(uioe.getCause()).getMessage(), uioe);
        } catch (KernelException ke) {
            var io = findIo(ke);
            throw io != null ? failed(aTable, io)
                    : new IOException(
                    "Reading " + aTable.fullName() + " failed: " + ke.getMessage(), ke);
        } catch (RuntimeException re) {
            var io = findIo(re);
            if (io != null) {
                throw failed(aTable, io);
            }
            throw re;
        }
    }

    /**
     * The failure to report for {@code aCause}: the {@link NotSignedInException} in its cause
     * chain, else an {@link IOException} naming the table.
     */
    private static IOException failed(TableInfo aTable, IOException aCause) {
        var nsie = notSignedIn(aCause);
        if (nsie != null) {
            return nsie;
        }
        return new IOException(
                "Reading " + aTable.fullName() + " failed: " + aCause.getMessage(), aCause);
    }

    /**
     * The first {@link NotSignedInException} among the first 16 links of the cause chain, or
     * {@code null}.
     */
    private static @Nullable NotSignedInException notSignedIn(Throwable aThrowable) {
        Throwable t = aThrowable;
        // The 16-link cap bounds the walk, even for a chain that loops back on itself.
        for (int depth = 0; t != null && depth < 16; t = t.getCause(), depth++) {
            if (t instanceof NotSignedInException nsie) {
                return nsie;
            }
        }
        return null;
    }

    /**
     * The first {@link IOException} among the first 16 links of the cause chain, or {@code null}.
     */
    private static @Nullable IOException findIo(Throwable aThrowable) {
        Throwable t = aThrowable;
        for (int depth = 0; t != null && depth < 16; t = t.getCause(), depth++) {
            if (t instanceof IOException io) {
                return io;
            }
        }
        return null;
    }
}
