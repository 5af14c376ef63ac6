package net.ralsania.datatable.metadata;

import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Metadata of one column of an {@link IDataTableMetadata}.
 */
public interface IColumnMetadata
{
	String getName();

	@Nullable
	String getLabel();

	@Nullable
	String getDisplayFormat();

	int getIndex();

	DataValueType getType();

	int getLength();

	@Nullable
	String getNativeType();

	int getKeySequence();

	boolean isByGroup();

	@Nullable
	String getCore();

	@Nullable
	String getRole();

	/**
	 * @return the name of the column's codelist, if any.
	 */
	@Nullable
	String getCodelist();

	Set<String> getMetaKeys();

	Optional<Object> getMetaValue(String aKey);
}
