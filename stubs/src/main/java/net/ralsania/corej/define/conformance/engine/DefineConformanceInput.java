// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.engine;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.StoredCtPackage;

import org.jspecify.annotations.Nullable;

/**
 * What one Define-XML check gets: the document, the bound CT packages and Library store (each {@code null} when none),
 * the families to run ({@code null}: every published one), the rule corpus and a forced Define-XML version.
 */
public record DefineConformanceInput(Path defineXml, @Nullable Map<String, StoredCtPackage> ctProvider,
		@Nullable MetadataStore libraryProvider, @Nullable List<String> families, @Nullable Path rulesDir,
		@Nullable String versionOverride) {

	public static Builder builder(Path aDefineXml) {
		return new Builder(aDefineXml);
	}

	public static final class Builder {
		private final Path defineXml;
		private @Nullable Map<String, StoredCtPackage> ctProvider;
		private @Nullable MetadataStore libraryProvider;
		private @Nullable List<String> families;
		private @Nullable Path rulesDir;
		private @Nullable String versionOverride;

		private Builder(Path aDefineXml) {
			defineXml = aDefineXml;
		}

		public Builder ctProvider(@Nullable Map<String, StoredCtPackage> aCt) {
			ctProvider = aCt;
			return this;
		}

		public Builder libraryProvider(@Nullable MetadataStore aStore) {
			libraryProvider = aStore;
			return this;
		}

		public Builder everyPublishedFamily() {
			families = null;
			return this;
		}

		public Builder families(List<String> aFamilies) {
			families = List.copyOf(aFamilies);
			return this;
		}

		public Builder rulesDir(Path aDir) {
			rulesDir = aDir;
			return this;
		}

		public Builder versionOverride(String aVersion) {
			versionOverride = aVersion;
			return this;
		}

		public DefineConformanceInput build() {
			return new DefineConformanceInput(defineXml, ctProvider, libraryProvider, families, rulesDir, versionOverride);
		}
	}
}
