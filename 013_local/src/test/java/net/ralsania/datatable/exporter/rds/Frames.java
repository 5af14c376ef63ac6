package net.ralsania.datatable.exporter.rds;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableManager;

/// Small Dataset-JSON tables of the test resources `tables/` (DM, AE, LB), and the R files made of them.
public final class Frames {

	private Frames() {
	}

	/// Exports the table `tables/<aName>.json`, opened through the manager, to an R file.
	public static void export(IDataTableManager aManager, String aName, Path aFile, boolean aAppend) throws IOException {
		URI uri;
		try {
			uri = Frames.class.getResource("/tables/" + aName + ".json").toURI();
		} catch (URISyntaxException ex) {
			throw new IOException(ex);
		}
		aManager.exportDataTable(aManager.getDataTableRef(uri, null), null,
				aAppend ? Map.<Property, String>of(RdataTableExporter.APPEND, "true") : Map.of(), aFile, null);
	}

	/// The values of a column as text, row by row.
	public static List<String> column(IDataTable aTable, String aColumn) {
		int c = aTable.getColumnIndex(aColumn);
		List<String> res = new ArrayList<>();
		for (long r = 0; r < aTable.getRowCount(); r++) {
			res.add(aTable.getDataValue(r, c).toString());
		}
		return res;
	}

	static URI fragment(Path aFile, String aName) {
		return URI.create(aFile.toUri() + "#" + aName);
	}
}
