package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.jspecify.annotations.Nullable;

/**
 * Dialect for Oracle Database. The session forces binary {@code NLS_SORT}/{@code NLS_COMP} and {@code TIME_ZONE '+00:00'}; snapshots use flashback
 * queries ({@code AS OF SCN}).
 */
public class OracleDialect extends SqlDialect {

  public static final String KEY = "oracle";

  /** {@inheritDoc} */
  @Override
  public String key() {
    return KEY;
  }

  /** {@inheritDoc} */
  @Override
  public String displayName() {
    return "Oracle";
  }

  /**
   * Reads the statistics-based {@code ALL_TABLES.NUM_ROWS}; a view, a missing row or a NULL count gives {@code -1}.
   */
  @Override
  public long estimateRowCount(Connection aConnection, String aSchema, String aTable, boolean aView) throws SQLException {
    if (aView) {
      return -1L;
    }
    try (PreparedStatement ps = aConnection.prepareStatement("SELECT NUM_ROWS FROM ALL_TABLES WHERE OWNER = ? AND TABLE_NAME = ?")) {
      ps.setString(1, aSchema);
      ps.setString(2, aTable);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return -1L;
        }
        long n = rs.getLong(1);
        // wasNull refers to the last getter, so it must follow getLong directly; a table that was
        // never analysed has a NULL count.
        return rs.wasNull() ? -1L : n;
      }
    }
  }

  /** Oracle stores {@code ''} as NULL. */
  @Override
  public boolean emptyStringIsNull() {
    return true;
  }

  /** Validates the Java regex, drops its non-capturing groups and anchors it as a whole-string match with {@code ^(…)$}, so an alternation does not rebind the anchors. */
  @Override
  public String regexPattern(String aJavaRegex) throws JdbcRefusedException {
    RegexSupport.validate(aJavaRegex, true);
    // For "a|b" this gives "^(a|b)$"; without the group "^a|b$" would match any string that starts
    // with a.
    return "^(" + RegexSupport.withoutNonCapturingGroups(aJavaRegex) + ")$";
  }

  /**
   * Seconds since 1960-01-01 for a {@code DATE}; other temporal columns have no numeric value, every other column is used as it is.
   */
  @Override
  public @Nullable String numericValue(JdbcColumn aColumn, String aQuoted) {
    if (aColumn.kind() == ColumnKind.DATETIME && "DATE".equals(aColumn.typeName())) {
      // Subtracting two DATEs yields days as a number, so 1960-01-02 12:00 gives 1.5 * 86400 =
      // 129600.
      return "((" + aQuoted + " - DATE '1960-01-01') * 86400)";
    }
    // TIMESTAMP kinds fall here and give null.
    return aColumn.kind().isTemporal() ? null : aQuoted;
  }

  /** Binds as {@code BINARY_DOUBLE}. */
  @Override
  public String doubleParameter() {
    return "CAST(? AS BINARY_DOUBLE)";
  }

  /** {@code BINARY_DOUBLE}. */
  @Override
  public String doubleType() {
    return "BINARY_DOUBLE";
  }

  /** Companion to {@link #doubleParameter}. */
  @Override
  public Object numberBind(JdbcColumn aColumn, double aValue) {
    var t = aColumn.typeName().toUpperCase(Locale.ROOT);
    // BigDecimal.valueOf binds the double's shortest decimal, so 0.1 binds as 0.1; NaN or an
    // infinity throws NumberFormatException here.
    return t.startsWith("BINARY_") ? aValue : BigDecimal.valueOf(aValue); // BINARY_* bind as a plain double; anything else as the decimal of the double
  }

  /**
   * Pads a fixed {@code CHAR} value with blanks to its declared width ({@code precision}), so it compares equal to the stored blank-padded value.
   */
  @Override
  public Object stringBind(JdbcColumn aColumn, String aValue) {
    // Only shorter values are padded: precision 5 turns "ab" into "ab   "; a value of equal or
    // greater length passes unchanged.
    if (aColumn.fixedChar() && aColumn.precision() > aValue.length()) {
      return aValue + " ".repeat(aColumn.precision() - aValue.length());
    }
    return aValue;
  }

  /**
   * Turns off the driver's timezone-as-region; the session zone is pinned in {@link #sessionInit}.
   */
  @Override
  public Map<String, String> defaultDriverProperties() {
    return Map.of("oracle.jdbc.timezoneAsRegion", "false");
  }

  /** Sets binary {@code NLS_SORT}/{@code NLS_COMP} and {@code TIME_ZONE '+00:00'} in one statement for the connection's lifetime. */
  @Override
  public List<String> sessionInit(DatabaseProfile aProfile) {
    return List.of("ALTER SESSION SET NLS_SORT = BINARY NLS_COMP = BINARY TIME_ZONE = '+00:00'");
  }

  /** Fetches 2000 rows per round trip. */
  @Override
  public void prepareStreaming(Statement aStatement) throws SQLException {
    aStatement.setFetchSize(2000);
  }

  /** Always streams. */
  @Override
  public CursorKind cursorKind(Connection aConnection, boolean aPinned) {
    // The pinned flag makes no difference.
    return CursorKind.STREAMING;
  }

  /** Fetch size of one page, at least 10 rows. */
  @Override
  public void prepareCursor(Statement aStatement, int aPageRows, CursorKind aKind) throws SQLException {
    // A page of 3 rows still fetches 10 per round trip.
    aStatement.setFetchSize(Math.max(10, aPageRows));
  }

  /**
   * {@code EXPLAIN PLAN SET STATEMENT_ID} stages the plan in {@code PLAN_TABLE}; staging and deleting the rows write to the table, so the estimate runs only on
   * an autocommit, writable connection (empty otherwise). Only operation and options are read, and the staged rows are always deleted.
   */
  @Override
  public Optional<PlanShape> explain(Connection aConnection, Sql aSql, int aTimeoutSeconds, Consumer<Statement> aRunning) throws SQLException {
    // EXPLAIN PLAN and the cleanup both write PLAN_TABLE, so in a manual transaction the staged
    // rows would join the caller's uncommitted work; without autocommit or when read-only, the
    // result is empty.
    if (aConnection.getAutoCommit() && !aConnection.isReadOnly()) {
      // Tags this call's rows in the shared PLAN_TABLE with the current nanoTime in hex, for
      // example "ralsania1f3a9c".
      var id = "ralsania" + Long.toHexString(System.nanoTime());
      try {
        // The id holds only letters and hex digits, so it sits inside the quoted literal without
        // escaping; the binds go to the explained statement.
        try (PreparedStatement ps = aConnection.prepareStatement("EXPLAIN PLAN SET STATEMENT_ID = '" + id + "' FOR " + aSql.text())) {
          aRunning.accept(ps);
          if (aTimeoutSeconds > 0) {
            ps.setQueryTimeout(aTimeoutSeconds);
          }
          bindAll(ps, aSql.binds());
          ps.execute();
        }
        var rows = new ArrayList<String[]>();
        try (PreparedStatement ps = aConnection.prepareStatement("SELECT OPERATION, OPTIONS FROM PLAN_TABLE WHERE STATEMENT_ID = ?")) {
          aRunning.accept(ps);
          ps.setString(1, id);
          try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
              rows.add(new String[]{Objects.requireNonNullElse(rs.getString(1), ""), Objects.requireNonNullElse(rs.getString(2), "")});
            }
          }
        }
        // A plan that left no rows under this id gives no shape, not an empty one.
        return rows.isEmpty() ? Optional.empty() : Optional.of(planShape(rows));
      } finally {
        // Runs after a failed or timed-out explain too, so rows staged by a partial run are still
        // removed.
        deletePlan(aConnection, id); // also after a failed explain
      }
    }
    return Optional.empty();
  }

  /** Deletes the staged rows by statement id, quietly. */
  private static void deletePlan(Connection aConnection, String aId) {
    try (PreparedStatement ps = aConnection.prepareStatement("DELETE FROM PLAN_TABLE WHERE STATEMENT_ID = ?")) {
      ps.setString(1, aId);
      ps.executeUpdate();
    } catch (SQLException ignored) {
      // A leftover row must not fail the explain already taken.
    }
  }

  /**
   * Reads only operation and options, trimmed and upper-cased, and ORs the flags over all rows, so
   * one matching step anywhere sets each flag.
   */
  static PlanShape planShape(List<String[]> aRows) {
    var sorts = false;
    var scansAll = false;
    for (var r : aRows) {
      var op = r[0].trim().toUpperCase(Locale.ROOT);
      var options = r[1].trim().toUpperCase(Locale.ROOT);
      // && binds tighter than ||: SORT/ORDER BY STOPKEY and WINDOW/SORT PUSHED RANK count, while
      // SORT/AGGREGATE does not.
      sorts |= "SORT".equals(op) && options.startsWith("ORDER BY") || "WINDOW".equals(op) && options.startsWith("SORT");
      // Any TABLE ACCESS whose options contain FULL counts, for example "FULL" or "STORAGE FULL".
      scansAll |= "TABLE ACCESS".equals(op) && options.contains("FULL");
    }
    return new PlanShape(sorts, scansAll);
  }

  /**
   * Refines the default advice: a key containing a nullable column is paged {@code NULLS FIRST}, which no ordinary index can serve.
   */
  @Override
  public String userKeyIndexAdvice(String aSchema, String aTable, List<JdbcColumn> aKey) {
    var nullable = new ArrayList<String>();
    for (var c : aKey) {
      if (c.nullable()) {
        nullable.add(c.name());
      }
    }
    if (nullable.isEmpty()) {
      return super.userKeyIndexAdvice(aSchema, aTable, aKey); // an all-NOT-NULL key: the default advice stands
    }
    return " The pages order missing values first (NULLS FIRST), which an ordinary index cannot serve for the nullable "
        + (nullable.size() == 1 ? "column " : "columns ") + String.join(", ", nullable) + ", so no index can serve this key.";
  }

  /** No schema is treated as a system schema here; Oracle-maintained owners are left out by {@link #listSchemas}. */
  @Override
  public boolean isSystemSchema(String aSchema) {
    return false;
  }

  /** Every non-Oracle-maintained owner of tables or views. */
  @Override
  public List<String> listSchemas(Connection aConnection) throws SQLException {
    List<String> res = new ArrayList<>();
    try (Statement st = aConnection.createStatement(); ResultSet rs = st.executeQuery(
        "SELECT DISTINCT o.OWNER FROM ALL_OBJECTS o JOIN ALL_USERS u ON u.USERNAME = o.OWNER WHERE o.OBJECT_TYPE IN ('TABLE', 'VIEW') AND u.ORACLE_MAINTAINED = 'N' ORDER BY o.OWNER")) {
      while (rs.next()) {
        res.add(rs.getString(1));
      }
    }
    return res;
  }

  /** Tables and views of the schema with their non-blank comments. */
  @Override
  public List<TableEntry> listTables(Connection aConnection, String aSchema) throws SQLException {
    var comments = new HashMap<String, String>();
    try (PreparedStatement ps = aConnection.prepareStatement("SELECT TABLE_NAME, COMMENTS FROM ALL_TAB_COMMENTS WHERE OWNER = ?")) {
      ps.setString(1, aSchema);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          // Blank comments are dropped, so such tables get null like uncommented ones.
          var c = blankToNull(rs.getString(2));
          if (c != null) {
            comments.put(rs.getString(1), c);
          }
        }
      }
    }
    List<TableEntry> res = new ArrayList<>();
    try (PreparedStatement ps = aConnection.prepareStatement(
        "SELECT TABLE_NAME, 0 FROM ALL_TABLES WHERE OWNER = ? AND NESTED = 'NO' AND SECONDARY = 'N' " // no nested or secondary tables
            + "UNION ALL SELECT VIEW_NAME, 1 FROM ALL_VIEWS WHERE OWNER = ? ORDER BY 1")) {
      ps.setString(1, aSchema);
      ps.setString(2, aSchema);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          var name = rs.getString(1);
          res.add(new TableEntry(name, rs.getInt(2) == 1, comments.get(name)));
        }
      }
    }
    return res;
  }

  /**
   * Columns in position order with their comments. The kind comes from the type name and numeric shape (see {@link #classifyOracle}); the size is the
   * declared character length for strings and the precision otherwise.
   */
  @Override
  public List<JdbcColumn> readColumns(Connection aConnection, String aSchema, String aTable) throws SQLException {
    List<JdbcColumn> res = new ArrayList<>();
    try (PreparedStatement ps = aConnection.prepareStatement(
        "SELECT c.COLUMN_NAME, c.DATA_TYPE, c.CHAR_LENGTH, c.DATA_PRECISION, c.DATA_SCALE, c.NULLABLE, m.COMMENTS "
            + "FROM ALL_TAB_COLUMNS c LEFT JOIN ALL_COL_COMMENTS m ON m.OWNER = c.OWNER AND m.TABLE_NAME = c.TABLE_NAME AND m.COLUMN_NAME = c.COLUMN_NAME "
            + "WHERE c.OWNER = ? AND c.TABLE_NAME = ? ORDER BY c.COLUMN_ID")) {
      ps.setString(1, aSchema);
      ps.setString(2, aTable);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          var name = rs.getString(1);
          var type = rs.getString(2).toUpperCase(Locale.ROOT);
          int charLen = rs.getInt(3);
          int precision = rs.getInt(4);
          // Must come directly after getInt(4), before the next getter; getInt already turned the
          // NULL into 0.
          boolean noPrecision = rs.wasNull();
          int scale = rs.getInt(5);
          boolean noScale = rs.wasNull();
          // Any value other than "N" counts as nullable.
          boolean nullable = !"N".equals(rs.getString(6));
          var comment = blankToNull(rs.getString(7));
          // A NULL precision becomes 0 and a NULL scale becomes -1, the "none" values
          // classifyOracle expects; a plain NUMBER therefore classifies as DECIMAL.
          var kind = classifyOracle(type, noPrecision ? 0 : precision, noScale ? -1 : scale);
          boolean fixed = "CHAR".equals(type) || "NCHAR".equals(type);
          int size = kind == ColumnKind.STRING ? charLen : precision;
          // The position is zero-based from the list size; a negative scale such as NUMBER(5,-2)
          // is stored as 0.
          res.add(new JdbcColumn(res.size(), name, comment, jdbcType(kind), type, size, Math.max(0, scale), nullable, kind, fixed));
        }
      }
    }
    return res;
  }

  /** Capability class by type name and numeric shape: precision 0 means none, scale -1 means none. */
  static ColumnKind classifyOracle(String aType, int aPrecision, int aScale) {
    // Also matches forms such as "TIMESTAMP(6) WITH TIME ZONE".
    if (aType.startsWith("TIMESTAMP")) { // TIMESTAMP and its zoned forms
      return ColumnKind.DATETIME;
    }
    return switch (aType) {
      case "VARCHAR2", "NVARCHAR2", "CHAR", "NCHAR", "VARCHAR" -> ColumnKind.STRING;
      // Up to 18 digits always fits a long (999…9 < 9.22e18); NUMBER(19) might not, so it stays
      // DECIMAL.
      case "NUMBER" -> aScale == 0 && aPrecision > 0 && aPrecision <= 18 ? ColumnKind.LONG : ColumnKind.DECIMAL;
      case "FLOAT" -> ColumnKind.DECIMAL;
      case "BINARY_FLOAT", "BINARY_DOUBLE" -> ColumnKind.DOUBLE;
      case "DATE" -> ColumnKind.DATETIME; // an Oracle DATE carries a time of day
      case "BOOLEAN" -> ColumnKind.BOOLEAN;
      default -> ColumnKind.UNSUPPORTED;
    };
  }

  private static int jdbcType(ColumnKind aKind) {
    return switch (aKind) {
      case STRING -> Types.VARCHAR;
      case LONG, DECIMAL -> Types.NUMERIC;
      case DOUBLE -> Types.DOUBLE;
      case DATE -> Types.DATE;
      case DATETIME -> Types.TIMESTAMP;
      case TIME -> Types.TIME;
      case BOOLEAN -> Types.BOOLEAN;
      case UNSUPPORTED -> Types.OTHER;
    };
  }

  /**
   * The enabled, validated primary key if there is one, else the narrowest all-{@code NOT NULL} unique constraint as chosen by {@code narrowestNotNull}.
   */
  @Override
  public List<String> findEnforcedUniqueKey(Connection aConnection, String aSchema, String aTable, List<JdbcColumn> aColumns, boolean aView) throws SQLException {
    if (aView) {
      return List.of(); // views have no enforced keys here
    }
    // Keeps the query order, primary key first and then unique keys by name, so narrowestNotNull
    // sees candidates in a stable order; the TreeMap orders each key's columns by POSITION.
    Map<String, Map<Integer, String>> keys = new LinkedHashMap<>();
    String primary = null;
    try (PreparedStatement ps = aConnection.prepareStatement("""
        SELECT c.CONSTRAINT_NAME, c.CONSTRAINT_TYPE, cc.POSITION, cc.COLUMN_NAME
          FROM ALL_CONSTRAINTS c JOIN ALL_CONS_COLUMNS cc
            ON cc.OWNER = c.OWNER AND cc.CONSTRAINT_NAME = c.CONSTRAINT_NAME AND cc.TABLE_NAME = c.TABLE_NAME
         WHERE c.OWNER = ? AND c.TABLE_NAME = ? AND c.CONSTRAINT_TYPE IN ('P', 'U')
           AND c.STATUS = 'ENABLED' AND c.VALIDATED = 'VALIDATED'
         ORDER BY c.CONSTRAINT_TYPE, c.CONSTRAINT_NAME, cc.POSITION""")) {
      ps.setString(1, aSchema);
      ps.setString(2, aTable);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          var name = rs.getString(1);
          if ("P".equals(rs.getString(2))) {
            primary = name;
          }
          keys.computeIfAbsent(name, k -> new TreeMap<>()).put(rs.getInt(3), rs.getString(4));
        }
      }
    }
    if (primary != null) {
      // The primary key's columns were added in the same loop that set primary, so the lookup
      // always finds them.
      return List.copyOf(Objects.requireNonNull(keys.get(primary)).values());
    }
    return narrowestNotNull(keys.values(), aColumns);
  }

  /** {@code ROWID} for tables; views have none. */
  @Override
  public @Nullable String rowIdPseudoColumn(boolean aView) {
    return aView ? null : "ROWID";
  }

  /** Takes the current SCN and probes a flashback query on the table at it; a missing privilege, a changed definition or a missing snapshot refuse here. */
  @Override
  public Snapshot openSnapshot(ConnectionPool aPool, DatabaseProfile aProfile, String aSchema, String aTable, boolean aView) throws IOException {
    return aPool.withConnection("Opening a snapshot of " + aTable, c -> {
      long scn;
      // Any failure or missing row gives no snapshot rather than an error.
      try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT TIMESTAMP_TO_SCN(SYSTIMESTAMP) FROM DUAL")) {
        if (!rs.next()) {
          return Snapshot.none("the database answered no SCN");
        }
        scn = rs.getLong(1);
      } catch (SQLException e) {
        return Snapshot.none("no SCN available (" + e.getMessage() + ")");
      }
      // WHERE 1 = 0 returns no rows but still has the flashback query checked against the SCN.
      var probe = "SELECT 1 FROM " + tableName(aSchema, aTable) + " AS OF SCN " + scn + " WHERE 1 = 0";
      try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(probe)) {
        rs.next(); // fetch, so a refusal surfaces here
        return new Snapshot(Snapshot.Kind.ORACLE_SCN, scn, null, null);
      } catch (SQLException e) {
        // Oracle error numbers: 1466 definition changed, 1031 insufficient privilege, 8180 no
        // snapshot found.
        return switch (e.getErrorCode()) {
          case 1466 -> Snapshot.none("the table definition changed (ORA-01466)");
          case 1031 -> Snapshot.none("no FLASHBACK privilege on the table");
          case 8180 -> Snapshot.none("no snapshot found for the current time (ORA-08180)");
          default -> Snapshot.none("flashback query refused: " + e.getMessage());
        };
      }
    });
  }

  /** Renders the probed SCN. */
  @Override
  public String snapshotClause(Snapshot aSnapshot) {
    // Any other snapshot kind adds no clause.
    return aSnapshot.kind() == Snapshot.Kind.ORACLE_SCN ? "AS OF SCN " + aSnapshot.token() : "";
  }

  /** Names the messages an operator cannot guess. */
  @Override
  protected @Nullable String hint(SQLException aException) {
    return switch (aException.getErrorCode()) {
      case 12505, 12514 -> "unknown service name or SID";
      case 1017 -> "wrong user name or password";
      case 942, 1031 -> "missing table or no privilege";
      case 1555 -> "the snapshot expired — reload the table";
      default -> super.hint(aException);
    };
  }
}
