package net.ralsania.datatable.metadata;

import java.util.List;
import java.util.Optional;

/**
 * Metadata of a library: its tables with their columns, and its codelists. Further values (e.g.
 * {@code StandardName}, {@code StandardVersion}, {@code DefineVersion}, {@code SourceUri}) are
 * available by meta key.
 */
public interface IMetadataLibrary
{
	String getName();

	List<IDataTableMetadata> getDataTables();

	Optional<IDataTableMetadata> getDataTable(String aName);

	List<ICodeList> getCodelists();

	Optional<Object> getMetaValue(String aKey);
}
