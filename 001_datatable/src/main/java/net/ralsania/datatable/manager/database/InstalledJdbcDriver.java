package net.ralsania.datatable.manager.database;

import java.nio.file.Path;
import java.util.List;

/**
 * An installed JDBC driver (catalogue or manual).
 *
 * @param id Driver id.
 * @param dialect Dialect id the driver offers.
 * @param version Installed version.
 * @param driverClass JDBC driver class.
 * @param directory Installation directory.
 * @param jars File names of the installed driver jars.
 * @param fromCatalogue {@code true} for curated installations.
 *
 */
public record InstalledJdbcDriver(
        String id,
        String dialect,
        String version,
        String driverClass,
        Path directory,
        List<String> jars,
        boolean fromCatalogue) {

    public InstalledJdbcDriver {
        // Immutable copy of the jar file names, so later changes to the caller's list are not
        // seen; a null list or name throws.
        jars = List.copyOf(jars);
    }

}
