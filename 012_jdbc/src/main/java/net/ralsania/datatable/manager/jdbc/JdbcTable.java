package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;

import org.jspecify.annotations.Nullable;

/**
 * Snapshot bound shape of one table or view, including its paging strategy.
 *
 * <p>Keyset paging needs key columns or a dialect row identity; otherwise paging runs by offset.</p>
 */
public final class JdbcTable {

	/** Metadata entry holding the snapshot description. */
	public static final String META_SNAPSHOT = "jdbc.snapshot";

	/** Metadata entry holding the paging strategy, "keyset" or "offset". */
	public static final String META_PAGING = "jdbc.paging";

	/** Metadata entry holding the dialect key. */
	public static final String META_DIALECT = "jdbc.dialect";

	private final JdbcUri uri;
	private final String schema;
	private final String name;
	private final boolean view;
	private final @Nullable String comment;
	private final List<JdbcColumn> columns;
	private final Map<String, JdbcColumn> byName = new HashMap<>();
	private final List<String> keyColumns;
	private final boolean userKey;
	private final boolean userKeyVerified;
	private final @Nullable String rowIdColumn;
	private final Snapshot snapshot;
	private final @Nullable SnapshotPin pin;
	private final long estimatedRows;
	private final String fromClause;
	private final DataTableMeta baseMeta;
	private final DataTableMeta offsetMeta;
	/**
	 * Empty until a caller starts a count through totalCountHolder(). The future is then shared by
	 * everyone using this table.
	 */
	private final AtomicReference<@Nullable CompletableFuture<Long>> totalCount = new AtomicReference<>();

	/** Ctor without estimated row count. */
	public JdbcTable(JdbcUri aUri, SqlDialect aDialect, boolean aView, @Nullable String aComment,
			List<JdbcColumn> aColumns, List<String> aKeyColumns, @Nullable String aRowIdColumn,
			Snapshot aSnapshot) {
		// -1 marks the estimate as unknown.
		this(aUri, aDialect, aView, aComment, aColumns, aKeyColumns, aRowIdColumn, aSnapshot, -1L);
	}

	/** Ctor with estimated row count. */
	public JdbcTable(JdbcUri aUri, SqlDialect aDialect, boolean aView, @Nullable String aComment,
			List<JdbcColumn> aColumns, List<String> aKeyColumns, @Nullable String aRowIdColumn,
			Snapshot aSnapshot, long aEstimatedRows) {
		// No user key and no stale user key.
		this(aUri, aDialect, aView, aComment, aColumns, aKeyColumns, false, aRowIdColumn, aSnapshot, aEstimatedRows, null);
	}

	/** Ctor with a user chosen key. */
	public JdbcTable(JdbcUri aUri, SqlDialect aDialect, boolean aView, @Nullable String aComment,
			List<JdbcColumn> aColumns, List<String> aKeyColumns, boolean aUserKey, @Nullable String aRowIdColumn,
			Snapshot aSnapshot, long aEstimatedRows, @Nullable String aStaleUserKey) {
		this(aUri, aDialect, aView, aComment, aColumns, aKeyColumns, aUserKey, false, aRowIdColumn, aSnapshot, aEstimatedRows, aStaleUserKey);
	}

	/** Ctor with a user chosen key and whether it was verified. */
	public JdbcTable(JdbcUri aUri, SqlDialect aDialect, boolean aView, @Nullable String aComment,
			List<JdbcColumn> aColumns, List<String> aKeyColumns, boolean aUserKey, boolean aUserKeyVerified,
			@Nullable String aRowIdColumn, Snapshot aSnapshot, long aEstimatedRows, @Nullable String aStaleUserKey) {
		// A snapshot with a pinned value gets a new SnapshotPin. Without one the table has no pin,
		// and every reader sees the shared snapshot.
		this(aUri, aDialect, aView, aComment, aColumns, aKeyColumns, aUserKey, aUserKeyVerified, aRowIdColumn, aSnapshot, aEstimatedRows, aStaleUserKey,
				aSnapshot.pinned() == null ? null : new SnapshotPin(Objects.requireNonNull(aSnapshot.pinned()), null));
	}

	/** Ctor using an already opened snapshot pin. */
	JdbcTable(JdbcUri aUri, SqlDialect aDialect, boolean aView, @Nullable String aComment,
			List<JdbcColumn> aColumns, List<String> aKeyColumns, boolean aUserKey, boolean aUserKeyVerified,
			@Nullable String aRowIdColumn, Snapshot aSnapshot, long aEstimatedRows, @Nullable String aStaleUserKey,
			@Nullable SnapshotPin aPin) {
		this.pin = aPin;
		this.estimatedRows = aEstimatedRows;
		// A user key needs at least one key column
		this.userKey = aUserKey && !aKeyColumns.isEmpty();
		// Verification only counts for a user key, so without one this stays false.
		this.userKeyVerified = this.userKey && aUserKeyVerified;
		uri = aUri;
		schema = aUri.schema();
		// Throws NullPointerException for a URI that names no table.
		name = Objects.requireNonNull(aUri.table(), "a member URI is required");
		view = aView;
		comment = aComment;
		columns = List.copyOf(aColumns);
		for (var c : columns) {
			byName.put(c.name(), c);
			// putIfAbsent lets an exact name always win over an upper-case alias, whichever comes
			// first. For columns "Id" and "id", the alias "ID" maps to the first of them.
			byName.putIfAbsent(c.name().toUpperCase(Locale.ROOT), c);
		}
		keyColumns = List.copyOf(aKeyColumns);
		// The row identity is used only when there are no key columns
		rowIdColumn = aKeyColumns.isEmpty() ? aRowIdColumn : null;
		snapshot = aSnapshot;
		var clause = aDialect.snapshotClause(aSnapshot);
		// The snapshot clause is appended after one space, and only when the dialect returns a
		// non-empty clause.
		fromClause = aDialect.tableName(schema, name) + (clause.isEmpty() ? "" : " " + clause);
		var cms = columns.stream().map(JdbcColumn::toColumnMeta).toArray(DataTableColumnMeta[]::new);
		// Built after keyColumns, rowIdColumn and userKey are set, because buildMeta and
		// isKeysetCapable read those fields.
		baseMeta = buildMeta(aUri, aComment, cms, aSnapshot, aDialect, aStaleUserKey, isKeysetCapable());
		// Offset variant, handed out when paging by offset
		offsetMeta = isKeysetCapable() ? buildMeta(aUri, aComment, cms, aSnapshot, aDialect, aStaleUserKey, false) : baseMeta;
	}

	private DataTableMeta buildMeta(JdbcUri aUri, @Nullable String aComment, DataTableColumnMeta[] aColumns,
			Snapshot aSnapshot, SqlDialect aDialect, @Nullable String aStaleUserKey, boolean aKeyset) {
		var mb = DataTableMeta.builder()
				.name(name)
				.label(aComment)
				// Unknown here
				.rowCount(-1L)
				.totalRowCount(-1L)
				.columns(aColumns)
				.columnNameCaseSensitive(false)
				.tableURI(aUri.toUri())
				.addMetaData(META_SNAPSHOT, aSnapshot.describe())
				.addMetaData(META_PAGING, aKeyset ? "keyset" : "offset")
				.addMetaData(META_DIALECT, aDialect.key());
		// Key columns are published only when there are some.
		if (!keyColumns.isEmpty()) {
			mb.addMetaData("jdbc.keyColumns", keyColumns);
		}
		if (userKey) {
			mb.addMetaData("jdbc.userKeyVerified", userKeyVerified);
		}
		if (aStaleUserKey != null) {
			mb.addMetaData("jdbc.staleUserKey", aStaleUserKey);
		}
		return mb.build();
	}

	/** The estimated row count, or -1 when unknown. */
	public long getEstimatedRows() {
		return estimatedRows;
	}

	/** The best known row count: the cached total count if finished, else the estimate. */
	long knownRows() {
		var f = totalCount.get();
		// Only a normally completed future is used, so join() cannot throw here. Otherwise the
		// estimate is returned, which may be -1.
		if (f != null && f.isDone() && !f.isCompletedExceptionally() && !f.isCancelled()) {
			return f.join();
		}
		return estimatedRows;
	}

	public JdbcUri getUri() {
		return uri;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public boolean isView() {
		return view;
	}

	public @Nullable String getComment() {
		return comment;
	}

	public List<JdbcColumn> getColumns() {
		return columns;
	}

	/** The column matching a name, probing exact, upper case and a case insensitive walk, or <code>null</code>. */
	public @Nullable JdbcColumn findColumn(String aName) {
		// Probe order is exact name, then upper case, then a linear case-insensitive scan.
		var c = byName.get(aName);
		if (c == null) {
			c = byName.get(aName.toUpperCase(Locale.ROOT));
		}
		if (c == null) {
			for (var jc : columns) {
				if (jc.name().equalsIgnoreCase(aName)) {
					return jc;
				}
			}
		}
		return c;
	}

	/** The paging key columns. */
	public List<String> getKeyColumns() {
		return keyColumns;
	}

	/** Whether the key columns were chosen by the user. */
	public boolean hasUserKey() {
		return userKey;
	}

	/** Whether the user key was verified. */
	public boolean isUserKeyVerified() {
		return userKeyVerified;
	}

	/** The dialect row identity column, non <code>null</code> only when there are no key columns. */
	public @Nullable String getRowIdColumn() {
		return rowIdColumn;
	}

	/** Keyset paging available via key columns or dialect row identity. */
	public boolean isKeysetCapable() {
		return !keyColumns.isEmpty() || rowIdColumn != null;
	}

	public Snapshot getSnapshot() {
		return snapshot;
	}

	/**
	 * Without a pin every reader shares one snapshot. With a pin each reader gets its own pinned
	 * value and should later be handed to releaseReader.
	 */
	Snapshot snapshotFor(SnapshotPin.Reader aReader) throws IOException {
		if (pin == null) {
			return snapshot;
		}
		// Kind, token and note are kept; only the pinned value is specific to the reader.
		return new Snapshot(snapshot.kind(), snapshot.token(), pin.forReader(aReader), snapshot.note());
	}

	void releaseReader(SnapshotPin.Reader aReader) {
		if (pin != null) {
			pin.release(aReader);
		}
	}

	@Nullable SnapshotPin pin() {
		return pin;
	}

	/** The FROM clause incl. snapshot clause, reused for page and count statements. */
	public String getFromClause() {
		return fromClause;
	}

	DataTableMeta getBaseMeta(boolean aKeyset) {
		// For a table that cannot page by keyset, offsetMeta is the same object as baseMeta.
		return aKeyset ? baseMeta : offsetMeta;
	}

	AtomicReference<@Nullable CompletableFuture<Long>> totalCountHolder() {
		return totalCount;
	}

}
