// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.exec;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/** Finds another dataset of the study by name. */
@FunctionalInterface
public interface DatasetResolver {

	@Nullable IDataTable resolve(String aName);
}
