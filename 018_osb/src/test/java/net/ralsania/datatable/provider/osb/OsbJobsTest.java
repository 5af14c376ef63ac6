/*
 * Before each test, an OsbStandIn HTTP server is started over the JSON in DATA, keyed by request
 * path. That server is opened as a library through a manager shared by the whole class, and its
 * members are listed. Tables are found by member name, with the page size from PAGE_2, and column
 * collects one column into a list, row by row. Two tests work otherwise: one runs its own
 * HttpServer, and one calls the page-size resolution directly. The per-test server is closed after
 * each test.
 */
package net.ralsania.datatable.provider.osb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.ListCellEncoding;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.standin.osb.OsbStandIn;
import net.ralsania.web.api.ApiException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// The OpenStudyBuilder jobs through the manager, against the stand-in server with the OSB under the prefix `/osb`,
/// opened as the library `<server>/osb/api`. Every table is read with a page size of 2.
class OsbJobsTest {

	/**
	 * S1 and S2 are listed next to an entry without uid. The five codelists mix the number and the
	 * text "two" in n, and two of them have no name object. One dictionary codelist id and its
	 * library name contain reserved characters, and study S2 has no visits.
	 */
	private static final String DATA = """
			{"/osb/api/studies/list": [{"uid": "S1"}, {"uid": "S2"}, {"id": "no uid"}],
			 "/osb/api/listings/studies/S1/sdtm/ta": [
			   {"ARMCD": "A", "TAETORD": 1, "TAGS": ["a", "b"]},
			   {"ARMCD": "B", "TAETORD": 2.5, "TAGS": []}],
			 "/osb/api/listings/studies/S2/sdtm/ta": [{"ARMCD": "A", "TAETORD": null, "TAGS": null}],
			 "/osb/api/ct/codelists": [{"codelist_uid": "C1", "name": {"name": "Sex"}, "n": 1},
			   {"codelist_uid": "C2", "name": {"name": "Route"}, "n": "two"}, {"codelist_uid": "C3", "n": 3},
			   {"codelist_uid": "C4", "n": 4}, {"codelist_uid": "C5", "name": {"name": "Race"}, "n": 5}],
			 "/osb/api/dictionaries/codelists": [{"codelist_uid": "D1", "library_name": "SNOMED"},
			   {"codelist_uid": "D2", "library_name": "UCUM"}, {"codelist_uid": "D 3&x%", "library_name": "A&B =1"}],
			 "/osb/api/dictionaries/terms": [{"codelist_uid": "D1", "name": "Headache"},
			   {"codelist_uid": "D2", "name": "mg"}, {"codelist_uid": "D1", "name": "Fever"}, {"codelist_uid": "D 3&x%", "name": "Odd"}],
			 "/osb/consumer-api/v1/studies": [{"uid": "S1"}, {"uid": "S2"}, {"uid": "S3"}],
			 "/osb/consumer-api/v1/studies/S1/study-visits": [{"uid": "V1"}, {"uid": "V2"}],
			 "/osb/consumer-api/v1/studies/S2/study-visits": [],
			 "/osb/consumer-api/v1/studies/S3/study-visits": [{"uid": "V3"}]}""";
	/**
	 * With pages of 2, the five CT codelists take three requests (2, 2, 1) and the three consumer
	 * studies take two (2, 1).
	 */
	private static final Map<Property, String> PAGE_2 = Map.of(OsbDataTableProvider.PAGE_SIZE, "2");

	/**
	 * Created once for the class, while each test gets a fresh server and member list.
	 */
	private static IDataTableManager mgr;
	private OsbStandIn server;
	private List<? extends ILibraryMemberRef> members;

	@BeforeAll
	static void manager() {
		mgr = DataTableManagerFactory.newInstance();
	}

	@BeforeEach
	void start() throws Exception {
		server = new OsbStandIn(new ObjectMapper().readTree(DATA));
		var lib = mgr.getLibraryRef(URI.create(server.base() + "/osb/api"), OsbLibrarySupplier.FI_OSB, Map.of(), null);
		members = mgr.getLibraryMembers(lib).toList();
	}

	@AfterEach
	void stop() {
		server.close();
	}

	private IDataTable table(String aMember) throws IOException {
		// A name that is not among the members fails with NoSuchElementException, so each test
		// relies on its member being listed.
		var m = members.stream().filter(x -> x.getName().equals(aMember)).findFirst().orElseThrow();
		return mgr.getDataTable(mgr.getDataTableRef(m, null, PAGE_2, null));
	}

	private static List<Object> column(IDataTable aTable, String aColumn) {
		// Row indices are long, and each cell is returned as the table holds it, MissingValue.MIS
		// for a missing one.
		int c = aTable.getColumnIndex(aColumn);
		List<Object> out = new ArrayList<>();
		for (long r = 0; r < aTable.getRowCount(); r++) {
			out.add(aTable.getValue(r, c));
		}
		return out;
	}

	@Test
	void serverAsLibraryListsItsEndpoints() {
		// The 21 members come from the provider's own endpoint list, not from DATA; the first and
		// last names pin their order.
		assertEquals(21, members.size());
		assertEquals("Listings ASM (MDENDPNT)", members.get(0).getName());
		assertEquals("Library_Activity_Instances", members.get(20).getName());
		// The members resolve below the library's prefix, without its trailing API root.
		String base = server.base() + "/osb/";
		Map<String, String> uris = new java.util.HashMap<>();
		members.forEach(m -> uris.put(m.getName(), m.getUri()));
		assertEquals(base + "api/ct/codelists", uris.get("CT Catalogues"));
		assertEquals(base + "api/dictionaries/codelists?library_name=MED-RT", uris.get("Dict MED_RT"));
		// The {study_uid} placeholder stays in the URI, percent-encoded as %7B and %7D.
		assertEquals(base + "consumer-api/v1/studies/%7Bstudy_uid%7D/study-visits", uris.get("Study_Visits"));
	}

	@Test
	void pagedEndpointsReadEveryPage() throws Exception {
		// Legacy paging by total and size: three pages of 2.
		IDataTable cat = table("CT Catalogues");
		assertEquals(List.of("C1", "C2", "C3", "C4", "C5"), column(cat, "codelist_uid"));
		// Nested objects become dotted columns; a number column with one text value is text.
		assertEquals(List.of("Sex", "Route", MissingValue.MIS, MissingValue.MIS, "Race"), column(cat, "name.name"));
		// A nested object is replaced by its dotted columns, so the object itself has no column.
		assertEquals(-1, cat.getColumnIndex("name"));
		assertEquals(DataValueType.STRING, cat.getMetaData().getColumn(cat.getColumnIndex("n")).getType());
		// Once the column is text, the numbers appear as 1, 3, 4 and 5, with no decimal part.
		assertEquals(List.of("1", "two", "3", "4", "5"), column(cat, "n"));

		// Consumer paging by the next link: a full page, then a short one.
		IDataTable studies = table("Studies");
		assertEquals(List.of("S1", "S2", "S3"), column(studies, "uid"));
	}

	@Test
	void pagesCappedBelowTheReportedSizeAreReadWhole() throws Exception {
		// A server that delivers at most 3 items a page, reports the requested size and pages by it.
		HttpServer capping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		capping.createContext("/", ex -> {
			// A request without page_number and page_size, in that order, gets 404.
			Matcher q = Pattern.compile("page_number=(\\d+)&page_size=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
			if (!q.find()) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			// Page numbers start at 1. With size 5, page 1 yields C0 to C2 and page 2 starts at
			// item 5, yielding C5 and C6, so a reader that took each page as 5 items would never
			// see C3 and C4.
			int size = Integer.parseInt(q.group(2)), from = (Integer.parseInt(q.group(1)) - 1) * size;
			List<String> items = IntStream.range(from, Math.min(from + 3, 7)).mapToObj(i -> "{\"uid\":\"C" + i + "\"}").toList();
			byte[] body = ("{\"items\":" + items + ",\"total\":7,\"size\":" + size + "}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		capping.start();
		try {
			// The table is opened directly by URI, without a library, with a page size of 5.
			var ref = mgr.getDataTableRef(URI.create("http://127.0.0.1:" + capping.getAddress().getPort() + "/osb/api/ct/codelists"),
					OsbProviderSupplier.FI_OSB, Map.of(OsbDataTableProvider.PAGE_SIZE, "5"), null);
			assertEquals(List.of("C0", "C1", "C2", "C3", "C4", "C5", "C6"), column(mgr.getDataTable(ref), "uid"));
		} finally {
			// Stops at once, without waiting for open exchanges.
			capping.stop(0);
		}
	}

	@Test
	void perStudyEndpointsJoinTheStudiesInListOrder() throws Exception {
		// Legacy: the studies come from /api/studies/list below the prefix; an entry without uid is skipped.
		IDataTable ta = table("SDTM Study Design Data (TA)");
		assertEquals(List.of("A", "B", "A"), column(ta, "ARMCD"));
		// Numbers come back as doubles, so 1 becomes 1.0, and a JSON null becomes MIS.
		assertEquals(List.of(1.0, 2.5, MissingValue.MIS), column(ta, "TAETORD"));
		// A list is stored as one cell in ListCellEncoding form; a null list gives MIS.
		assertEquals(ListCellEncoding.join(List.of("a", "b")), column(ta, "TAGS").get(0));
		assertEquals(MissingValue.MIS, column(ta, "TAGS").get(2));

		// Consumer API: the studies come from the paged studies endpoint; a study without visits adds none.
		assertEquals(List.of("V1", "V2", "V3"), column(table("Study_Visits"), "uid"));
	}

	@Test
	void dictionaryMemberReadsTheTermsOfItsCodelist() throws Exception {
		IDataTable snomed = table("Dict SNOMED");
		// Only the terms whose codelist_uid is D1 remain, in the order the server lists them.
		assertEquals(List.of("Headache", "Fever"), column(snomed, "name"));

		// DATA has no UNII codelist, so the member's table fails while it is being read.
		IOException none = assertThrows(IOException.class, () -> table("Dict UNII"));
		assertTrue(none.getMessage().startsWith("No codelist items returned"), none.getMessage());
	}

	@Test
	void queryValuesWithReservedCharactersTravelEncoded() throws Exception {
		// library "A&B =1" names codelist "D 3&x%"; both values reach the server intact
		var ref = mgr.getDataTableRef(URI.create(server.base() + "/osb/api/dictionaries/codelists?library_name=A%26B%20%3D1"),
			OsbProviderSupplier.FI_OSB, PAGE_2, null);
		assertEquals(List.of("Odd"), column(mgr.getDataTable(ref), "name"));
	}

	@Test
	void serverErrorGivesIOException() {
		// From here on, the codelists path answers with status 500.
		server.fail("/osb/api/ct/codelists", 500);
		ApiException first = assertThrows(ApiException.class, () -> table("CT Catalogues"));
		assertEquals(500, first.statusCode());
		// The second study's page is read lazily while the table is built; its error still reaches the caller.
		server.fail("/osb/api/listings/studies/S2/sdtm/ta", 503);
		// S1's page still succeeds; the 503 on S2 surfaces as ApiException while the table is
		// built.
		ApiException later = assertThrows(ApiException.class, () -> table("SDTM Study Design Data (TA)"));
		assertEquals(503, later.statusCode());
	}

	@Test
	void pageSizeIsTrimmedAndClampedToTheMaximum() {
		// Surrounding spaces are trimmed; 5000 lies above the maximum, and 0 also yields 1000.
		assertEquals(250, OsbDataTableProvider.resolvePageSize(Map.of(OsbDataTableProvider.PAGE_SIZE, " 250 ")));
		assertEquals(1000, OsbDataTableProvider.resolvePageSize(Map.of(OsbDataTableProvider.PAGE_SIZE, "5000")));
		assertEquals(1000, OsbDataTableProvider.resolvePageSize(Map.of(OsbDataTableProvider.PAGE_SIZE, "0")));
	}
}
