package net.ralsania.datatable.report.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.report.ConformanceRunInfo;
import net.ralsania.datatable.impl.report.ReportSummarySupport;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationRuleEntry;
import net.ralsania.datatable.report.ValidationRunInfo;
import net.ralsania.datatable.report.ValidationRunSummary;

import org.jspecify.annotations.Nullable;

/**
 * Maps a parsed CDISC CORE report into the format-agnostic run summary: run info, rules, data sets
 * and the capabilities the report supports.
 */
public final class CoreReportSummaryMapper {

  private CoreReportSummaryMapper() {
  }

  /**
   * @param aCore           the typed CORE report
   * @param aFindings       the findings report built from the same source
   * @param aSource         report source (e.g. the .zip/.xlsx path)
   * @param aFormat         report format token (e.g. "XLSX_DETAIL")
   * @param aEngineName     the engine's name, or {@code null}
   * @param aFindingsComplete whether {@code aFindings} holds every reported issue; when
   *                        {@code false} the per-rule counts come from the report's Issue Summary
   * @return the run summary
   */
  public static ValidationRunSummary summarize(CoreValidationReport aCore, ValidationReport aFindings,
      String aSource, String aFormat, @Nullable String aEngineName, boolean aFindingsComplete) {
    Map<String, ReportSummarySupport.RuleTally> tally = ReportSummarySupport.tally(aFindings);
    // With incomplete findings the Issue Summary, when present, is used for the per-rule counts.
    IssueCounts summary = aFindingsComplete ? null : IssueCounts.of(aCore.getIssueSummary());
    // Per-domain counts come from the Issue Summary too when it is used; rules spanning several
    // data sets fall back to the listed occurrences.
    Map<String, Long> perDomain = summary != null ? summary.perDomain(aFindings)
        : longs(ReportSummarySupport.findingsPerDomain(aFindings));
    List<String> capabilities = new ArrayList<>();
    List<String> notes = new ArrayList<>();
    capabilities.add("REPORTS_ERRORS");
    if (summary != null) {
      summary.notes(tally, notes);
    }
    // This is empty only when the report has neither conformance properties nor Conformance
    // Details, or when its stated properties map is empty.
    Map<String, @Nullable Object> conformance = conformanceOf(aCore);
    if (!conformance.isEmpty()) {
      capabilities.add("REPORTS_RUN_INFO");
    }
    List<RuleReport> rows = aCore.getRulesReport();
    List<net.ralsania.datatable.report.ValidationRuleEntry> rules = new ArrayList<>();
    boolean anySeverity = false;
    boolean anyCounts = false;
    boolean anySkipped = false;
    // A Rules Report lists every rule that was run, which is why the rule universe is marked
    // complete only on this branch.
    if (rows != null) {
      capabilities.add("REPORTS_RULES");
      capabilities.add("RULE_UNIVERSE_COMPLETE");
      for (RuleReport r : rows) {
        String id = r.getCoreId();
        // Rows without a CORE id cannot be matched to findings or summary rows, so they are
        // dropped.
        if (id == null) {
          continue;
        }
        anySeverity |= r.getSeverity() != null;
        anyCounts |= r.getExecuted() != null;
        net.ralsania.datatable.report.ValidationRuleEntry entry =
            ruleEntry(r, tally.get(id), summary);
        anySkipped |= entry.getStatus() == net.ralsania.datatable.report.RuleRunStatus.SKIPPED;
        rules.add(entry);
      }
      if (anySeverity) {
        capabilities.add("REPORTS_RULE_SEVERITY");
      }
      if (anyCounts) {
        capabilities.add("REPORTS_EXECUTION_COUNTS");
      } else if (!anySkipped) {
        notes.add(NOTE_STATUS_AS_REPORTED);
      }
    } else if (summary != null) {
      // No Rules Report: the rules come from the Issue Summary.
      capabilities.add("REPORTS_RULES");
      rules.addAll(summary.ruleEntries(tally));
    }
    // Skips are reported when the report lists skipped rules or marks a rule as skipped.
    if (aCore.getSkippedRules() == null && !anySkipped) {
      notes.add(NOTE_NO_SKIPS);
    } else {
      capabilities.add("REPORTS_SKIPS");
      // Rules are marked as skipped, but there is no list that would give data sets or reasons.
      if (aCore.getSkippedRules() == null) {
        notes.add(NOTE_SKIPS_WITHOUT_REASONS);
      }
    }
    List<DatasetDetail> details = aCore.getDatasetDetails();
    List<net.ralsania.datatable.report.ValidationDatasetEntry> datasets = new ArrayList<>();
    if (details != null) {
      capabilities.add("REPORTS_DATASETS");
      for (DatasetDetail d : details) {
        datasets.add(datasetEntry(d, perDomain));
      }
    }
    ValidationRunInfo info = runInfo(conformance, aSource, aFormat, aEngineName, notes);
    return ValidationRunSummary.builder().runInfo(info).rules(rules).datasets(datasets)
        .capabilities(capabilities).build();
  }

  /**
   * The rules the report lists as skipped. Empty for a report that lists no skip.
   */
  public static List<SkippedRuleEntry> skippedEntries(CoreValidationReport aCore) {
    List<SkippedRule> rows = aCore.getSkippedRules();
    if (rows == null) {
      return List.of();
    }
    List<SkippedRuleEntry> out = new ArrayList<>(rows.size());
    for (SkippedRule r : rows) {
      String dataset = r.getDataset();
      // A missing data set becomes an empty string, so every entry carries a non-null data set.
      out.add(SkippedRuleEntry.builder().coreId(r.getCoreId())
          .dataset(dataset != null ? dataset : "").reason(r.getReason()).build());
    }
    return out;
  }

  public static final String NOTE_STATUS_AS_REPORTED = "Rule statuses are shown as the report states"
      + " them. This report carries no execution counts and marks no rule as skipped: an older coreJ"
      + " report says SUCCESS for a rule that was skipped on every data set.";
  public static final String NOTE_NO_SKIPS = "This report does not list skipped rules.";
  public static final String NOTE_SKIPS_WITHOUT_REASONS = "This report marks skipped rules but does not say"
      + " on which data sets or why.";

  // The report's stated conformance properties when present; otherwise name/value pairs built from
  // its Conformance Details.
  static Map<String, @Nullable Object> conformanceOf(CoreValidationReport aCore) {
    Map<String, @Nullable Object> raw = aCore.getConformanceProperties();
    if (raw != null) {
      // The report's own map is returned as it is, not copied.
      return raw;
    }
    // Insertion order fixes the key order. Absent details are stored as null values, so the map is
    // non-empty whenever Conformance Details exist.
    Map<String, @Nullable Object> out = new LinkedHashMap<>();
    ConformanceDetails cd = aCore.getConformanceDetails();
    if (cd != null) {
      out.put(KEY_REPORT_GENERATION, cd.getReportGeneration());
      out.put(KEY_TOTAL_RUNTIME, cd.getTotalRuntime());
      out.put(KEY_ENGINE_VERSION, cd.getCoreEngineVersion());
      out.put(KEY_ISSUE_LIMIT_PER_RULE, cd.getIssueLimitPerRule());
      out.put(KEY_ISSUE_LIMIT_PER_DATASET, cd.getIssueLimitPerDataset());
      out.put(KEY_STANDARD, cd.getStandard());
      out.put(KEY_VERSION, cd.getVersion());
      out.put(KEY_CT_VERSION, cd.getCtVersion());
      out.put(KEY_DEFINE_XML_VERSION, cd.getDefineXmlVersion());
    }
    return out;
  }

  public static final String KEY_REPORT_GENERATION = "Report_Generation";
  public static final String KEY_TOTAL_RUNTIME = "Total_Runtime";
  public static final String KEY_ENGINE_VERSION = "CORE_Engine_Version";
  public static final String KEY_ISSUE_LIMIT_PER_RULE = "Issue_Limit_Per_Rule";
  public static final String KEY_ISSUE_LIMIT_PER_DATASET = "Issue_Limit_Per_Dataset";
  public static final String KEY_STANDARD = "Standard";
  public static final String KEY_VERSION = "Version";
  public static final String KEY_CT_VERSION = "CT_Version";
  public static final String KEY_DEFINE_XML_VERSION = "Define_XML_Version";

  private static ValidationRunInfo runInfo(Map<String, @Nullable Object> aConformance, String aSource,
      String aFormat, @Nullable String aEngineName, List<String> aNotes) {
    return ConformanceRunInfo.of(aConformance, aSource, aFormat, aEngineName, aNotes);
  }

  private static net.ralsania.datatable.report.ValidationRuleEntry ruleEntry(RuleReport aRow,
      ReportSummarySupport.@Nullable RuleTally aTally, @Nullable IssueCounts aSummary) {
    String id = aRow.getCoreId();
    // The summary's count is used when the summary names the rule; otherwise the findings tally is
    // used, and 0 when neither has the rule.
    int findings = aSummary != null ? aSummary.findings(id, aTally)
        : (aTally != null ? aTally.findings() : 0);
    List<String> datasets = aSummary != null ? aSummary.datasets(id, aTally)
        : (aTally != null ? aTally.datasets() : List.of());
    return net.ralsania.datatable.report.ValidationRuleEntry.builder()
        .ruleId(id)
        .version(aRow.getVersion())
        .status(net.ralsania.datatable.report.RuleRunStatus.fromRaw(aRow.getStatus()))
        .rawStatus(aRow.getStatus())
        .message(aRow.getMessage())
        .severity(blankToNull(aRow.getSeverity()))
        // The agency rule ids, carried verbatim.
        .cdiscRuleIds(blankToNull(aRow.getCdiscRuleId()))
        .fdaRuleIds(blankToNull(aRow.getFdaRuleId()))
        .pmdaRuleIds(blankToNull(aRow.getPmdaRuleId()))
        .findingCount(findings)
        .datasets(datasets)
        .executedCount(count(aRow.getExecuted()))
        .skippedCount(count(aRow.getSkipped()))
        .erroredCount(count(aRow.getErrored()))
        .errorMessage(aTally != null ? aTally.errorMessage() : null)
        .runtimeMillis(aRow.getRuntimeMs() != null ? aRow.getRuntimeMs().longValue() : -1L)
        .build();
  }

  private static net.ralsania.datatable.report.ValidationDatasetEntry datasetEntry(
      DatasetDetail aDetail, Map<String, Long> aPerDomain) {
    String stated = aDetail.getDomain();
    // Without a stated domain, the domain is derived from the file name.
    String domain = stated != null && !stated.isBlank() ? stated
        : domainOfFileName(aDetail.getFilename());
    Integer length = aDetail.getLength();
    Integer columns = aDetail.getColumns();
    Long runtime = aDetail.getRuntimeMs();
    return net.ralsania.datatable.report.ValidationDatasetEntry.builder()
        .domain(domain)
        .fileName(aDetail.getFilename())
        .label(aDetail.getLabel())
        .path(aDetail.getPath())
        .modified(aDetail.getModificationDate())
        .sizeKb(aDetail.getSizeKb())
        .records(length != null ? length.intValue() : -1L)
        .columns(columns != null ? columns.intValue() : -1L)
        .runtimeMillis(runtime != null ? runtime.longValue() : -1L)
        .findingCount(aPerDomain.getOrDefault(domain, 0L).longValue())
        .build();
  }

  /** The domain derived from a data-set file name ({@code lb.xpt} -> {@code LB}). */
  public static String domainOfFileName(@Nullable String aFileName) {
    // An empty result lets callers skip the name with an isEmpty check.
    if (aFileName == null) {
      return "";
    }
    String domain = aFileName;
    int idx = domain.indexOf('.');
    // Only the first dot counts, and a leading dot is kept. For example, "qs.part1.xpt" gives QS,
    // "lb" gives LB, and ".xpt" gives ".XPT".
    if (idx > 0) {
      domain = domain.substring(0, idx);
    }
    return domain.toUpperCase(Locale.ROOT);
  }

  /**
   * The note for a report whose Issue Details list fewer issues than its Issue Summary counts.
   */
  public static String truncatedNote(long aShown, long aTotal) {
    // For example, truncatedNote(1000, 5432) reports 1000 of the 5432 issues.
    return ("The findings table is incomplete: the report's Issue Details list %d of the %d"
        + " issues its Issue Summary counts (the engine caps the Issue Details rows). The"
        + " finding counts of the Rules and Data sets tabs are the Issue Summary's.").formatted(
        aShown, aTotal);
  }

  private static Map<String, Long> longs(Map<String, Integer> aCounts) {
    Map<String, Long> out = new java.util.HashMap<>();
    aCounts.forEach((k, v) -> out.put(k, v.longValue()));
    return out;
  }

  /** Clamps a summary count to the {@code int} range. */
  private static int clamp(long aValue) {
    // Only the upper bound is clamped. For example, 3,000,000,000 becomes 2,147,483,647. Summary
    // counts are never negative, so no lower bound is needed.
    return (int) Math.min(Integer.MAX_VALUE, aValue);
  }

  /**
   * The report's own Issue Summary, used as the per-rule roll-up when the findings are incomplete.
   * Rules keep the report's order.
   */
  private static final class IssueCounts {

    private final Map<String, Long> perRule = new LinkedHashMap<>();
    /** the named data sets each rule's summary rows cover */
    private final Map<String, Set<String>> ruleDomains = new java.util.HashMap<>();
    /** the first message a rule's summary rows carry */
    private final Map<String, String> messages = new java.util.HashMap<>();
    /** issue counts of the rows that name a single data set, per data set */
    private final Map<String, Long> singleRows = new java.util.HashMap<>();
    /** rules with rows naming several data sets -> those data sets */
    private final Map<String, Set<String>> bundled = new LinkedHashMap<>();
    /** the summary's total over the rows that name a data set */
    private long attributed;

    /** @return the summary, or {@code null} when it carries no rows */
    static @Nullable IssueCounts of(@Nullable List<IssueSummary> aRows) {
      if (aRows == null || aRows.isEmpty()) {
        return null;
      }
      IssueCounts out = new IssueCounts();
      for (IssueSummary row : aRows) {
        out.add(row);
      }
      return out;
    }

    private void add(IssueSummary aRow) {
      String id = aRow.getCoreId();
      if (id == null) {
        return;
      }
      // A missing issue count counts as zero, and a negative one is raised to zero, so per-rule
      // totals and the attributed total never go negative.
      long issues = aRow.getIssues() != null ? Math.max(0, aRow.getIssues().intValue()) : 0L;
      // A rule may have several summary rows, one per data set, so its counts are summed. For
      // example, rows of 3 and 4 give 7.
      perRule.merge(id, issues, Long::sum);
      if (aRow.getMessage() != null) {
        messages.putIfAbsent(id, aRow.getMessage());
      }
      // The data sets a row names: its stated domains, else the domains of its listed file names.
      Set<String> domains = ruleDomains.computeIfAbsent(id, s -> new java.util.LinkedHashSet<>());
      List<String> named = new ArrayList<>();
      String stated = aRow.getDomain();
      if (stated != null && !stated.isBlank()) {
        // The -1 limit keeps trailing empty parts; the isEmpty check below drops them. For
        // example, "AE, DM," gives AE and DM.
        for (String part : stated.split(",", -1)) {
          String domain = part.trim();
          if (!domain.isEmpty()) {
            named.add(net.ralsania.datatable.help.CDT.intern(domain));
          }
        }
      } else if (aRow.getDataset() != null) {
        // File names map to domains the same way as in datasetEntry. For example, "ae.xpt, dm.xpt"
        // gives AE and DM.
        for (String part : aRow.getDataset().split(",", -1)) {
          String domain = CoreReportSummaryMapper.domainOfFileName(part.trim());
          if (!domain.isEmpty()) {
            named.add(net.ralsania.datatable.help.CDT.intern(domain));
          }
        }
      }
      // Rows naming no data set still count toward perRule, but not toward attributed or any
      // per-domain count.
      if (named.isEmpty()) {
        return;
      }
      attributed += issues;
      domains.addAll(named);
      if (named.size() == 1) {
        // Only single-data-set rows feed the per-domain counts directly. Bundled rows are resolved
        // in perDomain from the listed findings.
        singleRows.merge(named.get(0), issues, Long::sum);
      } else {
        // A row spanning several data sets carries one count for all of them.
        bundled.computeIfAbsent(id, s -> new java.util.LinkedHashSet<>()).addAll(named);
      }
    }

    int findings(String aRuleId, ReportSummarySupport.@Nullable RuleTally aTally) {
      Long n = perRule.get(aRuleId);
      if (n != null) {
        return clamp(n);
      }
      return aTally != null ? aTally.findings() : 0;
    }

    List<String> datasets(String aRuleId, ReportSummarySupport.@Nullable RuleTally aTally) {
      Set<String> d = ruleDomains.get(aRuleId);
      if (d != null) {
        return new ArrayList<>(d);
      }
      return aTally != null ? aTally.datasets() : List.of();
    }

    /**
     * The per-domain finding counts: the summary's counts for rows naming a single data set, plus,
     * for rules whose rows span several data sets, the occurrences listed in those data sets
     * (engine errors excluded).
     */
    Map<String, Long> perDomain(ValidationReport aFindings) {
      // The map is copied so that merging occurrences leaves singleRows unchanged across calls.
      Map<String, Long> out = new java.util.HashMap<>(singleRows);
      // Without bundled rules the findings need not be scanned.
      if (bundled.isEmpty()) {
        return out;
      }
      for (net.ralsania.datatable.report.ValidationReportMember member : aFindings.getMembers()) {
        String domain = member.getDomain();
        if (domain == null || domain.isBlank()) {
          continue;
        }
        for (net.ralsania.datatable.report.ValidationFinding f : member.getFindings()) {
          // Only findings of a bundled rule that lie in one of that rule's named data sets are
          // added.
          Set<String> domains = f.getRuleId() != null ? bundled.get(f.getRuleId()) : null;
          if (domains != null && domains.contains(domain)
              && f.getKind() != net.ralsania.datatable.report.FindingKind.ENGINE_ERROR) {
            out.merge(domain, (long) ReportSummarySupport.occurrences(f), Long::sum);
          }
        }
      }
      return out;
    }

    void notes(Map<String, ReportSummarySupport.RuleTally> aTally, List<String> aNotes) {
      // The sum covers every rule in the tally, including rules the summary does not name.
      long shown = 0;
      for (ReportSummarySupport.RuleTally t : aTally.values()) {
        shown += t.findings();
      }
      // No note is added when the listed findings reach the total the summary attributes to data
      // sets.
      if (shown >= attributed) {
        return;
      }
      aNotes.add(truncatedNote(shown, attributed));
      List<String> low = new ArrayList<>();
      for (String id : bundled.keySet()) {
        ReportSummarySupport.RuleTally t = aTally.get(id);
        // A bundled rule is reported as low when the findings list fewer of its issues than the
        // summary counts for it. A rule absent from the tally counts as 0.
        if ((t != null ? t.findings() : 0) < perRule.getOrDefault(id, 0L).longValue()) {
          low.add(id);
        }
      }
      if (!low.isEmpty()) {
        aNotes.add("%d rule(s) are counted in the Issue Summary over several data sets at once (%s):"
            .formatted(low.size(), String.join(", ", low))
            + " their per-data-set counts come from the incomplete findings table and may be low.");
      }
    }

    /**
     * One entry per rule the summary names, then one per rule only the findings name.
     */
    List<ValidationRuleEntry> ruleEntries(Map<String, ReportSummarySupport.RuleTally> aTally) {
      List<ValidationRuleEntry> out = new ArrayList<>();
      for (Map.Entry<String, Long> e : perRule.entrySet()) {
        String id = e.getKey();
        ReportSummarySupport.RuleTally t = aTally.get(id);
        // Engine errors in the findings take precedence over the summary count. After that, any
        // count above zero means FINDINGS.
        net.ralsania.datatable.report.RuleRunStatus status = t != null && t.errors() > 0
            ? net.ralsania.datatable.report.RuleRunStatus.ERROR
            : e.getValue().longValue() > 0 ? net.ralsania.datatable.report.RuleRunStatus.FINDINGS
                : net.ralsania.datatable.report.RuleRunStatus.NO_FINDINGS;
        out.add(ValidationRuleEntry.builder().ruleId(id).status(status)
            .message(messages.get(id)).findingCount(clamp(e.getValue()))
            .datasets(datasets(id, t)).errorMessage(t != null ? t.errorMessage() : null)
            .build());
      }
      // Rules named only by the findings follow the summary's rules, in the tally's iteration
      // order.
      for (Map.Entry<String, ReportSummarySupport.RuleTally> e : aTally.entrySet()) {
        if (!perRule.containsKey(e.getKey())) {
          out.add(ReportSummarySupport.entryOf(e.getKey(), e.getValue()));
        }
      }
      return out;
    }
  }

  // --- generic mapping ---

  private static int count(@Nullable Integer aValue) {
    // -1 marks a count the report does not state, as opposed to a stated zero.
    return aValue != null ? aValue.intValue() : -1;
  }

  private static @Nullable String blankToNull(@Nullable String aValue) {
    return CDT.isBlankOrNull(aValue) ? null : aValue;
  }

  static List<String> ctPackages(@Nullable String aValue) {
    return ConformanceRunInfo.ctPackages(aValue);
  }

  static @Nullable Double runtimeSeconds(@Nullable String aText) {
    return ConformanceRunInfo.runtimeSeconds(aText);
  }

}
