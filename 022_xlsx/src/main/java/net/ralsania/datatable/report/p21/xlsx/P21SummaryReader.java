package net.ralsania.datatable.report.p21.xlsx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.report.ReportSummarySupport;
import net.ralsania.datatable.report.ReportProperty;
import net.ralsania.datatable.report.RuleRunStatus;
import net.ralsania.datatable.report.ValidationDatasetEntry;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationRuleEntry;
import net.ralsania.datatable.report.ValidationRunInfo;
import net.ralsania.datatable.report.ValidationRunSummary;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jspecify.annotations.Nullable;

/**
 * Assembles a {@link ValidationRunSummary} from a Pinnacle 21 Excel workbook.
 *
 * <p>Four sheets are read: the {@code Validation Summary} properties and
 * problem notes, the {@code Dataset Summary} roster (processed sources only),
 * the {@code Issue Summary} per-source rule rows with their found counts, and
 * the {@code Rules} catalog rows.
 *
 * <p>Read properties are published as {@link ReportProperty}s; the software
 * version, generation time, configuration and CT packages also fill the run
 * info's own fields.
 */
final class P21SummaryReader {

	static final String FORMAT = "Pinnacle 21 Excel";

	static final String ENGINE = "Pinnacle 21";

	/**
	 * Note on the rule statuses, always listed first among the run notes.
	 */
	static final String NOTE_NO_SKIPS = "Pinnacle 21 reports neither skipped nor not-applicable rules: a rule "
			+ "without findings is shown as \"no findings\" whether it ran or not.";

	private static final String KEY_GENERATED = "Generated";

	private static final String KEY_SOFTWARE_VERSION = "Software Version";

	private static final String KEY_CONFIGURATION = "Configuration";

	private static final String CT_VERSION_SUFFIX = " CT Version";

	private final Map<String, @Nullable String> properties = new LinkedHashMap<>();

	private final List<String> ctPackages = new ArrayList<>();

	private final List<String> notes = new ArrayList<>();

	private boolean validationSummarySeen;

	private @Nullable List<ValidationDatasetEntry> datasets;

	private final Map<String, IssueTally> issues = new LinkedHashMap<>();

	/** Has the Issue Summary sheet been met? Its rows are authoritative, even when empty. */
	private boolean issueSummarySeen;

	/** Found count per source, in the order of the Issue Summary. */
	private final Map<String, Long> foundBySource = new LinkedHashMap<>();

	private @Nullable List<Map<String, @Nullable String>> rules;

	/** The Issue Summary rows of one rule id, summed across their sources. */
	private static final class IssueTally {

		private long found;

		private final Set<String> sources = new LinkedHashSet<>();

		private @Nullable String severity;

		private @Nullable String message;

	}

	P21SummaryReader() {
		// empty
	}

	/**
	 * Reads the {@code Validation Summary} sheet: one {@code Label: Value}
	 * property per row, then the rows after the "Problem / Details" header as
	 * {@code Problem: Details} notes.
	 *
	 * @param aSheet
	 *   the {@code Validation Summary} sheet
	 */
	void readValidationSummary(final Sheet aSheet) {
		// The flag is set before reading, so even an empty sheet yields the REPORTS_RUN_INFO
		// capability.
		validationSummarySeen = true;
		var inProblems = false;
		for (final var row : aSheet) {
			final var first = text(row, 0);
			if (first == null || first.isBlank()) {
				continue;
			}
			final var second = text(row, 1);
			if (inProblems) {
				notes.add(second != null ? first + ": " + second : first);
				continue;
			}
			// After the Problem/Details header, every non-blank row is a note, in sheet order.
			if ("Problem".equalsIgnoreCase(first.trim()) && "Details".equalsIgnoreCase(second != null ? second.trim() : "")) {
				inProblems = true;
				continue;
			}
			// A property row holds the whole "Label: Value" text in the first cell and nothing in
			// the second, and sep <= 0 rejects text starting with ": ". For "Generated: x" the key
			// is "Generated" and the value is "x".
			final var sep = first.indexOf(": ");
			if (sep <= 0 || second != null) {
				continue;
			}
			final var key = first.substring(0, sep).trim();
			final var value = first.substring(sep + 2).trim();
			// A repeated key overwrites the value but keeps its first position.
			properties.put(key, value);
			// Every key ending in " CT Version" adds its value, in sheet order and with
			// duplicates.
			if (key.endsWith(CT_VERSION_SUFFIX) && !value.isEmpty()) {
				ctPackages.add(value);
			}
		}
	}

	/**
	 * Reads the {@code Dataset Summary} sheet's {@code Processed Sources}
	 * block; rows of other source blocks and total rows are skipped. The
	 * finding count per dataset is filled in later, by {@link #toSummary}.
	 *
	 * @param aSheet
	 *   the {@code Dataset Summary} sheet
	 */
	void readDatasetSummary(final Sheet aSheet) {
		final List<ValidationDatasetEntry> out = new ArrayList<>();
		Map<String, Integer> columns = null;
		boolean processed = false;
		for (final var row : aSheet) {
			final var first = text(row, 0);
			if (first == null || first.isBlank()) {
				continue;
			}
			final var f = first.trim().toLowerCase(Locale.ROOT);
			// A row ending in " sources" opens a new block and resets the header, so each block
			// needs its own "Domain" header row. Only the block starting with "processed" is kept.
			if (f.endsWith(" sources")) {
				processed = f.startsWith("processed");
				columns = null;
				continue;
			}
			if (columns == null) {
				if ("domain".equals(f)) {
					columns = header(row);
				}
				continue;
			}
			if (!processed || f.equals("total") || f.equals("grand total")) {
				continue;
			}
			out.add(ValidationDatasetEntry.builder()//
				.domain(first.trim())//
				.label(cell(row, columns, "label"))//
				.datasetClass(cell(row, columns, "class"))//
				.fileName(cell(row, columns, "source"))//
				.records(count(cell(row, columns, "records")))//
				.rejects(count(cell(row, columns, "rejects")))//
				.build());
		}
		// Setting datasets, even to an empty list, is what makes toSummary report
		// REPORTS_DATASETS.
		datasets = out;
	}

	/**
	 * Reads the {@code Issue Summary} sheet: after the header row starting with
	 * {@code Source}, a row with a source but no rule id names the source of
	 * the following rule rows; each rule row adds its {@code Found} count to its
	 * rule and to its source.
	 *
	 * @param aSheet
	 *   the {@code Issue Summary} sheet
	 */
	void readIssueSummary(final Sheet aSheet) {
		issueSummarySeen = true;
		Map<String, Integer> columns = null;
		String source = null;
		for (final var row : aSheet) {
			if (columns == null) {
				// The header row starts with the "Source" column
				final var first = text(row, 0);
				if (first != null && "source".equalsIgnoreCase(first.trim())) {
					columns = header(row);
				}
				continue;
			}
			final var id = cell(row, columns, "pinnacle 21 id");
			final var src = cell(row, columns, "source");
			if (id != null && !id.isBlank()) {
				final var t = issues.computeIfAbsent(id.trim(), (k) -> new IssueTally());
				// count returns -1 for a missing or unparseable Found cell, and clamping to 0
				// keeps such rows from lowering the totals.
				final var found = Math.max(0L, count(cell(row, columns, "found")));
				t.found += found;
				// Rule rows before the first source row add to the rule's count but to no source.
				if (source != null) {
					t.sources.add(source);
					foundBySource.merge(source, found, Long::sum);
				}
				// Across sources, the first non-blank severity and the first non-empty message of
				// a rule are kept.
				if (t.severity == null) {
					t.severity = blankToNull(cell(row, columns, "severity"));
				}
				if (t.message == null) {
					t.message = cell(row, columns, "message");
				}
			}
			else if (src != null && !src.isBlank()) {
				source = src.trim(); // the source of the following rule rows
			}
		}
	}

	/**
	 * Reads the {@code Rules} sheet rows by their header names; rows without a
	 * rule id are skipped.
	 *
	 * @param aSheet
	 *   the {@code Rules} sheet
	 */
	void readRules(final Sheet aSheet) {
		final List<Map<String, @Nullable String>> out = new ArrayList<>();
		Map<String, Integer> columns = null;
		for (final var row : aSheet) {
			if (columns == null) {
				// The first row is always the header. If it has no "Pinnacle 21 ID" column, every
				// following row is skipped.
				columns = header(row);
				continue;
			}
			final var id = cell(row, columns, "pinnacle 21 id");
			if (CDT.isBlankOrNull(id)) {
				continue;
			}
			final Map<String, @Nullable String> cells = new LinkedHashMap<>();
			for (final var name : columns.keySet()) {
				cells.put(name, cell(row, columns, name));
			}
			out.add(cells);
		}
		rules = out;
	}

	/**
	 * Assembles the summary once all sheets are read. The rules come from the
	 * {@code Rules} sheet, or, without it, from the {@code Issue Summary}. Found
	 * counts come from the {@code Issue Summary} when present, otherwise from
	 * the findings.
	 *
	 * @param aFindings
	 *   the built findings report
	 * @return the consolidated summary for this file
	 */
	ValidationRunSummary toSummary(final ValidationReport aFindings) {
		final var tally = ReportSummarySupport.tally(aFindings);
		final List<String> capabilities = new ArrayList<>();
		if (validationSummarySeen) {
			capabilities.add("REPORTS_RUN_INFO");
		}
		final List<ValidationRuleEntry> ruleEntries = new ArrayList<>();
		var anyCategory = false;
		var anySeverity = false;
		if (rules != null) {
			capabilities.add("REPORTS_RULES");
			// Only the Rules sheet is taken as the full rule list, and the Issue Summary branch
			// below does not claim RULE_UNIVERSE_COMPLETE.
			capabilities.add("RULE_UNIVERSE_COMPLETE");
			for (final var r : rules) {
				final var id = r.get("pinnacle 21 id");
				if (id == null) {
					continue;
				}
				// Trimmed to match the trimmed keys of issues.
				final var id0 = id.trim();
				final var it = issues.get(id0);
				final var ft = tally.get(id0);
				// The Rules sheet's severity wins; the Issue Summary's is the fallback
				var severity = blankToNull(r.get("severity"));
				if (severity == null && it != null) {
					severity = it.severity;
				}
				final var category = blankToNull(r.get("category"));
				anyCategory |= category != null;
				anySeverity |= severity != null;
				ruleEntries.add(entry(id0, it, ft, severity, category, r.get("message"), r.get("description"),
					blankToNull(r.get("publisher id"))));
			}
		}
		else if (!issues.isEmpty()) {
			// No Rules sheet: list the rules of the Issue Summary
			capabilities.add("REPORTS_RULES");
			for (final var e : issues.entrySet()) {
				final var it = e.getValue();
				anySeverity |= it.severity != null;
				ruleEntries
					.add(entry(e.getKey(), it, tally.get(e.getKey()), it.severity, null, it.message, null, null));
			}
		}
		if (anyCategory) {
			capabilities.add("REPORTS_RULE_CATEGORY");
		}
		if (anySeverity) {
			capabilities.add("REPORTS_RULE_SEVERITY");
		}
		final List<ValidationDatasetEntry> datasetEntries = new ArrayList<>();
		if (datasets != null) {
			capabilities.add("REPORTS_DATASETS");
			final var perDomain = ReportSummarySupport.findingsPerDomain(aFindings);
			final var perSource = foundPerSource();
			for (final var d : datasets) {
				/*
				 * The Issue Summary's count for the source wins. With an Issue
				 * Summary present, a dataset without a source row has no findings;
				 * without it, the findings are counted per domain.
				 */
				final var found = perSource.get(d.getDomain());
				final long findings = found != null ? found.longValue()
						: issueSummarySeen ? 0L : perDomain.getOrDefault(d.getDomain(), 0).intValue();
				datasetEntries.add(d.toBuilder().findingCount(findings).build());
			}
		}
		/*
		 * The rule status note first, then the report's own problem notes
		 */
		final List<String> allNotes = new ArrayList<>();
		// The status note is always first, ahead of the sheet's own notes.
		allNotes.add(NOTE_NO_SKIPS);
		allNotes.addAll(notes);
		/*
		 * Create a new RunInfo instance
		 */
		final List<ReportProperty> props = new ArrayList<>();
		for (final var e : properties.entrySet()) {
			props.add(ReportProperty.of(e.getKey(), e.getValue()));
		}
		final var info = ValidationRunInfo.builder()//
			.source(P21ExcelValidationReportProvider.SOURCE)//
			.format(FORMAT)//
			.engineName(ENGINE)//
			.engineVersion(properties.get(KEY_SOFTWARE_VERSION))//
			.generatedAt(properties.get(KEY_GENERATED))//
			.standard(configurationName(properties.get(KEY_CONFIGURATION)))//
			.ctPackages(ctPackages)//
			.properties(props)//
			.notes(allNotes)//
			.build();
		/*
		 * Assemble the final summary
		 */
		return ValidationRunSummary.builder()//
			.runInfo(info)//
			.rules(ruleEntries)//
			.datasets(datasetEntries)//
			.capabilities(capabilities)//
			.build();
	}

	/**
	 * Assembles one rule entry. The found count and datasets come from the
	 * Issue Summary when it lists the rule, otherwise from the findings tally.
	 */
	private static ValidationRuleEntry entry(final String aId, final @Nullable IssueTally aIssues,
			final ReportSummarySupport.@Nullable RuleTally aTally, final @Nullable String aSeverity,
			final @Nullable String aCategory, final @Nullable String aMessage,
			final @Nullable String aDescription, final @Nullable String aPublisherIds) {
		// The Issue Summary's count wins even when it is 0. The findings tally is used only for
		// rules the Issue Summary does not list.
		final long found = aIssues != null ? aIssues.found : aTally != null ? aTally.findings() : 0L;
		final List<String> datasets = aIssues != null ? new ArrayList<>(aIssues.sources)
				: aTally != null ? aTally.datasets() : List.of();
		return ValidationRuleEntry.builder()//
			.ruleId(aId)//
			.status(found > 0L ? RuleRunStatus.FINDINGS : RuleRunStatus.NO_FINDINGS)//
			.message(aMessage)//
			.description(aDescription)//
			.severity(aSeverity)//
			.category(aCategory)//
			.otherRuleIds(aPublisherIds)//
			.findingCount((int) Math.min(Integer.MAX_VALUE, found))//
			.datasets(datasets)//
			.build();
	}

	/** Found count per source, summed across the rule rows of each source. */
	private Map<String, Long> foundPerSource() {
		// Returns the reader's own map, not a copy.
		return foundBySource;
	}

	/**
	 * The bare configuration name: the {@code Configuration} property without
	 * its directories and file extension.
	 */
	static @Nullable String configurationName(final @Nullable String aConfiguration) {
		if (aConfiguration == null || aConfiguration.isBlank()) {
			return null;
		}
		var s = aConfiguration.trim();
		// Both path separators are handled, so "C:\cfg\std 1.2.xml" gives "std 1.2". The check dot
		// > 0 leaves a name that starts with a dot as it is.
		final var cut = Math.max(s.lastIndexOf('\\'), s.lastIndexOf('/'));
		if (cut >= 0) {
			s = s.substring(cut + 1);
		}
		final var dot = s.lastIndexOf('.');
		if (dot > 0) {
			s = s.substring(0, dot);
		}
		return s.isEmpty() ? null : s;
	}

	/** Column name (lower-cased) → position, from a header row. */
	private static Map<String, Integer> header(final Row aRow) {
		final Map<String, Integer> out = new LinkedHashMap<>();
		for (final Cell c : aRow) {
			final var name = text(aRow, c.getColumnIndex());
			if (name != null && !name.isBlank()) {
				// Names are trimmed and lower-cased, and a repeated name maps to its last column.
				out.put(name.trim().toLowerCase(Locale.ROOT), c.getColumnIndex());
			}
		}
		return out;
	}

	private static @Nullable String cell(final Row aRow, final Map<String, Integer> aColumns, final String aName) {
		final var idx = aColumns.get(aName);
		return idx != null ? text(aRow, idx.intValue()) : null;
	}

	/** An interned string cell, null when absent or empty. */
	private static @Nullable String text(final Row aRow, final int aColumn) {
		final var c = aRow.getCell(aColumn);
		if (c == null) {
			return null;
		}
		final var v = c.getStringCellValue();
		// Only empty text becomes null, and whitespace-only text is returned as is.
		return v == null || v.isEmpty() ? null : CDT.intern(v);
	}

	/** A count cell ({@code "12"} or {@code "12.0"}); missing, blank or unparseable → {@code -1}. */
	private static long count(final @Nullable String aValue) {
		if (aValue == null || aValue.isBlank()) {
			return -1;
		}
		try {
			// Decimal text is truncated toward zero, so "12.0" and "12.7" both give 12.
			return (long) Double.parseDouble(aValue.trim());
		}
		catch (final NumberFormatException ex) {
			return -1;
		}
	}

	private static @Nullable String blankToNull(final @Nullable String aValue) {
		return CDT.isBlankOrNull(aValue) ? null : aValue;
	}

}
