// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import org.jspecify.annotations.Nullable;

/** The JSON reading the stand-in shares: property names match in any case, unknown ones are skipped. */
public final class Json {

	public static final ObjectMapper MAPPER = JsonMapper.builder().enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

	private Json() {
	}

	/** The child of an object node named {@code aName} in any case, or {@code null}. */
	public static @Nullable JsonNode field(@Nullable JsonNode aNode, String aName) {
		if (aNode == null || !aNode.isObject()) {
			return null;
		}
		for (var e : aNode.properties()) {
			if (e.getKey().equalsIgnoreCase(aName)) {
				return e.getValue();
			}
		}
		return null;
	}

	/** The text of child {@code aName}, or {@code null} when absent or not a value. */
	public static @Nullable String text(@Nullable JsonNode aNode, String aName) {
		JsonNode n = field(aNode, aName);
		return n == null || !n.isValueNode() || n.isNull() ? null : n.asText();
	}

	/** The entries of the {@code packages.json} in the folder: its {@code packages} array, or the bare array. */
	public static <T> List<T> readPackages(Path aDir, Class<T> aType) throws IOException {
		JsonNode root = MAPPER.readTree(aDir.resolve("packages.json").toFile());
		JsonNode list = root.isArray() ? root : field(root, "packages");
		List<T> out = new ArrayList<>();
		if (list != null) {
			for (JsonNode n : list) {
				out.add(MAPPER.treeToValue(n, aType));
			}
		}
		return out;
	}
}
