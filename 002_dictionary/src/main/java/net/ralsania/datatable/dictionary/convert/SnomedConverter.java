package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * SNOMED CT from an RF2 release's snapshot: {@code sct2_Concept_Snapshot_<edition>_<yyyymmdd>.txt}
 * ({@code id}, {@code active}) and {@code sct2_Description_Snapshot-<lang>_<edition>_<yyyymmdd>.txt}
 * ({@code conceptId}, {@code active}, {@code typeId}, {@code term}). Writes the active concepts as
 * the level TERMCD, labelled with their fully specified names, and the active descriptions of active
 * concepts as the level TERM; the version is the concept file's date.
 */
public final class SnomedConverter implements DictionaryConverter {

	private static final String WHAT = "the SNOMED CT RF2 release (Snapshot/Terminology)";

	private static final Pattern CONCEPTS = Pattern.compile("(?i)sct2_Concept_Snapshot_.*\\.txt");

	private static final Pattern DESCRIPTIONS = Pattern.compile("(?i)sct2_Description_Snapshot.*\\.txt");

	private static final Pattern DATE = Pattern.compile("_(\\d{8})\\.txt$");

	/** The description type of a fully specified name. */
	private static final String FSN = "900000000000003001";

	@Override
	public String type() {
		return "snomed";
	}

	@Override
	public String versionOf(Path aRawDir) throws IOException {
		String date = RawDictionaryFiles.nameGroup(
				RawDictionaryFiles.requireMatching(aRawDir, CONCEPTS, "sct2_Concept_Snapshot_*.txt", WHAT), DATE);
		return date != null ? date : "";
	}

	@Override
	public ObjectNode convert(Path aRawDir) throws IOException {
		HouseJson out = new HouseJson(type(), versionOf(aRawDir));
		Set<String> active = new LinkedHashSet<>();
		RawDictionaryFiles.eachRow(RawDictionaryFiles.requireMatching(aRawDir, CONCEPTS, "sct2_Concept_Snapshot_*.txt", WHAT),
				(c, f) -> {
					if ("1".equals(RawDictionaryFiles.field(f, c.get("ACTIVE")))) {
						active.add(RawDictionaryFiles.field(f, c.get("ID")));
					}
				});
		Map<String, String> names = new HashMap<>();
		RawDictionaryFiles.eachRow(RawDictionaryFiles.requireMatching(aRawDir, DESCRIPTIONS, "sct2_Description_Snapshot-*.txt", WHAT),
				(c, f) -> {
					String concept = RawDictionaryFiles.field(f, c.get("CONCEPTID"));
					if ("1".equals(RawDictionaryFiles.field(f, c.get("ACTIVE"))) && active.contains(concept)) {
						String term = RawDictionaryFiles.field(f, c.get("TERM"));
						out.term("TERM", term);
						if (FSN.equals(RawDictionaryFiles.field(f, c.get("TYPEID")))) {
							names.put(concept, term);
						}
					}
				});
		active.forEach(id -> out.code("TERMCD", id, names.get(id)));
		return out.node();
	}
}
