package net.ralsania.datatable.report.p21.xlsx;

import com.github.pjfanning.xlsx.StreamingReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.report.AbstractValidationReportProvider;
import net.ralsania.datatable.impl.report.ValidationFindingMerger;
import net.ralsania.datatable.impl.report.XlsxSheetNames;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.FindingLocations;
import net.ralsania.datatable.report.FindingScope;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationFindingLocation;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jspecify.annotations.Nullable;

/**
 * Parses a Pinnacle 21 Excel validation report: one {@link ValidationFinding}
 * per data row of the report's {@code Details} sheet, plus the run summary
 * from the {@code Validation Summary}, {@code Dataset Summary},
 * {@code Issue Summary} and {@code Rules} sheets. The sheets are located by
 * name, not by position.
 *
 * <p>The workbook is read in streaming mode, so large sheets are not loaded
 * into memory as a whole.
 */
public final class P21ExcelValidationReportProvider extends AbstractValidationReportProvider {

	/** The {@code source} stamped on every finding parsed by this provider. */
	public static final String SOURCE = "pinnacle21";

	private static final System.Logger LOGGER = System.getLogger(P21ExcelValidationReportProvider.class.getName());

	private static final String DOMAIN = "DOMAIN";
	private static final String RECORD = "RECORD";
	private static final String VARIABLES = "VARIABLES";
	private static final String VALUES = "VALUES";
	private static final String PINNACLE_21_ID = "PINNACLE 21 ID";
	private static final String MESSAGE = "MESSAGE";
	private static final String SEVERITY_COL = "SEVERITY";

	private static final String SHEET_DETAILS = "details";
	private static final String SHEET_VALIDATION_SUMMARY = "validation summary";
	private static final String SHEET_DATASET_SUMMARY = "dataset summary";
	private static final String SHEET_ISSUE_SUMMARY = "issue summary";
	private static final String SHEET_RULES = "rules";

	/** The {@code VARIABLES} tokens whose value names the variable a finding is localised on. */
	private static final Set<String> NAME_MARKERS = Set.of("VARIABLE");

	/**
	 * Creates a new P21 Excel validation report provider.
	 */
	public P21ExcelValidationReportProvider() {
		setName("p21 Excel Provider");
		setDescription("Can load validation reports in pinnacle21 Excel Format");
	}

	/** {@inheritDoc} */
	public List<FileInfo> getSupportedFileInfos() {
		return List.of(P21ExcelValidationReportSupplier.FI_P21_EXCEL);
	}

	/** {@inheritDoc} */
	@Override
	public ValidationReport provide(final URI aUri, final @Nullable FileInfo aFileInfo) throws IOException {
		try (final var is = URIHelper.openStream(aUri)) {
			return provide(aUri, is);
		}
	}

	/**
	 * Reads a P21 Excel report from the given stream.
	 *
	 * @param aUri
	 *   The location of the report.
	 * @param aInputStream
	 *   The stream to read the workbook from.
	 * @return The findings of the report, including the run summary.
	 * @throws IOException
	 *   If the workbook cannot be read or has no {@code Details} sheet.
	 */
	public ValidationReport provide(final URI aUri, final InputStream aInputStream) throws IOException {
		try {
			// The reader holds at most 100 rows of a sheet at a time, so memory does not grow with
			// sheet size.
			final var reader = StreamingReader.builder().rowCacheSize(100).bufferSize(4096).open(aInputStream);
			try (final var workbook = reader) {
				final var summary = new P21SummaryReader();
				ValidationReport findings = null;
				for (final var sheet : workbook) {
					// The case labels are lower-case, so they match only names in the form
					// XlsxSheetNames.normalise returns. Sheets are taken in workbook order, and a
					// second sheet that normalises to "details" replaces the findings of the
					// first.
					switch (XlsxSheetNames.normalise(sheet.getSheetName())) {
						case SHEET_DETAILS:
							findings = loadFindings(sheet);
							break;
						case SHEET_VALIDATION_SUMMARY:
							summary.readValidationSummary(sheet);
							break;
						case SHEET_DATASET_SUMMARY:
							summary.readDatasetSummary(sheet);
							break;
						case SHEET_ISSUE_SUMMARY:
							summary.readIssueSummary(sheet);
							break;
						case SHEET_RULES:
							summary.readRules(sheet);
							break;
						default:
							break;
					}
				}
				if (findings == null) {
					// Reusing loadFindings keeps the missing-sheet message in one place. This call
					// always throws.
					findings = loadFindings(null); // throws the "Details missing" error
				}
				// The summary is built last because it falls back to counting the parsed findings
				// when the summary sheets give no counts.
				return findings.toBuilder().summary(summary.toSummary(findings)).build();
			}
		}
		catch (final RuntimeException ex) {
			LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			throw new IOException(ex);
		}
	}

	/**
	 * Reads the data rows of the {@code Details} sheet into one finding each,
	 * grouped into one report member per {@code DOMAIN} cell.
	 *
	 * @param aDetailsSheet
	 *   The {@code Details} sheet, or {@code null} when the workbook has none.
	 * @return The report holding one member per domain.
	 * @throws IOException
	 *   If there is no {@code Details} sheet or it has no header row.
	 */
	private ValidationReport loadFindings(final @Nullable Sheet aDetailsSheet) throws IOException {
		if (aDetailsSheet == null) {
			throw new IOException("Required sheet 'Details' not found in workbook.");
		}
		final var rows = aDetailsSheet.iterator();
		if (!rows.hasNext()) {
			throw new IOException("Sheet 'Details' is empty (no header row).");
		}
		final var headRow = rows.next();
		final Map<String, Integer> colMap = new HashMap<>();
		for (final var cell : headRow) {
			var propName = cell.getStringCellValue();
			if (!CDT.isBlankOrNull(propName)) {
				// Header names are upper-cased so the column constants match whatever case the
				// report uses. If two headers coincide after that, the later column wins.
				propName = propName.toUpperCase(Locale.ROOT);
				colMap.put(propName, cell.getColumnIndex());
			}
		}
		/*
		 * Group issues depending on DOMAIN
		 */
		final Map<String, List<ValidationFinding>> memberMap = new HashMap<>();
		while (rows.hasNext()) {
			final var issueRow = rows.next();
			final var rowMap = loadRow(colMap, issueRow);
			var domain = rowMap.get(DOMAIN);
			// Rows without a DOMAIN value are dropped silently, and so is every row when there is
			// no DOMAIN column.
			if (domain == null) {
				continue;
			}
			// Rows with "dm" and "DM" end up in one member, and the location's dataset uses the
			// same upper-cased form.
			domain = domain.toUpperCase(Locale.ROOT);
			memberMap.computeIfAbsent(domain, (s) -> new ArrayList<>()).add(wrap(rowMap));
		}
		/*
		 * Wrap the findings of each domain into a member
		 */
		final List<ValidationReportMember> members = memberMap.entrySet().stream()//
				.map(e -> wrap(e.getKey(), e.getValue())).toList();
		return ValidationReport.builder().members(members).build();
	}

	/**
	 * Copies a row, using the column map created from the header.
	 *
	 * @param aColMap
	 *   Map mapping header column names to column indexes.
	 * @param aRow
	 *   Current row
	 * @return The new row.
	 */
	Map<String, String> loadRow(final Map<String, Integer> aColMap, final Row aRow) {
		final Map<String, String> issueProps = new HashMap<>();
		for (final var e : aColMap.entrySet()) {
			final var colIdx = e.getValue();
			// A missing cell still puts the key with a null value, so every header column is
			// present in the map.
			final var cell = aRow.getCell(colIdx.intValue());
			final var propVal = cell != null ? cell.getStringCellValue() : null;
			issueProps.put(e.getKey(), CDT.intern(propVal));
		}
		return issueProps;
	}

	/**
	 * Wraps the merged findings of one domain into a {@link ValidationReportMember}.
	 *
	 * @param aDomain
	 *   The domain name for this member
	 * @param aFindings
	 *   The list of findings for this member.
	 * @return A wrapped member instance
	 */
	private ValidationReportMember wrap(final String aDomain, final List<ValidationFinding> aFindings) {
		// Merging happens per domain, so findings of different domains are never merged together.
		final var merged = ValidationFindingMerger.merge(aFindings);
		return ValidationReportMember.builder()//
				.fileName(aDomain).domain(aDomain).findings(merged).build();
	}

	/**
	 * Transforms a raw row from the details sheet into a {@link ValidationFinding}.
	 * The scope is:
	 * <ul>
	 * <li>{@link FindingScope#RECORD} when {@code RECORD} is a number,</li>
	 * <li>{@link FindingScope#VARIABLE} otherwise, when the finding has location
	 * columns,</li>
	 * <li>{@link FindingScope#DATASET} otherwise.</li>
	 * </ul>
	 *
	 * @param aRowMap
	 *   Map of issue parts, indexed by column names
	 * @return A wrapped instance, never {@code null}
	 */
	ValidationFinding wrap(final Map<String, String> aRowMap) {
		/*
		* First split rule-related parts
		*/
		var rowIdx = -1;
		var hasNumericRow = false;
		try {
			// RECORD is 1-based in the report and the slab index is 0-based, so "12" becomes 11. A
			// missing cell reaches parseInt as null and, like "12.0" or text, throws
			// NumberFormatException, so the finding is not record-level.
			rowIdx = Integer.parseInt(aRowMap.get(RECORD)) - 1;
			hasNumericRow = true;
		}
		catch (final NumberFormatException ex) {
			// Missing or non-numeric RECORD: not a record-level finding
		}
		final var vars = splitCommaList(aRowMap.get(VARIABLES));
		final var values = splitCommaList(aRowMap.get(VALUES));
		/*
		* Second: Split variable-related parts
		*/
		final List<String> names = new ArrayList<>(vars.size());
		final List<String> alignedValues = new ArrayList<>(vars.size());
		// Names and values are paired by position. A blank name drops its value too, so both lists
		// stay aligned, and a name without a value gets null. VARIABLES "A, ,B" with VALUES "1,2"
		// gives names [A, B] and values [1, null].
		for (var i = 0; i < vars.size(); i++) {
			final var n = vars.get(i);
			if (CDT.isBlankOrNull(n)) {
				continue; // skip empty names, including a present-but-empty VARIABLES cell
			}
			names.add(n);
			alignedValues.add(i < values.size() ? values.get(i) : null);
		}
		/*
		* Third: decide scope
		*/
		final var locationColumns = locationColumnsOf(names, alignedValues);
		final FindingScope scope;
		// A numeric RECORD decides the scope even when the finding has no location columns.
		if (hasNumericRow) { // this finding was clearly on a data row level, RECORD is the row number
			scope = FindingScope.RECORD;
		}
		else if (!locationColumns.isEmpty()) { // If we have a variable column available -> VARIABLE
			scope = FindingScope.VARIABLE;
		}
		else {
			// No valid variable, nor on a data row level -> must be DATASET
			scope = FindingScope.DATASET;
		}
		/*
		* Fourth: Create a row slab containing the most relevant data
		*/
		final var vc = names.size();
		// One value per kept name, matching the slab width vc.
		final var rowValues = alignedValues.toArray(new String[0]);
		final RowFindingSlab slab;
		if (scope == FindingScope.RECORD) {
			slab = RowFindingSlab.builder(vc).addRow(rowIdx, rowValues).build();
		}
		else if (vc == 0) {
			slab = RowFindingSlab.EMPTY; // no variables, no values to keep
		}
		else {
			// Row index -1 marks values that are not tied to a data row.
			slab = RowFindingSlab.builder(vc).addRow(-1, rowValues).build();
		}
		/*
		* Fifth: create a location
		*/
		final var domain = aRowMap.get(DOMAIN);
		final var location = ValidationFindingLocation.builder()//
				.dataset(domain != null ? domain.toUpperCase(Locale.ROOT) : null)
				.variableNames(locationColumns).build();
		/*
		* Sixth: create a finding container and wrap
		*/
		final var ruleId = aRowMap.get(PINNACLE_21_ID);
		return ValidationFinding.builder()//
				.source(SOURCE)//
				.ruleId(ruleId)//
				.kind(FindingKind.RULE_VIOLATION)//
				.severity(severityOf(aRowMap.get(SEVERITY_COL)))//
				.message(aRowMap.get(MESSAGE))//
				.scope(scope)//
				.variableNames(names)//
				.location(location)//
				.rows(slab)//
				.build();
	}

	/**
	 * Maps the {@code SEVERITY} cell to a {@link Severity}.
	 *
	 * @param aCell
	 *   the {@code SEVERITY} cell, possibly {@code null}
	 * @return the severity, or {@code null} for a missing or blank cell
	 */
	static @Nullable Severity severityOf(final @Nullable String aCell) {
		if (aCell == null) {
			return null;
		}
		final var raw = aCell.strip();
		// Surrounding whitespace is stripped before the lookup, and a blank cell gives null rather
		// than a severity.
		return raw.isEmpty() ? null : Severity.fromJson(raw);
	}

	/**
	 * Extracts the location columns of one finding.
	 *
	 * <p>When the finding carries a name marker ({@code VARIABLE}), the value
	 * aligned with that marker is the single location column. Otherwise the
	 * named variables are the location columns, leaving out dataset names and
	 * markers.
	 *
	 * @param aNames
	 *   The variable names of the finding.
	 * @param aValues
	 *   The companion values, aligned with {@code aNames} entry by entry.
	 * @return The marker value as a single location column when present,
	 *   otherwise the filtered variable names.
	 */
	private static List<String> locationColumnsOf(final List<String> aNames, final List<String> aValues) {
		// The marker's value wins when present
		final var marker = FindingLocations.markerValue(aNames, aValues, NAME_MARKERS);
		// The marker's value replaces all other names as the location.
		if (marker != null) {
			return List.of(marker);
		}
		final List<String> columnTokens = new ArrayList<>(aNames.size());
		for (final var n : aNames) {
			// Names caught by the DATASET check and the marker token are left out, and only the
			// rest go to filterColumns.
			if (CDT.containsIgnoreCase(n, new String[] { "DATASET" }) || NAME_MARKERS.contains(n.toUpperCase(Locale.ROOT))) {
				continue; // the dataset column, and a metadata marker
			}
			columnTokens.add(n);
		}
		return FindingLocations.filterColumns(columnTokens);
	}

	/**
	 * Splits a comma-separated value such as {@code VARIABLES}/{@code VALUES} into
	 * its trimmed, interned tokens.
	 *
	 * @param aValue
	 *   The raw cell value, possibly {@code null}.
	 * @return The list of tokens, empty when the value is {@code null}.
	 */
	private static List<String> splitCommaList(final @Nullable String aValue) {
		if (aValue == null) {
			return List.of();
		}
		// String.split drops trailing empty tokens but keeps leading and inner ones: "A,B," gives
		// [A, B] and ",A" gives ["", A]. Blank names are skipped later in wrap, but blank values
		// stay in place.
		return Arrays.stream(aValue.split(",")).map(s -> Objects.requireNonNull(CDT.intern(s.trim()))).toList();
	}
}
