package net.ralsania.datatable.impl.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.RuleRunStatus;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;
import net.ralsania.datatable.report.ValidationRuleEntry;

import org.jspecify.annotations.Nullable;

/**
 * Derives the per-rule and per-domain aggregates the explorer tables need from a parsed
 * {@link ValidationReport}'s member {@code findings}. This is the fallback used when the report carries no rule
 * entries of its own.
 *
 * <p>A finding's {@code rows} count is the number of dataset rows the finding covers (at least one), and is counted
 * toward domain/rule totals. Findings without a domain are not attributed to any dataset.
 */
public final class ReportSummarySupport {

  /** A rule's aggregate across all domains, derived from the member findings. */
  public static final class RuleTally {
    /**
     * The counters are mutated directly by tally() and are read-only to callers.
     */
    private int findings;
    private int errors;
    private final Set<String> datasets = new LinkedHashSet<>();
    private @Nullable String errorMessage;

    RuleTally() {
    }

    /** Number of data violations, summed over the findings' occurrences. */
    public int findings() {
      return this.findings;
    }

    /** Number of engine-error findings (rule failed to execute). */
    public int errors() {
      return this.errors;
    }

    /** Dataset domains the rule produced findings against, in first-seen order. */
    public List<String> datasets() {
      // Returns a copy, so callers cannot change the tally.
      return new ArrayList<>(this.datasets);
    }

    /** First engine-error message, or {@code null}. */
    public @Nullable String errorMessage() {
      return this.errorMessage;
    }

    /**
     * Best-effort {@link RuleRunStatus} for a rule known only from findings: {@link RuleRunStatus#ERROR} on any engine
     * error, {@link RuleRunStatus#FINDINGS} when it found data, otherwise {@link RuleRunStatus#NO_FINDINGS}, since the
     * absence of findings does not prove the rule was executed.
     */
    public RuleRunStatus impliedStatus() {
      // An error outranks findings: 1 engine error plus 5 findings gives ERROR.
      if (this.errors > 0) {
        return RuleRunStatus.ERROR;
      }
      return (this.findings > 0) ? RuleRunStatus.FINDINGS : RuleRunStatus.NO_FINDINGS;
    }
  }

  private ReportSummarySupport() {
  }

  /** Rule id to aggregate over every domain that produced findings for it. */
  public static Map<String, RuleTally> tally(@Nullable ValidationReport aReport) {
    Map<String, RuleTally> out = new LinkedHashMap<>();
    if (aReport == null) {
      return out;
    }
    for (ValidationReportMember member : aReport.getMembers()) {
      String domain = member.getDomain();
      if ((domain == null) || domain.isBlank()) {
        continue; // findings without a domain cannot be attributed to a dataset
      }
      for (ValidationFinding f : member.getFindings()) {
        String ruleId = f.getRuleId();
        // Findings without a rule id are not tallied.
        if (ruleId == null) {
          continue;
        }
        RuleTally t = out.computeIfAbsent(ruleId, k -> new RuleTally());
        // Engine errors raise only the error count and keep the first message. They add neither
        // findings nor a dataset.
        if (f.getKind() == FindingKind.ENGINE_ERROR) {
          t.errors++;
          if (t.errorMessage == null) {
            t.errorMessage = f.getMessage();
          }
          continue;
        }
        // Adds the covered row count, e.g. 3 for a finding over 3 rows, and at least 1.
        t.findings += occurrences(f);
        // The set keeps each domain once, in first-seen order.
        t.datasets.add(domain);
      }
    }
    return out;
  }

  /** The number of dataset rows a finding covers, at least one. */
  public static int occurrences(ValidationFinding aFinding) {
    int rows = aFinding.getRows().rowCount();
    // A finding that reports no rows still counts as one violation.
    return (rows > 0) ? rows : 1;
  }

  /** Domain to the data-violation count its findings cover. */
  public static Map<String, Integer> findingsPerDomain(@Nullable ValidationReport aReport) {
    Map<String, Integer> out = new LinkedHashMap<>();
    if (aReport == null) {
      return out;
    }
    for (ValidationReportMember member : aReport.getMembers()) {
      String domain = member.getDomain();
      if ((domain == null) || domain.isBlank()) {
        continue; // cannot attribute an un-domained finding to one dataset
      }
      int n = 0;
      for (ValidationFinding f : member.getFindings()) {
        if (f.getKind() != FindingKind.ENGINE_ERROR) {
          n += occurrences(f);
        }
      }
      // Several members may share a domain. Their counts are summed, not overwritten.
      out.merge(domain, n, Integer::sum);
    }
    return out;
  }

  /** The skip reasons recorded for {@code aRuleId} among the skipped rules, deduplicated. */
  public static List<String> skipReasonsOf(List<SkippedRuleEntry> aSkipped, String aRuleId) {
    // Keeps the first-seen order and drops repeated reasons. Entries with a null reason are
    // ignored.
    Set<String> out = new LinkedHashSet<>();
    for (SkippedRuleEntry e : aSkipped) {
      if (aRuleId.equals(e.getCoreId()) && (e.getReason() != null)) {
        out.add(e.getReason());
      }
    }
    return new ArrayList<>(out);
  }

  /** Synthesize best-effort rule entries from findings when the report carried no rule entries. */
  public static List<ValidationRuleEntry> entriesFromFindings(@Nullable ValidationReport aReport) {
    List<ValidationRuleEntry> out = new ArrayList<>();
    // Entries follow the tally's first-seen rule order. A rule seen only in members without a
    // domain gets no entry.
    for (Map.Entry<String, RuleTally> e : tally(aReport).entrySet()) {
      out.add(entryOf(e.getKey(), e.getValue()));
    }
    return out;
  }

  /** One rule's findings-derived entry. */
  public static ValidationRuleEntry entryOf(String aRuleId, RuleTally aTally) {
    // Only id, status, finding count, datasets and error message are set. The other fields keep
    // the builder's defaults.
    return ValidationRuleEntry.builder().ruleId(aRuleId).status(aTally.impliedStatus()).findingCount(aTally.findings())
        .datasets(aTally.datasets()).errorMessage(aTally.errorMessage()).build();
  }

}
