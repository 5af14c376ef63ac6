// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.RulePackage;

/** Reads a rule file: {@code {"rules": {id: rule, ...}}}, {@code {"rules": [rule, ...]}} or a bare array of rules. */
public final class RulePackageLoader {

	private RulePackageLoader() {
	}

	public static RulePackage load(Path aFile) throws IOException {
		JsonNode root = Json.MAPPER.readTree(aFile.toFile());
		JsonNode rules = root.isArray() ? root : Json.field(root, "rules");
		Map<String, Rule> out = new LinkedHashMap<>();
		if (rules != null && rules.isObject()) {
			for (var e : rules.properties()) {
				out.put(e.getKey(), Json.MAPPER.treeToValue(e.getValue(), Rule.class));
			}
		} else if (rules != null) {
			for (JsonNode n : rules) {
				Rule r = Json.MAPPER.treeToValue(n, Rule.class);
				out.put(r.effectiveId() != null ? r.effectiveId() : "#" + out.size(), r);
			}
		}
		return new RulePackage(out);
	}
}
