package net.ralsania.datatable.manager.jdbc;

import java.util.List;

/// A table as read on one connection: the resolved entry (and its view flag), the columns, the
/// unique key the engine enforces and the row-count estimate.
record Described(TableEntry entry, List<JdbcColumn> columns, List<String> key, long estimate) {}
