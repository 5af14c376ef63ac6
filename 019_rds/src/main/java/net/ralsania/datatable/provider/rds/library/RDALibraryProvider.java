package net.ralsania.datatable.provider.rds.library;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.rds.RdataTableProvider;
import net.ralsania.jrdata.JRData;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;

import org.jspecify.annotations.Nullable;

/**
 * An {@link ILibraryProvider} for R data files.
 *
 * <p>Each table found in the file is exposed as a separate {@link RDataLibraryMember} within one library.
 * The library name defaults to the upper-cased file name without extension.</p>
 *
 */
public class RDALibraryProvider implements ILibraryProvider {

	/**
	 * Requires a first digit of 1 to 9, so table_0 and table_01 never match. An object explicitly
	 * named table_2 also matches.
	 */
	private static final Pattern SYNTHESISED_NAME =
			Pattern.compile("table_[1-9][0-9]*");

	public String getName() {
		return "RDALibraryProvider";
	}

	public String getDescription() {
		return "Provider for RDAT (RData) Files as Library";
	}

	public List<FileInfo> getSupportedFileInfos() {
		return RDALibrarySupplier.FIS;
	}

	public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		return List.of(
				ILibraryProvider.libraryNameProperty(aUri, aFileInfo, getLibraryNameFor(aUri))
		);
	}

	@Override
	public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return provide(aUri, aFileInfo, Map.of());
	}

	public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException {
		RDataResult result;
		// Only metadata is read, and the stream is closed before members are built.
		try (InputStream in = URIHelper.openStream(aUri)) {
			result = JRData.readMetadata(in);
		}

		List<RDataLibraryMember> mems = new ArrayList<>();
		String libName = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, getLibraryNameFor(aUri));
		RDataLibrary lib = new RDataLibrary(libName, null, aUri, aFileInfo);

		List<RDataTable> tables = result.getTables();
		// Names are resolved for the whole list at once, so names.get(i) belongs to tables.get(i).
		List<String> names = memberNames(tables.stream().map(RDataTable::getName).toList());
		for (int i = 0; i < tables.size(); i++) {
			var tbl = tables.get(i);
			var tblName = names.get(i);
			var tblLabel = tbl.getLabel();
			// The resolved name becomes the URI fragment, so unnamed tables still get distinct
			// member URIs.
			var tblUri = URIHelper.replaceFragment(aUri, tblName);
			var mem = RDataLibraryMember.builder()
					.name(tblName)
					.label(tblLabel != null ? tblLabel : "")
					.library(lib)
					.table(tbl)
					.ordinal(i)
					.uri(tblUri)
					.build();
			mems.add(mem);
		}

		lib.setMembers(mems);

		return lib;
	}

	/**
	 * Assign names to a list of library member names, synthesising {@code table_1},
	 * {@code table_2}, … (1-based) for unnamed objects. The synthesised names are numbered
	 * in one sequence and skip any name an explicitly named object already carries:
	 * for {@code (null, table_2, null)} the result is {@code table_1, table_2, table_3}.
	 *
	 * @param aTableNames the table names in object order; {@code null} marks an unnamed object
	 * @return one resolved name per input, never {@code null}
	 */
	public static List<String> memberNames(List<? extends @Nullable String> aTableNames) {
		// Collects every explicit name before synthesising any, so a synthesised name never
		// collides with an explicit name that appears later in the list. Duplicate explicit names
		// are kept unchanged.
		java.util.Set<String> taken = new HashSet<>();
		for (String n : aTableNames) {
			if (n != null) {
				taken.add(n);
			}
		}
		List<String> res = new ArrayList<>(aTableNames.size());
		int unnamed = 0;
		for (String n : aTableNames) {
			if (n != null) {
				res.add(n);
			} else {
				String candidate;
				// The counter keeps running across unnamed objects, so taken numbers are skipped
				// without reuse.
				do {
					candidate = "table_" + (++unnamed);
				} while (taken.contains(candidate));
				taken.add(candidate);
				res.add(candidate);
			}
		}
		return res;
	}

	/**
	 * Whether a member name has the form synthesised by {@link #memberNames(List)} (matches
	 * {@code table_1}, {@code table_2}, …).
	 */
	public static boolean isSynthesisedName(String aName) {
		return SYNTHESISED_NAME.matcher(aName).matches();
	}

	protected String getLibraryNameFor(URI aUri) {
		String name = aUri.getPath();
		// A URI without a path, such as an opaque one, gives an empty library name.
		if (name == null) {
			return "";
		}
		name = CDT.getAfterLast(name, '/');
		name = CDT.getBeforeLast(name, '.');
		// Locale.ROOT keeps the result independent of the default locale's case rules.
		return name.toUpperCase(Locale.ROOT);
	}

	public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
		if (aLibrary instanceof RDataLibrary rdl) {
			return rdl.getMembers();
		}
		return Stream.empty();
	}

	public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) throws IOException {
		if (aMember instanceof RDataLibraryMember rmem) {
			// Column metadata is rebuilt from the stored table on each call.
			return new RdataTableProvider().buildMetadata(rmem.getUri(), rmem.getTable()).getAllColumns();
		}
		return Stream.empty();
	}

	public @Nullable Object getLibraryAttribute(IDataTableLibrary aLibrary, @Nullable String aAttributeKey) {
		// No library-level attributes are provided.
		return null;
	}

}
