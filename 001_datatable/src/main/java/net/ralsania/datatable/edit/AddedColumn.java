package net.ralsania.datatable.edit;

import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A column added in the edit layer: its synthetic (internal) name, its visible name and metadata,
 * the value its cells start with, and where it is placed.
 */
public record AddedColumn(String syntheticName, String name, @Nullable String label, DataValueType type, int length,
	@Nullable String displayFormat, IDataValue defaultValue, InsertAnchor insertAfter) {
}
