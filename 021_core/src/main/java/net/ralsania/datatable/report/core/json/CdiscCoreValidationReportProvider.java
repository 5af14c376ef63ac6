package net.ralsania.datatable.report.core.json;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.report.AbstractValidationReportProvider;
import net.ralsania.datatable.impl.report.ValidationFindingMerger;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.FindingLocations;
import net.ralsania.datatable.report.FindingRuleType;
import net.ralsania.datatable.report.FindingScope;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationFindingLocation;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;
import net.ralsania.datatable.report.core.CdiscCoreRuleTypeResolver;
import net.ralsania.datatable.report.core.ConformanceDetails;
import net.ralsania.datatable.report.core.CoreReportParser2;
import net.ralsania.datatable.report.core.CoreReportSummaryMapper;
import net.ralsania.datatable.report.core.CoreValidationReport;
import net.ralsania.datatable.report.core.IssueDetail;

import org.jspecify.annotations.Nullable;

/**
 * Loads JSON validation reports into the core-independent {@link ValidationReport} model.
 *
 * <p>Handles both validation report formats:
 * <ul>
 *   <li><strong>cdisc CORE JSON</strong> ({@code Issue_Details}) - the legacy result format.
 *       Issues are collected through the issue-provider callback and grouped into members.</li>
 *   <li><strong>coreJ v2</strong> - structured top-level JSON sections, handed by the shared
 *       streaming parser to a {@link CoreJV2ReportReader}. Once v2 is detected, the
 *       {@code Issue_Details} section is skipped.</li>
 * </ul>
 *
 * <p>Which form is used is decided after the stream has been parsed.
 */
public final class CdiscCoreValidationReportProvider extends AbstractValidationReportProvider {

  private static final System.Logger LOGGER = System.getLogger(CdiscCoreValidationReportProvider.class.getName());

  /** Legacy cdisc CORE JSON provenance. */
  public static final String SOURCE = "cdisc.core";
  /** coreJ provenance. */
  public static final String SOURCE_COREJ_V2 = "ralsania.core";

  /** The cdisc CORE ("v1", JSON) Issue_Details section. */
  private static final String ISSUE_DETAILS = "Issue_Details";

  /** Source format id: the cdisc CORE JSON report format. */
  public static final String FORMAT_V1 = "CDISC CORE JSON";
  /** Source format id: the coreJ v2 report format. */
  public static final String FORMAT_V2 = "coreJ JSON v2";

  /** Engine id carried by a coreJ v2 report. */
  public static final String ENGINE_COREJ = "coreJ";

  /** Marker identifying the name (column) component of {@code variables}/{@code values}. */
  private static final Set<String> NAME_MARKERS = Set.of("variable_name");

  public CdiscCoreValidationReportProvider() {
    setName("cdisc CORE JSON Provider");
    setDescription("Can load validation reports in cdisc CORE JSON Format and coreJ v2 reports");
  }

  public List<FileInfo> getSupportedFileInfos() {
    return List.of(CdiscCoreValidationReportSupplier.FI_CDISC_JSON);
  }

  @Override
  public ValidationReport provide(final URI aUri, final @Nullable FileInfo aFileInfo)
      throws IOException {
    CoreJV2ReportReader v2 = new CoreJV2ReportReader();
    final List<IssueDetail> v1Issues = new ArrayList<>();

    // Routing depends on field order. v2 fields always go to the reader. Issue_Details is skipped
    // only if a v2 field came before it; otherwise its issues still land in v1Issues, which the v2
    // branch below never reads.
    final CoreValidationReport cvr = new CoreReportParser2().parse(aUri, v1Issues::add,
        (field, parser) -> {
          if (CoreJV2ReportReader.owns(field)) {
            v2.read(field, parser);
            return true;
          }
          // Returning true after skipChildren means this field's content is consumed here rather
          // than parsed as v1 issues.
          if (ISSUE_DETAILS.equals(field) && v2.isDetected()) {
            parser.skipChildren();
            return true;
          }
          return false;
        });

    final ValidationReport findings;
    final String source;
    final String format;
    final String engine;
    if (v2.isDetected()) {
      final ResolutionContext v2Context = resolutionContextOf(cvr);
      findings = v2.toReport(v2Context::resolveRuleType);
      source = SOURCE_COREJ_V2;
      format = FORMAT_V2;
      engine = ENGINE_COREJ;
    } else {
      findings = provideV1(cvr, v1Issues);
      source = SOURCE;
      format = FORMAT_V1;
      engine = null;
    }
    // The complete flag is true only for v2 reports; v1 findings are always summarized with false.
    return withSummary(findings, cvr, source, format, engine, v2.isDetected());
  }

  /**
   * Attaches the shared run summary and the skipped rules to the normalized findings.
   */
  public static ValidationReport withSummary(final ValidationReport aFindings,
      final CoreValidationReport aCore, final String aSource, final String aFormat,
      final @Nullable String aEngineName, final boolean aFindingsComplete) {
    return aFindings.toBuilder()
        .summary(CoreReportSummaryMapper.summarize(aCore, aFindings, aSource, aFormat, aEngineName,
            aFindingsComplete))
        .skippedRules(CoreReportSummaryMapper.skippedEntries(aCore))
        .build();
  }

  /**
   * Maps v1 {@link IssueDetail} issues into the normalized {@link ValidationReport}.
   * Derives a {@link FindingRuleType} per finding via the resolver (core id + report standard/version).
   */
  public static ValidationReport provideV1(final CoreValidationReport cvr,
      final List<IssueDetail> issues) {
    // With no issues the report has no members; the list is a fresh mutable one.
    if (issues.isEmpty()) {
      return ValidationReport.builder().members(new ArrayList<>()).build();
    }

    final ResolutionContext ctx = resolutionContextOf(cvr);
    // group by dataset + domain in first-seen order; an issue with no dataset is dropped.
    final Map<MemberKey, List<IssueDetail>> memberMap = new LinkedHashMap<>();
    for (final IssueDetail issue : issues) {
      final String dataset = issue.getDataset();
      if (CDT.isBlankOrNull(dataset)) {
        // The id is copied into a local so the lazy log supplier does not capture the issue.
        final String coreId = issue.getCoreId();
        LOGGER.log(System.Logger.Level.WARNING,
            () -> "Dropping issue with no dataset: core_id=" + coreId);
        continue;
      }
      // One dataset can yield several members when its issues state different domains.
      memberMap.computeIfAbsent(new MemberKey(dataset, memberDomain(issue)), k -> new ArrayList<>())
          .add(issue);
    }

    final List<ValidationReportMember> members = memberMap.entrySet().stream()
        .map(e -> wrap(e.getKey(), e.getValue(), ctx)).toList();
    return ValidationReport.builder().members(members).build();
  }

  /** Report-wide standard/version used for rule-type resolution. */
  private static ResolutionContext resolutionContextOf(final CoreValidationReport aReport) {
    final ConformanceDetails cd = aReport.getConformanceDetails();
    // Without conformance details the resolver gets null standard and version.
    final String standard = cd != null ? cd.getStandard() : null;
    final String version = cd != null ? cd.getVersion() : null;
    return new ResolutionContext(CdiscCoreRuleTypeResolver.getInstance(), standard, version);
  }

  /** Members are grouped by dataset and domain. */
  private record MemberKey(String dataset, String domain) {}

  /**
   * Derives the report domain for an issue. Prefers the stated (trimmed)
   * {@link IssueDetail#getDomain() domain}; else the dataset name before the first {@code .}
   * (dropping the extension), upper-cased.
   */
  private static String memberDomain(final IssueDetail aIssue) {
    final String stated = aIssue.getDomain();
    if (stated != null && !stated.isBlank()) {
      return Objects.requireNonNull(intern(stated.trim()));
    }
    final String domain;
    // The dataset is never blank here, because provideV1 drops such issues before grouping.
    final String dataset = aIssue.getDataset();
    // idx > 0 keeps a leading dot, so "ae.xpt" becomes "AE" but ".xpt" becomes ".XPT".
    final int idx = dataset.indexOf('.');
    domain = (idx > 0 ? dataset.substring(0, idx) : dataset).toUpperCase(Locale.ROOT);
    return Objects.requireNonNull(intern(domain));
  }

  private static ValidationReportMember wrap(final MemberKey aKey, final List<IssueDetail> aIssues,
      final ResolutionContext aContext) {
    final String dataset = aKey.dataset();
    final String domain = aKey.domain();
    final List<ValidationFinding> findings = aIssues.stream()
        .map(i -> wrap(i, domain, aContext)).toList();
    return ValidationReportMember.builder()
        .fileName(dataset)
        .domain(domain)
        .findings(ValidationFindingMerger.merge(findings))
        .build();
  }

  /** Interns strings; {@code null} passes through. */
  private static @Nullable String intern(final @Nullable String aString) {
    return CDT.intern(aString);
  }

  /** Wraps one v1 issue as a {@link ValidationFinding}. */
  private static ValidationFinding wrap(final IssueDetail aIssue, final String aDomain,
      final ResolutionContext aContext) {
    final int rowIdx = aIssue.getRowIndex();
    // A negative row index means the issue has no row, which rules out RECORD scope.
    final boolean hasRow = rowIdx >= 0;
    final List<String> ruleVars = aIssue.getVariables() != null ? aIssue.getVariables() : List.of();
    final List<String> ruleVals = aIssue.getValues() != null ? aIssue.getValues() : List.of();
    final boolean hasRuleVars = !ruleVars.isEmpty();

    // Scope only refines findings without a row (a row finding keeps RECORD).
    final FindingScope scope;
    if (hasRow) {
      scope = FindingScope.RECORD;
    } else if (hasRuleVars) {
      scope = FindingScope.VARIABLE;
    } else {
      scope = FindingScope.DATASET;
    }

    // Columns = participating ruleVariables + identity (USUBJID/SEQ).
    final LinkedHashMap<String, String> rowMap = new LinkedHashMap<>();
    for (int i = 0; i < ruleVars.size(); i++) {
      final String name = ruleVars.get(i);
      // Missing values pad with null, and extra values are ignored. A repeated variable name keeps
      // its first position but takes the later value.
      final String value = i < ruleVals.size() ? ruleVals.get(i) : null;
      rowMap.put(name, value);
    }
    final String usubjid = aIssue.getUsubjid();
    // putIfAbsent lets a rule variable named USUBJID or SEQ keep its rule value. Otherwise the
    // identity column is added even when empty, so vars [AESTDTC] give columns AESTDTC, USUBJID,
    // SEQ.
    rowMap.putIfAbsent("USUBJID", !CDT.isBlankOrNull(usubjid) ? intern(usubjid) : null);
    final String seq = aIssue.getSeq();
    rowMap.putIfAbsent("SEQ", !CDT.isBlankOrNull(seq) ? intern(seq) : null);

    // This order fixes the column layout. The values array below and variableNames must both
    // follow it.
    final List<String> names = List.copyOf(rowMap.keySet());
    final int vc = names.size();

    final RowFindingSlab slab;
    if (scope == FindingScope.DATASET || scope == FindingScope.VARIABLE) {
      // Slabs without rows still declare the column count, so every slab matches names.size().
      slab = new RowFindingSlab(new int[0], new String[0], vc);
    } else {
      final @Nullable String[] values = new String[vc];
      int i = 0;
      for (final String name : names) {
        values[i++] = rowMap.get(name);
      }
      // Scope is RECORD only when rowIdx >= 0, so addRow never gets a negative index.
      slab = RowFindingSlab.builder(vc).addRow(rowIdx, values).build();
    }

    // A null core id yields a null rule type, never a resolver call.
    final String coreId = intern(aIssue.getCoreId());
    final FindingRuleType ruleType = aContext.resolveRuleType(coreId);

    final List<String> locationColumns =
        FindingLocations.columnsFor(scope, ruleVars, ruleVals, NAME_MARKERS);
    final ValidationFindingLocation location = ValidationFindingLocation.builder()
        .dataset(aDomain)
        .variableNames(locationColumns)
        .build();

    return ValidationFinding.builder()
        .source(SOURCE)
        .ruleId(coreId)
        .kind(FindingKind.RULE_VIOLATION)
        .severity(null)
        .executability(intern(aIssue.getExecutability()))
        .ruleType(ruleType)
        .scope(scope)
        .message(intern(messageOf(aIssue, ruleVars, ruleVals)))
        .variableNames(names)
        .location(location)
        .rows(slab)
        .build();
  }

  /**
   * An issue with values but no variables carries its detail under
   * {@link IssueDetail#getValues()}. The non-blank values are appended to the message.
   */
  private static @Nullable String messageOf(final IssueDetail aIssue, final List<String> aRuleVars,
      final List<String> aRuleVals) {
    final String message = aIssue.getMessage();
    // Values are folded into the message only when there are values and no variables; otherwise
    // they are already shown as columns.
    if (!aRuleVars.isEmpty() || aRuleVals.isEmpty()) {
      return message;
    }
    final String diagnostic = aRuleVals.stream()
        .filter(v -> v != null && !v.isBlank())
        .collect(Collectors.joining("; "));
    // An all-blank value list leaves the message unchanged, even if that message is null.
    if (diagnostic.isEmpty()) {
      return message;
    }
    // For values ["x", "", "y"] and message "m" this gives "m (x; y)"; a blank message gives "x;
    // y".
    return CDT.isBlankOrNull(message) ? diagnostic : message + " (" + diagnostic + ")";
  }

  /**
   * Resolves a {@link FindingRuleType} from a core id + the (scalar,
   * per-report) source standard/version.
   */
  private record ResolutionContext(CdiscCoreRuleTypeResolver resolver, @Nullable String standard,
      @Nullable String version) {
    @Nullable FindingRuleType resolveRuleType(final @Nullable String aCoreId) {
      if (aCoreId == null) {
        return null;
      }
      // An unresolvable id maps to null rather than an empty Optional, matching the nullable
      // ruleType field.
      return resolver.resolve(aCoreId, standard, version).orElse(null);
    }
  }

}
