package net.ralsania.datatable.manager.jdbc;

import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/**
 * A table or view of a profile, identified by its {@link JdbcUri}.
 */
public final class JdbcMemberRef implements ILibraryMemberRef {

	private final JdbcDataTableManager manager;
	private final JdbcUri uri;
	private final TableEntry entry;

	JdbcMemberRef(JdbcDataTableManager aManager, JdbcUri aUri, TableEntry aEntry) {
		manager = aManager;
		uri = aUri;
		entry = aEntry;
	}

	public IDataTableManager getManager() {
		return manager;
	}

	public String getName() {
		return entry.name();
	}

	public @Nullable MetaTable getMetaData() {
		// No content metadata for a database member
		return null;
	}

	/**
	 * The table comment serves as the label and may be null.
	 */
	public @Nullable String getLabel() {
		return entry.comment();
	}

	@Override
	public String getUri() {
		return uri.toString();
	}

	public boolean containsFindings() {
		return false;
	}

	/** The URI of this member. */
	JdbcUri getJdbcUri() {
		return uri;
	}

	/** Whether this member is a view. */
	public boolean isView() {
		return entry.view();
	}

	@Override
	public boolean equals(@Nullable Object aObj) {
		// Equal refs must come from the same manager instance and have equal URIs. hashCode uses
		// only the URI, which stays consistent because equal refs always share it.
		return aObj instanceof JdbcMemberRef other && other.manager == manager && other.uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri.toString();
	}

}
