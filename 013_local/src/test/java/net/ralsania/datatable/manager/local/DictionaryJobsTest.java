/*
 * Tests the dictionary install jobs and their effect on opened tables, all through one shared
 * manager. A loopback HTTP server answers each path from FILES, with 404 for any path not there,
 * and logs every path it is asked for in REQUESTS. The EVS and UNII download properties point at
 * that server for the whole class. Before each test the store property is pointed at a new folder
 * under that test's temporary directory. Helpers build MedDRA ASCII folders, one-entry zips, and
 * Dataset-JSON tables with a define.xml, and the tests check the outcomes, the store's files, the
 * selected versions and the decoded values.
 */
package net.ralsania.datatable.manager.local;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.dictionary.DictionaryInstallation;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.dictionary.Status;
import net.ralsania.datatable.dictionary.format.DictionaryFormat;
import net.ralsania.datatable.dictionary.format.DictionaryFormatCatalog;
import net.ralsania.datatable.impl.UnmappedValueScanner;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The dictionary jobs through the manager the factory makes: each test has its own store in a
/// temporary folder (`-Dcorej.dictionariesDir`); downloads come from a loopback server of the test's own.
class DictionaryJobsTest {

	/**
	 * Shared by all tests; each test asks it for the store only after store() has set the property
	 * for that test.
	 */
	private static final IDataTableManager MANAGER = DataTableManagerFactory.newInstance();
	/**
	 * Response bodies keyed by request path; tests fill it, and the server's handler reads it on
	 * its own thread, hence the concurrent map.
	 */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	/**
	 * Every requested path, including those answered with 404; licensedTiersAreNeverDownloaded
	 * compares its size before and after to prove no request was made.
	 */
	private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
	private static HttpServer server;
	private static String base;

	@TempDir
	Path tmp;

	@BeforeAll
	static void serve() throws IOException {
		// Port 0 lets the system pick a free port, which base then reads back; backlog 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			REQUESTS.add(ex.getRequestURI().getPath());
			byte[] body = FILES.get(ex.getRequestURI().getPath());
			// A length of -1 sends no body, which suits the 404 case.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			// Closing the response body ends the exchange, so it is closed even when there is no
			// body to write.
			try (OutputStream out = ex.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The EVS base gets an "/evs" suffix, so a MED-RT download asks for
		// /evs/MED-RT/Core_MEDRT_XML.zip, the key downloadsFromTheConfiguredBaseUrls puts in
		// FILES.
		System.setProperty(DictionaryInstallService.SP_EVS_BASE_URL, base + "/evs");
		System.setProperty(DictionaryInstallService.SP_UNII_ARCHIVE_URL, base + "/unii/UNII_Data.zip");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		// Also clears the store property that store() sets before each test.
		Stream.of(DictionaryInstallService.SP_EVS_BASE_URL, DictionaryInstallService.SP_UNII_ARCHIVE_URL,
				DictionaryStoreLocator.SP_DICTIONARIES_DIR).forEach(System::clearProperty);
	}

	@BeforeEach
	void store() {
		// The environment variable would win over the property and send the installs elsewhere.
		assertNull(System.getenv(DictionaryStoreLocator.ENV_DICTIONARIES_DIR), "COREJ_DICTIONARIES_DIR is set");
		// The "store" folder is not created here; the dry run test relies on it still being
		// absent.
		System.setProperty(DictionaryStoreLocator.SP_DICTIONARIES_DIR, tmp.resolve("store").toString());
	}

	/**
	 * Always installs into the manager's current store, which follows the property set in store().
	 */
	private static List<InstallOutcome> install(Options aOptions, InstallRequest... aRequests) throws IOException {
		return MANAGER.installDictionaries(MANAGER.getDictionaryStore(), List.of(aRequests), aOptions, null);
	}

	/** A MedDRA ASCII distribution of release {@code aVersion} with its licence file. */
	private static Path meddra(Path aDir, String aVersion) throws IOException {
		// Fields are separated by '$'; the first field of meddra_release.asc is the version that
		// the store folder is named after.
		Path asc = Files.createDirectories(aDir.resolve("MedAscii"));
		Files.writeString(asc.resolve("meddra_release.asc"), aVersion + "$English$$$$\n");
		Files.writeString(asc.resolve("mdhier.asc"), "10019211$10019233$10019231$10029205$Headache$Headache NEC"
				+ "$Headaches$Nervous system disorders$Nerv$$10029205$Y$\n");
		// The first LLT carries Y and the second N; boundColumnShowsDecodedValues expects the N
		// term to count as no member.
		Files.writeString(asc.resolve("llt.asc"), "10019198$Head pain$10019211$$$$$$$Y$$\n"
				+ "10000001$Old head word$10019211$$$$$$$N$$\n");
		// Kept at the folder root, outside MedAscii; the first test expects it copied into the
		// version folder.
		Files.writeString(aDir.resolve("License.txt"), "MedDRA terms\n");
		return aDir;
	}

	private static byte[] zip(String aName, String aText) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(aName));
			zip.write(aText.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/**
	 * Opens, through the manager, a Dataset-JSON table beside a define.xml whose codelists name dictionaries:
	 * codelist {@code NAME=Dictionary[@version]}, column {@code NAME:FORMAT}, each column its string values.
	 */
	private static IDataTable table(Path aDir, List<String> aCodelists, String... aColumns) throws IOException {
		StringBuilder xml = new StringBuilder();
		for (String c : aCodelists) {
			String[] f = c.split("[=@]");
			xml.append("<CodeList OID=\"CL.%1$s\" Name=\"%1$s\" DataType=\"text\"><ExternalCodeList Dictionary=\"%2$s\"%3$s/>"
					.formatted(f[0], f[1], f.length > 2 ? " Version=\"" + f[2] + "\"" : "") + "</CodeList>");
		}
		Files.writeString(Files.createDirectories(aDir).resolve("define.xml"), "<?xml version=\"1.0\"?><ODM xmlns="
				+ "\"http://www.cdisc.org/ns/odm/v1.3\" FileOID=\"D\" ODMVersion=\"1.3.2\"><Study OID=\"S\">"
				+ "<MetaDataVersion OID=\"M\" Name=\"M\">" + xml + "</MetaDataVersion></Study></ODM>");
		// "UNII:$UNII,362O9ITL9D,X" splits into name UNII, format $UNII, then one value per row;
		// every column must list the same number of values as the first.
		List<String[]> cols = Stream.of(aColumns).map(c -> c.split("[:,]")).toList();
		// Rows are built across columns: row r takes element r of every column, starting at index
		// 2 after the name and format.
		String rows = IntStream.range(2, cols.get(0).length).mapToObj(r -> cols.stream().map(c -> "\"" + c[r] + "\"")
				.collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(","));
		Files.writeString(aDir.resolve("ae.json"), "{\"datasetJSONVersion\":\"1.1.0\",\"itemGroupOID\":\"IG.AE\","
				+ "\"name\":\"AE\",\"records\":" + (cols.get(0).length - 2) + ",\"columns\":["
				+ cols.stream().map(c -> "{\"name\":\"%s\",\"dataType\":\"string\",\"displayFormat\":\"%s.\"}"
						.formatted(c[0], c[1])).collect(Collectors.joining(",")) + "],\"rows\":[" + rows + "]}");
		// The define.xml written beside ae.json supplies the codelists; each column's
		// displayFormat is its format followed by '.'.
		return MANAGER.getDataTable(MANAGER.getDataTableRef(aDir.resolve("ae.json").toUri(), null, null, null));
	}

	private static String formatted(IDataTable aTable, long aRow, String aColumn) {
		return aTable.getFormattedDataValue(aRow, aColumn).getFormatted();
	}

	@Test
	void installsLicensedFolderThenSecondVersionAndSelects() throws Exception {
		Path v1 = meddra(tmp.resolve("MedDRA_99_1"), "99.1");
		Path store = MANAGER.getDictionaryStore();
		InstallOutcome dry = install(new Options(false, false, true), InstallRequest.fromLocalPath("MedDRA", v1)).get(0);
		assertEquals(Status.SKIPPED, dry.status());
		assertTrue(dry.detail().startsWith("dry run"), dry.detail());
		assertFalse(Files.exists(store));

		assertEquals(List.of(new InstallOutcome("meddra", "99.1", Status.INSTALLED, null)),
				install(Options.defaults(), InstallRequest.fromLocalPath("MedDRA", v1)));
		Path dir = store.resolve("meddra/99.1");
		assertTrue(Files.isRegularFile(dir.resolve("meddra.json.gz")));
		assertTrue(Files.isRegularFile(dir.resolve("License.txt")));
		assertEquals(MANAGER.getDictionaryLicenceNotice("meddra"), Files.readString(dir.resolve("LICENCE-NOTICE.txt")).strip());
		assertTrue(Files.readString(store.resolve("SOURCES.md")).contains("- Artefact: MedAscii/llt.asc sha256:"));
		assertEquals(Map.of("meddra", "99.1"), MANAGER.getDictionarySelectedVersions(store));

		// A second version keeps the bound one unless asked to become the default.
		Path v2 = meddra(tmp.resolve("MedDRA_99_2"), "99.2");
		assertEquals(Status.INSTALLED, install(Options.defaults(), InstallRequest.fromLocalPath("meddra", v2)).get(0).status());
		assertEquals(List.of("99.1", "99.2"), MANAGER.getDictionaryInstalledVersions(store, "meddra"));
		assertEquals(Map.of("meddra", "99.1"), MANAGER.getDictionarySelectedVersions(store));
		InstallOutcome again = install(new Options(true, false, false), InstallRequest.reinstall("meddra", v2, "99.2")).get(0);
		assertEquals(Status.INSTALLED, again.status());
		assertTrue(again.detail().contains("was installed already; its files were replaced"), again.detail());
		assertEquals(Map.of("meddra", "99.2"), MANAGER.getDictionarySelectedVersions(store));

		assertTrue(install(new Options(false, true, false), InstallRequest.fromLocalPath("meddra", v1)).get(0).detail()
				.contains("meddra 99.1 is already installed"));
		assertTrue(install(Options.defaults(), InstallRequest.reinstall("meddra", v1, "99.2")).get(0).detail()
				.contains("now holds version 99.1, not 99.2"));
		// SOURCES.md records the last folder installed from: only its version can be re-installed.
		assertEquals(List.of(new DictionaryInstallation("99.1", 2, v1.toAbsolutePath().toString(), false),
				new DictionaryInstallation("99.2", 2, v2.toAbsolutePath().toString(), true)),
				MANAGER.getDictionaryInstallations(store, "MedDRA"));
	}

	@Test
	void downloadsFromTheConfiguredBaseUrls() throws Exception {
		byte[] medrt = zip("Core_MEDRT_2024.06.03_XML.xml", "<terminology><concept><namespace>MED-RT</namespace>"
				+ "<name>Opioid Agonist [EPC]</name><code>N0000175690</code></concept><concept><namespace>RxNorm"
				+ "</namespace><name>morphine</name><code>7052</code></concept></terminology>");
		FILES.put("/evs/MED-RT/Core_MEDRT_XML.zip", medrt);
		FILES.put("/unii/UNII_Data.zip", zip("UNII_Records_18Aug2023.txt", "UNII\tDisplay Name\n362O9ITL9D\tACETAMINOPHEN\n"));
		List<InstallOutcome> out = install(Options.defaults(), InstallRequest.download("medrt"),
				InstallRequest.download("unii"), InstallRequest.download("neoplasm"));
		assertEquals(new InstallOutcome("medrt", "2024.06.03", Status.INSTALLED, null), out.get(0));
		assertEquals(new InstallOutcome("unii", "18Aug2023", Status.INSTALLED, null), out.get(1));
		assertEquals(Status.FAILED, out.get(2).status());
		assertTrue(out.get(2).detail().contains("HTTP 404"), out.get(2).detail());
		assertTrue(REQUESTS.contains("/evs/CDISC/SEND/SEND Terminology.txt"));

		Path store = MANAGER.getDictionaryStore();
		String url = base + "/evs/MED-RT/Core_MEDRT_XML.zip";
		assertEquals(List.of(new DictionaryInstallation("2024.06.03", 2, url, false)),
				MANAGER.getDictionaryInstallations(store, "medrt"));
		assertTrue(Files.readString(store.resolve("SOURCES.md")).contains("- Artefact: Core_MEDRT_XML.zip sha256:"
				+ HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(medrt)) + " " + url));
		assertFalse(Files.exists(store.resolve("medrt/2024.06.03/LICENCE-NOTICE.txt")));
		IDataTable t = table(tmp.resolve("t"), List.of("UNII=UNII", "EPC=MED-RT@2024.06.03"),
				"UNII:$UNII,362O9ITL9D,X", "EXCLASS:$EPC,Opioid Agonist [EPC],morphine");
		assertEquals("ACETAMINOPHEN", formatted(t, 0, "UNII"));
		// Only the MED-RT namespace's concepts are terms.
		assertEquals(List.of("morphine"), UnmappedValueScanner.collectUnmappedValues(t, 1, 10).values());
	}

	@Test
	void licensedTiersAreNeverDownloaded() throws IOException {
		int before = REQUESTS.size();
		List<InstallOutcome> out = install(Options.defaults(), Stream.of("loinc", "meddra", "whodrug", "snomed", "nosuch")
				.map(InstallRequest::download).toArray(InstallRequest[]::new));
		assertTrue(out.stream().allMatch(o -> o.status() == Status.SKIPPED), out::toString);
		assertTrue(out.get(0).detail().contains("needs a free loinc.org account"));
		out.subList(1, 4).forEach(o -> assertTrue(o.detail().contains("cannot be downloaded"), o.detail()));
		assertEquals("Unknown dictionary type 'nosuch'.", out.get(4).detail());
		assertEquals(before, REQUESTS.size());
		assertEquals(Map.of(), MANAGER.getDictionarySelectedVersions(MANAGER.getDictionaryStore()));
	}

	@Test
	void refusesFolderWithoutTheExpectedFiles() throws IOException {
		Path empty = Files.createDirectories(tmp.resolve("empty"));
		Path noHier = Files.createDirectories(tmp.resolve("nohier/MedAscii"));
		Files.writeString(noHier.resolve("meddra_release.asc"), "27.0$English$\n");
		Path badVersion = Files.createDirectories(tmp.resolve("bad/MedAscii"));
		Files.writeString(badVersion.resolve("meddra_release.asc"), "../27.0$English$\n");
		List<InstallOutcome> out = install(Options.defaults(), InstallRequest.fromLocalPath("meddra", empty),
				InstallRequest.fromLocalPath("meddra", noHier.getParent()), InstallRequest.fromLocalPath("unii", empty),
				InstallRequest.fromLocalPath("meddra", badVersion.getParent()),
				InstallRequest.fromLocalPath("meddra", tmp.resolve("absent")));
		assertEquals(InstallOutcome.skipped("meddra", "meddra: No meddra_release.asc in " + empty
				+ " — choose the folder of the MedDRA ASCII distribution (MedAscii)"), out.get(0));
		assertEquals(Status.FAILED, out.get(1).status());
		assertTrue(out.get(1).detail().contains("No mdhier.asc in"), out.get(1).detail());
		assertTrue(out.get(2).detail().startsWith("unii: No UNII_Records_<date>.txt in "), out.get(2).detail());
		assertTrue(out.get(3).detail().contains("version '../27.0' is not a usable store version token"));
		assertTrue(out.get(4).detail().contains("Not a directory"), out.get(4).detail());
		assertEquals(List.of(), MANAGER.getDictionaryInstalledVersions(MANAGER.getDictionaryStore(), "meddra"));
	}

	@Test
	void boundColumnShowsDecodedValues() throws IOException {
		install(Options.defaults(), InstallRequest.fromLocalPath("meddra", meddra(tmp.resolve("m"), "99.1")));
		IDataTable ae = table(tmp.resolve("t"), List.of("PTCD=MedDRA@99.1", "LLT=MEDDRA", "OLD=MedDRA@98.0"),
				"AEPTCD:$PTCD,10019211,12345", "AELLT:$LLT,Head pain,Old head word", "OLDPTCD:$OLD,10019211,1");
		assertInstanceOf(DictionaryFormatCatalog.class, ae.getFormatCatalog());
		assertEquals("Headache", formatted(ae, 0, "AEPTCD"));
		assertEquals("12345", formatted(ae, 1, "AEPTCD"));
		assertTrue(ae.getFormatAt(0).getMetaData("dictionaryStatus").startsWith("resolved — MedDRA 99.1, level PTCD, labels"));
		assertTrue(ae.getFormatAt(1).getMetaData("dictionaryStatus").contains("99.1 (most recent installed"));
		assertEquals(List.of("Old head word"), UnmappedValueScanner.collectUnmappedValues(ae, 1, 10).values(),
				"a non-current LLT is no member");
		// A pinned version that is not installed binds no other: the value stays as it is.
		assertFalse(ae.getFormatAt(2) instanceof DictionaryFormat);
		assertEquals("MedDRA 98.0 is not installed (installed: 99.1)", ae.getFormatAt(2).getMetaData("dictionaryStatus"));
		assertEquals("no", ae.getFormatAt(2).getMetaData("dictionaryInstalled"));
		assertEquals("10019211", formatted(ae, 0, "OLDPTCD"));
	}
}
