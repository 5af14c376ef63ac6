/*
 * Holds an R workspace opened as a library, with its data-frame members kept in an immutable list
 * that starts empty and is swapped as a whole by setMembers. The volatile field lets a reader on
 * another thread see either the old list or the new one, never a half-built list. The library type
 * is always the fixed string "RData".
 */
package net.ralsania.datatable.provider.rds.library;

import java.net.URI;
import java.util.List;
import java.util.stream.Stream;

import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * An R workspace file as a library: one {@link RDataLibraryMember} per data frame.
 */
public class RDataLibrary extends AbstractDataTableLibrary {

	public static final String TYPE = "RData"; //$NON-NLS-1$

	/**
	 * Stays empty until setMembers is called, so getMembers on a fresh library streams nothing
	 * rather than failing.
	 */
	private volatile List<RDataLibraryMember> members = List.of();

	public RDataLibrary(String aName, @Nullable String aLabel, URI aUri, @Nullable FileInfo aFileInfo) {
		super(aName, aLabel, aUri, aFileInfo);
	}

	public void setMembers(List<RDataLibraryMember> aMembers) {
		// Copies the list, so later changes to the caller's list do not show here. List.copyOf
		// throws on a null element.
		members = List.copyOf(aMembers);
	}

	public Stream<RDataLibraryMember> getMembers() {
		// Each call streams the list that is current at that moment; a later setMembers does not
		// change a stream already taken.
		return members.stream();
	}

	@Override
	public String getType() {
		return TYPE;
	}
}
