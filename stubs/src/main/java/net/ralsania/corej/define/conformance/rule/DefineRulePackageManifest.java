// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.rule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import net.ralsania.corej.core.Json;

import org.jspecify.annotations.Nullable;

/**
 * The manifest {@code packages.json} of a Define-XML rule corpus: {@code {"packages": [{"family", "version", "file"}]}},
 * {@code version} the Define-XML version the package's rules apply to (none: every version).
 */
public final class DefineRulePackageManifest {

	private final List<Entry> packages;

	private DefineRulePackageManifest(List<Entry> aPackages) {
		packages = List.copyOf(aPackages);
	}

	public static DefineRulePackageManifest load(Path aDir) throws IOException {
		JsonNode root = Json.MAPPER.readTree(aDir.resolve("packages.json").toFile());
		JsonNode list = root.isArray() ? root : Json.field(root, "packages");
		List<Entry> out = new ArrayList<>();
		if (list != null) {
			for (JsonNode n : list) {
				out.add(Json.MAPPER.treeToValue(n, Entry.class));
			}
		}
		return new DefineRulePackageManifest(out);
	}

	public List<Entry> packages() {
		return packages;
	}

	/** The published families, in manifest order without repeats. */
	public List<String> families() {
		return packages.stream().map(Entry::family).filter(f -> f != null && !f.isBlank()).distinct().toList();
	}

	/** One rule file of a family. */
	public record Entry(@Nullable String family, @Nullable String version, String file) {
	}
}
