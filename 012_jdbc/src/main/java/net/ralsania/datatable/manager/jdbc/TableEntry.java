package net.ralsania.datatable.manager.jdbc;

import org.jspecify.annotations.Nullable;

/**
 * A listed relation and the comment the engine stored on it.
 *
 * @param name    the table or view name
 * @param view    whether the relation is a view
 * @param comment the remarks on the relation, or null when there are none
 */
public record TableEntry(String name, boolean view, @Nullable String comment)
{}
