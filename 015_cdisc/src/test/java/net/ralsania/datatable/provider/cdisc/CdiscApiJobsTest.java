package net.ralsania.datatable.provider.cdisc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.provider.cdisc.library.CdiscApiLibrarySupplier;
import net.ralsania.datatable.values.ListCellEncoding;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.standin.cdisc.CdiscLibraryStandIn;
import net.ralsania.web.api.ApiException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The CDISC Library API jobs through the manager, against the stand-in server serving `src/test/resources/cdisc`:
/// an ADaM, an SDTMIG, a CDASHIG product, a CT package, an integrated TIG part and a QRS link.
class CdiscApiJobsTest {

	private static final String URL_PROPERTY = "cdisc.library.api.url";
	private static final String KEY = "test-key";
	private static final Map<Property, String> WITH_KEY = Map.of(CdiscApiTableProvider.API_KEY, KEY);

	private static CdiscLibraryStandIn server;
	private static IDataTableManager mgr;

	@BeforeAll
	static void start() throws Exception {
		server = new CdiscLibraryStandIn(Path.of(CdiscApiJobsTest.class.getResource("/cdisc").toURI()), KEY);
		System.setProperty(URL_PROPERTY, server.apiUrl());
		mgr = DataTableManagerFactory.newInstance();
	}

	@AfterAll
	static void stop() {
		System.clearProperty(URL_PROPERTY);
		server.close();
	}

	/// The table of an API URI; only its path and fragment count, the server is the client's.
	private static IDataTable table(String aPath, Map<Property, String> aProperties) throws IOException {
		return mgr.getDataTable(mgr.getDataTableRef(URI.create(server.apiUrl() + aPath), CdiscApiProviderSupplier.FI_CDISC,
				aProperties, null));
	}

	private static List<Object> column(IDataTable aTable, String aColumn) {
		int c = aTable.getColumnIndex(aColumn);
		List<Object> out = new ArrayList<>();
		for (long r = 0; r < aTable.getRowCount(); r++) {
			out.add(aTable.getValue(r, c));
		}
		return out;
	}

	@Test
	void allProductsTablesCollectEveryProductInListOrder() throws Exception {
		IDataTable md = table("/#metadata", WITH_KEY);
		// CT packages add no metadata rows and QRS is only logged; the integrated part is named by its
		// standard and version (path index 3 and 4), the others by the link's standard and last segment.
		assertEquals(List.of("adam", "adam", "adam", "sdtmig", "sdtmig", "sdtmig", "cdashig", "cdashig", "cdashig", "tig"),
				column(md, "standardName"));
		assertEquals(List.of("adamig-1-3", "3-4", "2-1", "1-0"), column(md, "standardVersion").stream().distinct().toList());
		assertEquals("LBTESTCD", column(md, "name").get(9));

		IDataTable cl = table("/#codelists", WITH_KEY);
		assertEquals(List.of("M", "F", "ORAL"), column(cl, "termSubmissionValue"));
	}

	@Test
	void oneProductsMetadataPerStandard() throws Exception {
		IDataTable adam = table("/mdr/adam/adamig-1-3", WITH_KEY);
		assertEquals(List.of(1L, 2L, MissingValue.MIS_ERROR), column(adam, "ordinal"));
		assertEquals(MissingValue.MIS, column(adam, "classOrdinal").get(0));
		// An inline value list is joined; without one the value list link stands in.
		assertEquals(List.of("", ListCellEncoding.join(List.of("M", "F")), "/mdr/adam/adamig-1-3/valuelists/ARM"),
				column(adam, "valueList"));
		assertEquals(List.of("", "C66731", ""), column(adam, "codelist"));

		// Dataset variables first, then the class variables, which belong to no dataset.
		IDataTable sdtm = table("/mdr/sdtmig/3-4", WITH_KEY);
		assertEquals(List.of("STUDYID", "SEX", "DOMAIN"), column(sdtm, "name"));
		assertEquals(List.of("DM", "DM", ""), column(sdtm, "dataStructureName"));

		// Domain fields, then the class's model fields, then the domains outside any class.
		IDataTable cdash = table("/mdr/cdashig/2-1", WITH_KEY);
		assertEquals(List.of("AETERM", "--DAT", "DATEST"), column(cdash, "name"));
		assertEquals(List.of(true, false, MissingValue.MIS), column(cdash, "domainSpecific"));
		assertEquals(List.of(1L, 1L, MissingValue.MIS), column(cdash, "classOrdinal"));
		assertEquals(List.of(1L, MissingValue.MIS, 9L), column(cdash, "dataStructureOrdinal"));
	}

	@Test
	void ctPackageTermsCarryTheirCodelist() throws Exception {
		IDataTable ct = table("/mdr/ct/packages/sdtmct-2024-03-29", WITH_KEY);
		assertEquals(List.of(false, false, true), column(ct, "codelistExtensible"));
		assertEquals(List.of("C66731", "C66731", "C66729"), column(ct, "codelistConceptId"));
		// The product version is the package id of the link, the package version the payload's.
		assertEquals("sdtmct-2024-03-29", column(ct, "productVersion").get(0));
		assertEquals("2024-03-29", column(ct, "packageVersion").get(0));
	}

	@Test
	void apiAsLibraryListsTheProductsAndOpensAMember() throws Exception {
		// No key property: the key comes from the system property.
		System.setProperty("cdisc.library.api.key", KEY);
		try {
			var lib = mgr.getLibraryRef(URI.create(server.apiUrl()), CdiscApiLibrarySupplier.FI_LIBRARY, Map.of(), null);
			List<? extends ILibraryMemberRef> mems = mgr.getLibraryMembers(lib).toList();
			assertEquals(List.of("metadata", "codelists", "adam/adamig-1-3", "sdtmig/3-4", "cdashig/2-1",
					"ct/packages/sdtmct-2024-03-29", "integrated/tig/1-0/sdtm", "qrs/instruments/AIMS01/versions/2-0"),
					mems.stream().map(ILibraryMemberRef::getName).toList());
			ILibraryMemberRef cdash = mems.get(4);
			IDataTable t = mgr.getDataTable(mgr.getDataTableRef(cdash, null, Map.of(), null));
			assertEquals("cdashig/2-1", t.getMetaData().getName());
			assertEquals("CDASHIG v2.1", t.getMetaData().getLabel());
			assertEquals(List.of("AETERM", "--DAT", "DATEST"), column(t, "name"));
		} finally {
			System.clearProperty("cdisc.library.api.key");
		}
	}

	@Test
	void wrongApiKeyGivesTheServersAnswer() {
		Map<Property, String> wrong = Map.of(CdiscApiTableProvider.API_KEY, "wrong-key");
		// The product list is read first, so the all-products table fails with the API's own exception.
		ApiException all = assertThrows(ApiException.class, () -> table("/#metadata", wrong));
		assertEquals(401, all.statusCode());
		assertTrue(all.getMessage().contains("invalid subscription key"), all.getMessage());

		IOException one = assertThrows(IOException.class, () -> table("/mdr/adam/adamig-1-3", wrong));
		assertTrue(one.getMessage().startsWith("CDISC Library authentication failed (HTTP 401)"), one.getMessage());
		Throwable root = one;
		while (root.getCause() != null) {
			root = root.getCause();
		}
		assertTrue(root instanceof ApiException ae && ae.statusCode() == 401 && ae.getMessage().contains("invalid subscription key"),
				root.toString());
	}

	@Test
	void oneFaultyProductAbortsTheAllProductsTables(@TempDir Path aRoot) throws Exception {
		Files.createDirectories(aRoot.resolve("mdr"));
		Files.writeString(aRoot.resolve("mdr/products.json"), """
				{"_links":{"x":{"_links":{"foo":[{"href":"/mdr/foo/1-0"}],"packages":[{"href":"/mdr/ct/packages/gone"}]}}}}""");
		try (var other = new CdiscLibraryStandIn(aRoot, KEY)) {
			System.setProperty(URL_PROPERTY, other.apiUrl());
			IOException md = assertThrows(IOException.class, () -> table("/#metadata", WITH_KEY));
			assertTrue(md.getMessage().startsWith("Unhandled CDISC standard 'foo'"), md.getMessage());
			IOException cl = assertThrows(IOException.class, () -> table("/#codelists", WITH_KEY));
			assertTrue(cl.getMessage().startsWith("CDISC Library request failed (HTTP 404)"), cl.getMessage());
		} finally {
			System.setProperty(URL_PROPERTY, server.apiUrl());
		}
	}
}
