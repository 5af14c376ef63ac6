package net.ralsania.datatable.manager.database;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A saved JDBC connection profile.
 * <p>Stores the JDBC URL, the optional user and the driver properties;
 * the password is not part of the profile.
 *
 */
public record DatabaseProfile(
        String id,
        String name,
        String dialect,
        String url,
        @Nullable String user,
        Map<String, String> driverProperties,
        @Nullable String driverId,
        boolean consistentSnapshot) {

    public DatabaseProfile {
        // Immutable copy, so later changes to the caller's map do not reach the profile; null keys
        // or values throw.
        driverProperties = Map.copyOf(driverProperties);
    }

    /** Creates a copy carrying the given identifier (keeps everything else). */
    public DatabaseProfile withId(String aId) {
        // The driver properties are already an immutable copy, so the new record can share them
        // without copying again.
        return new DatabaseProfile(aId, this.name, this.dialect, this.url, this.user,
                this.driverProperties, this.driverId, this.consistentSnapshot);
    }

}
