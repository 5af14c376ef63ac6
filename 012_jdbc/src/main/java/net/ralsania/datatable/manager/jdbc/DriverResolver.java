package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.sql.Driver;

import net.ralsania.datatable.manager.database.DatabaseProfile;

/**
 * Resolves the {@code java.sql.Driver} that a JDBC profile's connections are created over.
 */
@FunctionalInterface
public interface DriverResolver {

    /**
     * @return the driver to connect over
     */
    Driver resolve(DatabaseProfile aProfile) throws IOException;
}
