package net.ralsania.datatable.manager.database;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Database connect capability of a data manager.
 * <p>Passwords are passed as method parameters on connect only.
 *
 */
public interface IDatabaseConnectSupport {

    /** Meta flag: file is a database schema snapshot. */
    String META_SNAPSHOT = "jdbc.snapshot";

    /** Meta flag: snapshot order contains tied rows. */
    String META_TIES_UNORDERED = "jdbc.tiesUnordered";

    /** Meta property: the file's key column names. */
    String META_KEY_COLUMNS = "jdbc.keyColumns";

    /** Meta flag: the stored user-key marking no longer matches the table. */
    String META_STALE_USER_KEY = "jdbc.staleUserKey";

    /** Meta flag: the registered key was verified. */
    String META_USER_KEY_VERIFIED = "jdbc.userKeyVerified";

    /**
     * Meta property: the snapshot paging mode - "unsorted", "sorted-ties"
     * or "sorted-ties-keyed".
     */
    String META_PAGING_HINT = "jdbc.pagingHint";

    /** Paging hint: row order not reproducible. */
    String PAGING_HINT_UNSORTED = "unsorted";

    /** Paging hint: sorted, but rows may tie. */
    String PAGING_HINT_SORTED_TIES = "sorted-ties";

    /** Paging hint: sorted with ties, paged by key. */
    String PAGING_HINT_SORTED_TIES_KEYED = "sorted-ties-keyed";

    /** The dialect ids offered. */
    List<String> getDialects();

    /** The saved connection profiles. */
    List<DatabaseProfile> getProfiles() throws IOException;

    /** Saves a profile and returns the saved one. */
    DatabaseProfile saveProfile(DatabaseProfile aProfile) throws IOException;

    /** Removes a profile. */
    void removeProfile(String aProfileId) throws IOException;

    /** Connects a profile, with an optional password. */
    void connect(String aProfileId, char @Nullable [] aPassword) throws IOException;

    /** {@code true} if the profile is connected. */
    boolean isConnected(String aProfileId);

    /** Disconnects the profile. */
    void disconnect(String aProfileId);

    /** Lists the schemas the connected database offers. */
    List<DatabaseSchemaInfo> listSchemas(String aProfileId) throws IOException;

    /** The curated JDBC driver catalogue. */
    List<JdbcDriverEntry> getDriverCatalogue();

    /** Licence notice of a catalogue driver. */
    String getDriverLicenceNotice(String aDriverId);

    /** All installed drivers (catalogue and manual). */
    List<InstalledJdbcDriver> getInstalledDrivers() throws IOException;

    /**
     * Installs a curated driver.
     *
     * @param aDriverId Id from the driver catalogue.
     * @param aProgress Optional byte progress (completed, total); may return
     *            {@code false} to cancel.
     * @return The installed driver.
     * @throws IOException On installation failure.
     */
    InstalledJdbcDriver installDriver(String aDriverId, @Nullable IDriverInstallListener aProgress)
            throws IOException;

    /**
     * Installs a driver manually from the given jar files.
     *
     * @throws IOException On installation failure.
     */
    InstalledJdbcDriver installDriverFromFiles(String aDriverId, List<Path> aJarFiles)
            throws IOException;

    /** Removes an installed driver. */
    void removeDriver(String aDriverId) throws IOException;

    /**
     * The marked user key of a table (empty when no key is marked).
     * The default has no marking store and returns an empty list.
     */
    default List<String> getUserTableKey(String aProfileId, String aSchema, String aTable)
            throws IOException {
        // An empty list means no marking; getUserTableKeyMarking turns this into an empty
        // Optional.
        return List.of();
    }

    /** Marks the user key of a table; unsupported by default. */
    default void setUserTableKey(String aProfileId, String aSchema, String aTable,
            List<String> aColumns) throws IOException {
        // Implementations with a marking store must override this. The five-argument overload
        // delegates here by default, so it throws as well.
        throw new UnsupportedOperationException("User-marked table keys are not supported");
    }

    /**
     * Measures whether {@code aColumns} identify the table's rows
     * uniquely; unsupported by default.
     */
    default UserKeyCheck checkUserTableKey(String aProfileId, String aSchema, String aTable,
            List<String> aColumns) throws IOException {
        // Throws unless overridden, so callers get no measurement from the default.
        throw new UnsupportedOperationException("User-marked table keys are not supported");
    }

    /**
     * A stored marking with its last verification, if any - the default
     * wraps the marked columns without verification.
     */
    default java.util.Optional<UserTableKey> getUserTableKeyMarking(
            String aProfileId, String aSchema, String aTable) throws IOException {
        // Built from the plain lookup, so an implementation that overrides only getUserTableKey
        // still gets a marking.
        List<String> cols = getUserTableKey(aProfileId, aSchema, aTable);
        // check and checkedAt stay null, so isVerifiedUnique() is always false for a default
        // marking.
        return cols.isEmpty() ? java.util.Optional.empty()
                : java.util.Optional.of(new UserTableKey(cols, null, null));
    }

    /**
     * Marks a key together with the measured verification result - the
     * default ignores the result.
     */
    default void setUserTableKey(String aProfileId, String aSchema, String aTable,
            List<String> aColumns, @Nullable UserKeyCheck aVerifiedAs) throws IOException {
        // The verification result is dropped. Unless the four-argument variant is overridden, this
        // ends in UnsupportedOperationException.
        setUserTableKey(aProfileId, aSchema, aTable, aColumns);
    }

    /**
     * An advisory string when the key columns match no index; empty means
     * no warning.
     */
    default java.util.Optional<String> userTableKeyIndexWarning(
            String aProfileId, String aSchema, String aTable, List<String> aColumns)
            throws IOException {
        // There is no index information by default, so no warning is ever raised.
        return java.util.Optional.empty();
    }

}
