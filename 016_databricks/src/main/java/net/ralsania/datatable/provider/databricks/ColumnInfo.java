package net.ralsania.datatable.provider.databricks;

import org.jspecify.annotations.Nullable;

/**
 * A column of a Unity Catalog table.
 *
 * @param mask the column mask, or {@code null} if the column is not masked
 */
public record ColumnInfo(String name, @Nullable String typeName, @Nullable String typeText, @Nullable String comment, int position, @Nullable String mask) {

	/** Convenience constructor for columns without a mask */
	public ColumnInfo(String name, @Nullable String typeName, @Nullable String typeText, @Nullable String comment, int position) {
		// Delegates with a null mask, so columns built this way count as unmasked.
		this(name, typeName, typeText, comment, position, null);
	}

}
