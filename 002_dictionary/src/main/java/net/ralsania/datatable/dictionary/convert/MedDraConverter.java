package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * MedDRA from its ASCII distribution ({@code MedAscii}, fields ending in {@code $}):
 * {@code meddra_release.asc} (version first), {@code mdhier.asc} (PT, HLT, HLGT, SOC codes and
 * names per path) and {@code llt.asc} (LLT code, name, PT code, currency in field 10). Writes the
 * levels SOC, HLGT, HLT, PT, LLT and their code levels with labels, the code-term pairs and the
 * hierarchy; non-current LLTs are left out.
 */
public final class MedDraConverter implements DictionaryConverter {

	private static final String WHAT = "the MedDRA ASCII distribution (MedAscii)";

	@Override
	public String type() {
		return "meddra";
	}

	@Override
	public String versionOf(Path aRawDir) throws IOException {
		Path release = RawDictionaryFiles.find(aRawDir, "meddra_release.asc");
		if (release == null) {
			// The short form some tools use: a version.txt holding "27.0$".
			release = RawDictionaryFiles.find(aRawDir, "version.txt");
		}
		if (release == null) {
			throw RawDictionaryFiles.missing(aRawDir, "meddra_release.asc", WHAT);
		}
		return RawDictionaryFiles.lines(release).stream().filter(l -> !l.isBlank()).findFirst()
				.map(l -> fields(l)[0].trim()).orElse("");
	}

	private static String[] fields(String aLine) {
		return aLine.split("\\$", -1);
	}

	@Override
	public ObjectNode convert(Path aRawDir) throws IOException {
		HouseJson out = new HouseJson(type(), versionOf(aRawDir));
		Map<String, String> ptNames = new HashMap<>();
		for (String line : RawDictionaryFiles.lines(RawDictionaryFiles.require(aRawDir, "mdhier.asc", WHAT))) {
			String[] f = fields(line);
			if (f.length < 8) {
				continue;
			}
			out.codeTerm("PTCD", "PT", f[0], f[4]).codeTerm("HLTCD", "HLT", f[1], f[5])
					.codeTerm("HLGTCD", "HLGT", f[2], f[6]).codeTerm("SOCCD", "SOC", f[3], f[7])
					.parent("PT", f[4], "HLT", f[5]).parent("HLT", f[5], "HLGT", f[6]).parent("HLGT", f[6], "SOC", f[7]);
			ptNames.put(f[0], f[4]);
		}
		for (String line : RawDictionaryFiles.lines(RawDictionaryFiles.require(aRawDir, "llt.asc", WHAT))) {
			String[] f = fields(line);
			if (f.length < 3 || (f.length > 9 && "N".equalsIgnoreCase(f[9].trim()))) {
				continue;
			}
			out.codeTerm("LLTCD", "LLT", f[0], f[1]);
			String pt = ptNames.get(f[2]);
			if (pt != null) {
				out.parent("LLT", f[1], "PT", pt);
			}
		}
		return out.node();
	}
}
