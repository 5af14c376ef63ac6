package net.ralsania.datatable.manager.local.define;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;

import org.jspecify.annotations.Nullable;

/**
 * Decides which CDISC value-level convention shapes a dataset. Classification is structural (PARAMCD with AVAL or
 * AVALC means BDS, QNAM/QVAL in a SUPP or SQ dataset means SUPP, TSPARMCD/TSVAL means TS, a --TESTCD with --ORRES or
 * --STRESC means Findings); the dataset class from the metadata refines it (a Subject-Level Analysis Dataset is not
 * BDS). A dataset matching no known family is not value-level.
 */
final class ValueLevelDetector {

	/** The value-level family a dataset is shaped by. */
	enum Profile {
		/** Keyed by PARAMCD/PARAM with AVAL/AVALC results. */
		BDS,
		/** Keyed by a --TESTCD/--TEST with --ORRES/--STRESC results. */
		FINDINGS,
		/** Keyed by QNAM/QLABEL. */
		SUPP,
		/** Keyed by TSPARMCD/TSPARM. */
		TS;

		/**
		 * True iff the profile's key is exempt from the key cap (SUPP only).
		 */
		boolean keyCapExempt() {
			return this == SUPP;
		}
	}

	/**
	 * One detected value-level dataset's structure.
	 *
	 * @param resultColumns the columns whose values vary per key
	 * @param combinedByName true for a dataset named SUPPQUAL
	 */
	record Detection(Profile profile, String keyColumn, @Nullable String decodeColumn, List<String> resultColumns,
		List<String> codelistColumns, @Nullable String originColumn, List<String> dimensionColumns,
		boolean combinedByName) {
	}

	/**
	 * Findings variable suffixes whose columns become dimensions of the value level.
	 */
	private static final List<String> FINDINGS_DIMENSIONS = List.of("CAT", "SCAT", "SPEC", "METHOD", "POS", "LOC");
	/** Role value that marks a column as a result. */
	private static final String RESULT_QUALIFIER = "RESULT QUALIFIER";

	private ValueLevelDetector() {
	}

	/**
	 * Returns the dataset's value-level structure, or null when it is not value-level.
	 */
	static @Nullable Detection detect(DataTableMeta aMeta, String aDatasetName) {
		Map<String, DataTableColumnMeta> cols = new LinkedHashMap<>();
		// Keys are upper-cased, so of several columns differing only in case, the first wins.
		// Returned names keep the column's own case.
		aMeta.getAllColumns().forEach(c -> cols.putIfAbsent(c.getName().toUpperCase(Locale.ROOT), c));

		String clazz = OidResolver.metaStr(aMeta, "Class");
		String upperClass = clazz == null ? null : clazz.toUpperCase(Locale.ROOT).trim();

		// BDS: a PARAMCD column and an analysis value; the dataset class refines the structural match.
		if (cols.containsKey("PARAMCD") && (cols.containsKey("AVAL") || cols.containsKey("AVALC"))
			&& !"SUBJECT LEVEL ANALYSIS DATASET".equals(upperClass)) {
			List<String> results = present(cols, "AVAL", "AVALC", "BASE", "CHG", "PCHG");
			return new Detection(Profile.BDS, required(cols, "PARAMCD"), name(cols, "PARAM"), results,
				present(cols, "AVALC"), null, List.of(), false);
		}

		// SUPP--: a SUPP or SQ dataset with QNAM and QVAL; a dataset named SUPPQUAL is combined by name.
		String upperName = aDatasetName.toUpperCase(Locale.ROOT);
		// The name comes from the aDatasetName argument. SUPPQUAL matches through its SUPP prefix;
		// combinedByName is true only for that exact name.
		if ((upperName.startsWith("SUPP") || upperName.startsWith("SQ"))
			&& cols.containsKey("QNAM") && cols.containsKey("QVAL"))
			return new Detection(Profile.SUPP, required(cols, "QNAM"), name(cols, "QLABEL"), present(cols, "QVAL"),
				List.of(), name(cols, "QORIG"), present(cols, "RDOMAIN"), "SUPPQUAL".equals(upperName));

		// TS: keyed by TSPARMCD/TSPARM with the value in TSVAL.
		if (cols.containsKey("TSPARMCD") && cols.containsKey("TSVAL"))
			return new Detection(Profile.TS, required(cols, "TSPARMCD"), name(cols, "TSPARM"),
				present(cols, "TSVAL"), List.of(), null, List.of(), false);

		// Findings: an 8-char --TESTCD whose 2-char prefix also has --ORRES or --STRESC. A missing class is
		// accepted; a known class that is not Findings rules it out.
		if (!cols.containsKey("PARAMCD") && (upperClass == null || upperClass.contains("FINDINGS"))) {
			String testcd = null;
			// Columns are tried in table order and the first match wins. The 8 chars are a 2-char
			// prefix plus TESTCD, as in LBTESTCD, whose prefix is LB.
			for (String upper : cols.keySet())
				if (upper.length() == 8 && upper.endsWith("TESTCD")
					&& (cols.containsKey(upper.substring(0, 2) + "ORRES")
						|| cols.containsKey(upper.substring(0, 2) + "STRESC"))) {
					testcd = upper;
					break;
				}
			if (testcd == null)
				return null;
			String p = testcd.substring(0, 2);
			// The canonical result suffixes, then every other column whose Role is a result qualifier.
			List<String> results = present(cols, p + "ORRES", p + "ORRESU", p + "STRESC", p + "STRESN", p + "STRESU");
			for (DataTableColumnMeta c : cols.values()) {
				String role = OidResolver.metaStr(c, "Role");
				// The key column itself is never a result, even when its Role says so. testcd is
				// upper-cased, hence the case-insensitive compare.
				if (role != null && RESULT_QUALIFIER.equalsIgnoreCase(role.trim())
					&& !results.contains(c.getName()) && !c.getName().equalsIgnoreCase(testcd))
					results.add(c.getName());
			}
			List<String> dimensions = new ArrayList<>();
			if ("FA".equals(p)) // Findings About: the object of the finding is a dimension
				dimensions.addAll(present(cols, "FAOBJ"));
			for (String suffix : FINDINGS_DIMENSIONS)
				dimensions.addAll(present(cols, p + suffix));
			// Removes dimensions that are also results, so no column is both.
			dimensions.removeAll(results); // a Role-classified result is never a dimension
			return new Detection(Profile.FINDINGS, required(cols, testcd), name(cols, p + "TEST"), results,
				present(cols, p + "ORRESU", p + "STRESU"), null, dimensions, false);
		}
		return null;
	}

	private static String required(Map<String, DataTableColumnMeta> aCols, String aUpper) {
		// Called only for keys already confirmed present, so the exception message, if it ever
		// fires, names the key.
		return Objects.requireNonNull(aCols.get(aUpper), aUpper).getName();
	}

	private static @Nullable String name(Map<String, DataTableColumnMeta> aCols, String aUpper) {
		DataTableColumnMeta c = aCols.get(aUpper);
		return c == null ? null : c.getName();
	}

	/** The given candidate names that exist in the dataset, in the given priority order. */
	private static List<String> present(Map<String, DataTableColumnMeta> aCols, String... aUppers) {
		// Missing candidates are skipped. An empty list means none exist.
		List<String> names = new ArrayList<>();
		for (String u : aUppers) {
			String n = name(aCols, u);
			if (n != null)
				names.add(n);
		}
		return names;
	}
}
