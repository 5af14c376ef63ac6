/*
 * Declares read-only access to one table's metadata: its name, optional label and URI, its columns
 * as a list or looked up by name, and further values by meta key.
 */
package net.ralsania.datatable.metadata;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Metadata of one table of an {@link IMetadataLibrary}.
 */
public interface IDataTableMetadata
{
	String getName();

	@Nullable
	String getLabel();

	@Nullable
	URI getTableURI();

	List<IColumnMetadata> getColumns();

	Optional<IColumnMetadata> getColumn(String aColumnName);

	Optional<Object> getMetaValue(String aKey);
}
