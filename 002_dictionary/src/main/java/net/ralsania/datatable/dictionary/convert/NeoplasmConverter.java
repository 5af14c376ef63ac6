package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SEND Neoplasm terminology (codelist {@code NEOPLASM}, C88025) from NCI EVS's
 * {@code SEND Terminology.txt} (tab-separated, header row with {@code Code}, {@code Codelist Code}
 * and {@code CDISC Submission Value}). Writes the levels TERM (submission values) and TERMCD (C-code
 * to submission value). The version {@code yyyy-mm-dd} is the release date the ODM file
 * ({@code SEND Terminology.odm.xml}) declares, else a date in the text file's name
 * ({@code SEND Terminology 2024-03-29.txt}, as the EVS archive names it).
 */
public final class NeoplasmConverter implements DictionaryConverter {

	private static final String WHAT = "the SEND terminology from NCI EVS (SEND Terminology.txt)";

	private static final String CODELIST = "NEOPLASM";

	private static final Pattern TEXT = Pattern.compile("(?i)SEND[ _]Terminology.*\\.txt");

	private static final Pattern ODM = Pattern.compile("(?i)SEND[ _]Terminology.*\\.odm\\.xml");

	private static final Pattern DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");

	/** The release date in the ODM root element: {@code SourceSystemVersion}, else {@code FileOID}. */
	private static final Pattern ODM_DATE = Pattern.compile(
			"(?:SourceSystemVersion|FileOID)=\"[^\"]*?(\\d{4}-\\d{2}-\\d{2})[^\"]*\"");

	@Override
	public String type() {
		return "neoplasm";
	}

	@Override
	public String versionOf(Path aRawDir) throws IOException {
		Path text = text(aRawDir);
		Path odm = RawDictionaryFiles.findMatching(aRawDir, ODM);
		if (odm != null) {
			try (InputStream in = Files.newInputStream(odm)) {
				Matcher m = ODM_DATE.matcher(new String(in.readNBytes(8192), StandardCharsets.UTF_8));
				if (m.find()) {
					return m.group(1);
				}
			}
		}
		String date = RawDictionaryFiles.nameGroup(text, DATE);
		return date != null ? date : "";
	}

	private static Path text(Path aRawDir) throws IOException {
		return RawDictionaryFiles.requireMatching(aRawDir, TEXT, "SEND Terminology.txt", WHAT);
	}

	@Override
	public ObjectNode convert(Path aRawDir) throws IOException {
		HouseJson out = new HouseJson(type(), versionOf(aRawDir));
		Path file = text(aRawDir);
		List<String> lines = RawDictionaryFiles.lines(file);
		if (lines.isEmpty()) {
			throw new IOException(file + " is empty");
		}
		Map<String, Integer> cols = RawDictionaryFiles.columns(RawDictionaryFiles.tabs(lines.get(0)));
		Integer code = cols.get("CODE");
		Integer codelist = cols.get("CODELIST CODE");
		Integer value = cols.get("CDISC SUBMISSION VALUE");
		if (code == null || codelist == null || value == null) {
			throw new IOException(file + " lacks the Code, Codelist Code or CDISC Submission Value column");
		}
		// The codelist's own row has no codelist code; its code is the one its terms carry.
		String neoplasm = lines.stream().skip(1).map(RawDictionaryFiles::tabs)
				.filter(f -> RawDictionaryFiles.field(f, codelist).isEmpty()
						&& CODELIST.equalsIgnoreCase(RawDictionaryFiles.field(f, value)))
				.map(f -> RawDictionaryFiles.field(f, code)).findFirst()
				.orElseThrow(() -> new IOException(file + " holds no " + CODELIST + " codelist"));
		lines.stream().skip(1).map(RawDictionaryFiles::tabs)
				.filter(f -> neoplasm.equals(RawDictionaryFiles.field(f, codelist)))
				.forEach(f -> out.code("TERMCD", RawDictionaryFiles.field(f, code), RawDictionaryFiles.field(f, value))
						.term("TERM", RawDictionaryFiles.field(f, value)));
		return out.node();
	}
}
