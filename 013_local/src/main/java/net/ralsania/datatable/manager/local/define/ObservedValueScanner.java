package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

/**
 * Observes the distinct stored values of some columns across the table. Rows stream in bounded pages, so memory is
 * the page plus each distinct value set. A column stops growing at 1000 distinct values and is flagged partial
 * from there on.
 */
final class ObservedValueScanner {

	private ObservedValueScanner() {
	}

	/**
	 * One column's running distinct set; the cap is about distinct values, so a repeat neither counts nor trips it.
	 */
	private static final class Acc {
		private final Set<String> values = new LinkedHashSet<>();
		private boolean overCap;

		void add(String aValue) {
			if (overCap)
				return;
			// A value already held is still accepted at 1000, so repeats never trip the cap. The
			// first new distinct value past 1000 sets the flag and is not stored, so the set stays
			// at 1000.
			if (values.size() >= 1000 && !values.contains(aValue)) {
				overCap = true;
				return;
			}
			values.add(aValue);
		}
	}

	/**
	 * Scans the named existing columns (duplicates are ignored). Columns the table does not have are skipped.
	 * Interrupts are honored between pages.
	 */
	static Map<String, DefineEnrichment.Observed> scan(IDataTableManager aManager, IDataTableRef aRef,
		DataTableMeta aMeta, Collection<String> aColumns, Consumer<String> aMessages) throws IOException {
		List<String> names = new ArrayList<>();
		List<Integer> modelIndexes = new ArrayList<>();
		// Duplicate names collapse to their first occurrence. names and modelIndexes stay
		// parallel, index for index.
		for (String column : new LinkedHashSet<>(aColumns)) {
			int index = aMeta.getColumnIndex(column);
			if (index >= 0) {
				names.add(column);
				modelIndexes.add(index);
			}
		}
		Map<String, DefineEnrichment.Observed> out = new LinkedHashMap<>();
		if (names.isEmpty())
			return out;
		Acc[] accs = new Acc[names.size()];
		for (int i = 0; i < accs.length; i++)
			accs[i] = new Acc();
		long rowCount = aMeta.getRowCount();
		// Page column i is cols[i], which is why values are read by position in this array rather
		// than by model index.
		int[] cols = modelIndexes.stream().mapToInt(Integer::intValue).toArray();
		long off = 0;
		while (off < rowCount) {
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedIOException("define.xml generation interrupted while scanning "
					+ OidResolver.datasetName(aMeta));
			// Pages hold at most 65536 rows, so the cast to int cannot overflow.
			IDataTablePage page = aManager.getRecords(aRef, off, (int)Math.min(ValueLevelScanner.PAGE_SIZE,
				rowCount - off), cols);
			// A page with no rows would leave off unchanged and loop forever. Instead, every
			// column is flagged partial and the scan ends.
			if (page == null || page.getRowCount() <= 0) {
				// the table answered less than it stated: degrade to a sample
				for (Acc acc : accs)
					acc.overCap = true;
				aMessages.accept(OidResolver.datasetName(aMeta) + ": the table answered " + off + " of " + rowCount
					+ " stated rows; the observed values of " + String.join(", ", names) + " are a sample.");
				break;
			}
			int n = page.getRowCount();
			for (int r = 0; r < n; r++) {
				for (int i = 0; i < accs.length; i++) {
					IDataValue v = page.getDataValue(r, i);
					if (DataValueSupport.isEmptyOrMissing(v))
						continue;
					String text = text(v);
					// Values that are blank after stripping are never recorded.
					if (!text.isEmpty())
						accs[i].add(text);
				}
			}
			off += n;
			// Once every column is capped, no later page can change the result.
			if (allOverCap(accs))
				break; // every column is already a capped sample; no need to read the rest
		}
		for (int i = 0; i < accs.length; i++)
			out.put(names.get(i), new DefineEnrichment.Observed(accs[i].values, accs[i].overCap));
		return out;
	}

	private static boolean allOverCap(Acc[] aAccs) {
		for (Acc a : aAccs)
			if (!a.overCap)
				return false;
		return true;
	}

	/**
	 * The value's text: doubles in their clean text form, anything else as its stripped string.
	 */
	private static String text(IDataValue aValue) {
		Object raw = aValue.getValue();
		if (raw instanceof Double d)
			return DataValueSupport.toCleanText(d);
		return aValue.getValueAsString().strip();
	}
}
