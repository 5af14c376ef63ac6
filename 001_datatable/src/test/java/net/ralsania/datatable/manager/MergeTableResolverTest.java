/*
 * Checks how the resolver picks the merge table and default by columns from table metadata, and
 * finds the merge table's URI. The URI comes from a library member when the source member's
 * manager offers one, otherwise from a sibling of the table's own path. Library objects are
 * dynamic proxies answering from maps.
 */
package net.ralsania.datatable.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;

import org.junit.jupiter.api.Test;

class MergeTableResolverTest {

	static DataTableMeta meta(String aName, String aUri, String... aColumns) {
		DataTableColumnMeta[] cols = Stream.of(aColumns).map(c -> DataTableColumnMeta.builder().name(c).build()).toArray(DataTableColumnMeta[]::new);
		return DataTableMeta.builder().name(aName).tableURI(aUri == null ? null : URI.create(aUri)).columns(cols).build();
	}

	/**
	 * Each proxied method returns the map entry under its name, null when absent;
	 * getLibraryMembers streams the "members" list afresh on each call.
	 */
	static <T> T fake(Class<T> aType, Map<String, Object> aAnswers) {
		return aType.cast(Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] { aType },
			(p, m, a) -> m.getName().equals("getLibraryMembers") ? ((List<?>) aAnswers.get("members")).stream() : aAnswers.get(m.getName())));
	}

	@Test
	void mergeTableNameAndByColumns() {
		// ADAE merges with ADSL, while any other name or a null name gives DM.
		assertEquals("ADSL", new MergeTableResolver(meta("ADAE", null), null).determineMergeTableName());
		assertEquals("DM", new MergeTableResolver(meta("ADX", null), null).determineMergeTableName());
		assertEquals("DM", new MergeTableResolver(meta(null, null), null).determineMergeTableName());
		// Both by columns must be present; they come back lower-case as studyid, usubjid whatever
		// the column order.
		assertEquals(List.of("studyid", "usubjid"), new MergeTableResolver(meta("AE", null, "usubjid", "studyid"), null).getDefaultByColumns());
		assertEquals(List.of(), new MergeTableResolver(meta("AE", null, "STUDYID"), null).getDefaultByColumns());
	}

	@Test
	void uriFromPathKeepsExtensionAndCase() throws Exception {
		assertEquals(URI.create("file:/d/dm.xpt"), new MergeTableResolver(meta("AE", "file:/d/ae.xpt"), null).resolveUri("DM"));
		assertEquals(URI.create("file:/d/DM.xpt"), new MergeTableResolver(meta("AE", "file:/d/Ae.xpt"), null).resolveUri("dm"));
		// A path without an extension, or no URI at all, yields null.
		assertNull(new MergeTableResolver(meta("AE", "file:/d/ae"), null).resolveUri("DM"));
		assertNull(new MergeTableResolver(meta("AE", null), null).resolveUri("DM"));
	}

	@Test
	void libraryMemberWinsOverPath() throws Exception {
		// The map stays mutable so that removing getLibraryRef later changes what the manager
		// answers.
		Map<String, Object> mgr = new HashMap<>();
		IDataTableManager manager = fake(IDataTableManager.class, mgr);
		ILibraryMemberRef dm = fake(ILibraryMemberRef.class, Map.of("getName", "dm", "getUri", "file:/lib/dm.sas7bdat"));
		ILibraryMemberRef self = fake(ILibraryMemberRef.class, Map.of("getName", "ae", "getManager", manager));
		mgr.put("getLibraryRef", fake(IDataTableLibraryRef.class, Map.of("getManager", manager)));
		mgr.put("members", List.of(self, dm));
		var resolver = new MergeTableResolver(meta("AE", "file:/d/ae.xpt"), self);
		// The library member named "dm" matches "DM" ignoring case, and its URI wins over the path
		// sibling.
		assertEquals(URI.create("file:/lib/dm.sas7bdat"), resolver.resolveUri("DM"));
		assertSame(dm, resolver.resolveLibraryMember("DM"));
		// EX is not in the library, so resolution falls back to the path sibling.
		assertEquals(URI.create("file:/d/ex.xpt"), resolver.resolveUri("EX"));
		mgr.remove("getLibraryRef");
		assertEquals(URI.create("file:/d/dm.xpt"), resolver.resolveUri("DM"));
	}
}
