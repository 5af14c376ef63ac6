package net.ralsania.datatable.manager;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.report.MemberFindingReport;

/**
 * The result of loading a dataset:
 * the loaded {@linkplain #getTable() table}, the {@linkplain #getLibrary() library} and
 * {@linkplain #getMember() member} it was found in, the {@linkplain #getIssues() finding
 * report} and the member's {@linkplain #getTableLastModified() modification time}.
 */
@Builder
@Getter
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class DataTableLoadResult
{
	/**
	 * All fields are final and set once, through the builder or the all-args constructor. The
	 * result only carries values and has no behaviour beyond the getters.
	 */
	IDataTable table;
	IDataTableLibrary library;
	ILibraryMember member;
	MemberFindingReport issues;
	long tableLastModified;
}
