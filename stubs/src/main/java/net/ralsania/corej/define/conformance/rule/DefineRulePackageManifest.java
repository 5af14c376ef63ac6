// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.rule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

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
		return new DefineRulePackageManifest(Json.readPackages(aDir, Entry.class));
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
