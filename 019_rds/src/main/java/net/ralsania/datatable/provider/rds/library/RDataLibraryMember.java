/*
 * Immutable holder for one table of an R data library, filled through the Lombok-generated builder
 * and read through generated getters.
 */
package net.ralsania.datatable.provider.rds.library;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.jrdata.model.RDataTable;

@Getter
@Builder
@AllArgsConstructor
public class RDataLibraryMember implements ILibraryMember {

	private final String name;
	/**
	 * The provider passes an empty string here when the table has no label.
	 */
	private final String label;
	private final URI uri;
	private final RDataLibrary library;

	/** The table as read from the file's metadata. */
	private final RDataTable table;
	/**
	 * Zero-based index of the table in the file's object order.
	 */
	private final int ordinal;

}
