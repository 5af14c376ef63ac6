/*
 * Reads the LOINC table as header-keyed CSV and writes each row as a LOINC code labelled with its
 * long common name. versionOf first checks the names of the folders from the table's folder up to
 * and including the raw folder against the release-folder pattern; only when none matches does it
 * scan every row for the highest dotted VersionLastChanged. convert calls versionOf first, so the
 * table is parsed twice when the version comes from the rows.
 */
package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * LOINC from its release folder: {@code LoincTable/Loinc.csv} (quoted CSV with a header row).
 * Writes the level LOINC, each {@code LOINC_NUM} labelled with its {@code LONG_COMMON_NAME}. The
 * version is that of the release folder's name ({@code Loinc_2.80}), else the newest
 * {@code VersionLastChanged} in the table.
 */
public final class LoincConverter implements DictionaryConverter {

	private static final String WHAT = "the LOINC release (Loinc_<version>, with LoincTable/Loinc.csv)";

	/**
	 * Anchored at the start of the folder name and case-insensitive, so "Loinc_2.80" or
	 * "LOINC2.80" both give "2.80".
	 */
	private static final Pattern RELEASE_FOLDER = Pattern.compile("(?i)^loinc_?(\\d+\\.\\d+)");

	/**
	 * Digit groups of at most nine keep Long.parseLong in newer from overflowing; empty or
	 * non-numeric values are skipped.
	 */
	private static final Pattern DOTTED = Pattern.compile("\\d{1,9}(\\.\\d{1,9})*");

	@Override
	public String type() {
		return "loinc";
	}

	@Override
	public String versionOf(Path aRawDir) throws IOException {
		Path table = RawDictionaryFiles.require(aRawDir, "Loinc.csv", WHAT);
		for (Path p = table.getParent(); p != null && p.startsWith(aRawDir); p = p.getParent()) {
			String version = RawDictionaryFiles.nameGroup(p, RELEASE_FOLDER);
			if (version != null) {
				return version;
			}
		}
		// A one-element array lets the lambda update it; it stays "" when no row carries a dotted
		// version.
		String[] newest = { "" };
		records(table, r -> {
			String v = r.isMapped("VersionLastChanged") ? r.get("VersionLastChanged").trim() : "";
			if (DOTTED.matcher(v).matches() && (newest[0].isEmpty() || newer(v, newest[0]))) {
				newest[0] = v;
			}
		});
		return newest[0];
	}

	/**
	 * Numeric per part, so "2.10" beats "2.9"; on an equal prefix the longer wins, so "2.8.1"
	 * beats "2.8".
	 */
	private static boolean newer(String aVersion, String aThan) {
		String[] a = aVersion.split("\\.");
		String[] b = aThan.split("\\.");
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			int c = Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i]));
			if (c != 0) {
				return c > 0;
			}
		}
		return a.length > b.length;
	}

	@Override
	public ObjectNode convert(Path aRawDir) throws IOException {
		HouseJson out = new HouseJson(type(), versionOf(aRawDir));
		records(RawDictionaryFiles.require(aRawDir, "Loinc.csv", WHAT), r -> out.code("LOINC", r.get("LOINC_NUM").trim(),
				r.isMapped("LONG_COMMON_NAME") ? r.get("LONG_COMMON_NAME").trim() : null));
		return out.node();
	}

	private static void records(Path aTable, Consumer<CSVRecord> aRecord) throws IOException {
		try (Reader in = Files.newBufferedReader(aTable, StandardCharsets.UTF_8)) {
			// setHeader() with no names takes the first record as the header row, which is why
			// rows can be read by column name.
			var csv = CSVFormat.RFC4180.builder().setHeader().setSkipHeaderRecord(true).setIgnoreEmptyLines(true)
					.get().parse(in);
			if (!csv.getHeaderMap().containsKey("LOINC_NUM")) {
				throw new IOException(aTable + " has no LOINC_NUM column — it is not the LOINC table");
			}
			csv.forEach(aRecord);
		}
	}
}
