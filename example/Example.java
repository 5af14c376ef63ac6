import java.nio.file.Path;

import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;

/// Starts the library as a caller does, opens the data file named on the command line and prints its columns
/// and first rows.
public class Example {
	public static void main(String[] aArgs) throws Exception {
		IDataTableManager manager = DataTableManagerFactory.newInstance();
		IDataTableRef table = manager.getDataTableRef(Path.of(aArgs[0]).toAbsolutePath().toUri(), null);
		table.getMetaData().getAllColumns().forEach(c -> System.out.println(c.getName() + " " + c.getType()));
		IDataTablePage page = manager.getRecords(table, 0, 10);
		for (int r = 0; r < page.getRowCount(); r++) {
			StringBuilder line = new StringBuilder();
			for (int c = 0; c < page.getColumnCount(); c++) {
				line.append(page.getFormattedDataValue(r, c).getFormatted()).append('\t');
			}
			System.out.println(line);
		}
		manager.releaseDataTableRef(table);
	}
}
