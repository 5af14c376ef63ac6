/*
 * Turns an http or https URI into an OsbLibrary, named through the shared library-name property
 * with OSB as default and labelled with the URI host, and lists a fixed set of OSB endpoints as
 * its members. Each member URI comes from createFor, which resolves an OsbMember endpoint against
 * the base computed by memberBase. Member columns and library attributes are not supplied: the
 * column stream is empty and every attribute is null.
 */
package net.ralsania.datatable.provider.osb;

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

public class OsbLibraryProvider extends AbstractLibraryProvider {
	private static final System.Logger LOGGER =
			System.getLogger(OsbLibraryProvider.class.getName());

	public OsbLibraryProvider() {
		setName("OsbLibraryProvider");
		setDescription("Provides an OSB server (http or https) as a library.");
	}

	@Override
	public List<FileInfo> getSupportedFileInfos() {
		return OsbLibrarySupplier.FIS;
	}

	@Override
	public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, "OSB"));
	}

	/**
	 * Passes an empty property map, so only the URI, file info and OSB default feed
	 * resolveLibraryName.
	 */
	@Override
	public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return provide(aUri, aFileInfo, Map.of());
	}

	@Override
	public IDataTableLibrary provide(
			URI aUri,
			@Nullable FileInfo aFileInfo,
			Map<Property, String> aProperties
	) throws IOException {
		String libName = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, "OSB");
		return new OsbLibrary(libName, aUri.getHost(), aUri);
	}
	@Override
	public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary)
			throws IOException {
		// Any other library type yields an empty stream rather than an error; the order of the
		// adds sets the stream order, which differs from the enum's declaration order.
		if (aLibrary instanceof OsbLibrary osbLibrary) {
			List<ILibraryMember> mems = new ArrayList<>();
			mems.add(createFor(osbLibrary, OsbMember.ASM_MDENDPNT));
			mems.add(createFor(osbLibrary, OsbMember.ASM_MDVISIT));
			mems.add(createFor(osbLibrary, OsbMember.ASM_MDFLOW));
			mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TA));
			mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TE));
			mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TV));
			mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TI));
			mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TDM));
			mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TS));
			mems.add(createFor(osbLibrary, OsbMember.LIB_CDL_CAT));
			mems.add(createFor(osbLibrary, OsbMember.LIB_CDL_TERMS));
			mems.add(createFor(osbLibrary, OsbMember.LIB_DICT_SNOMED));
			mems.add(createFor(osbLibrary, OsbMember.LIB_DICT_MED_RT));
			mems.add(createFor(osbLibrary, OsbMember.LIB_DICT_UCUM));
			mems.add(createFor(osbLibrary, OsbMember.LIB_DICT_UNII));
			mems.add(createFor(osbLibrary, OsbMember.CONSUMER_STUDIES));
			mems.add(createFor(osbLibrary, OsbMember.CONSUMER_STUDY_VISITS));
			mems.add(createFor(osbLibrary, OsbMember.CONSUMER_STUDY_ACTIVITIES));
			mems.add(createFor(osbLibrary, OsbMember.CONSUMER_STUDY_ACTIVITY_INSTANCES));
			mems.add(createFor(osbLibrary, OsbMember.CONSUMER_LIBRARY_ACTIVITIES));
			mems.add(createFor(osbLibrary, OsbMember.CONSUMER_LIBRARY_ACTIVITY_INSTANCES));
			return mems.stream();
		}
		return Stream.empty();
	}
	protected OsbLibraryMember createFor(OsbLibrary aLibrary, OsbMember aMember) {
		// Braces in templates such as {study_uid} are percent-encoded because URI.resolve parses
		// its argument as a URI and rejects a raw brace; the placeholder thus stays in the member
		// URI as %7Bstudy_uid%7D.
		String endpoint = aMember.getEndpoint()
				.replace("{", "%7B")
				.replace("}", "%7D");
		URI uri = memberBase(aLibrary.getUri()).resolve(endpoint.startsWith("/")
				? endpoint.substring(1)
				: endpoint);
		// Members carry the table file info of OsbProviderSupplier, not the library one, so they
		// pass that supplier's canProvideFor check when their scheme is http or https.
		return OsbLibraryMember.builder()
				.library(aLibrary)
				.name(aMember.getName())
				.label(aMember.getLabel())
				.uri(uri)
				.fileInfo(OsbProviderSupplier.FI_OSB)
				.build();
	}

	/**
	 * Returns the URI against which the member endpoints are resolved, i.e. the URI of the
	 * library with a trailing slash and without a trailing API root {@code /api}, as the
	 * member endpoints start with their API root themselves.
	 *
	 * @param aLibraryUri the URI of the library.
	 * @return the member base URI.
	 */
	static URI memberBase(URI aLibraryUri) {
		String path = aLibraryUri.getRawPath();
		// A trailing slash is needed because resolve replaces the last path segment of a base
		// without one; an empty path becomes the root.
		if (path == null || path.isEmpty()) {
			path = "/";
		} else if (!path.endsWith("/")) {
			path = path + "/";
		}
		if (path.endsWith("/api/")) {
			String stripped = path.substring(0, path.length() - "api/".length());
			LOGGER.log(System.Logger.Level.INFO,
					"OSB library URI {0} ends in the API root /api; the members resolve "
							+ "against {1}", aLibraryUri, stripped);
			path = stripped;
		}
		// Raw authority and raw path keep any existing percent-encoding; the query and fragment of
		// the library URI are dropped.
		return URI.create(aLibraryUri.getScheme()
				+ "://" + aLibraryUri.getRawAuthority() + path);
	}

	@Override
	public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember)
	throws IOException  {
		return Stream.empty();
	}
	@Override
	public @Nullable Object getLibraryAttribute(
			IDataTableLibrary aLibrary,
			@Nullable String aAttributeKey
	) {
		return null;
	}
}
