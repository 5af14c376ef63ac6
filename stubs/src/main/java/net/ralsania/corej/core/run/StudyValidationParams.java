// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.report.Severity;

import org.jspecify.annotations.Nullable;

/** What one CORE run gets: the library, the rules and their filters, the metadata and the run knobs. */
@lombok.Builder(builderClassName = "Builder")
public record StudyValidationParams(IDataTableManager manager, String dataLibrary, List<String> rulesPackages,
		List<String> rulesFiles, List<String> includeRules, List<String> excludeRules, List<String> metadataProducts,
		@Nullable String metadataStore, List<String> controlledTerminologyPackages, @Nullable String ctResolutionNote,
		Set<String> datasetFilter, int ruleThreads, @Nullable Integer maxErrorsPerRule, @Nullable String defineXmlPath,
		@Nullable String defineVersion, @Nullable String useCase, @Nullable String rulesDir, @Nullable String dictionariesDir,
		Map<String, String> dictionaryVersions, @Nullable Severity severityThreshold, List<String> referenceData,
		@Nullable ProgressListener progressListener, @Nullable BooleanSupplier cancellation) {

	public StudyValidationParams {
		if (manager == null || dataLibrary == null || dataLibrary.isBlank()) {
			throw new IllegalArgumentException("A CORE run needs a manager and a data library.");
		}
		rulesPackages = rulesPackages == null ? List.of() : List.copyOf(rulesPackages);
		rulesFiles = rulesFiles == null ? List.of() : List.copyOf(rulesFiles);
		includeRules = includeRules == null ? List.of() : List.copyOf(includeRules);
		excludeRules = excludeRules == null ? List.of() : List.copyOf(excludeRules);
		if (!includeRules.isEmpty() && !excludeRules.isEmpty()) {
			throw new IllegalArgumentException("includeRules and excludeRules are mutually exclusive.");
		}
		if (rulesPackages.isEmpty() && rulesFiles.isEmpty()) {
			throw new IllegalArgumentException("A CORE run needs a rule package or a rule file.");
		}
		metadataProducts = metadataProducts == null ? List.of() : List.copyOf(metadataProducts);
		controlledTerminologyPackages = controlledTerminologyPackages == null ? List.of() : List.copyOf(controlledTerminologyPackages);
		datasetFilter = datasetFilter == null ? Set.of() : Set.copyOf(datasetFilter);
		dictionaryVersions = dictionaryVersions == null ? Map.of() : Map.copyOf(dictionaryVersions);
		referenceData = referenceData == null ? List.of() : List.copyOf(referenceData);
		ruleThreads = Math.max(1, ruleThreads);
	}
}
