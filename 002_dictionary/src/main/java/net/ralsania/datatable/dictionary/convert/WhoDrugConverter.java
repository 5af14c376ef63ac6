package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * WHODrug Global from its B3 text files (fixed width): {@code DD.txt} (drug code in columns 1-11 as
 * record number, sequence 1 and 2; drug name from column 31) and {@code INA.txt} (ATC code in
 * columns 1-7, level in 8, text from 9). Writes the levels DRUG and DRUGCD (code to name), ATC and
 * ATCCD (code to text). The version {@code Mon_YYYY} comes from the distribution's version file
 * ({@code version.txt} or {@code Version.csv}, e.g. {@code WHODRUG GLOBAL B3 March 1, 2024} or
 * {@code GLOBALB3Mar24}), else from the folder's own name.
 */
public final class WhoDrugConverter implements DictionaryConverter {

	private static final String WHAT = "the WHODrug Global B3 text distribution";

	private static final Pattern RELEASE = Pattern.compile(
			"(?i)(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[a-z]*[\\s_.-]*(?:\\d{1,2}(?:st|nd|rd|th)?,?[\\s_.-]*)?(\\d{4}|\\d{2})(?!\\d)");

	private static final Pattern VERSION_FILE = Pattern.compile("(?i)version\\.(txt|csv)");

	@Override
	public String type() {
		return "whodrug";
	}

	@Override
	public String versionOf(Path aRawDir) throws IOException {
		RawDictionaryFiles.require(aRawDir, "DD.txt", WHAT);
		Path file = RawDictionaryFiles.findMatching(aRawDir, VERSION_FILE);
		String version = file == null ? null : release(Files.readString(file, StandardCharsets.ISO_8859_1));
		if (version == null) {
			version = release(String.valueOf(aRawDir.toAbsolutePath().getFileName()));
		}
		return version != null ? version : "";
	}

	/** {@code Mon_YYYY} from the first month-and-year in the text, or {@code null}. */
	private static @Nullable String release(String aText) {
		Matcher m = RELEASE.matcher(aText);
		if (!m.find()) {
			return null;
		}
		String mon = m.group(1);
		String year = m.group(2).length() == 2 ? "20" + m.group(2) : m.group(2);
		return Character.toUpperCase(mon.charAt(0)) + mon.substring(1).toLowerCase(Locale.ROOT) + "_" + year;
	}

	@Override
	public ObjectNode convert(Path aRawDir) throws IOException {
		HouseJson out = new HouseJson(type(), versionOf(aRawDir));
		for (String line : RawDictionaryFiles.lines(RawDictionaryFiles.require(aRawDir, "DD.txt", WHAT))) {
			if (line.length() > 30) {
				String name = line.substring(30).trim();
				out.code("DRUGCD", line.substring(0, 11).trim(), name).term("DRUG", name);
			}
		}
		for (String line : RawDictionaryFiles.lines(RawDictionaryFiles.require(aRawDir, "INA.txt", WHAT))) {
			if (line.length() > 8) {
				String text = line.substring(8).trim();
				out.code("ATCCD", line.substring(0, 7).trim(), text).term("ATC", text);
			}
		}
		return out.node();
	}
}
