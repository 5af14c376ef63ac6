/*
 * Turns a map of conformance run keys into a ValidationRunInfo. `of` reads each recognised key
 * into its own builder field and turns every other key into a labelled ReportProperty.
 * `ctPackages` and `runtimeSeconds` parse two of those values further, and `text` makes every
 * value a string before it is stored. The class holds no state, and its static methods can be
 * called in any order.
 */
package net.ralsania.datatable.impl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.report.ReportProperty;
import net.ralsania.datatable.report.ValidationRunInfo;

import org.jspecify.annotations.Nullable;

/**
 * Maps conformance run-information keys onto the canonical {@link ValidationRunInfo}.
 *
 * <p>The CT version arrives as a single comma-joined string; {@link #ctPackages} re-splits it. Any conformance key outside
 * the recognised set is kept as a report property so nothing is lost.
 */
public final class ConformanceRunInfo {

  /**
   * Exact key spellings looked up in the conformance map; lookups are case-sensitive, so a key
   * spelled differently falls through to the generic properties.
   */
  public static final String KEY_REPORT_GENERATION      = "Report_Generation";
  public static final String KEY_TOTAL_RUNTIME          = "Total_Runtime";
  public static final String KEY_ENGINE_VERSION         = "CORE_Engine_Version";
  public static final String KEY_ISSUE_LIMIT_PER_RULE   = "Issue_Limit_Per_Rule";
  public static final String KEY_ISSUE_LIMIT_PER_DATASET = "Issue_Limit_Per_Dataset";
  public static final String KEY_ISSUE_LIMIT_PER_SHEET  = "Issue_Limit_Per_Sheet";
  public static final String KEY_STANDARD               = "Standard";
  public static final String KEY_SUB_STANDARD           = "Sub_Standard";
  public static final String KEY_VERSION                = "Version";
  public static final String KEY_USE_CASE               = "TIG_Use_Case";
  public static final String KEY_CT_VERSION             = "CT_Version";
  public static final String KEY_DEFINE_XML_VERSION     = "Define_XML_Version";

  /**
   * Keys that `of` maps to dedicated builder fields; any key not in this set becomes a property.
   * Issue_Limit_Per_Sheet is declared above but not listed here, so it is kept as a property.
   */
  private static final Set<String> TYPED_KEYS = Set.of(KEY_REPORT_GENERATION, KEY_TOTAL_RUNTIME, KEY_ENGINE_VERSION,
      KEY_ISSUE_LIMIT_PER_RULE, KEY_ISSUE_LIMIT_PER_DATASET, KEY_STANDARD,
      KEY_SUB_STANDARD, KEY_VERSION, KEY_USE_CASE, KEY_CT_VERSION, KEY_DEFINE_XML_VERSION);

  private ConformanceRunInfo() {
  }

  /** Build the source-agnostic run information from discovered conformance keys. */
  public static ValidationRunInfo of(Map<String, @Nullable Object> aConformance, String aSource, String aFormat,
      @Nullable String aEngineName, List<String> aNotes) {
    // Properties follow the iteration order of the given map.
    List<ReportProperty> properties = new ArrayList<>();
    for (Map.Entry<String, @Nullable Object> e : aConformance.entrySet()) {
      if (!TYPED_KEYS.contains(e.getKey())) {
        // The label swaps underscores for spaces, so "Total_Rows" is labelled "Total Rows"; a null
        // value stays null through `text`.
        properties.add(ReportProperty.builder().key(e.getKey()).label(e.getKey().replace('_', ' ')).value(text(e.getValue()))
            .build());
      }
    }
    // The runtime text is read once and then used for both the raw text field and the parsed
    // seconds.
    String runtime = text(aConformance.get(KEY_TOTAL_RUNTIME));
    return ValidationRunInfo.builder() //
        .source(aSource) //
        .format(aFormat) //
        .engineName(aEngineName) //
        .engineVersion(text(aConformance.get(KEY_ENGINE_VERSION))) //
        .generatedAt(text(aConformance.get(KEY_REPORT_GENERATION))) //
        .runtimeText(runtime) //
        .runtimeSeconds(runtimeSeconds(runtime)) //
        .standard(text(aConformance.get(KEY_STANDARD))) //
        .version(text(aConformance.get(KEY_VERSION))) //
        .subStandard(text(aConformance.get(KEY_SUB_STANDARD))) //
        .ctPackages(ctPackages(text(aConformance.get(KEY_CT_VERSION)))) //
        .defineXmlVersion(text(aConformance.get(KEY_DEFINE_XML_VERSION))) //
        .useCase(text(aConformance.get(KEY_USE_CASE))) //
        .issueLimitPerRule(text(aConformance.get(KEY_ISSUE_LIMIT_PER_RULE))) //
        .issueLimitPerDataset(text(aConformance.get(KEY_ISSUE_LIMIT_PER_DATASET))) //
        .properties(properties) //
        .notes(aNotes) //
        .build();
  }

  /** Split a comma-joined conformance {@code CT_Version} value back into its package list. */
  public static List<String> ctPackages(@Nullable String aValue) {
    // A null or whitespace-only value yields an empty list rather than one empty package.
    if ((aValue == null) || aValue.isBlank()) {
      return List.of();
    }
    // Pieces are trimmed and empty ones dropped, so "A, , B," gives ["A", "B"].
    return Arrays.stream(aValue.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
  }

  /** Numeric seconds parsed from a leading number of a runtime string, or {@code null}. */
  public static @Nullable Double runtimeSeconds(@Nullable String aText) {
    // Only the leading run of digits and dots is parsed, after trimming; "12.5 s" gives 12.5.
    if (aText == null) {
      return null;
    }
    String s = aText.trim();
    int end = 0;
    while ((end < s.length()) && (Character.isDigit(s.charAt(end)) || (s.charAt(end) == '.'))) {
      end++;
    }
    // No leading digit or dot, as in "", "-3" or "n/a", gives null.
    if (end == 0) {
      return null;
    }
    // A prefix with more than one dot, such as "1.2.3", does not parse and gives null.
    try {
      return Double.valueOf(s.substring(0, end));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Non-string values are stringified with String.valueOf before being passed to CDT.intern; null
   * stays null so the builder field is left unset.
   */
  private static @Nullable String text(@Nullable Object aValue) {
    return (aValue != null) ? CDT.intern(String.valueOf(aValue)) : null;
  }

}
