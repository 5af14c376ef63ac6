package net.ralsania.datatable.manager.database;

import java.util.List;

/**
 * A curated JDBC driver from the driver catalogue.
 *
 * @param id Stable id.
 * @param dialect Dialect id the driver offers.
 * @param displayName Name shown in the UI.
 * @param version Curated driver version.
 * @param driverClass JDBC driver class name.
 * @param licenceName Human readable licence name.
 * @param licenceUrl Location of the licence text.
 * @param artifacts The jars of the driver (a driver may consist of
 *            several jars).
 * @param sizeBytes Download size.
 *
 */
public record JdbcDriverEntry(
        String id,
        String dialect,
        String displayName,
        String version,
        String driverClass,
        String licenceName,
        String licenceUrl,
        List<String> artifacts,
        long sizeBytes) {

    public JdbcDriverEntry {
        // Immutable copy, because a driver may consist of several jars and the list must stay
        // fixed once the entry is built; null entries throw.
        artifacts = List.copyOf(artifacts);
    }

}
