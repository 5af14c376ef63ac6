package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.jspecify.annotations.Nullable;

/**
 * Dialect for MySQL and MariaDB, backtick quoting, {@code information_schema} metadata.
 */
public class MySqlDialect extends SqlDialect {

  public static final String MYSQL = "mysql";
  public static final String MARIADB = "mariadb";

  /** Catalogue schemas left out of the schema list. */
  private static final Set<String> SYSTEM_SCHEMAS =
      Set.of(MYSQL, "information_schema", "performance_schema", "sys");

  /** InnoDB's limit on one index entry's key, in bytes. */
  static final int MAX_INDEX_KEY_BYTES = 3072;

  /** The most bytes one character takes in utf8mb4. */
  private static final int MAX_CHAR_BYTES = 4;

  private final String key;

  /**
   * The key picks the branch: only "mariadb" takes the MariaDB paths and only "mysql" gets a
   * cursor in cursorKind, so any other key acts as MySQL everywhere else.
   */
  public MySqlDialect(String aKey) {
    key = aKey;
  }

  @Override
  public String key() {
    return key;
  }

  @Override
  public String displayName() {
    return MARIADB.equals(key) ? "MariaDB" : "MySQL";
  }

  @Override
  public String quote(final String aIdentifier) {
    return "`" + aIdentifier.replace("`", "``") + "`";
  }

  /**
   * {@inheritDoc}
   * <p>MySQL can store the zero date {@code 0000-00-00} in DATE / DATETIME columns;
   * {@code NULLIF(col, 0)} turns it into {@code NULL}, so it compares as a missing value.</p>
   */
  @Override
  public String columnValue(final JdbcColumn aColumn) {
    String q = quote(aColumn.name());
    return aColumn.kind() == ColumnKind.DATE || aColumn.kind() == ColumnKind.DATETIME
        ? "NULLIF(" + q + ", 0)" : q;
  }

  /**
   * {@inheritDoc}
   * <p>MySQL compares strings by a collation, which can treat different byte strings as the
   * same value; the binary cast keeps them apart.</p>
   */
  @Override
  public @Nullable String binaryTieBreak(final JdbcColumn aColumn) {
    return aColumn.kind() == ColumnKind.STRING ? "CAST(" + quote(aColumn.name()) + " AS BINARY)" : null;
  }

  /**
   * {@inheritDoc}
   * <p>MySQL can back the key by a functional index, but only where it can build one: the key
   * must fit InnoDB's index length limit, and a {@code TEXT / BLOB} operand cannot be indexed at
   * all. The advice then names the expressions, because an ordinary index on the same columns
   * cannot serve a key ordered by them. MariaDB cannot index an expression, so its advice says so
   * instead.</p>
   */
  @Override
  public String userKeyIndexAdvice(
      final String aSchema, final String aTable, final List<JdbcColumn> aKey) {
    List<String> text = new ArrayList<>();
    List<String> dates = new ArrayList<>();
    List<String> parts = new ArrayList<>();
    for (JdbcColumn c : aKey) {
      String bin = binaryTieBreak(c);
      String value = columnValue(c);
      if (bin != null) {
        text.add(c.name());
        parts.add("(" + bin + ")");
      } else if (!value.equals(quote(c.name()))) {
        dates.add(c.name());
        parts.add("(" + value + ")");
      } else {
        parts.add(value);
      }
    }
    // With only plain columns, an ordinary index on the columns serves the key.
    if (text.isEmpty() && dates.isEmpty()) {
      return super.userKeyIndexAdvice(aSchema, aTable, aKey);
    }
    StringBuilder sb = new StringBuilder(" The key compares ");
    if (!text.isEmpty()) {
      sb.append("its text ").append(text.size() == 1 ? "column " : "columns ")
          .append(String.join(", ", text))
          .append(
              " by the bytes, CAST(\u2026 AS BINARY), so that values the collation calls equal stay apart");
    }
    if (!dates.isEmpty()) {
      sb.append(
              text.isEmpty() ? "its date " : " and its date ")
          .append(dates.size() == 1 ? "column " : "columns ")
          .append(String.join(", ", dates))
          .append(" through NULLIF(\u2026, 0), so that a zero date is missing");
    }
    sb.append(": an ordinary index on the columns cannot serve that order.");
    // MariaDB is settled before the width and TEXT checks, which only matter where a functional
    // index exists.
    if (MARIADB.equals(key)) {
      sb.append(" MariaDB cannot index an expression, so no index can serve this key.");
      return sb.toString();
    }
    String unbuildable = functionalIndexRefusal(aKey);
    if (unbuildable != null) {
      sb.append(unbuildable);
      return sb.toString();
    }
    // Functional key parts need their own parentheses while plain columns do not, e.g. ADD INDEX
    // ((CAST(`name` AS BINARY)), `id`).
    sb.append(" An index with functional key parts on the same expressions can: ALTER TABLE ")
        .append(tableName(aSchema, aTable))
        .append(" ADD INDEX (")
        .append(String.join(", ", parts))
        .append(").");
    return sb.toString();
  }

  /**
   * The reason no index can serve the key, or {@code null} when a functional index would be built.
   * <p>Two things stand in its way: a {@code TEXT / BLOB} operand under the {@code CAST}, which
   * MySQL cannot index at all, and a combined key width above InnoDB's 3072-byte limit, which it
   * refuses to build. The width is the sum of the single expressions: up to four bytes per
   * character of a text column, 32 bytes for a decimal and 8 for any other column.</p>
   */
  static @Nullable String functionalIndexRefusal(final List<JdbcColumn> aKey) {
    // Long, because a text column capped at Integer.MAX_VALUE characters times four bytes
    // overflows an int.
    long bytes = 0;
    List<String> wide = new ArrayList<>();
    for (JdbcColumn c : aKey) {
      if (c.kind() == ColumnKind.STRING) {
        // A TEXT operand refuses the index outright, before any width is summed, even if later
        // columns would also be too wide.
        if (isTextType(c.typeName())) {
          return " MySQL cannot build an index on that expression of the "
              + c.typeName().toUpperCase(Locale.ROOT) + " column " + c.name()
              + " (a BLOB), so no index can serve this key.";
        }
        // Unknown or negative precision counts as zero bytes and the column is not named as wide;
        // VARCHAR(255) adds 1020 bytes, VARCHAR(800) adds 3200.
        long b = Math.max(0, c.precision()) * (long) MAX_CHAR_BYTES;
        bytes += b;
        if (b > 0) {
          wide.add(c.name());
        }
      } else {
        bytes += c.kind() == ColumnKind.DECIMAL ? 32 : 8;
      }
    }
    // For example VARCHAR(700) plus an integer gives 2800 + 8 = 2808 bytes and passes;
    // VARCHAR(768) plus an integer gives 3072 + 8 = 3080 bytes and is refused.
    if (bytes > MAX_INDEX_KEY_BYTES) {
      return " An index on these expressions would take up to " + bytes + " bytes per entry (the text "
          + (wide.size() == 1 ? "column " : "columns ") + String.join(", ", wide)
          + " at up to " + MAX_CHAR_BYTES + " bytes per character), more than InnoDB's "
          + MAX_INDEX_KEY_BYTES + "-byte limit, so MySQL cannot build it and no index can serve this key.";
    }
    return null;
  }

  private static boolean isTextType(final String aTypeName) {
    String t = aTypeName.toUpperCase(Locale.ROOT);
    // A prefix match, so a type name with more after the base name still counts; TINYTEXT needs
    // its own test because it does not start with TEXT.
    return t.startsWith("TINYTEXT") || t.startsWith("TEXT") || t.startsWith("MEDIUMTEXT") || t.startsWith("LONGTEXT");
  }

  @Override
  public boolean unsortedOrderStable() {
    return true;
  }

  /**
   * {@inheritDoc}
   * <p>Reads the estimate in {@code information_schema.TABLES.TABLE_ROWS}; a missing row or
   * {@code NULL} is {@code -1}.</p>
   */
  @Override
  public long estimateRowCount(
      final Connection aConnection, final String aSchema, final String aTable, final boolean aView) throws SQLException {
    if (aView) {
      // Views are not counted; the caller gets the unknown value without a query.
      return -1;
    }
    try (PreparedStatement ps = aConnection.prepareStatement(
        "SELECT TABLE_ROWS FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
      ps.setString(1, aSchema);
      ps.setString(2, aTable);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return -1;
        }
        long n = rs.getLong(1);
        // getLong reads NULL as 0, so wasNull tells an unknown count from an empty table.
        return rs.wasNull() ? -1 : n;
      }
    }
  }

  /** MySQL pages with {@code LIMIT ... OFFSET ...}; an unbounded limit borrows the unsigned maximum. */
  @Override
  public void appendPaging(final StringBuilder aSql, final long aOffset, final long aLimit) {
    if (aLimit >= 0) {
      aSql.append(" LIMIT ").append(aLimit);
      if (aOffset > 0) {
        aSql.append(" OFFSET ").append(aOffset);
      }
    } else if (aOffset > 0) {
      // MySQL has no OFFSET without LIMIT, so an unbounded limit uses the largest unsigned 64-bit
      // row count; with a negative limit and no offset nothing is appended.
      aSql.append(" LIMIT 18446744073709551615 OFFSET ").append(aOffset);
    }
  }

  /** Adds no NULLS clause; MySQL's own NULL order is kept. */
  @Override
  public String nullsOrder(final boolean aAscending) {
    return "";
  }

  @Override
  public String regexPredicate(final String aSubject) {
    return aSubject + " REGEXP ?";
  }

  @Override
  public int maxInListSize() {
    return 10000;
  }

  /**
   * {@inheritDoc}
   * <p>Days since 1960-01-01 for dates, seconds since 1960-01-01 for DATETIMEs and seconds of
   * the day for times.</p>
   */
  @Override
  public @Nullable String numericValue(final JdbcColumn aColumn, final String aQuoted) {
    return switch (aColumn.kind()) {
      case DATE -> "DATEDIFF(" + aQuoted + ", DATE '1960-01-01')";
      // The 1000000E0 literal is a double, so the division keeps the fraction: 1960-01-02
      // 00:00:01.5 gives 86401.5.
      case DATETIME -> "(TIMESTAMPDIFF(MICROSECOND, TIMESTAMP '1960-01-01 00:00:00', " + aQuoted
          + ") / 1000000E0)";
      // 01:00:00.25 gives 3600 + 250000 / 1000000 = 3600.25.
      case TIME -> "(TIME_TO_SEC(" + aQuoted + ") + MICROSECOND(" + aQuoted + ") / 1000000E0)";
      default -> aQuoted;
    };
  }

  @Override
  public String doubleParameter() {
    return "CAST(? AS DOUBLE)";
  }

  @Override
  public String doubleType() {
    return "DOUBLE";
  }

  // ---- connection / streaming ------------------------------------------------------------

  /**
   * {@inheritDoc}
   * <p>MySQL Connector / J gets {@code zeroDateTimeBehavior=CONVERT_TO_NULL}, so zero dates read
   * as {@code null}, {@code databaseTerm=SCHEMA} and {@code useCursorFetch=true}. MariaDB gets
   * none.</p>
   */
  @Override
  public Map<String, String> defaultDriverProperties() {
    if (MARIADB.equals(key)) {
      return Map.of();
    }
    // useCursorFetch lets Connector / J fetch a positive fetch size through a server cursor;
    // databaseTerm=SCHEMA makes its metadata call databases schemas.
    return Map.of("zeroDateTimeBehavior", "CONVERT_TO_NULL", "databaseTerm", "SCHEMA",
        "useCursorFetch", "true");
  }

  /** Runs each session in UTC. */
  @Override
  public List<String> sessionInit(final DatabaseProfile aProfile) {
    // A fixed UTC session zone keeps date and time values independent of the server's zone.
    return List.of("SET time_zone = '+00:00'");
  }

  /**
   * {@inheritDoc}
   * <p>Fetches the rows 2000 at a time.</p>
   */
  @Override
  public void prepareStreaming(final Statement aStatement) throws SQLException {
    aStatement.setFetchSize(2000);
  }

  /**
   * {@inheritDoc}
   * <p>Only the MySQL dialect on MySQL Connector / J gets a cursor: windowed on a pinned
   * connection, streaming otherwise. MariaDB and any other driver get none.</p>
   */
  @Override
  public CursorKind cursorKind(final Connection aConnection, final boolean aPinned) throws SQLException {
    if (!MYSQL.equals(key)) {
      return CursorKind.NONE;
    }
    // Only the driver name tells MySQL Connector / J from other drivers.
    String driver = aConnection.getMetaData().getDriverName();
    // A null driver name is treated as another driver.
    if (driver == null || !driver.startsWith("MySQL")) {
      return CursorKind.NONE;
    }
    return aPinned ? CursorKind.WINDOWED : CursorKind.STREAMING;
  }

  /**
   * {@inheritDoc}
   * <p>{@code Integer.MIN_VALUE} is Connector / J's row-by-row streaming switch; a windowed
   * cursor fetches one page of rows at a time.</p>
   */
  @Override
  public void prepareCursor(final Statement aStatement, final int aPageRows, final CursorKind aKind)
      throws SQLException {
    if (aKind == CursorKind.STREAMING) {
      aStatement.setFetchSize(Integer.MIN_VALUE);
    } else {
      // A zero or negative page size still asks for at least one row per fetch.
      aStatement.setFetchSize(Math.max(1, aPageRows));
    }
  }

  /** The server's id for the connection ({@code CONNECTION_ID()}), the target of
   *  {@code KILL QUERY}; {@code -1} when the query returns no row. */
  @Override
  public long serverSessionId(final Connection aConnection) throws SQLException {
    try (Statement st = aConnection.createStatement();
        ResultSet rs = st.executeQuery("SELECT CONNECTION_ID()")) {
      // Callers treat only ids above 0 as known, so -1 never reaches KILL QUERY.
      return rs.next() ? rs.getLong(1) : -1;
    }
  }

  /**
   * {@inheritDoc}
   * <p>A stream without a lease, or a cancelled one, just closes its statement. Otherwise a
   * healthy stream with an unsorted plan and a known server session has its query killed before
   * the statement closes; in every other case the leased connection is aborted.</p>
   */
  @Override
  public void closeStreaming(final OpenStream aStream) throws SQLException {
    ConnectionPool.Lease lease = aStream.lease();
    PlanShape plan = aStream.plan();
    if (lease == null || aStream.cancelled()) {
      aStream.statement().close();
      return;
    }
    // Only a healthy, non-sorting stream with a known session id and a kill that went through
    // keeps its connection; a failed stream, a sorting or unknown plan, an id of -1 or 0, or a
    // failed kill all reach abort.
    if (!aStream.failed() && plan != null && !plan.sorts() && aStream.serverSessionId() > 0
        && killQuery(lease.pool(), aStream.serverSessionId())) {
      aStream.statement().close();
      return;
    }
    lease.abort();
  }

  @Override
  public void cancelStreaming(final OpenStream aStream) throws SQLException {
    ConnectionPool.Lease lease = aStream.lease();
    if (lease == null) {
      // No leased connection: cancel the statement directly.
      aStream.statement().cancel();
      return;
    }
    if (aStream.serverSessionId() > 0 && killQuery(lease.pool(), aStream.serverSessionId())) {
      return;
    }
    // The query could not be killed, so the connection is given up.
    lease.abort();
  }

  /**
   * Sends {@code KILL QUERY <id>} over an idle connection of the same pool; {@code false} when
   * no connection is idle or the kill fails.
   */
  private static boolean killQuery(final ConnectionPool aPool, final long aConnectionId) {
    // The kill has to travel on a second connection because the streaming one is busy with its
    // query; no idle connection means no kill.
    try (ConnectionPool.Lease killer = aPool.tryIdleLease()) {
      if (killer == null) {
        return false;
      }
      killer.run(c -> {
        try (Statement st = c.createStatement()) {
          st.execute("KILL QUERY " + aConnectionId);
        }
        return Boolean.TRUE;
      });
      // True means KILL QUERY was sent, whether or not the query was still running.
      return true;
    } catch (SQLException | IOException e) {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   * <p>Reads the classic EXPLAIN rows: the plan sorts when any row says {@code Using filesort},
   * and scans everything when the first row's access type is {@code ALL}. No rows give no
   * plan.</p>
   */
  @Override
  public Optional<PlanShape> explain(
      final Connection aConnection, final Sql aSql, final int aTimeoutSeconds, final Consumer<Statement> aRunning)
      throws SQLException {
    List<String[]> rows = new ArrayList<>();
    // MariaDB's EXPLAIN takes no FORMAT option; on MySQL FORMAT=TRADITIONAL asks for the tabular
    // output with the type and Extra columns read below.
    String explain = MARIADB.equals(key) ? "EXPLAIN " : "EXPLAIN FORMAT=TRADITIONAL ";
    try (PreparedStatement ps = aConnection.prepareStatement(explain + aSql.text())) {
      // The caller gets the statement before it runs, so it can reach it while the EXPLAIN
      // executes.
      aRunning.accept(ps);
      if (aTimeoutSeconds > 0) {
        ps.setQueryTimeout(aTimeoutSeconds);
      }
      bindAll(ps, aSql.binds());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String type = rs.getString("type");
          String extra = rs.getString("Extra");
          // NULL cells become empty strings so the checks below never meet null.
          rows.add(new String[]{type == null ? "" : type, extra == null ? "" : extra});
        }
      }
    }
    if (rows.isEmpty()) {
      return Optional.empty();
    }
    boolean sorts = rows.stream().anyMatch(r -> r[1].contains("Using filesort"));
    boolean scansAll = "ALL".equalsIgnoreCase(rows.get(0)[0]);
    return Optional.of(new PlanShape(sorts, scansAll));
  }

  @Override
  public boolean isSystemSchema(final String aSchema) {
    // Lower-cased first, so the system schemas match in any case.
    return SYSTEM_SCHEMAS.contains(aSchema.toLowerCase(Locale.ROOT));
  }

  @Override
  public List<String> listSchemas(final Connection aConnection) throws SQLException {
    List<String> res = new ArrayList<>();
    try (Statement st = aConnection.createStatement();
        ResultSet rs = st.executeQuery("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA ORDER BY SCHEMA_NAME")) {
      while (rs.next()) {
        String s = rs.getString(1);
        if (s != null && !isSystemSchema(s)) {
          res.add(s);
        }
      }
    }
    return res;
  }

  @Override
  public List<TableEntry> listTables(final Connection aConnection, final String aSchema) throws SQLException {
    List<TableEntry> res = new ArrayList<>();
    String sql = "SELECT TABLE_NAME, TABLE_TYPE, TABLE_COMMENT FROM information_schema.TABLES "
        + "WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME";
    try (PreparedStatement ps = aConnection.prepareStatement(sql)) {
      ps.setString(1, aSchema);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String type = rs.getString(2);
          // Any type containing SYSTEM, such as SYSTEM VIEW, is left out.
          if (type != null && type.toUpperCase(Locale.ROOT).contains("SYSTEM")) {
            continue;
          }
          // TABLE_COMMENT holds the literal "VIEW" on views; it is dropped.
          boolean view = type != null && type.toUpperCase(Locale.ROOT).contains("VIEW");
          String comment = blankToNull(rs.getString(3));
          if (view && "VIEW".equalsIgnoreCase(comment)) {
            comment = null;
          }
          res.add(new TableEntry(rs.getString(1), view, comment));
        }
      }
    }
    return res;
  }

  @Override
  public List<JdbcColumn> readColumns(final Connection aConnection, final String aSchema, final String aTable)
      throws SQLException {
    List<JdbcColumn> res = new ArrayList<>();
    String sql = "SELECT COLUMN_NAME, DATA_TYPE, COLUMN_TYPE, CHARACTER_MAXIMUM_LENGTH, "
        + "NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE, COLUMN_COMMENT "
        + "FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
    try (PreparedStatement ps = aConnection.prepareStatement(sql)) {
      ps.setString(1, aSchema);
      ps.setString(2, aTable);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String name = rs.getString(1);
          // classifyMySql matches lower-case type names.
          String dataType = rs.getString(2).toLowerCase(Locale.ROOT);
          String columnType = rs.getString(3).toLowerCase(Locale.ROOT);
          long charLen = rs.getLong(4);
          int precision = rs.getInt(5);
          int scale = rs.getInt(6);
          boolean nullable = "YES".equalsIgnoreCase(rs.getString(7));
          String comment = blankToNull(rs.getString(8));
          ColumnKind kind = classifyMySql(dataType, columnType, precision, scale);
          // A text column's size is its length in characters, capped to an int.
          int size = kind == ColumnKind.STRING ? (int) Math.min(Integer.MAX_VALUE, charLen) : precision;
          res.add(new JdbcColumn(res.size(), name, comment, jdbcType(kind),
              columnType.toUpperCase(Locale.ROOT), size, scale, nullable, kind, false));
        }
      }
    }
    return res;
  }

  /**
   * Classifies a MySQL column, unsigned 64 bit integers count as {@link ColumnKind#DECIMAL}
   * because they overflow signed 64 bit fetches.
   */
  static ColumnKind classifyMySql(
      final String aDataType, final String aColumnType, final int aPrecision, final int aScale) {
    return switch (aDataType) {
      case "char", "varchar", "tinytext", "text", "mediumtext", "longtext", "enum", "set" ->
          ColumnKind.STRING;
      case "tinyint", "smallint", "mediumint", "int", "integer", "year" -> ColumnKind.LONG;
      // An unsigned BIGINT reaches 2^64 - 1, past Long.MAX_VALUE.
      case "bigint" -> aColumnType.contains("unsigned") ? ColumnKind.DECIMAL : ColumnKind.LONG;
      case "float", "double", "real" -> ColumnKind.DOUBLE;
      // Up to 18 digits with no scale always fits a long: 999,999,999,999,999,999 is below
      // Long.MAX_VALUE, while 19 digits may not.
      case "decimal", "numeric" ->
          aScale == 0 && aPrecision > 0 && aPrecision <= 18 ? ColumnKind.LONG : ColumnKind.DECIMAL;
      case "date" -> ColumnKind.DATE;
      case "datetime", "timestamp" -> ColumnKind.DATETIME;
      case "time" -> ColumnKind.TIME;
      // Only a single bit reads as a boolean; wider BIT columns are unsupported.
      case "bit" -> "bit(1)".equals(aColumnType) ? ColumnKind.BOOLEAN : ColumnKind.UNSUPPORTED;
      default -> ColumnKind.UNSUPPORTED;
    };
  }

  private static int jdbcType(final ColumnKind aKind) {
    return switch (aKind) {
      case STRING -> java.sql.Types.VARCHAR;
      case LONG -> java.sql.Types.BIGINT;
      case DOUBLE -> java.sql.Types.DOUBLE;
      case DECIMAL -> java.sql.Types.DECIMAL;
      case BOOLEAN -> java.sql.Types.BOOLEAN;
      case DATE -> java.sql.Types.DATE;
      case DATETIME -> java.sql.Types.TIMESTAMP;
      case TIME -> java.sql.Types.TIME;
      case UNSUPPORTED -> java.sql.Types.OTHER;
    };
  }

  /** PRIMARY KEY, else the unique index with the narrowest NOT NULL key. */
  @Override
  public List<String> findEnforcedUniqueKey(
      final Connection aConnection, final String aSchema, final String aTable, final List<JdbcColumn> aColumns,
      final boolean aView) throws SQLException {
    if (aView) {
      return List.of();
    }
    Map<String, Map<Integer, String>> keys = new LinkedHashMap<>();
    // A functional key part has no column name; such an index is left out.
    Set<String> functional = new HashSet<>();
    String sql = "SELECT INDEX_NAME, SEQ_IN_INDEX, COLUMN_NAME FROM information_schema.STATISTICS "
        + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND NON_UNIQUE = 0 ORDER BY INDEX_NAME, SEQ_IN_INDEX";
    try (PreparedStatement ps = aConnection.prepareStatement(sql)) {
      ps.setString(1, aSchema);
      ps.setString(2, aTable);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String idx = rs.getString(1);
          String col = rs.getString(3);
          if (col == null) {
            functional.add(idx);
          } else {
            // The TreeMap keeps key parts in SEQ_IN_INDEX order; the LinkedHashMap keeps the
            // indexes in name order.
            keys.computeIfAbsent(idx, k -> new TreeMap<>()).put(rs.getInt(2), col);
          }
        }
      }
    }
    // Removed after the loop, because a functional part can follow named parts of the same index.
    keys.keySet().removeAll(functional);
    // MySQL names the primary key index PRIMARY; it wins over every other unique index.
    Map<Integer, String> primary = keys.get("PRIMARY");
    if (primary != null) {
      return List.copyOf(primary.values());
    }
    return narrowestNotNull(keys.values(), aColumns);
  }

  @Override
  public Snapshot openSnapshot(
      final ConnectionPool aPool, final DatabaseProfile aProfile, final String aSchema, final String aTable,
      final boolean aView) throws IOException {
    if (!aProfile.consistentSnapshot()) {
      return Snapshot.none("not requested (MySQL / MariaDB: each page reads the current data)");
    }
    // The isolation level is set first because SET SESSION TRANSACTION only affects transactions
    // started after it.
    try {
      // Pins one connection in a read-only REPEATABLE READ transaction with a consistent snapshot.
      PinnedConnection p = aPool.pin(List.of("SET SESSION TRANSACTION ISOLATION LEVEL REPEATABLE READ",
          "START TRANSACTION WITH CONSISTENT SNAPSHOT, READ ONLY"));
      return new Snapshot(Snapshot.Kind.PINNED_TRANSACTION, 0, p, null);
    } catch (SQLException e) {
      throw translate(e, "Opening a consistent snapshot of " + aTable);
    }
  }

  /** Hints for MySQL and MariaDB error codes. */
  @Override
  protected @Nullable String hint(final SQLException aException) {
    return switch (aException.getErrorCode()) {
      case 1045 -> "wrong user name or password";
      case 1044, 1142, 1143 -> "no privilege";
      case 1146 -> "the table does not exist";
      case 3159 -> "the server requires TLS";
      default -> super.hint(aException);
    };
  }
}
