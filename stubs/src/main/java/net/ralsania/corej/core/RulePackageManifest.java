// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.ralsania.corej.core.model.StandardRef;

import org.jspecify.annotations.Nullable;

/**
 * The manifest {@code packages.json} of a rules directory: {@code {"packages": [{"file", "family", "standard", "version",
 * "ruleCount", "standards": [{"id", "role"}]}]}} (or the bare array).
 */
public final class RulePackageManifest {

	private final List<Entry> packages;

	private RulePackageManifest(List<Entry> aPackages) {
		packages = List.copyOf(aPackages);
	}

	public static RulePackageManifest load(Path aDir) throws IOException {
		return new RulePackageManifest(Json.readPackages(aDir, Entry.class));
	}

	public List<Entry> packages() {
		return packages;
	}

	/** The packages of one standard and version, both compared in their {@link #enc} form. */
	public List<Entry> forStandardVersion(@Nullable String aStandard, @Nullable String aVersion) {
		return packages.stream().filter(e -> enc(e.standard()).equals(enc(aStandard)) && enc(e.version()).equals(enc(aVersion)))
				.toList();
	}

	/** The canonical spelling of a manifest value: trimmed, lower case, dots, blanks and underscores as one dash. */
	public static String enc(@Nullable String aValue) {
		return aValue == null ? "" : aValue.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s._]+", "-");
	}

	/** One rule package: its file in the rules directory and what it covers. */
	public record Entry(@Nullable String file, @Nullable String family, @Nullable String standard, @Nullable String version,
			int ruleCount, List<StandardRef> standards) {
		public Entry {
			standards = standards == null ? List.of() : List.copyOf(standards);
		}
	}
}
