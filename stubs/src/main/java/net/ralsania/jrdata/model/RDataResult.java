// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** The data frames found in an R file, in file order. */
public class RDataResult {

	private final List<RDataTable> tables;

	public RDataResult(List<RDataTable> aTables) {
		tables = aTables;
	}

	public List<RDataTable> getTables() {
		return tables;
	}

	public @Nullable RDataTable getFirstTable() {
		return tables.isEmpty() ? null : tables.get(0);
	}
}
