/*
 * Wraps a table the JDBC manager holds directly, pairing it with that manager and an optional URI
 * string; name and metadata are read from the wrapped table on each call, not copied.
 */
package net.ralsania.datatable.manager.jdbc;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;

/**
 * A handle a {@link JdbcDataTableManager} hands out for a table it holds directly.
 */
public final class MemoryTableRef implements IDataTableRef {

	private final JdbcDataTableManager manager;
	private final IDataTable table;
	/**
	 * May be null; kept and returned as given, never parsed or checked as a JdbcUri.
	 */
	private final @Nullable String uri;

	MemoryTableRef(final JdbcDataTableManager aManager, final IDataTable aTable,
		final @Nullable String aUri) {
		manager = aManager;
		table = aTable;
		uri = aUri;
	}

	public IDataTableManager getManager() {
		return manager;
	}

	@Override
	public @Nullable String getName() {
		return table.getMetaData().getName();
	}

	@Override
	public DataTableMeta getMetaData() {
		return table.getMetaData();
	}

	public @Nullable String getUri() {
		return uri;
	}

	/**
	 * Package-private, so only code in this package reaches the wrapped table itself.
	 */
	IDataTable getTable() {
		return table;
	}
}
