package net.ralsania.datatable.metadata;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.values.DataValueType;

/**
 * A codelist of an {@link IMetadataLibrary}; meta keys such as {@code label} or {@code format.*}
 * carry further attributes.
 */
public interface ICodeList
{
	String getName();

	DataValueType getValueType();

	List<ICodelistEntry> getEntries();

	Set<String> getMetaKeys();

	Optional<Object> getMetaValue(String aKey);
}
