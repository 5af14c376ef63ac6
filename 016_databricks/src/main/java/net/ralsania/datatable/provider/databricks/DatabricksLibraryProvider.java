package net.ralsania.datatable.provider.databricks;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Lists the tables of a Unity Catalog schema.
 * <p>
 * Each table's version is pinned at listing time; the table data itself is read by
 * {@link DatabricksTableProvider}.
 */
public final class DatabricksLibraryProvider extends AbstractLibraryProvider {

	public DatabricksLibraryProvider() {
		setName("Databricks Unity Catalog");
		setDescription("Lists the tables of a Unity Catalog schema; reads Delta tables from S3.");
	}

	public List<FileInfo> getSupportedFileInfos() {
		return DatabricksLibrarySupplier.FIS;
	}

	public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, defaultName(aUri)));
	}

	@Override
	public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return provide(aUri, aFileInfo, Map.of());
	}

	public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException {
		// Parsing comes first, so a table URI or a malformed URI fails before any session lookup.
		DatabricksUri ref = parseLibrary(aUri);
		// The returned session is not used here; the call is made only for its effect.
		DatabricksSessions.require(aUri);
		String name = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, defaultName(aUri));
		return new DatabricksLibrary(name, ref.fullName() + " (" + ref.authority() + ")", ref);
	}

	public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
		if (aLibrary instanceof DatabricksLibrary) {
			DatabricksLibrary lib = (DatabricksLibrary)aLibrary;
			DatabricksUri ref = lib.getRef();
			DatabricksSession session = DatabricksSessions.require(lib.getUri());
			List<TableInfo> tables = session.getCatalogClient().listTables(ref.catalog(), ref.schema());
			DeltaTableReader reader = session.getTableReader();
			List<DatabricksLibraryMember> members = new ArrayList<>(tables.size());
			for (TableInfo t : tables) {
				members.add(memberFor(lib, ref, t, reader));
			}
			return members.stream();
		}
		return Stream.empty();
	}

	/**
	 * Creates the member for one table, pinning its latest version. A lost sign-in propagates to
	 * the whole listing; any other failure only marks this table as not openable.
	 */
	static DatabricksLibraryMember memberFor(DatabricksLibrary aLibrary, DatabricksUri aRef, TableInfo aTable, DeltaTableReader aReader) throws NotSignedInException {
		// This URI carries no version. It is used as-is for members that cannot be opened, and is
		// the basis for the pinned URI.
		DatabricksUri base = DatabricksUri.member(aRef.authority(), aRef.catalog(), aRef.schema(), aTable.name(), null, null, List.of());
		String reason = aTable.notOpenableReason();
		if (reason != null) {
			return new DatabricksLibraryMember(aLibrary, aTable, base.toUri(), reason);
		}
		try {
			// One latest-version lookup per table, so listing cost grows with the number of
			// tables.
			long version = aReader.resolveLatestVersion(aTable);
			return new DatabricksLibraryMember(aLibrary, aTable, base.withVersion(version).toUri(), null);
		} catch (NotSignedInException nsie) {
			throw nsie;
		} catch (IOException ioe) {
			// The member keeps the unversioned URI, with the error message (or the exception's
			// description when it has no message) as its reason.
			return new DatabricksLibraryMember(aLibrary, aTable, base.toUri(), ioe.getMessage() != null ? ioe.getMessage() : ioe.toString());
		}
	}

	public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) {
		if (aMember instanceof DatabricksLibraryMember m) {
			List<DataTableColumnMeta> cols = new ArrayList<>();
			// The index is the column's place in the list, not ColumnInfo.position.
			int i = 0;
			for (ColumnInfo c : m.getTable().columns()) {
				DataTableColumnMeta.DataTableColumnMetaBuilder b = DataTableColumnMeta.builder()
						.index(i++)
						.name(c.name())
						.type(DeltaTypeMapper.typeOfCatalogName(c.typeName()))
						.label(c.comment())
						.displayFormat(DeltaTypeMapper.displayFormatOfCatalogName(c.typeName()));
				String text = c.typeText();
				// The native type is set only when the catalog supplies type text; otherwise the
				// builder default stays.
				if (text != null) {
					b.nativeType(text);
				}
				cols.add(b.build());
			}
			return cols.stream();
		}
		return Stream.empty();
	}

	/**
	 * Parses {@code aUri} as a Unity Catalog library URI; a table URI or a malformed URI is an
	 * {@link IOException}.
	 */
	static DatabricksUri parseLibrary(URI aUri) throws IOException {
		try {
			DatabricksUri ref = DatabricksUri.parse(aUri);
			// A library URI must stop at the schema. A URI that names a table belongs to the table
			// provider.
			if (ref.isMember()) {
				throw new IOException("Not a library URI (it names a table): " + aUri);
			}
			return ref;
		} catch (IllegalArgumentException iae) {
			// Parse errors surface as IOException with the same message.
			throw new IOException(iae.getMessage(), iae);
		}
	}

	private static String defaultName(URI aUri) {
		try {
			// The schema name is the default library name. An unparsable URI falls back to
			// "Databricks" so that listing properties never throws.
			return DatabricksUri.parse(aUri).schema();
		} catch (IllegalArgumentException e) {
			return "Databricks";
		}
	}

}
