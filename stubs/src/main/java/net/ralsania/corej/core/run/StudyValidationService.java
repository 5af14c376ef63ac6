// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import net.ralsania.corej.core.Json;
import net.ralsania.corej.core.RulePackageLoader;
import net.ralsania.corej.core.RulePackageManifest;
import net.ralsania.corej.core.metadata.CdiscDomainResolver;
import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.Presence;
import net.ralsania.corej.core.metadata.store.StoreFormatException;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.report.ReportAssembler;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.FindingScope;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationFindingLocation;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Runs CORE rules on the datasets of a library, read through the given manager. The rule files are
 * {@code rules-<package>.json} in the rules directory plus the extra files. A rule applies to the domains of its
 * {@code Scope.Domains} ({@code Include}, {@code ALL}, {@code Exclude}) and reports each record on which its
 * {@code Check} holds: {@code all}/{@code any}/{@code not} over conditions {@code {"name", "operator", "value"}}
 * ({@code --} in a name stands for the domain) with the operators {@code exists, not_exists, empty, non_empty,
 * equal_to, not_equal_to, is_contained_by, is_not_contained_by}; another operator makes the rule err on that dataset.
 * Named CT packages must be held by the metadata store. Rules run one after the other.
 */
public class StudyValidationService {

	private static final String SOURCE = "ralsania.core";

	/** The engine's own rules directory: {@code -Dcorej.rules.dir}, else {@code COREJ_RULES_DIR}, else "". */
	public static String effectiveRulesDir() {
		String dir = System.getProperty("corej.rules.dir");
		if (dir == null || dir.isBlank()) {
			dir = System.getenv("COREJ_RULES_DIR");
		}
		return dir == null ? "" : dir.trim();
	}

	/** Per-rule counters over the run. */
	private static final class Tally {
		int executed;
		int skipped;
		int errored;
		int rows;
		long millis;
	}

	/**
	 * @throws StudyValidationException when the rules, the store or the library cannot be used
	 * @throws CancelledException when the run's cancellation signal is raised
	 */
	public StudyValidationResult validate(StudyValidationParams aParams) {
		long started = System.currentTimeMillis();
		String rulesDir = aParams.rulesDir() != null ? aParams.rulesDir() : effectiveRulesDir();
		Map<String, Rule> rules = loadRules(aParams, rulesDir);
		checkCt(aParams);
		Map<String, Tally> tallies = new LinkedHashMap<>();
		rules.keySet().forEach(id -> tallies.put(id, new Tally()));
		List<ValidationReportMember> members = new ArrayList<>();
		List<DatasetExecutionSummary> summaries = new ArrayList<>();
		List<ReportAssembler.DatasetInfo> datasets = new ArrayList<>();
		IDataTableManager manager = aParams.manager();
		try {
			IDataTableLibraryRef library = manager.getOpenLibraries().filter(l -> aParams.dataLibrary().equals(l.getUri())).findFirst()
					.orElse(null);
			boolean opened = library == null;
			if (opened) {
				library = manager.getLibraryRef(URI.create(aParams.dataLibrary()), null);
			}
			try {
				List<? extends ILibraryMemberRef> all = manager.getLibraryMembers(library)
						.filter(m -> aParams.datasetFilter().isEmpty() || aParams.datasetFilter().stream().anyMatch(m.getName()::equalsIgnoreCase))
						.toList();
				ProgressListener listener = aParams.progressListener();
				if (listener != null) {
					listener.onDatasetsDiscovered(all.size());
				}
				int done = 0;
				for (ILibraryMemberRef member : all) {
					if (aParams.cancellation() != null && aParams.cancellation().getAsBoolean()) {
						throw new CancelledException("The CORE run was cancelled.");
					}
					long t0 = System.currentTimeMillis();
					IDataTableRef ref = manager.getDataTableRef(member, null);
					try {
						IDataTable table = manager.getDataTable(ref);
						String domain = CdiscDomainResolver.cdiscDomainOf(table);
						domain = domain.isEmpty() ? member.getName().toUpperCase(Locale.ROOT) : domain;
						List<ValidationFinding> findings = new ArrayList<>();
						List<String> errors = new ArrayList<>();
						int inScope = 0;
						int executed = 0;
						int found = 0;
						for (Rule rule : rules.values()) {
							String id = rule.effectiveId();
							Tally tally = tallies.get(id);
							if (!inScope(rule, domain)) {
								tally.skipped++;
								continue;
							}
							inScope++;
							long r0 = System.currentTimeMillis();
							try {
								ValidationFinding f = check(rule, table, domain, tally, aParams);
								tally.executed++;
								executed++;
								if (f != null) {
									findings.add(f);
									found += f.getRows().rowCount();
								}
							} catch (RuntimeException ex) {
								tally.errored++;
								errors.add(id + ": " + ex.getMessage());
								findings.add(ValidationFinding.builder().source(SOURCE).ruleId(id).kind(FindingKind.ENGINE_ERROR)
										.severity(Severity.ERROR).message(ex.getMessage()).build());
							}
							tally.millis += System.currentTimeMillis() - r0;
						}
						String fileName = fileName(member);
						if (!findings.isEmpty()) {
							members.add(ValidationReportMember.builder().domain(domain).fileName(fileName).findings(findings).build());
						}
						summaries.add(new DatasetExecutionSummary(domain, System.currentTimeMillis() - t0, executed, inScope, errors));
						datasets.add(datasetInfo(member, domain, fileName, table));
						if (listener != null) {
							listener.onDatasetCompleted(++done, all.size(), domain, found);
						}
					} finally {
						manager.releaseDataTableRef(ref);
					}
				}
			} finally {
				if (opened) {
					manager.releaseLibraryRef(library);
				}
			}
		} catch (IOException ex) {
			throw new StudyValidationException("The library " + aParams.dataLibrary() + " cannot be read: " + ex.getMessage(), ex);
		}
		List<Map<String, Object>> rulesReport = new ArrayList<>();
		List<SkippedRuleEntry> skipped = new ArrayList<>();
		for (Rule rule : rules.values()) {
			Tally t = tallies.get(rule.effectiveId());
			String status = t.errored > 0 ? "EXECUTION_ERROR" : t.executed == 0 ? "SKIPPED" : t.rows > 0 ? "ISSUE_REPORTED" : "SUCCESS";
			if (t.executed == 0 && t.errored == 0) {
				skipped.add(SkippedRuleEntry.builder().coreId(rule.effectiveId()).reason("No dataset of the library is in the rule's scope").build());
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("core_id", rule.effectiveId());
			row.put("version", rule.getCore() != null ? rule.getCore().getVersion() : null);
			row.put("status", status);
			row.put("severity", rule.getSeverity() != null ? severityOf(rule).getJsonValue() : null);
			row.put("message", messageOf(rule));
			row.put("executed", t.executed);
			row.put("skipped", t.skipped);
			row.put("errored", t.errored);
			row.put("runtime_ms", t.millis);
			rulesReport.add(row);
		}
		ValidationReport report = ValidationReport.builder().members(members).skippedRules(skipped).build();
		return new StudyValidationResult(report, List.copyOf(rules.values()), rulesReport, summaries, datasets,
				conformance(aParams, rulesDir, System.currentTimeMillis() - started));
	}

	private static Map<String, Rule> loadRules(StudyValidationParams aParams, String aRulesDir) {
		Map<String, Rule> rules = new LinkedHashMap<>();
		try {
			List<Path> files = new ArrayList<>();
			for (String p : aParams.rulesPackages()) {
				Path file = Path.of(aRulesDir).resolve("rules-" + p + ".json");
				if (!Files.isRegularFile(file)) {
					throw new StudyValidationException("The rule package " + p + " is not in the rules directory (" + file + " is missing).");
				}
				files.add(file);
			}
			aParams.rulesFiles().forEach(f -> files.add(Path.of(f)));
			for (Path file : files) {
				for (Rule r : RulePackageLoader.load(file).getRules().values()) {
					if (r.effectiveId() != null) {
						rules.putIfAbsent(r.effectiveId(), r);
					}
				}
			}
		} catch (IOException ex) {
			throw new StudyValidationException("The rules cannot be read: " + ex.getMessage(), ex);
		}
		rules.keySet().removeIf(id -> !aParams.includeRules().isEmpty() && !aParams.includeRules().contains(id)
				|| aParams.excludeRules().contains(id));
		return rules;
	}

	/** Every named CT package must be held by the run's metadata store. */
	private static void checkCt(StudyValidationParams aParams) {
		if (aParams.controlledTerminologyPackages().isEmpty()) {
			return;
		}
		String store = aParams.metadataStore() != null ? aParams.metadataStore() : System.getProperty("cdisc.metadata.store");
		if (store == null || store.isBlank()) {
			throw new StudyValidationException("CT packages " + aParams.controlledTerminologyPackages() + " are named but no metadata store is set.");
		}
		try (MetadataStore opened = MetadataStore.open(Path.of(store))) {
			for (String id : aParams.controlledTerminologyPackages()) {
				if (opened.presence(id) != Presence.PRESENT) {
					throw new StudyValidationException("The CT package " + id + " is not held by the metadata store at " + store + ".");
				}
			}
		} catch (StoreFormatException ex) {
			throw new StudyValidationException(ex.describe() + ".", ex);
		} catch (IOException ex) {
			throw new StudyValidationException("The metadata store at " + store + " cannot be opened: " + ex.getMessage(), ex);
		}
	}

	private static boolean inScope(Rule aRule, String aDomain) {
		JsonNode domains = Json.field(aRule.getScope(), "domains");
		return listed(Json.field(domains, "include"), aDomain, true) && !listed(Json.field(domains, "exclude"), aDomain, false);
	}

	private static boolean listed(@Nullable JsonNode aList, String aDomain, boolean aIfNone) {
		if (aList == null || aList.isEmpty()) {
			return aIfNone;
		}
		for (JsonNode d : aList) {
			if ("ALL".equalsIgnoreCase(d.asText()) || aDomain.equalsIgnoreCase(d.asText())) {
				return true;
			}
		}
		return false;
	}

	/** The rule's finding on one dataset (its records, up to the per-rule cap), or {@code null} when it found none. */
	private static @Nullable ValidationFinding check(Rule aRule, IDataTable aTable, String aDomain, Tally aTally,
			StudyValidationParams aParams) {
		JsonNode condition = aRule.getCheck();
		if (condition == null) {
			throw new IllegalArgumentException("the rule has no Check");
		}
		Set<String> named = new LinkedHashSet<>();
		collectNames(condition, aDomain, named);
		List<String> names = named.stream().filter(n -> aTable.getColumnIndex(n) >= 0).toList();
		RowFindingSlab.Builder slab = RowFindingSlab.builder(names.size());
		Integer cap = aParams.maxErrorsPerRule();
		int found = 0;
		for (long r = 0; r < aTable.getRowCount(); r++) {
			if (holds(condition, aTable, r, aDomain) && (cap == null || cap <= 0 || aTally.rows < cap)) {
				String[] values = new String[names.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = text(aTable, r, aTable.getColumnIndex(names.get(i)));
				}
				slab.addRow((int) r, values);
				aTally.rows++;
				found++;
			}
		}
		Severity severity = severityOf(aRule);
		if (found == 0 || aParams.severityThreshold() != null && severity.ordinal() > aParams.severityThreshold().ordinal()) {
			return null;
		}
		return ValidationFinding.builder().source(SOURCE).ruleId(aRule.effectiveId()).kind(FindingKind.RULE_VIOLATION).severity(severity)
				.executability(aRule.getExecutability()).scope(FindingScope.RECORD).message(messageOf(aRule)).variableNames(names)
				.location(ValidationFindingLocation.builder().dataset(aDomain).variableNames(names).build()).rows(slab.build()).build();
	}

	private static void collectNames(JsonNode aCondition, String aDomain, Set<String> aOut) {
		String name = Json.text(aCondition, "name");
		if (name != null) {
			aOut.add(name.replace("--", aDomain));
		}
		for (String group : new String[] { "all", "any", "not" }) {
			JsonNode children = Json.field(aCondition, group);
			if (children != null && children.isArray()) {
				children.forEach(c -> collectNames(c, aDomain, aOut));
			} else if (children != null) {
				collectNames(children, aDomain, aOut);
			}
		}
	}

	private static boolean holds(JsonNode aCondition, IDataTable aTable, long aRow, String aDomain) {
		JsonNode all = Json.field(aCondition, "all");
		JsonNode any = Json.field(aCondition, "any");
		JsonNode not = Json.field(aCondition, "not");
		if (all != null) {
			for (JsonNode c : all) {
				if (!holds(c, aTable, aRow, aDomain)) {
					return false;
				}
			}
			return true;
		}
		if (any != null) {
			for (JsonNode c : any) {
				if (holds(c, aTable, aRow, aDomain)) {
					return true;
				}
			}
			return false;
		}
		if (not != null) {
			return !holds(not, aTable, aRow, aDomain);
		}
		String name = String.valueOf(Json.text(aCondition, "name")).replace("--", aDomain);
		int col = aTable.getColumnIndex(name);
		String value = col < 0 ? null : text(aTable, aRow, col);
		JsonNode expected = Json.field(aCondition, "value");
		String operator = String.valueOf(Json.text(aCondition, "operator"));
		return switch (operator) {
		case "exists" -> col >= 0;
		case "not_exists" -> col < 0;
		case "empty" -> value == null || value.isEmpty();
		case "non_empty" -> value != null && !value.isEmpty();
		case "equal_to" -> value != null && expected != null && value.equals(expected.asText());
		case "not_equal_to" -> value == null || expected == null || !value.equals(expected.asText());
		case "is_contained_by" -> value != null && contains(expected, value);
		case "is_not_contained_by" -> value == null || !contains(expected, value);
		default -> throw new IllegalArgumentException("the operator " + operator + " is not supported");
		};
	}

	private static boolean contains(@Nullable JsonNode aList, String aValue) {
		if (aList != null) {
			for (JsonNode v : aList.isArray() ? aList : Json.MAPPER.createArrayNode().add(aList)) {
				if (aValue.equals(v.asText())) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(IDataTable aTable, long aRow, int aColumn) {
		IDataValue v = aTable.getDataValue(aRow, aColumn);
		return v.isMissingOrInvalid() ? "" : v.getValueAsString().strip();
	}

	private static Severity severityOf(Rule aRule) {
		Severity s = Severity.parseOrNull(aRule.getSeverity());
		return s != null ? s : Severity.ERROR;
	}

	private static @Nullable String messageOf(Rule aRule) {
		String message = Json.text(aRule.getOutcome(), "message");
		return message != null ? message : aRule.getDescription();
	}

	private static @Nullable Path localFile(@Nullable String aUri) {
		try {
			return aUri != null && aUri.startsWith("file:") ? Path.of(URI.create(aUri)) : null;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private static String fileName(ILibraryMemberRef aMember) {
		Path file = localFile(aMember.getUri());
		return file != null && file.getFileName() != null ? file.getFileName().toString() : aMember.getName();
	}

	private static ReportAssembler.DatasetInfo datasetInfo(ILibraryMemberRef aMember, String aDomain, String aFileName, IDataTable aTable) {
		Path file = localFile(aMember.getUri());
		String modified = null;
		Double sizeKb = null;
		try {
			if (file != null && Files.isRegularFile(file)) {
				modified = Files.getLastModifiedTime(file).toString();
				sizeKb = Files.size(file) / 1024.0;
			}
		} catch (IOException ex) {
			// size and time stay unknown
		}
		return new ReportAssembler.DatasetInfo(aDomain, aFileName, aMember.getLabel(), aMember.getUri(), modified, sizeKb,
				aTable.getRowCount(), (long) aTable.getColumnCount());
	}

	/** The run's conformance details, keyed as the CORE report's {@code Conformance_Details}. */
	private static Map<String, @Nullable Object> conformance(StudyValidationParams aParams, String aRulesDir, long aMillis) {
		Map<String, @Nullable Object> out = new LinkedHashMap<>();
		out.put("Report_Generation", Instant.now().toString());
		out.put("Total_Runtime", String.format(Locale.ROOT, "%.2f seconds", aMillis / 1000.0));
		out.put("CORE_Engine_Version", "coreJ stand-in");
		try {
			for (RulePackageManifest.Entry e : RulePackageManifest.load(Path.of(aRulesDir)).packages()) {
				if (e.file() != null && aParams.rulesPackages().stream().anyMatch(p -> e.file().equals("rules-" + p + ".json"))) {
					out.putIfAbsent("Standard", e.standard());
					out.putIfAbsent("Version", e.version());
				}
			}
		} catch (IOException | RuntimeException ex) {
			// no manifest: standard and version stay unknown
		}
		out.put("Rule_Packages", String.join(", ", aParams.rulesPackages()));
		if (!aParams.controlledTerminologyPackages().isEmpty()) {
			out.put("CT_Version", String.join(", ", aParams.controlledTerminologyPackages()));
		}
		if (aParams.defineVersion() != null) {
			out.put("Define_XML_Version", aParams.defineVersion());
		}
		if (aParams.useCase() != null) {
			out.put("TIG_Use_Case", aParams.useCase());
		}
		if (aParams.maxErrorsPerRule() != null) {
			out.put("Issue_Limit_Per_Rule", aParams.maxErrorsPerRule());
		}
		if (aParams.ctResolutionNote() != null) {
			out.put("CT_Resolution_Note", aParams.ctResolutionNote());
		}
		return out;
	}
}
