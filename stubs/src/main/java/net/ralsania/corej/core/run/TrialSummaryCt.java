// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

/**
 * The CT a Trial Summary states: rows with {@code TSVCDREF = "CDISC CT"} give package {@code <root>-<TSVCDVER>} when
 * {@code TSVCDVER} is one ISO date; other values are listed as ignored.
 */
public final class TrialSummaryCt {

	private TrialSummaryCt() {
	}

	public static CtSelection.TrialSummaryEvidence read(IDataTable aTs, String aCtRoot) {
		int parmcd = aTs.getColumnIndex("TSPARMCD");
		int ref = aTs.getColumnIndex("TSVCDREF");
		int ver = aTs.getColumnIndex("TSVCDVER");
		if (ref < 0 || ver < 0) {
			return CtSelection.TrialSummaryEvidence.EMPTY;
		}
		Map<String, String> evidence = new LinkedHashMap<>();
		List<String> ignored = new ArrayList<>();
		for (long r = 0; r < aTs.getRowCount(); r++) {
			if (!"CDISC CT".equalsIgnoreCase(text(aTs, r, ref))) {
				continue;
			}
			String version = text(aTs, r, ver);
			String row = (parmcd >= 0 ? "TSPARMCD \"" + text(aTs, r, parmcd) + "\", " : "") + "TSVCDVER \"" + version + "\"";
			try {
				evidence.putIfAbsent(aCtRoot + "-" + LocalDate.parse(version), row);
			} catch (DateTimeParseException ex) {
				ignored.add(row);
			}
		}
		return new CtSelection.TrialSummaryEvidence(List.copyOf(evidence.keySet()), evidence, ignored);
	}

	private static String text(IDataTable aTs, long aRow, int aColumn) {
		IDataValue v = aTs.getDataValue(aRow, aColumn);
		return v.isMissingOrInvalid() ? "" : v.getValueAsString().strip();
	}
}
