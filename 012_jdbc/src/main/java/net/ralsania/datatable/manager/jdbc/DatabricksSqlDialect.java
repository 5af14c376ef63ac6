package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import net.ralsania.datatable.manager.database.DatabaseProfile;

import org.jspecify.annotations.Nullable;

/**
 * Databricks SQL over the Databricks JDBC driver.
 * <ul>
 *   <li>A schema may carry a catalog part, so a table is addressed
 *   {@code catalog.schema.table}. {@link #listTables} splits the schema path: the last
 *   component is the schema, a leading one is the catalog.</li>
 *   <li>Tables are Delta, so a snapshot is pinned at the latest {@code DESCRIBE HISTORY}
 *   version. A view has none.</li>
 * </ul>
 * There are no indexes. Credentials are passed as the {@code UID}/{@code PWD} properties.
 */
public class DatabricksSqlDialect extends SqlDialect {

    public static final String KEY = "databricks";

    /** Schemas that are never listed as user space. */
    private static final Set<String> SYSTEM_SCHEMAS =
            Set.of("information_schema");

    @Override
    public String key() {
        return KEY;
    }

    @Override
    public String displayName() {
        return "Databricks SQL";
    }

    @Override
    public String quote(String aIdentifier) {
        // A backtick inside the name is doubled, so a`b becomes `a``b`.
        return "`" + aIdentifier.replace("`", "``") + "`";
    }

    @Override
    public String tableName(String aSchema, String aTable) {
        StringBuilder sb = new StringBuilder();
        for (String part : splitSchema(aSchema)) {
            sb.append(quote(part)).append('.');
        }
        return sb.append(quote(aTable)).toString();
    }

    /**
     * Splits a {@code catalog.schema} path at its first dot into its two parts; a name
     * without a dot is a schema in the current catalog and is returned alone.
     */
    static List<String> splitSchema(String aSchema) {
        // Only the first dot splits the path, so "c.s.x" gives catalog "c" and schema "s.x".
        int dot = aSchema.indexOf('.');
        if (dot < 0) {
            return List.of(aSchema);
        }
        return List.of(aSchema.substring(0, dot), aSchema.substring(dot + 1));
    }

    @Override
    public void appendPaging(StringBuilder aSql, long aOffset, long aLimit) {
        // LIMIT only for a non-negative limit, OFFSET only when rows are skipped.
        if (aLimit >= 0) {
            aSql.append(" LIMIT ").append(aLimit);
        }
        if (aOffset > 0) {
            aSql.append(" OFFSET ").append(aOffset);
        }
    }

    @Override
    public String nullsOrder(boolean aAscending) {
        // No NULLS FIRST/LAST clause is emitted; the default null order applies.
        return "";
    }

    @Override
    public boolean pagesKeylessBySortOnly() {
        // No row identity and no index: keyless paging keeps to the sort columns.
        return true;
    }

    @Override
    public CursorKind cursorKind(Connection aConnection, boolean aPinned) {
        // Windowed paging is the only strategy used here.
        return CursorKind.WINDOWED;
    }

    @Override
    public void prepareCursor(Statement aStatement, int aPageRows, CursorKind aKind)
            throws SQLException {
        // A page size of 0 or less still gives a fetch size of 1, because setFetchSize rejects
        // negative values.
        aStatement.setFetchSize(Math.max(1, aPageRows));
    }

    @Override
    public String userKeyIndexAdvice(String aSchema, String aTable, List<JdbcColumn> aKey) {
        return " Databricks tables have no indexes, so no index can serve it.";
    }

    @Override
    public boolean hasIndexes() {
        return false;
    }

    @Override
    public Optional<PlanShape> explain(Connection aConnection, Sql aSql, int aTimeoutSeconds,
            Consumer<Statement> aRunning) {
        // No plan is queried: the shape is derived from the SQL text alone.
        return Optional.of(new PlanShape(aSql.text().contains(" ORDER BY "), true));
    }

    @Override
    public String regexPredicate(String aSubject) {
        return aSubject + " RLIKE ?";
    }

    @Override
    public @Nullable String numericValue(JdbcColumn aColumn, String aQuoted) {
        // Linear numeric value: days since 1960-01-01 for a date, seconds since
        // 1960-01-01 for a timestamp (315619200 s lie between 1960 and 1970); a time of
        // day has none.
        return switch (aColumn.kind()) {
            // DATEDIFF(end, start) counts end minus start, so 1960-01-11 gives 10 and earlier
            // dates give negative values.
            case DATE -> "DATEDIFF(" + aQuoted + ", DATE '1960-01-01')";
            // UNIX_MICROS divided by 1000000E0 gives seconds since 1970 as a double, and the E0
            // keeps the division from truncating. Adding 315619200 moves the origin to 1960, so
            // 1970-01-01 00:00 UTC maps to 315619200. That value is 3653 days times 86400, with
            // 1960, 1964 and 1968 as leap years.
            case DATETIME -> "(UNIX_MICROS(" + aQuoted + ") / 1000000E0 + 315619200)";
            case TIME -> null;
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

    @Override
    public void putCredentials(Properties aProperties, @Nullable String aUser,
            char @Nullable [] aSecret) {
        super.putCredentials(aProperties, aUser, aSecret);
        // The Databricks driver also reads the credentials as UID and PWD.
        if (aUser != null) {
            aProperties.setProperty("UID", aUser);
        }
        if (aSecret != null) {
            aProperties.setProperty("PWD", new String(aSecret));
        }
    }

    @Override
    public List<String> sessionInit(DatabaseProfile aProfile) {
        // Pin the session zone explicitly so instants never depend on the warehouse default.
        return List.of("SET TIME ZONE 'UTC'");
    }

    @Override
    public boolean isSystemSchema(String aSchema) {
        // The system level is the schema beneath an optional catalog part.
        String last = aSchema.substring(aSchema.indexOf('.') + 1).toLowerCase(Locale.ROOT);
        // When there is no dot, indexOf returns -1 and the substring starts at 0, giving the whole
        // name. Both "main.information_schema" and everything inside the "system" catalog are
        // excluded.
        return SYSTEM_SCHEMAS.contains(last) || aSchema.toLowerCase(Locale.ROOT).startsWith("system.");
    }

    @Override
    public List<String> listSchemas(Connection aConnection) throws SQLException {
        // If SHOW CATALOGS fails partway, clearing the list drops the partial result, so the
        // fallback below runs.
        List<String> catalogs = new ArrayList<>();
        try (Statement st = aConnection.createStatement();
             ResultSet rs = st.executeQuery("SHOW CATALOGS")) {
            while (rs.next()) {
                catalogs.add(rs.getString(1));
            }
        } catch (SQLException e) {
            // Without catalogs, the schemas of the current catalog are listed instead.
            catalogs.clear();
        }
        List<String> res = new ArrayList<>();
        if (catalogs.isEmpty()) {
            try (Statement st = aConnection.createStatement();
                 ResultSet rs = st.executeQuery("SHOW SCHEMAS")) {
                while (rs.next()) {
                    res.add(rs.getString(1));
                }
            }
        }
        for (String cat : catalogs) {
            try (Statement st = aConnection.createStatement();
                 ResultSet rs = st.executeQuery("SHOW SCHEMAS IN " + quote(cat))) {
                while (rs.next()) {
                    // Names are returned as catalog.schema, which is the form splitSchema and
                    // tableName expect back.
                    res.add(cat + "." + rs.getString(1));
                }
            } catch (SQLException e) {
                // A catalog the connection may not enter is simply not browsable.
            }
        }
        // Filtering runs after prefixing, so the catalog-level "system." rule can apply.
        res.removeIf(this::isSystemSchema);
        res.sort(null);
        return res;
    }

    @Override
    public List<TableEntry> listTables(Connection aConnection, String aSchema) throws SQLException {
        List<String> parts = splitSchema(aSchema);
        // A null catalog leaves the metadata search unrestricted by catalog.
        String catalog = parts.size() == 2 ? parts.get(0) : null;
        String schema = parts.get(parts.size() - 1);
        DatabaseMetaData md = aConnection.getMetaData();
        List<TableEntry> res = new ArrayList<>();
        // The schema is escaped because '_' and '%' are wildcards in metadata patterns.
        try (ResultSet rs = md.getTables(catalog, escapePattern(md, schema), "%", null)) {
            while (rs.next()) {
                String type = rs.getString("TABLE_TYPE");
                boolean view = type != null && type.toUpperCase(Locale.ROOT).contains("VIEW");
                res.add(new TableEntry(rs.getString("TABLE_NAME"), view,
                        blankToNull(rs.getString("REMARKS"))));
            }
        }
        res.sort((a, b) -> a.name().compareTo(b.name()));
        return res;
    }

    @Override
    public List<JdbcColumn> readColumns(Connection aConnection, String aSchema, String aTable)
            throws SQLException {
        List<String> parts = splitSchema(aSchema);
        String catalog = parts.size() == 2 ? parts.get(0) : null;
        String schema = parts.get(parts.size() - 1);
        DatabaseMetaData md = aConnection.getMetaData();
        List<JdbcColumn> res = new ArrayList<>();
        try (ResultSet rs = md.getColumns(catalog, escapePattern(md, schema),
                escapePattern(md, aTable), "%")) {
            while (rs.next()) {
                // Keeps only rows whose table name equals aTable, ignoring case.
                if (!aTable.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                String typeName = rs.getString("TYPE_NAME");
                // A missing type name becomes "", so classify can still upper-case it.
                String tn = typeName == null ? "" : typeName;
                int type = rs.getInt("DATA_TYPE");
                int size = rs.getInt("COLUMN_SIZE");
                int scale = rs.getInt("DECIMAL_DIGITS");
                // Only columnNoNulls (0) counts as non-null, so an unknown nullability counts as
                // nullable.
                boolean nullable = rs.getInt("NULLABLE") != 0;
                ColumnKind kind = classify(type, tn, size, scale);
                // The ordinal is the zero-based position among the columns that were kept.
                res.add(new JdbcColumn(res.size(), rs.getString("COLUMN_NAME"),
                        blankToNull(rs.getString("REMARKS")), type, tn, size, scale,
                        nullable, kind, false));
            }
        }
        return res;
    }

    @Override
    protected ColumnKind classify(int aJdbcType, String aTypeName, int aPrecision, int aScale) {
        // A STRING column is always a plain string.
        String t = aTypeName.toUpperCase(Locale.ROOT);
        // STRING is matched before the base classification, so its reported JDBC type does not
        // matter.
        if ("STRING".equals(t)) {
            return ColumnKind.STRING;
        }
        // ARRAY/MAP/STRUCT/BINARY/VARIANT have no scalar reading the tool may compare.
        if (t.startsWith("ARRAY") || t.startsWith("MAP") || t.startsWith("STRUCT")
                || t.startsWith("BINARY") || t.startsWith("VARIANT")) {
            return ColumnKind.UNSUPPORTED;
        }
        return super.classify(aJdbcType, aTypeName, aPrecision, aScale);
    }

    @Override
    public List<String> findEnforcedUniqueKey(Connection aConnection, String aSchema,
            String aTable, List<JdbcColumn> aColumns, boolean aView) {
        // No declared key is reported as enforced.
        return List.of();
    }

    @Override
    public Snapshot openSnapshot(ConnectionPool aPool, DatabaseProfile aProfile, String aSchema,
            String aTable, boolean aView) throws IOException {
        // A table is pinned at its latest Delta version; a view holds no version.
        if (aView) {
            return Snapshot.none("a view has no Delta version");
        }
        return aPool.withConnection("Opening a snapshot of " + aTable, c -> {
            try (Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("DESCRIBE HISTORY "
                            + tableName(aSchema, aTable) + " LIMIT 1")) {
                if (rs.next()) {
                    return new Snapshot(Snapshot.Kind.DELTA_VERSION, rs.getLong("version"), null, null);
                }
                return Snapshot.none("the table has no Delta history");
            } catch (SQLException e) {
                // Any SQL failure is turned into "no snapshot" instead of propagating.
                return Snapshot.none("not a Delta table or no history access (" + e.getMessage() + ")");
            }
        });
    }

    @Override
    public String snapshotClause(Snapshot aSnapshot) {
        // A version token of 42 yields "VERSION AS OF 42". Every other kind adds nothing.
        return aSnapshot.kind() == Snapshot.Kind.DELTA_VERSION
                ? "VERSION AS OF " + aSnapshot.token() : "";
    }
}
