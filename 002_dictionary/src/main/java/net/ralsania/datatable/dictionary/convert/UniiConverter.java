package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * UNII from the precisionFDA archive {@code UNII_Data.zip}, unpacked: {@code UNII_Records_<date>.txt}
 * (tab-separated, header row with {@code UNII} and {@code Display Name}). Writes the level UNII,
 * each code labelled with its display name; the version is the file name's date ({@code dMMMyyyy},
 * e.g. {@code 18Aug2023}).
 */
public final class UniiConverter implements DictionaryConverter {

	private static final String WHAT = "the UNII data (UNII_Records_<date>.txt from UNII_Data.zip)";

	private static final Pattern RECORDS = Pattern.compile("(?i)UNII_Records.*\\.txt");

	private static final Pattern DATE = Pattern.compile("(\\d{1,2}[A-Za-z]{3}\\d{4})");

	@Override
	public String type() {
		return "unii";
	}

	@Override
	public String versionOf(Path aRawDir) throws IOException {
		String date = RawDictionaryFiles.nameGroup(records(aRawDir), DATE);
		return date != null ? date : "";
	}

	private static Path records(Path aRawDir) throws IOException {
		return RawDictionaryFiles.requireMatching(aRawDir, RECORDS, "UNII_Records_<date>.txt", WHAT);
	}

	@Override
	public ObjectNode convert(Path aRawDir) throws IOException {
		HouseJson out = new HouseJson(type(), versionOf(aRawDir));
		RawDictionaryFiles.eachRow(records(aRawDir), (c, f) -> out.code("UNII",
				RawDictionaryFiles.field(f, c.getOrDefault("UNII", 0)),
				RawDictionaryFiles.field(f, c.getOrDefault("DISPLAY NAME", 1))));
		return out.node();
	}
}
