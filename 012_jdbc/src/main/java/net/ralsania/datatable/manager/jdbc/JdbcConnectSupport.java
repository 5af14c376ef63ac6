/*
 * Keeps the JDBC manager's connection state. Saved profiles and per-table user keys go to stores
 * under the configured profile directory, and installed drivers go to a store under the driver
 * directory. Each connected profile owns one DatabaseSession in a concurrent map keyed by profile
 * id. Connecting resolves a driver, merges driver properties and credentials into a pool, and
 * probes the pool before the session is published. Key checks, index warnings and schema listing
 * all fetch the session through session(), so a connect must have succeeded for that profile
 * first. Saving a changed profile, removing a profile, or closing this object closes the sessions
 * it affects.
 */
package net.ralsania.datatable.manager.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Driver;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.ralsania.datatable.manager.database.DatabaseProfile;
import net.ralsania.datatable.manager.database.DatabaseSchemaInfo;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.manager.database.IDriverInstallListener;
import net.ralsania.datatable.manager.database.InstalledJdbcDriver;
import net.ralsania.datatable.manager.database.JdbcDriverEntry;
import net.ralsania.datatable.manager.database.UserKeyCheck;
import net.ralsania.datatable.manager.database.UserTableKey;

import org.jspecify.annotations.Nullable;

/**
 * Where the JDBC manager gets its databases: remembers {@link DatabaseProfile}s,
 * remembers each table's user-named key, catalogues and installs JDBC drivers, answers the
 * schema-browse queries, and hands out one {@link DatabaseSession} (credential + driver +
 * pool) per connected profile through {@link #session}.
 */
public final class JdbcConnectSupport implements IDatabaseConnectSupport, Closeable {

    /** How many duplicate key groups a user-key uniqueness check looks for at most. */
    static final long KEY_CHECK_LIMIT = 1_000;

    private final JdbcManagerConfig config;
    private final ProfileStore profiles;
    private final UserKeyStore userKeys;
    private final JdbcDriverStore driverStore;
    private final JdbcDriverCatalogue catalogue = new JdbcDriverCatalogue();
    private final QueryRunner keyChecks = new QueryRunner();
    private final DriverLoader loader = new DriverLoader();
    private final DriverResolver resolver;
    /**
     * Holds one live session per profile id. Entries are added only after a successful probe in
     * connect and removed by disconnect. A closed session left in the map is still treated as not
     * connected by isConnected and session.
     */
    private final Map<String, DatabaseSession> sessions = new ConcurrentHashMap<>();
    private final @Nullable JdbcDriverInstaller explicitInstaller;

    /** The dialect catalogue; replaceable through {@link #dialects(Function)}. */
    private volatile Function<String, SqlDialect> dialects = SqlDialects::forKey;

    /**
     * Uses the resolver from the configuration, or the driver store when the configuration gives
     * none, together with the default installer.
     */
    public JdbcConnectSupport(JdbcManagerConfig aConfig) {
        this(aConfig, null);
    }

    /** Installs drivers through {@code aInstaller} when one is given. */
    JdbcConnectSupport(JdbcManagerConfig aConfig, @Nullable JdbcDriverInstaller aInstaller) {
        this.config = aConfig;
        // Profiles and user keys share the profile directory; drivers are kept in their own
        // directory.
        this.profiles = new ProfileStore(aConfig.profileDirectory());
        this.userKeys = new UserKeyStore(aConfig.profileDirectory());
        this.driverStore = new JdbcDriverStore(aConfig.driverDirectory());
        DriverResolver r = aConfig.driverResolver();
        // A resolver supplied by the configuration wins. Without one, drivers come from this
        // object's own store through resolveFromStore.
        this.resolver = r != null ? r : this::resolveFromStore;
        this.explicitInstaller = aInstaller;
    }

    @Override
    public List<String> getDialects() {
        // The list offered to the user. The dialect actually used on connect comes from the
        // replaceable dialects function.
        return SqlDialects.OFFERED;
    }

    /**
     * Swaps the dialect lookup used by connect only. saveProfile, resolveFromStore and
     * installDriverFromFiles still call SqlDialects.forKey directly.
     */
    void dialects(Function<String, SqlDialect> aDialects) {
        this.dialects = aDialects;
    }

    // ==== profiles ====

    @Override
    public List<DatabaseProfile> getProfiles() throws IOException {
        return profiles.list();
    }

    @Override
    public DatabaseProfile saveProfile(DatabaseProfile aProfile) throws IOException {
        // The lookup result is unused. It runs before the save, so a lookup that throws for this
        // dialect key stops the save before anything is written.
        SqlDialects.forKey(aProfile.dialect());
        DatabaseProfile stored = profiles.save(aProfile);
        // The open session's profile is compared with the copy the store returned. Any difference
        // closes the session, so the next connect uses the new values.
        DatabaseSession s = sessions.get(stored.id());
        // A changed profile supersedes the session built from the old values.
        if (s != null && !s.getProfile().equals(stored)) {
            disconnect(stored.id());
        }
        return stored;
    }

    @Override
    public void removeProfile(String aProfileId) throws IOException {
        // Disconnects before deleting, so no session outlives its profile. The table keys
        // remembered for the profile are dropped last.
        disconnect(aProfileId);
        profiles.remove(aProfileId);
        userKeys.removeProfile(aProfileId);
    }

    // ==== connections ====

    @Override
    public void connect(String aProfileId, char @Nullable [] aSecret) throws IOException {
        // An unknown id fails with an IOException before any driver is resolved or pool opened.
        DatabaseProfile p = profiles.get(aProfileId).orElseThrow(
                () -> new IOException("No database connection " + aProfileId + " is remembered."));
        SqlDialect dialect = dialects.apply(p.dialect());
        Driver driver = resolver.resolve(p);
        Properties props = new Properties();
        // Later putAll calls override earlier keys. Dialect defaults go in first, then the
        // profile's own driver properties, then whatever the dialect puts for the credentials. A
        // profile can therefore replace a default, and the credential step is applied after both.
        props.putAll(dialect.defaultDriverProperties());
        props.putAll(p.driverProperties());
        dialect.putCredentials(props, p.user(), aSecret);
        // The pool is sized by the configured pool size.
        ConnectionPool pool = new ConnectionPool(driver, p, dialect, props, config.poolSize());
        DatabaseSession session = new DatabaseSession(p, dialect, pool);
        // Probe once, so a bad credential or endpoint fails here while connecting.
        try {
            // isValid takes a timeout in seconds, so the probe waits at most 30 seconds. A false
            // answer becomes an IOException and is handled like any other probe failure.
            if (!pool.withConnection("Connecting to " + p.name(), c -> c.isValid(30))) {
                throw new IOException("The connection to " + p.name() + " reports itself as not valid.");
            }
        } catch (IOException e) {
            // On failure the new pool is closed and nothing is stored, so an existing session for
            // this profile stays in place. Only IOException is caught here.
            pool.close();
            throw e;
        }
        // The new session is stored before the old one is closed, so the map has an entry for the
        // profile throughout the swap.
        DatabaseSession old = sessions.put(aProfileId, session);
        if (old != null) {
            old.close();
        }
    }

    /** Saves the profile, then connects it with the given secret. */
    void connectTransient(DatabaseProfile aProfile, char @Nullable [] aSecret) throws IOException {
        // The profile stays saved even when the connect that follows fails.
        profiles.save(aProfile);
        connect(aProfile.id(), aSecret);
    }

    @Override
    public boolean isConnected(String aProfileId) {
        DatabaseSession s = sessions.get(aProfileId);
        // A closed session still present in the map counts as disconnected.
        return s != null && !s.isClosed();
    }

    @Override
    public void disconnect(String aProfileId) {
        // Because the entry is removed first, a second disconnect for the same id finds nothing
        // and does nothing.
        DatabaseSession s = sessions.remove(aProfileId);
        if (s != null) {
            s.close();
        }
    }

    /** The open session behind a library, or an {@link IOException} telling the user to connect first. */
    public DatabaseSession session(String aProfileId) throws IOException {
        DatabaseSession s = sessions.get(aProfileId);
        if (s == null || s.isClosed()) {
            // The message names the profile when it is still remembered, and falls back to the raw
            // id otherwise.
            String name = profiles.get(aProfileId).map(DatabaseProfile::name).orElse(aProfileId);
            throw new IOException("The database connection \"" + name
                    + "\" is not connected. Connect it first (Connect to database…).");
        }
        return s;
    }

    // ==== user-named keys ====

    @Override
    public List<String> getUserTableKey(String aProfileId, String aSchema, String aTable) throws IOException {
        return userKeys.get(aProfileId, aSchema, aTable);
    }

    @Override
    public java.util.Optional<UserTableKey> getUserTableKeyMarking(String aProfileId, String aSchema, String aTable)
            throws IOException {
        return userKeys.marking(aProfileId, aSchema, aTable);
    }

    @Override
    public void setUserTableKey(String aProfileId, String aSchema, String aTable, List<String> aColumns)
            throws IOException {
        setUserTableKey(aProfileId, aSchema, aTable, aColumns, null);
    }

    @Override
    public void setUserTableKey(String aProfileId, String aSchema, String aTable, List<String> aColumns,
            @Nullable UserKeyCheck aCheck) throws IOException {
        // Clearing needs no connection. An empty list is stored at once without reading the table,
        // and no check or timestamp is passed.
        if (aColumns.isEmpty()) {
            userKeys.set(aProfileId, aSchema, aTable, List.of());
            return;
        }
        // Stored under the table's own column names, after validating them against the table.
        List<JdbcColumn> key = keyColumns(session(aProfileId), aSchema, aTable, aColumns);
        // Stores the table's spelling of each name, together with the optional check result and
        // the time of saving. For example, a chosen "id" that resolves to column ID is saved as
        // ID.
        userKeys.set(aProfileId, aSchema, aTable,
                key.stream().map(JdbcColumn::name).toList(), aCheck, Instant.now());
    }

    @Override
    public UserKeyCheck checkUserTableKey(String aProfileId, String aSchema, String aTable, List<String> aColumns)
            throws IOException {
        // Uses KEY_CHECK_LIMIT, so at most that many duplicate groups are counted.
        return checkUserTableKey(aProfileId, aSchema, aTable, aColumns, KEY_CHECK_LIMIT);
    }

    /**
     * Checks a key with a cap of {@code aLimit} duplicate key groups.
     */
    UserKeyCheck checkUserTableKey(String aProfileId, String aSchema, String aTable, List<String> aColumns,
            long aLimit) throws IOException {
        // Unlike setUserTableKey, an empty list is an error here, since there is no key to check.
        if (aColumns.isEmpty()) {
            throw new IOException("No key columns were chosen.");
        }
        DatabaseSession s = session(aProfileId);
        SqlDialect d = s.getDialect();
        // The key columns as the dialect's user-key expressions.
        List<String> exprs = keyColumns(s, aSchema, aTable, aColumns).stream()
                .map(c -> OrderTranslator.userKeyExpression(d, c)).toList();
        String from = d.tableName(aSchema, aTable);
        // For key expressions A and B this gives "A IS NOT NULL AND B IS NOT NULL", and the
        // missing test gives "A IS NULL OR B IS NULL". A row lacking any one key value is counted
        // as missing and kept out of the duplicate groups.
        String present = exprs.stream().map(e -> e + " IS NOT NULL").collect(Collectors.joining(" AND "));
        String missing = exprs.stream().map(e -> e + " IS NULL").collect(Collectors.joining(" OR "));
        // Each row of this subquery stands for one key value shared by two or more rows. Rows with
        // a null key part are excluded by the WHERE, so they never form duplicates.
        StringBuilder dup = new StringBuilder("SELECT 1 AS x FROM ").append(from)
                .append(" WHERE ").append(present)
                .append(" GROUP BY ").append(String.join(", ", exprs))
                .append(" HAVING COUNT(*) > 1");
        // Paging caps the subquery at aLimit rows, so the outer count cannot exceed aLimit. With
        // the default 1000, a table with 5000 duplicate groups reports 1000. The limit is passed
        // to UserKeyCheck along with the counts.
        d.appendPaging(dup, 0, aLimit);
        // Two counts in one round trip: duplicate key groups (capped) and rows missing a key value.
        Sql sql = new Sql("SELECT g.cnt, m.cnt FROM (SELECT COUNT(*) AS cnt FROM (" + dup
                + ") d) g CROSS JOIN (SELECT COUNT(*) AS cnt FROM " + from
                + " WHERE " + missing + ") m");
        // Column 1 of the single result row is the duplicate-group count and column 2 is the
        // missing-value count. An empty result is raised as an SQLException.
        return keyChecks.query(s, Snapshot.NONE, "Checking the key of " + aTable, sql, 0, false, rs -> {
            if (!rs.next()) {
                throw new SQLException("The key check returned no row.");
            }
            return new UserKeyCheck(rs.getLong(1), rs.getLong(2), aLimit);
        });
    }

    @Override
    public Optional<String> userTableKeyIndexWarning(String aProfileId, String aSchema, String aTable,
            List<String> aColumns) throws IOException {
        // No key means no warning, and no connection is used.
        if (aColumns.isEmpty()) {
            return Optional.empty();
        }
        DatabaseSession s = session(aProfileId);
        SqlDialect d = s.getDialect();
        // The column list is read once and reused both for the select list and for resolving the
        // key.
        List<JdbcColumn> columns = tableColumns(s, aSchema, aTable);
        List<JdbcColumn> key = keyColumns(columns, aTable, aColumns);

        // A first page ordered by the key and limited: its plan shows whether the database sorts the table.
        StringBuilder sb = new StringBuilder("SELECT ");
        for (JdbcColumn c : columns) {
            if (c.isSupported()) {
                // "SELECT " is 7 characters, so a separator is added only after a first column has
                // been appended. Unsupported columns are left out of the select list.
                sb.append(sb.length() > 7 ? ", " : "").append(d.columnValue(c));
            }
        }
        sb.append(" FROM ").append(d.tableName(aSchema, aTable)).append(" ORDER BY ");
        for (int i = 0; i < key.size(); i++) {
            // Key expressions are joined by commas, each sorted ascending with the dialect's nulls
            // clause appended.
            sb.append(i > 0 ? ", " : "")
                    .append(OrderTranslator.userKeyExpression(d, key.get(i))).append(" ASC").append(d.nullsOrder(true));
        }
        // The plan is for a single page starting at row 0 and limited to
        // TableAccess.PLANNED_PAGE_ROWS rows.
        d.appendPaging(sb, 0, TableAccess.PLANNED_PAGE_ROWS);
        Sql page = new Sql(sb.toString());

        // Advisory only: no plan gives no warning.
        String what = "Planning the key order of " + aTable;
        // The explain runs on a pooled connection inside keyChecks.call, which supplies the
        // cancellation handle that is passed down to TableAccess.explain.
        Optional<PlanShape> plan = keyChecks.call(what, cancellation -> s.getPool().withConnection(
                what, c -> TableAccess.explain(c, d, page, what, cancellation)));
        // A missing plan and a plan that does not sort both give no warning.
        if (plan.isEmpty() || !plan.get().sorts()) {
            return Optional.empty();
        }
        // The message lists the key in the table's spelling, for example (ID, NAME), and ends with
        // the advice text the dialect adds.
        return Optional.of("The database sorts the whole table " + aSchema + "." + aTable
                + " for every page in the order of the marked key "
                + key.stream().map(JdbcColumn::name).collect(Collectors.joining(", ", "(", ")"))
                + ", so scrolling a large table waits for a sort on each page."
                + d.userKeyIndexAdvice(aSchema, aTable, key));
    }

    /** The typed columns of a table; throws when it does not exist or cannot be read. */
    private static List<JdbcColumn> tableColumns(DatabaseSession aSession, String aSchema, String aTable)
            throws IOException {
        List<JdbcColumn> columns = aSession.getPool().withConnection("Reading the columns of " + aTable,
                c -> aSession.getDialect().readColumns(c, aSchema, aTable));
        // An empty column list is taken to mean the table is absent or unreadable, and becomes an
        // IOException instead of yielding an empty key.
        if (columns.isEmpty()) {
            throw new IOException("The table " + aSchema + "." + aTable
                    + " does not exist or is not readable.");
        }
        return columns;
    }

    /**
     * Resolves chosen key column names against the table's columns: exactly first, else
     * case-insensitively, rejecting columns it does not have, unsupported kinds, and duplicates.
     * The returned columns are the table's own.
     */
    private static List<JdbcColumn> keyColumns(DatabaseSession aSession, String aSchema, String aTable,
            List<String> aColumns) throws IOException {
        return keyColumns(tableColumns(aSession, aSchema, aTable), aTable, aColumns);
    }

    private static List<JdbcColumn> keyColumns(List<JdbcColumn> aTableColumns, String aTable,
            List<String> aColumns) throws IOException {
        List<JdbcColumn> key = new ArrayList<>();
        for (String name : aColumns) {
            // An exact match wins. Only when there is none is the first case-insensitive match in
            // table order taken. With columns Id and ID, a request for ID gets ID and a request
            // for id gets Id.
            JdbcColumn col = aTableColumns.stream().filter(c -> c.name().equals(name)).findFirst()
                    .or(() -> aTableColumns.stream().filter(c -> c.name().equalsIgnoreCase(name)).findFirst())
                    .orElseThrow(() -> new IOException("The table " + aTable
                            + " has no column " + name + "."));
            if (!col.isSupported()) {
                throw new IOException("The column " + col.name() + " (" + col.typeName()
                        + ") cannot be part of a key: its values cannot be compared.");
            }
            // Duplicates are judged on the resolved column, so "id" and "ID" that resolve to the
            // same column are rejected as named twice.
            if (key.contains(col)) {
                throw new IOException("The column " + col.name() + " is named twice.");
            }
            key.add(col);
        }
        return key;
    }

    // ==== schema browsing ====

    @Override
    public List<DatabaseSchemaInfo> listSchemas(String aProfileId) throws IOException {
        DatabaseSession s = session(aProfileId);
        List<String> names = s.getPool().withConnection(
                "Listing the schemas", c -> s.getDialect().listSchemas(c));
        List<DatabaseSchemaInfo> res = new ArrayList<>();
        for (String n : names) {
            // Each schema gets a library URI built from the profile id and the schema name.
            res.add(new DatabaseSchemaInfo(n, JdbcUri.library(aProfileId, n).toUri()));
        }
        return res;
    }

    // ==== driver catalogue ====

    @Override
    public List<JdbcDriverEntry> getDriverCatalogue() {
        return catalogue.getEntries();
    }

    @Override
    public String getDriverLicenceNotice(String aCatalogueId) {
        return catalogue.licenceNotice(aCatalogueId);
    }

    @Override
    public List<InstalledJdbcDriver> getInstalledDrivers() throws IOException {
        return driverStore.list();
    }

    @Override
    public InstalledJdbcDriver installDriver(String aCatalogueId, @Nullable IDriverInstallListener aListener)
            throws IOException {
        return installer().install(aCatalogueId, aListener);
    }

    @Override
    public InstalledJdbcDriver installDriverFromFiles(String aDialect, List<Path> aJars) throws IOException {
        // The dialect key is looked up before the jars are handed to the installer, as in
        // saveProfile.
        SqlDialects.forKey(aDialect);
        return installer().installFromFiles(aDialect, aJars);
    }

    @Override
    public void removeDriver(String aInstalledId) throws IOException {
        driverStore.remove(aInstalledId);
    }

    private JdbcDriverInstaller installer() {
        JdbcDriverInstaller i = explicitInstaller;
        // Without an injected installer, a fresh one is built on each call over the shared
        // catalogue and driver store.
        return i != null ? i : new JdbcDriverInstaller(catalogue, driverStore);
    }

    /** The bundled-store resolver: the named driver, else the newest installed one for the dialect. */
    private Driver resolveFromStore(DatabaseProfile aProfile) throws IOException {
        String id = aProfile.driverId();
        InstalledJdbcDriver d;
        // A null or blank driver id names no specific driver, so the newest installed driver for
        // the profile's dialect is used instead.
        if (id != null && !id.isBlank()) {
            d = driverStore.find(id).orElseThrow(() -> new IOException("The JDBC driver " + id
                    + " of the connection \"" + aProfile.name() + "\" is not installed."));
        } else {
            d = driverStore.newest(aProfile.dialect()).orElseThrow(() -> new IOException("No JDBC driver for "
                    + SqlDialects.forKey(aProfile.dialect()).displayName()
                    + " is installed. Install one with \"Manage database drivers…\"."));
        }
        // The chosen installed driver is turned into a Driver by the shared loader.
        return loader.get(d);
    }

    @Override
    public void close() {
        // Iterates over a copy because disconnect removes entries from the map. The key-check
        // runner is closed only after all sessions.
        for (String id : List.copyOf(sessions.keySet())) {
            disconnect(id);
        }
        keyChecks.close();
    }
}
