package net.ralsania.datatable.manager.database;

import java.net.URI;

/**
 * A schema offered by a database profile.
 *
 */
public record DatabaseSchemaInfo(String name, URI uri) {
}
