package net.ralsania.datatable.provider.databricks;

import static org.junit.jupiter.api.Assertions.*;

import io.delta.kernel.Operation;
import io.delta.kernel.Table;
import io.delta.kernel.Transaction;
import io.delta.kernel.data.ColumnVector;
import io.delta.kernel.data.FilteredColumnarBatch;
import io.delta.kernel.data.Row;
import io.delta.kernel.defaults.engine.DefaultEngine;
import io.delta.kernel.defaults.internal.data.DefaultColumnarBatch;
import io.delta.kernel.defaults.internal.data.vector.DefaultGenericVector;
import io.delta.kernel.engine.Engine;
import io.delta.kernel.internal.util.Utils;
import io.delta.kernel.types.DateType;
import io.delta.kernel.types.LongType;
import io.delta.kernel.types.StringType;
import io.delta.kernel.types.StructType;
import io.delta.kernel.utils.CloseableIterable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.datatable.values.TemporalOrigin;
import net.ralsania.standin.databricks.S3StandIn;
import net.ralsania.standin.databricks.UnityCatalogStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/// The Databricks jobs against the Unity Catalog, OAuth and S3 stand-ins, over a Delta table the test writes:
/// version 0 holds three rows, version 1 appends a fourth.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DatabricksJobsTest {

	/**
	 * The surrounding spaces and newline that signsInWithPersonalAccessToken adds to this token
	 * still sign in.
	 */
	static final String PAT = "dapi-test-token";

	UnityCatalogStandIn uc;
	S3StandIn s3;
	IDataTableManager mgr;
	String ws;

	@BeforeAll
	void setUp(@TempDir Path aDir) throws Exception {
		String loc = aDir.resolve("bucket/wh/visits").toString();
		Engine e = DefaultEngine.create(new LocalFileIO());
		StructType schema = new StructType().add("id", LongType.LONG).add("name", StringType.STRING).add("day", DateType.DATE);
		// Days are counted from 1970-01-01. Bob's day and row 3's name are null, so they read back
		// as MissingValue.MIS.
		commit(e, loc, Operation.CREATE_TABLE, schema, List.of(new Object[] { 1L, "Ann", 19000 },
			new Object[] { 2L, "Bob", null }, new Object[] { 3L, null, 19002 }));
		commit(e, loc, Operation.WRITE, schema, List.<Object[]> of(new Object[] { 4L, "Dee", 19003 }));
		uc = new UnityCatalogStandIn();
		s3 = new S3StandIn(aDir);
		// S3 accepts only access keys the catalog reports as valid, so data reads need credentials
		// the catalog handed out.
		s3.acceptAccessKeys(uc::isValidAccessKey);
		uc.addPersonalAccessToken(PAT);
		var t = uc.addTable("main", "clin", "visits", "s3://bucket/wh/visits");
		UnityCatalogStandIn.addColumn(t, "id", "LONG", "bigint");
		UnityCatalogStandIn.addColumn(t, "name", "STRING", "string").put("comment", "Subject name");
		UnityCatalogStandIn.addColumn(t, "day", "DATE", "date");
		// Same data location as visits, but the row filter must make opening it fail with the
		// function name in the message.
		uc.addTable("main", "clin", "filtered", "s3://bucket/wh/visits").putObject("row_filter").put("function_name", "main.clin.mine");
		var m = uc.addTable("main", "clin", "masked", "s3://bucket/wh/visits");
		// The masked table declares only the name column, and that column carries the mask.
		UnityCatalogStandIn.addColumn(m, "name", "STRING", "string").putObject("mask").put("function_name", "main.clin.hide");
		ws = uc.base().getAuthority();
		mgr = DataTableManagerFactory.newInstance();
	}

	/// Appends the rows in one commit (creating the table with [Operation#CREATE_TABLE]).
	static void commit(Engine aEngine, String aPath, Operation aOp, StructType aSchema, List<Object[]> aRows) throws IOException {
		var b = Table.forPath(aEngine, aPath).createTransactionBuilder(aEngine, "test", aOp);
		// Only CREATE_TABLE sets a schema; a WRITE takes the schema already in the log.
		Transaction txn = (aOp == Operation.CREATE_TABLE ? b.withSchema(aEngine, aSchema) : b).build(aEngine);
		Row state = txn.getTransactionState(aEngine);
		ColumnVector[] vectors = new ColumnVector[aSchema.length()];
		for (int c = 0; c < vectors.length; c++) {
			// Copy of c, because the lambda below needs an effectively final index; it picks the
			// col-th value of every row into one vector.
			int col = c;
			vectors[c] = DefaultGenericVector.fromList(aSchema.at(c).getDataType(), aRows.stream().map(r -> r[col]).toList());
		}
		// Optional.empty() gives no selection vector, so every row of the batch is written.
		var data = new FilteredColumnarBatch(new DefaultColumnarBatch(aRows.size(), aSchema, vectors), Optional.empty());
		var ctx = Transaction.getWriteContext(aEngine, state, Map.of());
		var files = aEngine.getParquetHandler().writeParquetFiles(ctx.getTargetDirectory(),
			Transaction.transformLogicalData(aEngine, state, Utils.singletonCloseableIterator(data), Map.of()),
			ctx.getStatisticsColumns());
		// One commit is one table version, so the first call makes version 0 and the second
		// version 1.
		txn.commit(aEngine, CloseableIterable.inMemoryIterable(Transaction.generateAppendActions(aEngine, state, files, ctx)));
	}

	@AfterEach
	void signOut() {
		// Sessions are registered globally, so without this a session from one test could satisfy
		// require() in the next.
		DatabricksSessions.clear();
	}

	@AfterAll
	void tearDown() {
		uc.close();
		s3.close();
	}

	/// A registered session of the workspace, listing one entry per catalog page.
	DatabricksSession session(TokenSource aTokens) {
		// Page size 1 puts every catalog listing through paging, for example three pages for the
		// three tables. The endpoint override sends S3 reads to the local server.
		var s = DatabricksSession.builder(uc.base(), aTokens).s3EndpointOverride(s3.endpoint()).pageSize(1).build();
		DatabricksSessions.register(s);
		return s;
	}

	/// An OAuth sign-in whose "browser" follows the authorize redirect to the loopback callback.
	DatabricksOAuthTokenSource oauth() throws IOException {
		// The "browser" just GETs the authorize URL. The client follows redirects, so the request
		// ends at the loopback callback on the free port.
		var ts = new DatabricksOAuthTokenSource(uc.base(), new OAuthLoginOptions(DatabricksOAuthTokenSource.DEFAULT_CLIENT_ID,
			"127.0.0.1", freePort(), "/callback", u -> HttpSupport.send(HttpSupport.newHttpClient(), HttpRequest.newBuilder(u).build()),
			Duration.ofSeconds(20)));
		ts.signIn();
		return ts;
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS choose a free loopback port. The socket closes on return, so the
		// login can bind that port.
		try (var free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	URI uri(String aPath) {
		// An empty path names the schema itself, which is opened as a library and used to look up
		// the session.
		return URI.create("databricks://" + ws + "/main/clin" + aPath);
	}

	static List<List<Object>> rows(IDataTable aTable) {
		List<List<Object>> res = new ArrayList<>();
		for (long r = 0; r < aTable.getRowCount(); r++) {
			Object[] row = new Object[aTable.getMetaData().getColumnCount()];
			for (int c = 0; c < row.length; c++) {
				row[c] = aTable.getValue(r, c);
			}
			res.add(Arrays.asList(row));
		}
		return res;
	}

	@Test
	void signsInWithPersonalAccessToken() throws IOException {
		var s = session(new PatTokenSource(" " + PAT + "\n"));
		assertEquals(List.of("main"), s.getCatalogClient().listCatalogs());
		// require finds the registered session by the workspace in the URI.
		assertSame(s, DatabricksSessions.require(uri("")));
		var wrong = DatabricksSession.builder(uc.base(), new PatTokenSource("dapi-wrong")).build();
		// A wrong token still builds a session; the failure only appears at the first catalog
		// call.
		assertThrows(NotSignedInException.class, () -> wrong.getCatalogClient().listCatalogs());
	}

	@Test
	void signsInWithOAuthPkce() throws IOException {
		var ts = oauth();
		// main.clin holds three tables: filtered, masked and visits.
		assertEquals(3, session(ts).getCatalogClient().listTables("main", "clin").size());
		ts.signOut();
		// After sign-out the session is still registered, but resolving it or using it fails until
		// signing in again.
		assertThrows(NotSignedInException.class, () -> DatabricksSessions.require(uri("")).getCatalogClient().listCatalogs());
	}

	@Test
	void oidcSignInOpensTheIssuersAuthorizePath() throws IOException {
		List<URI> opened = new ArrayList<>();
		// Nothing listens on port 1; the browser records the URL and throws, so signIn fails
		// before any token request and only the path is checked.
		var ts = new OidcExchangeTokenSource(uc.base(), URI.create("http://127.0.0.1:1/realms/sim/"), new OAuthLoginOptions("sim",
			"127.0.0.1", freePort(), "/callback", u -> {
				opened.add(u);
				throw new IOException("no browser");
			}, Duration.ofSeconds(5)));
		assertThrows(IOException.class, ts::signIn);
		// an issuer ending in '/' gives no "//protocol"
		assertEquals("/realms/sim/protocol/openid-connect/auth", opened.get(0).getPath());
	}

	@Test
	void opensSchemaAsLibraryAndListsItsTablesAndColumns() throws IOException {
		// Before any session is registered, the library cannot be opened.
		assertThrows(NotSignedInException.class, () -> mgr.getLibraryRef(uri(""), null));
		session(new PatTokenSource(PAT));
		var lib = mgr.getLibraryRef(uri(""), null);
		try {
			List<? extends ILibraryMemberRef> members = mgr.getLibraryMembers(lib).toList();
			// Member names come back upper-cased and in name order.
			assertEquals(List.of("FILTERED", "MASKED", "VISITS"), members.stream().map(ILibraryMemberRef::getName).toList());
			// the openable table is pinned at its latest version, the protected ones are not
			assertEquals(List.of(uri("/filtered").toString(), uri("/masked").toString(), uri("/visits?version=1").toString()),
				members.stream().map(ILibraryMemberRef::getUri).toList());
			// Index 2 is VISITS, the only member pinned to a version.
			List<? extends DataTableColumnMeta> cols = mgr.getColumns(members.get(2)).toList();
			assertEquals(List.of("id", "name", "day"), cols.stream().map(DataTableColumnMeta::getName).toList());
			// The date column is shown as a DOUBLE of SAS days with the E8601DA. format, and the
			// catalog comment becomes the label.
			assertEquals(List.of(DataValueType.LONG, DataValueType.STRING, DataValueType.DOUBLE),
				cols.stream().map(DataTableColumnMeta::getType).toList());
			assertEquals("Subject name", cols.get(1).getLabel());
			assertEquals("E8601DA.", cols.get(2).getDisplayFormat());
		}
		finally {
			// Released in finally so a failed assertion does not leave the library open.
			mgr.releaseLibraryRef(lib);
		}
	}

	@Test
	void readsDeltaTableAtVersionWithColumnSubsetAndRowLimit() throws IOException {
		session(new PatTokenSource(PAT));
		// Column names match case-insensitively (NAME finds name) and keep the requested order.
		// limit=2 stops after two rows.
		var t = mgr.getDataTable(mgr.getDataTableRef(uri("/visits?version=0&cols=NAME,id&limit=2"), null));
		assertEquals(List.of("name", "id"), Arrays.stream(t.getMetaData().getColumns()).map(DataTableColumnMeta::getName).toList());
		assertEquals(List.of(List.of("Ann", 1L), List.of("Bob", 2L)), rows(t));
		var all = rows(mgr.getDataTable(mgr.getDataTableRef(uri("/visits?version=1"), null)));
		// kernel lists the newest file first
		all.sort(Comparator.comparing(r -> (Long) r.get(0)));
		// Delta day 19000 becomes 19000 + OFFSET_DAYS, and rows 3 and 4 hold days 19002 and 19003,
		// hence day + 2 and day + 3.
		double day = 19000 + TemporalOrigin.OFFSET_DAYS;
		assertEquals(List.of(List.of(1L, "Ann", day), List.of(2L, "Bob", MissingValue.MIS), List.of(3L, MissingValue.MIS, day + 2),
			List.of(4L, "Dee", day + 3)), all);
		// Version 0 still reads three rows after version 1 was appended.
		assertEquals(3, rows(mgr.getDataTable(mgr.getDataTableRef(uri("/visits?version=0"), null))).size());
		// no pinned version, a version not written, a column the table lacks
		for (String bad : List.of("/visits", "/visits?version=7", "/visits?version=0&cols=nope")) {
			assertThrows(IOException.class, () -> mgr.getDataTable(mgr.getDataTableRef(uri(bad), null)), bad);
		}
	}

	@Test
	void refusesTablesWithRowFilterOrColumnMask() throws IOException {
		session(new PatTokenSource(PAT));
		// The URI pins a version, so the refusal comes from the row filter and not from a missing
		// version.
		var filtered = assertThrows(IOException.class, () -> mgr.getDataTable(mgr.getDataTableRef(uri("/filtered?version=1"), null)));
		assertTrue(filtered.getMessage().contains("a row filter (main.clin.mine)"), filtered.getMessage());
		var masked = assertThrows(IOException.class, () -> mgr.getDataTable(mgr.getDataTableRef(uri("/masked?version=1"), null)));
		assertTrue(masked.getMessage().contains("a column mask on name"), masked.getMessage());
	}

	@Test
	void refreshesAnExpiredToken() throws IOException {
		var ts = oauth();
		session(ts);
		String first = ts.getAccessToken();
		// Invalidates every issued token on the server side without the token source knowing.
		uc.expireIssuedTokens();
		// the catalog answers 401, the token is refreshed and the call repeated
		var t = mgr.getDataTable(mgr.getDataTableRef(uri("/visits?version=1&limit=1"), null));
		assertEquals(1, t.getRowCount());
		// The retried call used a new token, so the source now holds a different one.
		assertNotEquals(first, ts.getAccessToken());
		// a token that expires within the renewal margin is renewed before it is sent
		uc.setTokenLifetime(Duration.ofSeconds(30));
		try {
			var shortLived = oauth();
			assertNotEquals(shortLived.getAccessToken(), shortLived.getAccessToken());
		}
		finally {
			// Puts back a one-hour lifetime so later tests get tokens that are not renewed on
			// every call.
			uc.setTokenLifetime(Duration.ofHours(1));
		}
	}
}
