// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.exec;

import java.util.List;

import net.ralsania.datatable.IDataTable;

/** Answers model questions about a study dataset. */
public interface MetadataProvider {

	/** The variables the model defines for the dataset's class (domain prefix filled in); empty when unknown. */
	List<String> getStandardModelVariables(IDataTable aHead, DatasetResolver aDatasets);
}
