package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jspecify.annotations.Nullable;

/**
 * Builds the house JSON a converter returns: the header ({@code type}, {@code version},
 * {@code house_format}), {@code levels} (level to member key to its spelling), {@code decodes}
 * (level to code to label), {@code pairs} (registry to code to term) and
 * {@code hierarchy_by_level} (level to term to parent level to parent terms).
 */
final class HouseJson {

	/** House format 2: the file carries decodes. */
	static final int HOUSE_FORMAT = 2;

	private final ObjectNode root = JsonNodeFactory.instance.objectNode();
	private final ObjectNode levels;
	private final ObjectNode decodes;

	HouseJson(String aType, String aVersion) {
		root.put("type", aType);
		root.put("version", aVersion);
		root.put("house_format", HOUSE_FORMAT);
		levels = root.putObject("levels");
		decodes = root.putObject("decodes");
	}

	/** Adds a term level member; blank terms are dropped. */
	HouseJson term(String aLevel, @Nullable String aTerm) {
		if (aTerm != null && !aTerm.isBlank()) {
			level(levels, aLevel).put(aTerm, aTerm);
		}
		return this;
	}

	/** Adds a code level member with its label; a blank code is dropped, a blank label left out. */
	HouseJson code(String aLevel, @Nullable String aCode, @Nullable String aLabel) {
		if (aCode != null && !aCode.isBlank()) {
			level(levels, aLevel).put(aCode, aCode);
			if (aLabel != null && !aLabel.isBlank()) {
				level(decodes, aLevel).put(aCode, aLabel);
			}
		}
		return this;
	}

	/** A code level with its term level, the labels and the code-term pair registry. */
	HouseJson codeTerm(String aCodeLevel, String aTermLevel, String aCode, String aTerm) {
		code(aCodeLevel, aCode, aTerm).term(aTermLevel, aTerm);
		level(level(root, "pairs"), aCodeLevel + "_" + aTermLevel).put(aCode, aTerm);
		return this;
	}

	/** Records {@code aParent} at {@code aParentLevel} above {@code aTerm} at {@code aLevel}. */
	HouseJson parent(String aLevel, String aTerm, String aParentLevel, String aParent) {
		ArrayNode parents = level(level(level(root, "hierarchy_by_level"), aLevel), aTerm)
				.withArrayProperty(aParentLevel);
		for (var p : parents) {
			if (p.asText().equals(aParent)) {
				return this;
			}
		}
		parents.add(aParent);
		return this;
	}

	private static ObjectNode level(ObjectNode aParent, String aName) {
		var node = aParent.get(aName);
		return node instanceof ObjectNode o ? o : aParent.putObject(aName);
	}

	ObjectNode node() {
		return root;
	}
}
