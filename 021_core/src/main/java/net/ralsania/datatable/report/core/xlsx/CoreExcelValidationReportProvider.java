package net.ralsania.datatable.report.core.xlsx;

import com.github.pjfanning.xlsx.StreamingReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.report.AbstractValidationReportProvider;
import net.ralsania.datatable.impl.report.XlsxSheetNames;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.core.ConformanceDetails;
import net.ralsania.datatable.report.core.CoreValidationReport;
import net.ralsania.datatable.report.core.DatasetDetail;
import net.ralsania.datatable.report.core.IssueDetail;
import net.ralsania.datatable.report.core.IssueSummary;
import net.ralsania.datatable.report.core.RuleReport;
import net.ralsania.datatable.report.core.SkippedRule;
import net.ralsania.datatable.report.core.json.CdiscCoreValidationReportProvider;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jspecify.annotations.Nullable;

/**
 * Reads a CDISC CORE / coreJ Excel report into the shared {@link ValidationReport}.
 *
 * <p>The six data sheets map onto the same {@link CoreValidationReport} shape as the JSON format:
 * Conformance Details (rows of label/value), Dataset Details, Issue Details/Summary, Rules
 * Report and Skipped Rules. The conversion to {@link ValidationReport} is delegated to
 * {@link CdiscCoreValidationReportProvider#provideV1(CoreValidationReport, List)} so both
 * providers produce identical findings.
 */
public final class CoreExcelValidationReportProvider extends AbstractValidationReportProvider
{
	private static final System.Logger LOGGER = System.getLogger(CoreExcelValidationReportProvider.class.getName());

	/** Identifier of this provider's report format within the {@link ValidationReport}. */
	public static final String FORMAT = "CDISC CORE Excel";

	// Normalised sheet names (see XlsxSheetNames.normalise).
	private static final String SHEET_CONFORMANCE = "conformance details";
	private static final String SHEET_DATASETS = "dataset details";
	private static final String SHEET_ISSUES = "issue details";
	private static final String SHEET_ISSUE_SUMMARY = "issue summary";
	private static final String SHEET_RULES = "rules report";
	private static final String SHEET_SKIPPED = "skipped rules";

	// CORE EXCEL labels mapped explicitly to their JSON key, so that the conformance properties
	// line up with the keys of the JSON report.
	private static final Map<String, String> CONFORMANCE_KEYS = Map.of(
		"Issue Limit per Rule", "Issue_Limit_Per_Rule",
		"Issue Limit per Dataset", "Issue_Limit_Per_Dataset",
		"Define-XML Version", "Define_XML_Version");

	// Section-header cells ("Conformance Details" / "Standards Details") that must not be read as
	// conformance properties.
	private static final List<String> CONFORMANCE_TITLES = List.of("conformance details", "standards details");

	public CoreExcelValidationReportProvider()
	{
		setName("cdisc CORE Excel Provider");
		setDescription("Can load validation reports in cdisc CORE / coreJ Excel format");
	}

	public List<FileInfo> getSupportedFileInfos()
	{
		return List.of(CoreExcelValidationReportSupplier.FI_CORE_EXCEL);
	}

	@Override
	public ValidationReport provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException
	{
		try (InputStream is = URIHelper.openStream(aUri))
		{
			return provide(is);
		}
	}

	/** Reads a CORE EXCEL workbook directly from a stream, independent of any file or URI. */
	public ValidationReport provide(InputStream aInputStream) throws IOException
	{
		// The streaming reader loads rows only while a sheet is iterated, keeping at most 100 rows
		// cached and reading 4096 bytes at a time. So each sheet is handled once, in workbook
		// order, rather than looked up by name.
		try (Workbook wb = StreamingReader.builder()
			.rowCacheSize(100)
			.bufferSize(4096)
			.open(aInputStream))
		{
			// A single forward pass over the streamed workbook, collecting the interesting sheets.
			Sections sections = new Sections();
			for (Sheet sheet : wb)
			{
				// The case labels must already be in normalised form to match. If two sheets
				// normalise to the same name, the later one replaces what the earlier one stored.
				switch (XlsxSheetNames.normalise(sheet.getSheetName()))
				{
					case SHEET_CONFORMANCE -> sections.readConformance(sheet);
					case SHEET_DATASETS -> sections.readDatasets(sheet);
					case SHEET_ISSUES -> sections.readIssues(sheet);
					case SHEET_ISSUE_SUMMARY -> sections.readIssueSummary(sheet);
					case SHEET_RULES -> sections.readRules(sheet);
					case SHEET_SKIPPED -> sections.readSkipped(sheet);
					default -> {
						// ignore sheets we do not know about
					}
				}
			}
			return sections.toReport();
		}
		catch (RuntimeException ex)
		{
			// e.g. a corrupt workbook part or an unexpected cell type
			LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			// Runtime failures from the workbook are logged and rethrown as IOException, so
			// callers handle a single checked failure type.
			throw new IOException(ex);
		}
	}

	/** The six retained sheets accumulated in one streamed pass. */
	private static final class Sections
	{
		@Nullable
		private Map<String, @Nullable Object> conformance;
		@Nullable
		private List<DatasetDetail> datasets;
		@Nullable
		private List<IssueDetail> issues;
		@Nullable
		private List<IssueSummary> issueSummary;
		@Nullable
		private List<RuleReport> rules;
		@Nullable
		private List<SkippedRule> skipped;

		/** Reads the "Conformance Details" sheet (two columns: label, value). */
		void readConformance(Sheet aSheet)
		{
			Map<String, @Nullable Object> out = new LinkedHashMap<>();
			for (Row row : aSheet)
			{
				String label = text(row, 0);
				// Blank labels and the section titles, compared trimmed and lower-cased, are
				// skipped. A missing value cell is still stored, as a null value under its key.
				if (label == null || label.isBlank() || CONFORMANCE_TITLES.contains(label.trim().toLowerCase(Locale.ROOT)))
				{
					continue;
				}
				// A repeated label overwrites the earlier value but keeps the position where it
				// was first inserted.
				out.put(conformanceKey(label.trim()), text(row, 1));
			}
			this.conformance = out;
		}

		void readDatasets(Sheet aSheet)
		{
			List<DatasetDetail> out = new ArrayList<>();
			// A missing column yields null, and a non-numeric size or record count becomes null
			// rather than failing the read.
			forEachRecord(aSheet, cells -> out.add(DatasetDetail.builder()
				.filename(cells.get("DATASET"))
				.label(cells.get("LABEL"))
				.path(cells.get("LOCATION"))
				.modificationDate(cells.get("MODIFIEDTIMESTAMP"))
				.sizeKb(parseDouble(cells.get("SIZEKB")))
				.length(parseInt(cells.get("NUMBEROFRECORDS")))
				.build()));
			this.datasets = out;
		}

		void readIssues(Sheet aSheet)
		{
			List<IssueDetail> out = new ArrayList<>();
			forEachRecord(aSheet, cells -> out.add(IssueDetail.builder()
				.coreId(CDT.intern(cells.get("COREID")))
				.message(CDT.intern(cells.get("MESSAGE")))
				.executability(CDT.intern(cells.get("EXECUTABILITY")))
				.dataset(CDT.intern(cells.get("DATASET")))
				.usubjid(cells.get("USUBJID"))
				.row(parseInt(cells.get("RECORD")))
				.seq(cells.get("SEQUENCE"))
				.variables(splitList(cells.get("VARIABLES")))
				.values(splitList(cells.get("VALUES")))
				.build()));
			this.issues = out;
		}

		void readIssueSummary(Sheet aSheet)
		{
			List<IssueSummary> out = new ArrayList<>();
			forEachRecord(aSheet, cells -> out.add(IssueSummary.builder()
				.dataset(CDT.intern(cells.get("DATASET")))
				.coreId(CDT.intern(cells.get("COREID")))
				.message(CDT.intern(cells.get("MESSAGE")))
				.issues(parseInt(cells.get("ISSUES")))
				.build()));
			this.issueSummary = out;
		}

		void readRules(Sheet aSheet)
		{
			List<RuleReport> out = new ArrayList<>();
			forEachRecord(aSheet, cells -> out.add(RuleReport.builder()
				.coreId(CDT.intern(cells.get("COREID")))
				.version(CDT.intern(cells.get("VERSION")))
				.cdiscRuleId(CDT.intern(cells.get("CDISCRULEID")))
				.fdaRuleId(CDT.intern(cells.get("FDARULEID")))
				.message(CDT.intern(cells.get("MESSAGE")))
				.status(CDT.intern(cells.get("STATUS")))
				.executed(parseInt(cells.get("EXECUTED")))
				.skipped(parseInt(cells.get("SKIPPED")))
				.errored(parseInt(cells.get("ERRORED")))
				.pmdaRuleId(CDT.intern(cells.get("PMDARULEID")))
				.severity(CDT.intern(cells.get("SEVERITY")))
				.build()));
			this.rules = out;
		}

		void readSkipped(Sheet aSheet)
		{
			List<SkippedRule> out = new ArrayList<>();
			forEachRecord(aSheet, cells -> out.add(SkippedRule.builder()
				.coreId(CDT.intern(cells.get("COREID")))
				.dataset(CDT.intern(cells.get("DATASET")))
				.reason(CDT.intern(cells.get("REASON")))
				.build()));
			this.skipped = out;
		}

		/**
		 * Assembles the collected sheets into the shared Core model and converts it to a
		 * {@link ValidationReport} via the JSON provider's conversion path.
		 */
		ValidationReport toReport() throws IOException
		{
			// Issue Details is the only required sheet. Every other section stays null when its
			// sheet is absent.
			if (this.issues == null)
			{
				throw new IOException("Required sheet '" + CoreExcelValidationReportSupplier.SHEET_ISSUE_DETAILS + "' not found in workbook.");
			}

			ConformanceDetails typed = null;
			if (this.conformance != null)
			{
				// These keys are the conformanceKey results, e.g. "CORE Engine Version" becomes
				// "CORE_Engine_Version" and "Define-XML Version" becomes "Define_XML_Version"
				// through the explicit map.
				typed = ConformanceDetails.builder()
					.reportGeneration(str("Report_Generation"))
					.totalRuntime(str("Total_Runtime"))
					.coreEngineVersion(str("CORE_Engine_Version"))
					.issueLimitPerRule(str("Issue_Limit_Per_Rule"))
					.issueLimitPerDataset(str("Issue_Limit_Per_Dataset"))
					.standard(str("Standard"))
					.version(str("Version"))
					.ctVersion(str("CT_Version"))
					.defineXmlVersion(str("Define_XML_Version"))
					.build();
			}

			CoreValidationReport core = CoreValidationReport.builder()
				.conformanceDetails(typed)
				.conformanceProperties(this.conformance)
				.datasetDetails(this.datasets)
				.issueSummary(this.issueSummary)
				.issueDetails(List.of())
				.rulesReport(this.rules)
				.skippedRules(this.skipped)
				.build();

			ValidationReport findings = CdiscCoreValidationReportProvider.provideV1(core, this.issues);
			return CdiscCoreValidationReportProvider.withSummary(findings, core, "cdisc.core", FORMAT, null, false);
		}

		/** A string-valued conformance property, or {@code null}. */
		private @Nullable String str(String aKey)
		{
			Object v = (this.conformance != null) ? this.conformance.get(aKey) : null;
			// Conformance values are always Strings or null, because they come from text().
			return (v != null) ? String.valueOf(v) : null;
		}
	}

	/**
	 * Derives the conformance property key for a CORE EXCEL label. Most keys are the label with
	 * underscores in place of spaces/dashes ({@code "Standards Version"} &rarr;
	 * {@code "Standards_Version"}); labels that do not follow this pattern are listed in
	 * {@link #CONFORMANCE_KEYS} so that the keys match those of the CORE JSON report.
	 */
	static String conformanceKey(String aLabel)
	{
		// The explicit map is checked first. Generic replacement of "Issue Limit per Rule" would
		// give "Issue_Limit_per_Rule", which does not match the JSON key.
		String explicit = CONFORMANCE_KEYS.get(aLabel);
		if (explicit != null)
		{
			return explicit;
		}
		// Example: "CT Version" becomes "CT_Version". The label is already trimmed by the caller.
		return aLabel.replace(' ', '_').replace('-', '_');
	}

	/**
	 * Iterates the rows of a simple headered sheet, exposing each row as a column-to-value map
	 * keyed by {@link #columnKey(String) uppercase header}. Blank rows are skipped.
	 */
	private static void forEachRecord(Sheet aSheet, Consumer<Map<String, @Nullable String>> aConsumer)
	{
		Iterator<Row> rows = aSheet.iterator();
		Map<Integer, String> columns = null;
		while (rows.hasNext())
		{
			Row row = rows.next();
			// The first row with a non-blank header cell becomes the header. Empty leading rows
			// return null from header(), so the search continues past them.
			if (columns == null)
			{
				columns = header(row);
				continue;
			}
			Map<String, @Nullable String> cells = new HashMap<>();
			boolean any = false;
			for (Map.Entry<Integer, String> e : columns.entrySet())
			{
				String v = text(row, e.getKey());
				// A row is passed on only when at least one header column holds non-blank text.
				// Cells outside the header columns are ignored.
				any |= !CDT.isBlankOrNull(v);
				// Headers that normalise to the same key collide here, and the rightmost column
				// wins.
				cells.put(e.getValue(), v);
			}
			if (any)
			{
				aConsumer.accept(cells);
			}
		}
	}

	/** Maps the non-empty header cells of a row to their normalised column names. */
	private static @Nullable Map<Integer, String> header(Row aRow)
	{
		Map<Integer, String> out = new LinkedHashMap<>();
		for (Cell cell : aRow)
		{
			String name = text(cell);
			if (name != null && !name.isBlank())
			{
				// Keyed by column index, so gaps between header cells are allowed and data cells
				// are read from the same indexes.
				out.put(cell.getColumnIndex(), columnKey(name));
			}
		}
		return out.isEmpty() ? null : out;
	}

	/** Normalises a header to a comparable key, e.g. {@code "CoreId"} and {@code "COREID"}. */
	static String columnKey(String aHeader)
	{
		// Only letters and digits survive, upper-cased. For example, "Size (KB)" becomes "SIZEKB"
		// and "Number of Records" becomes "NUMBEROFRECORDS".
		StringBuilder sb = new StringBuilder(aHeader.length());
		for (int i = 0; i < aHeader.length(); i++)
		{
			char c = aHeader.charAt(i);
			if (Character.isLetterOrDigit(c))
			{
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}

	/** Renders a cell as text, or {@code null} when the cell is absent or empty. */
	private static @Nullable String text(Row aRow, int aColumn)
	{
		Cell cell = aRow.getCell(aColumn);
		return (cell != null) ? text(cell) : null;
	}

	/** Renders a cell as text, or {@code null} when empty. */
	private static @Nullable String text(Cell aCell)
	{
		String v = aCell.getStringCellValue();
		// Empty text is mapped to null, so absent and empty cells look the same to callers.
		return (v != null && !v.isEmpty()) ? v : null;
	}

	/** Splits a CORE EXCEL list cell (comma separated) into trimmed tokens. */
	private static List<String> splitList(@Nullable String aValue)
	{
		if (aValue == null || aValue.isBlank())
		{
			return List.of();
		}
		List<String> out = new ArrayList<>();
		// The -1 limit keeps empty tokens. For example, "A,,B," gives "A", "", "B", "".
		for (String s : aValue.split(",", -1))
		{
			out.add(CDT.intern(s.trim()));
		}
		return out;
	}

	private static @Nullable Integer parseInt(@Nullable String aValue)
	{
		Double d = parseDouble(aValue);
		// Values are parsed as double first, so "12.0" gives 12. Fractions truncate toward zero
		// ("12.7" gives 12). Out-of-range values clamp to the int limits, and "NaN" gives 0.
		return (d != null) ? d.intValue() : null;
	}

	private static @Nullable Double parseDouble(@Nullable String aValue)
	{
		if (aValue == null || aValue.isBlank())
		{
			return null;
		}
		try
		{
			// Unparseable text yields null instead of an exception, so one bad cell does not fail
			// the sheet.
			return Double.valueOf(aValue.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
