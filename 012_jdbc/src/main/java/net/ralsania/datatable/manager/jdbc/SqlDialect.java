package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.jspecify.annotations.Nullable;

/**
 * The syntax differences between SQL engines, exposed as one object to the rest of the code.
 *
 * This base class is the plain-and-portable path: standard <code>OFFSET</code>/<code>FETCH</code> paging,
 * <code>LOWER()</code> for case-insensitive matching and JDBC metadata for the catalog. Dialects such as
 * {@link OracleDialect}, {@link MySqlDialect} and {@link DatabricksSqlDialect} override only what they do differently.
 *
 * Everything here is read-only: {@code SELECT} and metadata only.
 */
public class SqlDialect
{
    /** The key of the base dialect. */
    public static final String KEY = "standard";

    /** The character that escapes <code>%</code> and <code>_</code> in LIKE patterns. */
    public static final char LIKE_ESCAPE = '!';

    /** The stable key under which this dialect is selected. */
    public String key()
    {
        return KEY;
    }

    /** The human-readable name of the dialect. */
    public String displayName()
    {
        return "Standard SQL";
    }

    // --- identifiers and paging ---

    /** Quote one identifier with standard double quotes. */
    public String quote(String aIdentifier)
    {
        // Embedded double quotes are doubled: a"b becomes "a""b".
        return "\"" + aIdentifier.replace("\"", "\"\"") + "\"";
    }

    /** The quoted <code>schema.name</code> path of a catalog entry. */
    public String tableName(String aSchema, String aTable)
    {
        return quote(aSchema) + "." + quote(aTable);
    }

    /** Append the paging clause limiting to rows <code>[aOffset, aOffset + aLimit)</code>; aLimit < 0 means no limit. */
    public void appendPaging(StringBuilder aSql, long aOffset, long aLimit)
    {
        // OFFSET must come before FETCH. With offset 200 and limit 100 this appends " OFFSET 200
        // ROWS FETCH NEXT 100 ROWS ONLY". A zero offset is left out, and a limit of 0 still emits
        // FETCH NEXT 0.
        if (aOffset > 0)
            aSql.append(" OFFSET ").append(aOffset).append(" ROWS");
        if (aLimit >= 0)
            aSql.append(" FETCH NEXT ").append(aLimit).append(" ROWS ONLY");
    }

    /** The NULLS placement for an ordered column. */
    public String nullsOrder(boolean aAscending)
    {
        // Nulls sort as the lowest value in both directions: first when ascending, last when
        // descending.
        return aAscending ? " NULLS FIRST" : " NULLS LAST";
    }

    /**
     * The SQL expression for a column in WHERE/ORDER BY contexts. The default quotes the column name.
     */
    public String columnValue(JdbcColumn aColumn)
    {
        return quote(aColumn.name());
    }

    /**
     * The SQL expression that gives a binary column a deterministic order in the paging sort, or null when none is
     * needed. The base dialect returns null.
     */
    public @Nullable String binaryTieBreak(JdbcColumn aColumn)
    {
        return null;
    }

    /**
     * A hint on how to speed up ordering by a user key. The default offers generic index advice.
     */
    public String userKeyIndexAdvice(String aSchema, String aTable, List<JdbcColumn> aKey)
    {
        return " An index on the columns " + columnNames(aKey) + ", in this order, lets the database read the pages in key order.";
    }

    /** The parenthesized, comma separated column list used in hints. */
    protected static String columnNames(List<JdbcColumn> aColumns)
    {
        StringBuilder sb = new StringBuilder("(");
        for (JdbcColumn c : aColumns)
            sb.append(sb.length() > 1 ? ", " : "").append(c.name());
        return sb.append(')').toString();
    }

    /** Whether this dialect's engine pages reliably on a sort alone when no user key is configured. */
    public boolean pagesKeylessBySortOnly()
    {
        return false;
    }

    /** Whether this dialect's engine is known to return unsorted rows in a stable order. */
    public boolean unsortedOrderStable()
    {
        return false;
    }

    /**
     * A cheap estimate of a relation's row count, or -1 when none is available. The base dialect has none.
     */
    public long estimateRowCount(Connection aConnection, String aSchema, String aTable, boolean aView) throws SQLException
    {
        return -1;
    }

    /** The expression under which a value is compared case-insensitively. */
    public String caseFold(String aExpression)
    {
        return "LOWER(" + aExpression + ")";
    }

    /** The expression with trailing spaces removed. */
    public String rightTrim(String aExpression)
    {
        return "TRIM(TRAILING ' ' FROM " + aExpression + ")";
    }

    /** A predicate true when <code>aSubject</code> matches the bound regex pattern. */
    public String regexPredicate(String aSubject)
    {
        return "REGEXP_LIKE(" + aSubject + ", ?)";
    }

    /**
     * Validate a Java-syntax regex and return the pattern, anchored so that it has to match the whole value.
     * Throws {@link JdbcRefusedException} when the pattern is refused.
     */
    public String regexPattern(String aJavaRegex) throws JdbcRefusedException
    {
        RegexSupport.validate(aJavaRegex, false);
        // The non-capturing group keeps alternation inside the anchors, so "a|b" becomes
        // ^(?:a|b)\z and not ^a|b\z. \z matches only at the very end of the input, where $ may
        // also match before a final line break.
        return "^(?:" + aJavaRegex + ")\\z";
    }

    /** Whether the engine stores the empty string as NULL. */
    public boolean emptyStringIsNull()
    {
        return false;
    }

    /** The longest value list one IN list may carry. */
    public int maxInListSize()
    {
        return 1000;
    }

    /** The numeric-compatible SQL expression for a column, or null when plain string comparisons must be used. */
    public @Nullable String numericValue(JdbcColumn aColumn, String aQuoted)
    {
        // Temporal columns are compared as strings; everything else keeps its own expression.
        return aColumn.kind().isTemporal() ? null : aQuoted;
    }

    /** The bind placeholder for a double parameter. */
    public String doubleParameter()
    {
        return "CAST(? AS DOUBLE PRECISION)";
    }

    /** The SQL type name for a double value. */
    public String doubleType()
    {
        return "DOUBLE PRECISION";
    }

    // --- binding ---

    /**
     * Convert a numeric value before binding: a {@code BigDecimal} for decimal columns, the double otherwise.
     */
    public Object numberBind(JdbcColumn aColumn, double aValue)
    {
        if (aColumn.kind() == ColumnKind.DECIMAL)
            return BigDecimal.valueOf(aValue);
        return aValue;
    }

    /**
     * Convert a string value before binding, or return it unchanged to let the driver infer its type.
     */
    public Object stringBind(JdbcColumn aColumn, String aValue)
    {
        return aValue;
    }

    /**
     * Bind every parameter in order with {@code setObject}.
     */
    public void bindAll(PreparedStatement aStatement, List<Object> aBinds) throws SQLException
    {
        for (int i = 0; i < aBinds.size(); i++)
            aStatement.setObject(i + 1, aBinds.get(i));
    }

    // --- connection surface ---

    /** Fixed driver properties for this engine. */
    public Map<String, String> defaultDriverProperties()
    {
        return Map.of();
    }

    /**
     * Put the credentials on the driver properties, overwriting any user or password already present.
     */
    public void putCredentials(Properties aProperties, @Nullable String aUser, char @Nullable [] aSecret)
    {
        if (aUser != null)
            aProperties.setProperty("user", aUser);
        if (aSecret != null)
            aProperties.setProperty("password", new String(aSecret));
    }

    /** Session initialization statements run on a new connection. */
    public List<String> sessionInit(DatabaseProfile aProfile)
    {
        return List.of();
    }

    /**
     * Configure a statement for a streamed read, fetching 1000 rows per round trip.
     */
    public void prepareStreaming(Statement aStatement) throws SQLException
    {
        aStatement.setFetchSize(1000);
    }

    /**
     * The kind of cursor used to read one streamed page, or {@link CursorKind#NONE} to keep the plain statement.
     */
    public CursorKind cursorKind(Connection aConnection, boolean aPinned) throws SQLException
    {
        // Only H2 streams through a cursor in the base dialect.
        String driver = aConnection.getMetaData().getDriverName();
        // The trailing space requires "H2" to be a whole word at the start of the driver name.
        return driver != null && driver.startsWith("H2 ") ? CursorKind.STREAMING : CursorKind.NONE;
    }

    /**
     * Run before a cursor-read statement executes. The default fetches {@code aPageRows} rows (at least one) per
     * round trip.
     */
    public void prepareCursor(Statement aStatement, int aPageRows, CursorKind aKind) throws SQLException
    {
        // A fetch size of 0 only asks for the driver default, and a negative one is rejected by
        // JDBC. At least one row is therefore requested.
        aStatement.setFetchSize(Math.max(1, aPageRows));
    }

    /**
     * The engine-level session id of a connection, or -1 when the engine has none.
     */
    public long serverSessionId(Connection aConnection) throws SQLException
    {
        return -1;
    }

    /**
     * A streaming read left open so it can be cancelled or closed, together with its lease, probed plan, server
     * session id and whether it failed or was cancelled.
     */
    public record OpenStream(Statement statement, ConnectionPool.@Nullable Lease lease,
                             @Nullable PlanShape plan, long serverSessionId, boolean failed, boolean cancelled)
    {}

    /** Cancel the running query of an open streaming read. */
    public void cancelStreaming(OpenStream aStream) throws SQLException
    {
        aStream.statement().cancel();
    }

    /** Close the statement of an open streaming read. */
    public void closeStreaming(OpenStream aStream) throws SQLException
    {
        aStream.statement().close();
    }

    /**
     * Whether the engine has indexes.
     */
    public boolean hasIndexes()
    {
        return true;
    }

    /**
     * Probe the shape of the plan for a query: whether it sorts and whether it scans the table. {@code aRunning} is
     * given the probe's statement before it executes, and {@code aTimeoutSeconds} bounds it when positive.
     *
     * Returns empty when this engine has no shape probe; the base dialect only probes H2.
     */
    public Optional<PlanShape> explain(Connection aConnection, Sql aSql, int aTimeoutSeconds,
                                       Consumer<Statement> aRunning) throws SQLException
    {
        String driver = aConnection.getMetaData().getDriverName();
        if (driver != null && driver.startsWith("H2 ")) {
            String plan = String.join("\n", explainRows(aConnection, aSql, aTimeoutSeconds, aRunning, 1));
            // H2 marks an order carried by an index with "/* index sorted */" and a full scan with ".tableScan */".
            boolean sorts = plan.contains("ORDER BY") && !plan.contains("/* index sorted */");
            return Optional.of(new PlanShape(sorts, plan.contains(".tableScan */")));
        }
        return Optional.empty();
    }

    /**
     * Run {@code EXPLAIN} for the query and collect one column of its rows, null values as empty strings.
     * {@code aColumn} is the 1-based column holding the plan text.
     */
    protected List<String> explainRows(Connection aConnection, Sql aSql, int aTimeoutSeconds,
                                       Consumer<Statement> aRunning,
                                       int aColumn) throws SQLException
    {
        List<String> res = new ArrayList<>();
        try (PreparedStatement ps = aConnection.prepareStatement("EXPLAIN " + aSql.text())) {
            // The caller receives the statement before it runs so it can cancel it from another
            // thread.
            aRunning.accept(ps);
            if (aTimeoutSeconds > 0)
                ps.setQueryTimeout(aTimeoutSeconds);
            bindAll(ps, aSql.binds());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String v = rs.getString(aColumn);
                    res.add(v == null ? "" : v);
                }
            }
        }
        return res;
    }

    // --- catalog enumeration ---

    /** Whether the schema holds the engine's own dictionary and is therefore hidden. */
    public boolean isSystemSchema(String aSchema)
    {
        String s = aSchema.toUpperCase(Locale.ROOT);
        return "INFORMATION_SCHEMA".equals(s) || "PG_CATALOG".equals(s) || "SYS".equals(s);
    }

    /**
     * The user schemas, sorted, from {@link DatabaseMetaData#getSchemas()} with system schemas filtered out by
     * {@link #isSystemSchema}.
     */
    public List<String> listSchemas(Connection aConnection) throws SQLException
    {
        List<String> res = new ArrayList<>();
        try (ResultSet rs = aConnection.getMetaData().getSchemas()) {
            while (rs.next()) {
                String s = rs.getString("TABLE_SCHEM");
                if (s != null && !isSystemSchema(s))
                    res.add(s);
            }
        }
        // Natural String order is case-sensitive: "Z" sorts before "a".
        res.sort(null);
        return res;
    }

    /**
     * The tables and views in one schema, sorted by name, read through JDBC metadata. System tables are skipped.
     */
    public List<TableEntry> listTables(Connection aConnection, String aSchema) throws SQLException
    {
        DatabaseMetaData md = aConnection.getMetaData();
        // The TreeMap sorts the entries by name. If a name repeats, the later row replaces the
        // earlier one.
        Map<String, TableEntry> res = new TreeMap<>();
        try (ResultSet rs = md.getTables(null, escapePattern(md, aSchema), "%", null)) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                String type = rs.getString("TABLE_TYPE");
                String name = rs.getString("TABLE_NAME");
                // The schema argument is a LIKE pattern, so with no escape string "A_B" also
                // matches "AXB". This exact comparison drops such rows.
                if (name == null || !aSchema.equals(schema) || type == null)
                    continue;
                String t = type.toUpperCase(Locale.ROOT);
                boolean view = t.contains("VIEW");
                // "SYSTEM TABLE" and "SYSTEM VIEW" contain TABLE and VIEW, so this test must run
                // before the type check below. Other types, such as synonyms, are skipped.
                if (t.contains("SYSTEM"))
                    continue;
                if (view || t.contains("TABLE")) {
                    res.put(name, new TableEntry(name, view, blankToNull(rs.getString("REMARKS"))));
                }
            }
        }
        return new ArrayList<>(res.values());
    }

    // --- column model ---

    /**
     * Read the column model of one table through {@link DatabaseMetaData#getColumns}.
     */
    public List<JdbcColumn> readColumns(Connection aConnection, String aSchema, String aTable) throws SQLException
    {
        DatabaseMetaData md = aConnection.getMetaData();
        List<JdbcColumn> res = new ArrayList<>();
        try (ResultSet rs = md.getColumns(null, escapePattern(md, aSchema), escapePattern(md, aTable), "%")) {
            while (rs.next()) {
                if (!aSchema.equals(rs.getString("TABLE_SCHEM")) || !aTable.equals(rs.getString("TABLE_NAME")))
                    continue;
                String name = rs.getString("COLUMN_NAME");
                int type = rs.getInt("DATA_TYPE");
                String typeName = rs.getString("TYPE_NAME");
                // getInt returns 0 for SQL NULL, so an unknown size or scale reaches classify as
                // 0.
                int size = rs.getInt("COLUMN_SIZE");
                int scale = rs.getInt("DECIMAL_DIGITS");
                // columnNullableUnknown counts as nullable. Only a declared NOT NULL clears the
                // flag.
                boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                String remarks = blankToNull(rs.getString("REMARKS"));
                // A missing type name is treated as empty.
                String tn = typeName == null ? "" : typeName;
                ColumnKind kind = classify(type, tn, size, scale);
                // Types.NCHAR is -15. Fixed-width character columns are flagged, which is
                // presumably why rightTrim exists.
                boolean fixed = type == Types.CHAR || type == -15 /* NCHAR */;
                // The ordinal is the 0-based position among the rows kept, not the engine's
                // ORDINAL_POSITION.
                res.add(new JdbcColumn(res.size(), name, remarks, type, tn, size, scale, nullable, kind, fixed));
            }
        }
        return res;
    }

    /**
     * Classify a column for decoding. The base implementation is the driver-neutral JDBC classifier; a dialect
     * overrides it to correct a type a driver reports wrongly or incompletely.
     */
    protected ColumnKind classify(int aJdbcType, String aTypeName, int aPrecision, int aScale)
    {
        return ColumnKind.classify(aJdbcType, aTypeName, aPrecision, aScale);
    }

    // --- unique keys ---

    /**
     * Find an enforced unique key for a table: the primary key if there is one, otherwise the narrowest unique index
     * whose columns are all NOT NULL and supported. A view has none.
     */
    public List<String> findEnforcedUniqueKey(Connection aConnection, String aSchema, String aTable,
                                              List<JdbcColumn> aColumns, boolean aView) throws SQLException
    {
        if (aView)
            return List.of();

        DatabaseMetaData md = aConnection.getMetaData();
        Map<Integer, String> pk = new TreeMap<>();
        // Unlike getTables and getColumns, getPrimaryKeys and getIndexInfo take exact names, not
        // patterns, so no escaping is needed here.
        try (ResultSet rs = md.getPrimaryKeys(null, aSchema, aTable)) {
            while (rs.next())
                pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
        }
        if (!pk.isEmpty())
            return List.copyOf(pk.values());

        // Insertion order is kept so that, among unique indexes of equal width, the first one
        // reported wins (narrowestNotNull only replaces on strictly fewer columns).
        Map<String, Map<Integer, String>> unique = new LinkedHashMap<>();
        try (ResultSet rs = md.getIndexInfo(null, aSchema, aTable, true, false)) {
            while (rs.next()) {
                String idx = rs.getString("INDEX_NAME");
                String col = rs.getString("COLUMN_NAME");
                // Skip rows without an index or column name.
                if (idx != null && col != null && !rs.getBoolean("NON_UNIQUE"))
                    unique.computeIfAbsent(idx, k -> new TreeMap<>()).put(rs.getInt("ORDINAL_POSITION"), col);
            }
        }
        return narrowestNotNull(unique.values(), aColumns);
    }

    /**
     * The smallest candidate whose columns are all present in {@code aColumns}, NOT NULL and supported, or an empty
     * list when there is none. Nullability is taken from {@code aColumns}.
     */
    protected static List<String> narrowestNotNull(Iterable<Map<Integer, String>> aCandidates, List<JdbcColumn> aColumns)
    {
        List<String> best = List.of();
        for (Map<Integer, String> cand : aCandidates) {
            List<String> cols = List.copyOf(cand.values());
            // A column named by the index but missing from aColumns fails the match.
            boolean allNotNull = cols.stream().allMatch(c -> aColumns.stream().anyMatch(
                    jc -> jc.name().equals(c) && !jc.nullable() && jc.isSupported()));
            if (allNotNull && (best.isEmpty() || cols.size() < best.size()))
                best = cols;
        }
        return best;
    }

    /** The engine's row identifier pseudo-column, or null where there is none. */
    public @Nullable String rowIdPseudoColumn(boolean aView)
    {
        return null;
    }

    // --- snapshot ---

    /**
     * Open a consistency snapshot over the source table, or {@link Snapshot#NONE} to read it live. The base
     * implementation always returns NONE.
     *
     * @throws IOException when a snapshot cannot be created
     */
    public Snapshot openSnapshot(ConnectionPool aPool, DatabaseProfile aProfile, String aSchema, String aTable, boolean aView)
            throws IOException
    {
        return Snapshot.NONE;
    }

    /** The clause appended after a table name to read it from the snapshot - empty when there is none. */
    public String snapshotClause(Snapshot aSnapshot)
    {
        return "";
    }

    // --- error handling ---

    /**
     * Whether an error means the connection was lost: a connection-related exception type or an SQLSTATE of
     * class 08.
     */
    public boolean isConnectionLost(SQLException aException)
    {
        String state = aException.getSQLState();
        // && binds tighter than ||, so the SQLSTATE test needs the null check only for itself.
        // Class 08 is the standard connection-exception class.
        return aException instanceof SQLNonTransientConnectionException || aException instanceof SQLRecoverableException
                || aException instanceof SQLTransientConnectionException
                || state != null && state.startsWith("08");
    }

    /**
     * Turn an engine error into an {@link IOException} with a hint the user can act on, where one is known.
     */
    public IOException translate(SQLException aException, String aWhat)
    {
        String hint = hint(aException);
        // For example, "Reading T failed: <engine message> (no privilege)".
        String msg = aWhat + " failed: " + aException.getMessage();
        if (hint != null)
            msg += " (" + hint + ")";
        return new IOException(msg, aException);
    }

    /** A user-facing explanation for a known error, or null to pass the engine message through unchanged. */
    protected @Nullable String hint(SQLException aException)
    {
        String state = aException.getSQLState();
        // Class 28 is invalid authorization. It is tested first so a login failure is never
        // reported as a lost connection.
        if (state != null && state.startsWith("28"))
            return "wrong user name or password";
        if ("42501".equals(state))
            return "no privilege";
        if ("42S02".equals(state) || "42P01".equals(state))
            return "the table does not exist";
        if (isConnectionLost(aException))
            return "connection lost; it is re-established on the next read";
        return null;
    }

    // --- shared helpers for the metadata readers ---

    /** Escape a name for {@link DatabaseMetaData} pattern arguments. */
    protected static String escapePattern(DatabaseMetaData aMd, String aName) throws SQLException
    {
        String esc = aMd.getSearchStringEscape();
        // Without an escape string the name is passed unescaped, so "_" and "%" act as wildcards.
        // Callers compare names exactly to discard extra matches.
        if (esc == null || esc.isEmpty())
            return aName;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < aName.length(); i++) {
            char c = aName.charAt(i);
            // The escape string itself is escaped too. With "\" as the escape, "A_B" becomes
            // "A\_B".
            if (c == '_' || c == '%' || esc.indexOf(c) >= 0)
                sb.append(esc);
            sb.append(c);
        }
        return sb.toString();
    }

    /** The string unchanged, or null when it is null or blank. */
    protected static @Nullable String blankToNull(@Nullable String aValue)
    {
        return aValue == null || aValue.isBlank() ? null : aValue;
    }
}
