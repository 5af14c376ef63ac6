package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.ralsania.datatable.impl.library.AbstractLibraryMember;

import org.jspecify.annotations.Nullable;

/**
 * A Databricks table; its URI is the table URI,
 * {@code databricks://<auth>/<catalog>/<schema>/<table>[@<version>]}. Its name is the table name
 * in upper case.
 *
 * @see #getTable()
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public final class DatabricksLibraryMember extends AbstractLibraryMember {

	/** The table as listed by the Unity Catalog. */
	private final TableInfo table;

	/** {@code null} if this member is openable, else why it was listed as un-openable. */
	private final @Nullable String notOpenableReason;

	public DatabricksLibraryMember(DatabricksLibrary aLibrary, TableInfo aTable, URI aUri,
			@Nullable String aNotOpenableReason) {
		// Locale.ROOT keeps the upper-casing independent of the default locale. Under Turkish
		// rules, for example, "items" would otherwise gain a dotted capital I.
		super(aLibrary, aTable.name().toUpperCase(Locale.ROOT), aTable.comment(), aUri,
				DatabricksProviderSupplier.FI_TABLE);
		table = aTable;
		notOpenableReason = aNotOpenableReason;
	}

	/** Whether this member can be opened. */
	public boolean isOpenable() {
		// Members without a reason are openable, including every member whose latest version was
		// resolved.
		return notOpenableReason == null;
	}
}
