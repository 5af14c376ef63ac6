package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.ralsania.corej.core.run.StudyValidationService;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
import net.ralsania.datatable.manager.local.DictionaryInstallService;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

/**
 * Typed property schema for the coreJ-backed Check wizard page,
 * plus the shared helpers used by the page and by the run.
 *
 * <h3>Auto-rules from the open library</h3>
 * <p>When a metadata library is attached to the page, its standard
 * name, version, Define-XML version and (if present) attached Define-XML
 * path are read out via {@code IMetadataLibrary.getMetaValue(...)} and
 * used to set the default {@link #RULE_PACKAGES} / {@link #DEFINE_VERSION} /
 * {@link #DEFINE_XML_PATH} values. The user can override each of them.</p>
 */
public final class CoreCheckProperties {

  private CoreCheckProperties() {
  }

  /* ================================================================
   * Section names — used by the panel for grouping.
   * ================================================================ */

  public static final String SECTION_RULES = "Rules";
  public static final String SECTION_DATA = "Data";
  public static final String SECTION_METADATA = "Metadata";

  /* ================================================================
   * Context (what the page passes to {@link #buildFor(Context)}).
   * Bundles the open metadata library plus the names of the other
   * libraries that may serve as the reference library.
   * ================================================================ */

  /** Inputs the page passes to {@link #buildFor(Context)}. */
  public record Context(@Nullable IMetadataLibrary metadata, @Nullable List<String> otherLibraryNames) {

    /**
     * The other-library list is null here, which buildFor treats as "offer only the blank
     * reference library".
     */
    public Context(@Nullable IMetadataLibrary metadata) {
      this(metadata, null);
    }
  }

  /* ================================================================
   * Definitions
   * ================================================================ */

  public static final String RESOLVER_KEY_PACKAGES = "core-check.packages";

  /**
   * This is only a template. buildFor replaces its empty choice list with the manifest's packages
   * and adds a preselection and notes.
   */
  public static final Property RULE_PACKAGES = Property
      .forAnyOf("Rule Packages",
          "Rule packages to run, from the rules directory's packages.json. Each package declares the standard and version " +
              "it validates against, so selecting packages also selects the standard — there is no separate standard/version "
              + "axis. Multiple packages may be combined (e.g. CDISC plus FDA for the same IG version).",
          "", List.of())
      .withSection(SECTION_RULES)
      .withDynamicResolverKey(RESOLVER_KEY_PACKAGES);

  /** Family name of the coreJ-authored rule packages. */
  static final String COREJ_FAMILY = "corej";

  /**
   * Compared against RulePackageManifest.enc(family), as COREJ_FAMILY is, so these entries must be
   * in that encoded form.
   */
  private static final List<String> PUBLISHER_FAMILIES = List.of("cdisc", "fda", "pmda");

  public static final String DUPLICATE_FAMILY_NOTE =
      "Duplicates exist — select one family: a corej package covers the same standard and version as a CDISC, FDA or PMDA package";

  /**
   * Enables the {@link #USE_CASE} field when the selected rule packages
   * include one whose name contains the word {@code tig} (case-insensitive).
   * Name-based, so it matches both CDISC-family and corej packages.
   */
  static final String TIG_PACKAGE_PATTERN = "(?is).*\\btig\\b.*";

  /**
   * Reads RULE_PACKAGES.name() during static initialisation, so RULE_PACKAGES must stay declared
   * above this field.
   */
  public static final Property USE_CASE = Property
      .forString("TIG Use Case",
          "Optional TIG use case identifier. Only meaningful when a TIG rule package is selected — disabled otherwise.",
          "")
      .withSection(SECTION_METADATA)
      .withDependsOn(RULE_PACKAGES.name())
      .withEnabledWhenPattern(TIG_PACKAGE_PATTERN);

  // Matches any value with at least one non-whitespace character; (?s) so
  // a value carrying a newline still passes.
  static final String NON_BLANK_PATTERN = "(?s).*\\S.*";

  public static final Property DEFINE_RULE_FAMILIES = Property
      .forAnyOf("Define-XML Rule Families",
          "Define-XML rule families to run, from the installed corpus's packages.json. Leave empty to run every family the corpus publishes for the document's Define-XML version; a family named here that has no package for that version stops the check.",
          "", List.of())
      .withSection(SECTION_METADATA);

  static final String FAMILIES_UNREADABLE_NOTE =
      " The installed Define-XML corpus could not be read; type family names, or leave empty for every published family.";

  /* ================================================================
   * Data section
   * ================================================================ */

  public static final Property DEFINE_VERSION = Property
      .forString("Define-XML Version",
          "Optional Define-XML version, e.g. 2-1 or 2.0. Disabled while no Define-XML file is selected.",
          "")
      .withSection(SECTION_DATA)
      .withDependsOn("Define-XML File")
      .withEnabledWhenPattern(NON_BLANK_PATTERN);

  /**
   * This field's name is repeated as the literal "Define-XML File" in DEFINE_VERSION's
   * withDependsOn, because DEFINE_VERSION is initialised first and cannot read it; a rename has to
   * change both.
   */
  public static final Property DEFINE_XML_PATH = Property
      .forFile("Define-XML File",
          "Optional Define-XML used purely for metadata enrichment (codelists, value-level metadata, controlled terminology). "
              + "Does not affect dataset enumeration. Pre-filled when the open library already has a Define-XML attached. "
              + "Leave blank to derive metadata from the open library itself.",
          "")
      .withSection(SECTION_DATA);

  /**
   * This value is expanded at run time, not here; in this class it is only offered as the first
   * CT_PACKAGES choice.
   */
  public static final String CT_PACKAGE_RECENT = "<recent>";

  public static final String RESOLVER_KEY_CT_PACKAGES = "core-check.ct-packages";

  public static final Property CT_PACKAGES = Property
      .forString("CT Packages",
          "Controlled terminology package IDs, one per line (e.g. " + "sdtmct-2024-09-27). Leave empty (shown as <default>) to use " +
              "the CT the Define-XML declares, else the CDISC CT version the Trial Summary (TS) states; with neither, rules needing " +
              "CT are skipped. Any id here replaces both. Several packages of one terminology are merged, newest first. The special " +
              "value " + CT_PACKAGE_RECENT + " expands at run time to the newest package the metadata store holds for each " +
              "terminology the run reads. A package the metadata store does not hold stops the check.",
          "")
      .withSection(SECTION_METADATA);

  /**
   * Shares the name "CT Packages" with CT_PACKAGES, and get() matches by name, so a map holding
   * both would return whichever entry its iteration reaches first.
   */
  public static final Property DEFINE_CT_PACKAGES = Property
      .forString("CT Packages",
          "Controlled terminology package IDs to validate the define.xml against, one per line (e.g. " +
              "sdtmct-2024-03-29, define-xmlct-2024-03-29). Leave empty to use the CT the define declares in " +
              "def:Standards. Any id here replaces that declaration entirely. A package the metadata store does not " +
              "hold stops the check.",
          "")
      .withSection(SECTION_METADATA);

  public static final String RESOLVER_KEY_RULES = "core-check.rules";

  public static final Property USE_RULES = Property
      .forSomeOrAllOff("Use Rules",
          "Which coreJ rules to run. Leave at 'ALL' to run every rule resolved " +
              "from the selected rule packages and extra rule files, or open the picker to pick a subset. " +
              "Empty means all rules run. Mutually exclusive with Exclude Rules.",
          "",
          RESOLVER_KEY_RULES)
      .withSection(SECTION_RULES);

  /** Resolver key used to render the "Use Data Sets" picker. */
  public static final String RESOLVER_KEY_TABLES = "core-check.tables";

  public static final Property USE_TABLES = Property
      .forSomeOrAllOff("Use Data Sets",
          "Which data sets in the library to validate. Leave at 'ALL' " +
              "to run every member, or open the picker to pick a subset. " +
              "Empty means all members are validated. The reference library " +
              "(if any) is unaffected.",
          "",
          RESOLVER_KEY_TABLES)
      .withSection(SECTION_DATA);

  public static final Property REFERENCE_LIBRARY = Property
      .forString("Reference Library",
          "Optional library providing reference datasets (e.g. SDTM " +
              "domains cross-referenced by ADaM rules). Datasets in the reference library are " +
              "loaded for the checks to see but are not themselves validated.",
          "")
      .withSection(SECTION_DATA);

  /* ================================================================
   * Rules section
   * ================================================================ */

  public static final Property RULES_DIR = Property
      .forDirectory("Rules Directory",
          "Directory containing the rule corpus: one package JSON per entry in " +
              "its packages.json manifest. Pre-filled from the configured path (env "
              + "CDISC_CORE_RULES_DIR or COREJ_RULES_DIR, system property cdisc.core.rules.dir "
              + "or corej.rules.dir) when one is set — the installed application sets it to the "
              + "corpus shipped beside it. BLANK when none is set, which is what a plain "
              + "'java -jar' or IDE launch sees: fill it in, or no rule packages can be offered. "
              + "Point it at another corpus to run that one instead; the Rule Packages picker "
              + "reloads from whatever is here.",
          "")
      .withSection(SECTION_RULES);

  public static final Property RULES_FILES = Property
      .forFiles("Extra Rule Files",
          "Additional rule package files. These are always layered on top of the base rule set " +
              "(whether it came from the Rules Directory, the CDISC Library API, or the built-in fallback).",
          "")
      .withSection(SECTION_RULES);

  /**
   * availableProcessors() is read once, when this class loads, not on each build.
   */
  public static final Property RULE_THREADS = Property
      .forInteger("Rule Worker Threads",
          "Number of platform threads used to evaluate rules within a single dataset. " +
              "Default 1 (rules evaluated sequentially on the calling thread). Higher " +
              "values fan rules out across worker threads — useful for big BDS tables. " +
              "Datasets themselves always validate one after another so peak heap stays low.",
          1L, 1L, Runtime.getRuntime().availableProcessors())
      .withSection("Advanced");

  public static final Property MAX_ERRORS_PER_RULE = Property
      .forInteger("Max Findings per Rule",
          "Cap on findings reported per rule and dataset. Blank uses the engine default (1000, overridable with "
              + "-Dcorej.maxErrorsPerRule or $MAX_ERRORS_PER_RULE); 0 or a negative value means unlimited.",
          0L)
      .withDefaultValue("")
      .withSection("Advanced");

  /**
   * Shares RESOLVER_KEY_RULES with USE_RULES, so both pickers list the same rule ids.
   */
  public static final Property EXCLUDE_RULES = Property
      .forSomeOrAllOff("Exclude Rules",
          "coreJ rule ids to skip. Mutually exclusive with Use Rules — set one or the " +
              "other, never both.",
          "",
          RESOLVER_KEY_RULES)
      .withSection(SECTION_RULES);

  /* ================================================================
   * Metadata section
   * ================================================================ */

  /**
   * Resolver key for the metadata-products picker, whose choice list comes
   * from the metadata store's product catalogue rather than being declared.
   */
  public static final String RESOLVER_KEY_METADATA_PRODUCTS = "core-check.metadata-products";

  public static final Property METADATA_PRODUCTS = Property
      .forAnyOf("Metadata Products",
          "CDISC Library products supplying metadata, highest precedence first. Empty derives them from the " +
              "selected rule packages, which is what you want unless the metadata standard must differ from the one " +
              "the packages imply. The picker offers the unified metadata store's product catalogue; seed the store via Tools ▸ Update Metadata Cache…. " +
              "TIG products are present only when the store was seeded from a pickle source.",
          "",
          List.of())
      .withSection(SECTION_METADATA)
      .withOrdered(true)
      .withDynamicResolverKey(RESOLVER_KEY_METADATA_PRODUCTS);

  /**
   * The choices run from strictest to most inclusive, and "Warning" is the default.
   */
  public static final Property SEVERITY_THRESHOLD = Property
      .forOneOf("Severity Threshold",
          "Lowest severity still reported. Reject is strictest; Info reports everything.", "Warning",
          List.of("Reject", "Error", "Warning", "Info"))
      .withSection("Advanced");

  public static final Property METADATA_STORE = Property
      .forFile("Metadata Store",
          "The unified CDISC metadata store (a single zip) supplying the run's standards and controlled-terminology " +
              "metadata. Leave blank to use the store this application maintains " +
              "(~/.ralsaniaDataBrowser/metadata-cache.zip) or one configured via CDISC_METADATA_STORE / -Dcdisc.metadata.store; " +
              "a populated value wins over both for this run. Seed the store via Tools ▸ Update Metadata Cache… — from the " +
              "pinned upstream release, or from a local pickle directory for an air-gapped install. Without a populated store, " +
              "rules needing library metadata are skipped.",
          "")
      .withSection(SECTION_METADATA);

  public static final Property DICTIONARIES_DIR = Property
      .forDirectory("Dictionaries Directory",
          "External dictionary store (MedDRA, WHODrug, SNOMED CT, LOINC, UNII, MED-RT, neoplasm). Leave blank " +
              "to use the store this application maintains, in your user directory — seed it from Tools ▸ " +
              "Manage CDISC Dictionaries. A dictionary is used only when something names its version; " +
              "with none installed, the rules that need one are skipped rather than failed. " +
              "⚠ A directory named here must exist: an unconfigured store skips those rules, " +
              "but a configured one that is missing fails the whole run.",
          "")
      .withSection(SECTION_METADATA);

  /**
   * One template per dictionary type, keyed by the type's stable id. They are
   * templates because each key needs its own installed-versions list, which is
   * known only once the store's directory is known, so {@link #buildFor(Context)}
   * copies them rather than declaring them.
   */
  public static final Map<String, Property> DICTIONARY_VERSIONS = dictionaryVersionTemplates();

  public static final String RESOLVER_KEY_DICTIONARY_VERSIONS_PREFIX = "core-check.dictionary-versions.";

  private static Map<String, Property> dictionaryVersionTemplates() {
    Map<String, Property> out = new LinkedHashMap<>();
    for (DictionaryType type : DictionaryInstallService.types()) {
      out.put(type.id(), Property.forString(type.label() + " Version",
          "Installed " + type.label() + " version to bind for this run. Leave blank to use whatever the " +
              "dictionary store's selected-versions.json names. Only versions actually installed in the " +
              "store are offered — a version that is not installed cannot be bound.",
          "")
          .withSection(SECTION_METADATA)
          .withDynamicResolverKey(RESOLVER_KEY_DICTIONARY_VERSIONS_PREFIX + type.id()));
    }
    // Read-only, and in DictionaryInstallService.types() order. That order carries through to ALL
    // and to the fields buildFor returns.
    return Collections.unmodifiableMap(out);
  }

  /* ================================================================
   * The static list
   * ================================================================ */

  /**
   * The base fields; {@link #ALL} appends one version field per entry of
   * {@link #DICTIONARY_VERSIONS}.
   */
  private static final List<Property> BASE = List.of(
      RULES_DIR, RULE_PACKAGES, RULES_FILES,
      USE_RULES, EXCLUDE_RULES,
      DEFINE_XML_PATH, DEFINE_VERSION, REFERENCE_LIBRARY, USE_TABLES, METADATA_PRODUCTS,
      USE_CASE, CT_PACKAGES, METADATA_STORE, DICTIONARIES_DIR,
      SEVERITY_THRESHOLD, MAX_ERRORS_PER_RULE, RULE_THREADS);

  /**
   * Must stay below BASE and DICTIONARY_VERSIONS: static fields initialise in source order, so
   * moving this line above either would hand allWithDictionaryVersions a null.
   */
  public static final List<Property> ALL = allWithDictionaryVersions();

  private static List<Property> allWithDictionaryVersions() {
    List<Property> out = new java.util.ArrayList<>(BASE);
    out.addAll(DICTIONARY_VERSIONS.values());
    return List.copyOf(out);
  }

  /* ================================================================
   * Manifest-driven taxonomy
   * ================================================================ */

  /**
   * Families returned by {@link #manifestFamilies} when no packages.json
   * manifest is available.
   */
  static final List<String> FAMILY_FALLBACK = List.of("CDISC", "FDA", "PMDA");

  /**
   * Standard roots returned by {@link #manifestStandards} when no manifest
   * is available.
   */
  static final List<String> STANDARD_ROOTS = List.of("adamig", "sdtmig", "sendig",
      "sendig-ar", "sendig-dart", "sendig-genetox", "tig");

  // Registered (non-release) CT root namespace each IG root scopes rules into.
  // SEND has a single merged codelist (sendct); there is no sendct-dart /
  // sendct-genetox root.
  private static final Map<String, String> CT_ROOT_PER_STANDARD = Map.of(
      "sdtmig", "sdtmct",
      "adamig", "adamct",
      "sendig", "sendct",
      "sendig-ar", "sendct",
      "sendig-dart", "sendct",
      "sendig-genetox", "sendct");

  /**
   * Maps normalized open-form strings (lowercased, alnum-only) to
   * canonical lowercase root codes. Supports both the manifest-driven
   * forms ({@code "SDTM-IG-v3-3"}) and the user-facing labels
   * ({@code "SDTM-IG v3.4"} / {@code "ADaM-IG v1.3"}). {@code TIG}
   * ({@code "TIG-v1-0"}) maps to its own {@link #STANDARD_ROOTS} code.
   * Identification is alphabetic: the normalized raw value must
   * <em>contain</em> the alias — a bare version string like {@code "3-3"}
   * matches nothing.
   */
  private static final Map<String, String> STANDARD_ALIASES;

  static {
    // Inserted longest first; normalizeStandardRoot sorts by length regardless.
    LinkedHashMap<String, String> m = new LinkedHashMap<>();
    // Short forms map to the IG root, so "SDTM" alone gives sdtmig. Combined SEND tokens are
    // listed so they can win over plain "sendig".
    m.put("sendiggenetox", "sendig-genetox");
    m.put("sendigdart", "sendig-dart");
    m.put("sendigar", "sendig-ar");
    m.put("sdtmig", "sdtmig");
    m.put("adamig", "adamig");
    m.put("sendig", "sendig");
    m.put("sdtm", "sdtmig");
    m.put("adam", "adamig");
    m.put("send", "sendig");
    m.put("tig", "tig");
    STANDARD_ALIASES = Collections.unmodifiableMap(m);
  }

  /**
   * Static fallback versions per standard, returned by
   * {@link #manifestVersions} when no packages.json manifest is loaded.
   */
  static final Map<String, List<String>> VERSIONS_PER_STANDARD;

  static {
    LinkedHashMap<String, List<String>> m = new LinkedHashMap<>();
    // Versions are in the dash form that normalizeVersion produces.
    m.put("adamig", List.of("1-0", "1-1", "1-2", "1-3"));
    m.put("sdtmig", List.of("3-1-2", "3-1-3", "3-2", "3-3", "3-4"));
    m.put("sendig", List.of("3-0", "3-1", "3-1-1"));
    m.put("sendig-ar", List.of("1-0"));
    m.put("sendig-dart", List.of("1-1", "1-2"));
    m.put("sendig-genetox", List.of("1-0"));
    m.put("tig", List.of("1-0"));
    VERSIONS_PER_STANDARD = Collections.unmodifiableMap(m);
  }

  static final List<String> ALL_VERSIONS;

  static {
    // Union of every standard's versions, in first-seen order with no repeats: "1-0", "1-1",
    // "1-2", "1-3", "3-1-2", and so on.
    LinkedHashSet<String> s = new LinkedHashSet<>();
    for (List<String> vs : VERSIONS_PER_STANDARD.values()) {
      s.addAll(vs);
    }
    ALL_VERSIONS = List.copyOf(s);
  }

  private static final List<String> DEFINE_VERSIONS = List.of("1.0", "2.0", "2.1", "2.2");

  /**
   * TIG use-case identifiers offered by the USE_CASE dropdown. The blank entry
   * is prepended by {@link #buildFor(Context)} so the user can leave it unset.
   */
  static final List<String> USE_CASES = List.of("INDH", "NONCLIN", "PROD");

  public static final String STORE_FORMAT_NOTE_PREFIX = "The configured metadata store is format ";

  /* ================================================================
   * Public accessors
   * ================================================================ */

  public static @Nullable String get(@Nullable Map<Property, String> aProperties, @Nullable Property aProperty) {
    // A null map or property falls back to the default; when the property itself is null there is
    // no default, so the result is null.
    if (aProperties == null || aProperty == null)
      return aProperty != null ? aProperty.defaultValue() : null;
    String lookupName = aProperty.name();
    // Resolve via name so properties loaded from JSON (different
    // Property instance, same name) still hit the right entry.
    for (Map.Entry<Property, String> e : aProperties.entrySet()) {
      // Entries with a null key are skipped. The first entry with a matching name wins, so with
      // duplicate names the map's iteration order decides. A stored null gives the default, but a
      // stored "" is returned as "".
      if (e.getKey() != null && lookupName.equals(e.getKey().name()))
        return e.getValue() != null ? e.getValue() : aProperty.defaultValue();
    }
    return aProperty.defaultValue();
  }

  /** Parse a comma-/newline-separated List property into individual tokens. */
  public static List<String> rulePackages(@Nullable Map<Property, String> aProperties) {
    return parseList(get(aProperties, RULE_PACKAGES));
  }

  /** Define-XML rule families chosen for the run (empty = every published family). */
  public static List<String> defineRuleFamilies(@Nullable Map<Property, String> aProperties) {
    return parseList(get(aProperties, DEFINE_RULE_FAMILIES));
  }

  /**
   * The schema fields for a define.xml run. Their choice lists come from
   * the metadata store and the installed rule corpus, so they are computed
   * when the run starts rather than carried on whatever schema copy the
   * dialog was built from — the same reason {@link #buildFor(Context)}
   * exists for the standard rules.
   *
   * <p>When there is nothing to offer, the fields degrade to free text
   * with an explicit note rather than disappearing.</p>
   */
  public static List<Property> defineCheckProperties() {
    List<String> universe = publishedCtPackagesFromStore();
    // The format note is only added when the list is empty; if the store opened but held no
    // package, storeFormatNote adds nothing.
    Property ct = universe.isEmpty()
        ? DEFINE_CT_PACKAGES.withDescription(
            DEFINE_CT_PACKAGES.description() + storeFormatNote())
        : DEFINE_CT_PACKAGES.toBuilder()
            .type(PropertyType.ANY_OF)
            .allowedValues(universe)
            .defaultValue("")
            .build();

    // With no readable corpus there is no catalogue to offer, so the field
    // stays present as free text with a note rather than vanishing.
    Property families = DefineCheckRunner.publishedFamilies()
        .<Property>map(published -> DEFINE_RULE_FAMILIES.toBuilder()
            .allowedValues(published)
            .defaultValue("")
            .build())
        .orElseGet(() -> DEFINE_RULE_FAMILIES.toBuilder()
            .type(PropertyType.STRING)
            .allowedValues(List.of())
            .description(DEFINE_RULE_FAMILIES.description() + FAMILIES_UNREADABLE_NOTE)
            .build());
    // The CT field comes first, then families; the caller receives these two fields separately
    // from buildFor's list.
    return List.of(ct, families);
  }

  /** The CT packages chosen for define.xml validation (empty = the declared one). */
  public static List<String> defineCtPackages(@Nullable Map<Property, String> aProperties) {
    return parseList(get(aProperties, DEFINE_CT_PACKAGES));
  }

  /**
   * Split a List-type property's stored value (newline- or
   * comma-separated) into trimmed non-empty tokens.
   */
  public static List<String> parseList(@Nullable String aValue) {
    if (aValue == null || aValue.isBlank())
      return List.of();
    List<String> out = new java.util.ArrayList<>();
    // Commas, CR and LF all separate tokens, and the empty tokens between them are dropped: "a,
    // b\r\n\r\nc," gives [a, b, c]. The result is a mutable list.
    for (String token : java.util.Arrays.asList(aValue.split("[\\r\\n,]"))) {
      String trimmed = token.trim();
      if (!trimmed.isEmpty())
        out.add(trimmed);
    }
    return out;
  }

  /* ================================================================
   * buildFor(metadata, otherNames) — the property list passed to the panel
   * ================================================================ */

  /** Single-arg builder used when no other library is attached. */
  public static List<Property> buildFor(@Nullable IMetadataLibrary aMetadata) {
    return buildFor(aMetadata, null);
  }

  public static List<Property> buildFor(@Nullable IMetadataLibrary aMetadata,
      @Nullable List<String> aOtherLibraryNames) {
    return buildFor(new Context(aMetadata, aOtherLibraryNames));
  }

  /**
   * Build a fresh property list tailored to the currently-attached
   * metadata. {@link #RULE_PACKAGES} is rendered as an ANY_OF carrying
   * every manifest package, pre-selecting the non-corej packages that
   * match the detected standard <em>and</em> version; with no match the
   * field stays empty and its description says why. The attached
   * Define-XML path and version are pre-filled when the library carries
   * them.
   */
  public static List<Property> buildFor(@Nullable Context aContext) {
    // A null context is treated as no metadata and no other libraries.
    final Context ctx = aContext != null ? aContext : new Context(null, null);
    // Engine config key is the source of truth. Only fall back to the
    // effective rules dir when the engine is silent.
    String configuredRulesDir = CoreEngineRunner.resolveConfiguredRulesDir();
    // A blank configured value counts as unset, so the manifest is read from
    // StudyValidationService's effective directory.
    String manifestDir = (configuredRulesDir != null && !configuredRulesDir.isBlank())
        ? configuredRulesDir : StudyValidationService.effectiveRulesDir();
    net.ralsania.corej.core.RulePackageManifest manifest = loadManifest(manifestDir);

    // When the open library carries metadata, derive the default for
    // RULE_PACKAGES from that library's standard / version. Otherwise
    // no default is pre-filled — the Rule Packages picker just shows
    // every available package and lets the user pick.
    String declaredStandard = readMeta(ctx.metadata(), "StandardName");
    // readMeta never returns null, so the declared values can go straight into
    // noMatchingPackageNote, which calls isBlank on them.
    String declaredVersion = readMeta(ctx.metadata(), "StandardVersion");
    String detectedStandard   = normalizeStandardRoot(declaredStandard);
    String detectedVersion    = normalizeVersion(declaredVersion);
    String detectedDefineVersion = normalizeDefineVersion(readMeta(ctx.metadata(), "DefineVersion"));
    String detectedDefineUri  = readMeta(ctx.metadata(), "SourceUri");
    Path detectedDefine = DefineCheckRunner.toLocalPathOrNull(detectedDefineUri);
    String detectedDefinePath = (detectedDefine != null) ? detectedDefine.toString() : "";

    // The selectable rule packages ARE the manifest: one entry per package,
    // each carrying its own standard/version. There is no separate
    // standard or version axis. Show every manifest package as an ANY_OF
    // picker (empty choice when no manifest is available) and pre-select
    // the non-corej packages that match the detected standard AND version.
    // When nothing in the corpus covers the study, the selection stays
    // EMPTY: silently binding a standard other than the one the study
    // declares validates the study against rules it does not claim to
    // conform to. Multi-select so CDISC and FDA/PMDA packages for the same
    // IG version may be combined.
    List<String> allPackages = manifestPackageNames(manifest);
    // The preselection uses the normalised standard and version, while the note below reports the
    // raw declared values.
    String preselected = defaultPackagesFor(manifest, detectedStandard, detectedVersion);
    String rulePackagesDescription = RULE_PACKAGES.description() + duplicateFamilyNote(manifest)
        + noMatchingPackageNote(allPackages, preselected, declaredStandard, declaredVersion,
            corejPackagesFor(manifest, detectedStandard, detectedVersion));
    Property rulePackagesProp = RULE_PACKAGES.toBuilder()
        .type(PropertyType.ANY_OF)
        .allowedValues(allPackages)
        .defaultValue(preselected)
        .description(rulePackagesDescription)
        .build();

    List<String> useCaseValues = new java.util.ArrayList<>();
    // The blank entry goes first so the dropdown can be left unset; USE_CASES itself carries no
    // blank.
    useCaseValues.add("");
    useCaseValues.addAll(USE_CASES);
    Property useCaseProp = USE_CASE.toBuilder()
        .type(PropertyType.ONE_OF)
        .allowedValues(List.copyOf(useCaseValues))
        // Not editable: only the offered values, including the blank
        // entry above, can be chosen.
        .editable(false)
        .build();

    Property defineVersionProp = DEFINE_VERSION.toBuilder()
        .type(PropertyType.ONE_OF)
        .allowedValues(DEFINE_VERSIONS)
        .editable(true)
        .defaultValue(detectedDefineVersion)
        .build();

    // Empty when the library's SourceUri is missing or toLocalPathOrNull gives no local path for
    // it.
    Property defineXmlPathProp = DEFINE_XML_PATH.withDefaultValue(detectedDefinePath);

    // CT packages: one line per pinned package. The picker lists the CT
    // packages the configured metadata store holds, with <recent> above them, so the choice
    // can only name a package the store can produce. With no package to
    // offer the field keeps a blank list and says why.
    List<String> ctPackageIds = publishedCtPackagesFromStore();
    Property ctPackagesProp;
    if (!ctPackageIds.isEmpty()) {
      List<String> withSentinel = new java.util.ArrayList<>(ctPackageIds.size() + 1);
      // The <recent> entry sits above the concrete ids, so it is the first choice in the picker.
      withSentinel.add(CT_PACKAGE_RECENT);
      withSentinel.addAll(ctPackageIds);
      ctPackagesProp = CT_PACKAGES.toBuilder()
          .type(PropertyType.ANY_OF)
          .allowedValues(withSentinel)
          .defaultValue("")
          .build()
          .withDynamicResolverKey(RESOLVER_KEY_CT_PACKAGES);
    } else {
      ctPackagesProp = CT_PACKAGES.toBuilder()
          .type(PropertyType.ANY_OF)
          .allowedValues(List.of())
          .defaultValue("")
          // Explains an empty list caused by an unreadable store format.
          .description(CT_PACKAGES.description() + storeFormatNote())
          .build()
          .withDynamicResolverKey(RESOLVER_KEY_CT_PACKAGES);
    }

    // Rules directory: pre-fill from the configured value when one exists;
    // leave it BLANK otherwise. The browse button handles selection.
    Property rulesDirProp = configuredRulesDir != null
        ? RULES_DIR.withDefaultValue(configuredRulesDir)
        : RULES_DIR;

    // Metadata store: pre-fill only when a real store file is found.
    Path metadataStore = CoreEngineRunner.resolveMetadataStoreFile();
    // Pre-filled only when the resolved path is an existing regular file, so a directory or a
    // missing file leaves the field blank.
    String configuredMetadataStore = (metadataStore != null && Files.isRegularFile(metadataStore))
        ? metadataStore.toString() : null;
    Property metadataStoreProp = configuredMetadataStore != null
        ? METADATA_STORE.withDefaultValue(configuredMetadataStore) : METADATA_STORE;

    // Dictionaries directory: same rule as the metadata store. Blank means
    // "use the store this application maintains".
    Path dictionaryStore = DictionaryStoreLocator.configuredStore();
    // Pre-filled only with an existing directory, so the field never names a missing one. Per the
    // field's help, a missing configured directory fails the run rather than skipping rules.
    String configuredDictionariesDir = (dictionaryStore != null && Files.isDirectory(dictionaryStore))
        ? dictionaryStore.toString() : null;
    Property dictionariesDirProp = configuredDictionariesDir != null
        ? DICTIONARIES_DIR.withDefaultValue(configuredDictionariesDir) : DICTIONARIES_DIR;
    // Read from the directory this run would actually use, not from a
    // default shown in the field: the field may be blank while a store is
    // configured elsewhere (or none is), so the two cannot be assumed equal.
    List<Property> dictionaryVersionProps = dictionaryVersionPropertiesFor(dictionaryStore);

    // REFERENCE_LIBRARY offers the other open libraries plus a blank entry.
    LinkedHashSet<String> refAllowed = new LinkedHashSet<>();
    // The blank entry goes in first so it stays first. Being a set, a library name repeated in the
    // list appears once.
    refAllowed.add("");
    List<String> libs = ctx.otherLibraryNames();
    // A null list, as the single-argument Context gives, leaves only the blank choice.
    if (libs != null) {
      refAllowed.addAll(libs);
    }
    Property referenceLibraryProp = REFERENCE_LIBRARY.toBuilder()
        .type(PropertyType.ONE_OF)
        .allowedValues(List.copyOf(refAllowed))
        .editable(false)
        .build();

    // This is the panel order. The dictionary version fields go between the dictionaries directory
    // and the Advanced fields. The define.xml fields are not in this list; defineCheckProperties
    // supplies them.
    List<Property> out = new java.util.ArrayList<>(List.of(
        rulesDirProp, rulePackagesProp, RULES_FILES,
        USE_RULES, EXCLUDE_RULES,
        defineXmlPathProp, defineVersionProp,
        referenceLibraryProp, USE_TABLES, METADATA_PRODUCTS,
        useCaseProp,
        ctPackagesProp,
        metadataStoreProp,
        dictionariesDirProp));
    out.addAll(dictionaryVersionProps);
    out.addAll(List.of(
        SEVERITY_THRESHOLD, MAX_ERRORS_PER_RULE, RULE_THREADS));
    return List.copyOf(out);
  }

  /**
   * The CT package ids the configured metadata store holds, for the CT
   * Packages pickers. Empty when no store is configured or it cannot be
   * opened; the reason is logged.
   */
  private static List<String> publishedCtPackagesFromStore() {
    Path store = CoreEngineRunner.resolveMetadataStoreFile();
    // No configured store file: offer nothing. It is not an error and is not logged.
    if (store == null) {
      return List.of();
    }
    try (net.ralsania.corej.core.metadata.store.MetadataStore opened
        = net.ralsania.corej.core.metadata.store.MetadataStore.open(store)) {
      return presentCtPackages(opened, store);
    } catch (net.ralsania.corej.core.metadata.store.StoreFormatException e) {
      LOGGER.log(System.Logger.Level.WARNING, "Metadata store " + store
          + " is format " + e.foundVersion() + " and this build reads format " + e.knownVersion()
          + (e.writtenByNewerBuild() ? "; it was written by a newer build." : ".")
          + DefineCheckRunner.storeFormatRemedy(e)
          + " The CT-package fields offer no package from it until then.");
      return List.of();
    } catch (java.io.IOException | RuntimeException e) {
      LOGGER.log(System.Logger.Level.WARNING, "Metadata store " + store
          + " unavailable for the CT-package picker (" + e.getMessage()
          + "); the field offers no package from it.");
      return List.of();
    }
  }

  /**
   * The CT package ids named by the store's enumeration that it ACTUALLY
   * HOLDS. A seed keeps an id it could not fetch enumerated; offering such
   * an id would let the user bind a package the run then has to refuse.
   * Gaps are logged.
   */
  static List<String> presentCtPackages(net.ralsania.corej.core.metadata.store.MetadataStore aOpened, Path aStore) {
    List<String> present = new java.util.ArrayList<>();
    List<String> skipped = new java.util.ArrayList<>();
    for (String id : aOpened.publishedCtPackages()) {
      // Only ids the store reports as PRESENT are offered. Every other Presence value is left out
      // and logged.
      if (aOpened.presence(id) == net.ralsania.corej.core.metadata.store.Presence.PRESENT) {
        present.add(id);
      } else {
        skipped.add(id);
      }
    }
    if (!skipped.isEmpty()) {
      LOGGER.log(System.Logger.Level.WARNING, "Metadata store " + aStore
          + " enumerates CT package(s) " + skipped + " that it does not hold (a seed keeps"
          + " an id it could not fetch enumerated); they are left out of the CT-package picker"
          + " because the engine would refuse a run naming them. Re-seed the store with refresh"
          + " enabled.");
    }
    return List.copyOf(present);
  }

  /**
   * The note appended to a CT-packages field when the configured store
   * cannot be read because of its format version: names the format found,
   * the format this build reads, and the remedy. Empty otherwise.
   */
  static String storeFormatNote() {
    Path store = CoreEngineRunner.resolveMetadataStoreFile();
    if (store == null) {
      return "";
    }
    try (net.ralsania.corej.core.metadata.store.MetadataStore opened
        = net.ralsania.corej.core.metadata.store.MetadataStore.open(store)) {
      // A store that opens has no format problem, so there is nothing to add to the description.
      LOGGER.log(System.Logger.Level.DEBUG, "Metadata store {0} opens at format {1}", store,
          opened.manifest().formatVersion());
      return "";
    } catch (net.ralsania.corej.core.metadata.store.StoreFormatException e) {
      // The text after the leading space starts with STORE_FORMAT_NOTE_PREFIX; keep the two in
      // step so code that looks for this note still finds it.
      return " The configured metadata store is format " + e.foundVersion() + "; this build reads format " + e
          .knownVersion() + (e.writtenByNewerBuild() ? "; it was written by a newer build." : ".")
          + DefineCheckRunner.storeFormatRemedy(e);
    } catch (java.io.IOException | RuntimeException e) {
      // This note is only about format.
      return "";
    }
  }

  /**
   * One choice field per configured dictionary, bound to the versions actually
   * installed in the directory the run resolves — so a version that is not
   * installed cannot be offered, and the field may only be left blank (which
   * defers to the store's {@code selected-versions.json}) or bind an installed
   * one.
   *
   * <p>When no directory is available the field still renders, with only the
   * blank choice: the dictionary's rules are skipped exactly as they are when
   * the directory is empty, so the field must show that rather than vanish.</p>
   */
  private static List<Property> dictionaryVersionPropertiesFor(@Nullable Path aStore) {
    // A path that is not an existing directory is treated as no store, so each field gets only the
    // blank choice.
    Path store = (aStore != null && Files.isDirectory(aStore)) ? aStore : null;
    List<Property> out = new ArrayList<>();
    for (Map.Entry<String, Property> entry : DICTIONARY_VERSIONS.entrySet()) {
      List<String> installed = store != null
          ? DictionaryInstallService.installedVersions(store, entry.getKey())
          : List.<String>of();
      List<String> allowed = new ArrayList<>();
      // Blank first; it defers to the store's selected-versions.json. The fields follow
      // DICTIONARY_VERSIONS order, which is the order of DictionaryInstallService.types().
      allowed.add("");
      allowed.addAll(installed);
      out.add(entry.getValue().toBuilder()
          .type(PropertyType.ONE_OF)
          .allowedValues(List.copyOf(allowed))
          .editable(false)
          .defaultValue("")
          .build());
    }
    return List.copyOf(out);
  }

  /**
   * Short, dialog-facing names for every package in the manifest, in
   * manifest order, without duplicates. Each name is the manifest file's
   * stem with the {@code rules-} prefix dropped (e.g. {@code SDTMIG-v3-3},
   * {@code TIG-v1-0}).
   */
  private static List<String> manifestPackageNames(net.ralsania.corej.core.@Nullable RulePackageManifest aManifest) {
    if (aManifest == null) return List.of();
    List<String> out = new java.util.ArrayList<>();
    for (net.ralsania.corej.core.RulePackageManifest.Entry e : aManifest.packages()) {
      String shortName = shortNameOf(e);
      // Names are kept once, at the position of their first entry in manifest order. Entries
      // without a file are dropped.
      if (shortName != null && !out.contains(shortName)) out.add(shortName);
    }
    return List.copyOf(out);
  }

  /**
   * Comma-joined short names of the package(s) pre-selected when a
   * standard has been detected: the non-corej packages matching the
   * standard AND version. Empty when nothing the corpus ships covers the
   * study — the field is then left unset, since binding the study to rules
   * for a standard it does not declare would be a silent compliance claim.
   * Null or blank inputs (no metadata attached) also return empty so the
   * Rule Packages field renders blank and is filled by the user.
   */
  private static String defaultPackagesFor(net.ralsania.corej.core.@Nullable RulePackageManifest aManifest,
      @Nullable String aStandard, @Nullable String aVersion) {
    // Joined with ", "; parseList splits on the comma and trims, so the joined default reads back
    // as the same short names.
    return String.join(", ", packagesFor(aManifest, aStandard, aVersion, false));
  }

  /**
   * Short names of the corej ({@code corej}-published) packages covering
   * {@code aStandard}/{@code aVersion}. Used only to explain the empty
   * default: corej packages are never pre-selected (see {@link
   * #defaultPackagesFor}), so when one covers the study and nothing else
   * does, the field is left empty and the user is pointed at them.
   */
  private static List<String> corejPackagesFor(net.ralsania.corej.core.@Nullable RulePackageManifest aManifest,
      @Nullable String aStandard, @Nullable String aVersion) {
    return packagesFor(aManifest, aStandard, aVersion, true);
  }

  private static List<String> packagesFor(net.ralsania.corej.core.@Nullable RulePackageManifest aManifest,
      @Nullable String aStandard, @Nullable String aVersion, boolean aCorej) {
    // Both the standard and the version must be known. A standard with no version, or a version
    // with no standard, never preselects anything.
    if (aManifest == null || aStandard == null || aStandard.isBlank()
        || aVersion == null || aVersion.isBlank()) {
      return List.of();
    }
    List<String> out = new java.util.ArrayList<>();
    for (net.ralsania.corej.core.RulePackageManifest.Entry e : aManifest.forStandardVersion(aStandard, aVersion)) {
      String shortName = shortNameOf(e);
      // The same predicate with aCorej flipped gives the two disjoint lists. Default preselection
      // uses false, so a corej package is never preselected.
      if (isCorej(e) == aCorej && shortName != null && !out.contains(shortName)) out.add(shortName);
    }
    return List.copyOf(out);
  }

  private static boolean isCorej(net.ralsania.corej.core.RulePackageManifest.Entry aEntry) {
    // A null family is never corej. The family goes through RulePackageManifest.enc before the
    // comparison, so COREJ_FAMILY must be in that encoded form.
    return aEntry.family() != null && COREJ_FAMILY.equals(net.ralsania.corej.core.RulePackageManifest.enc(aEntry.family()));
  }

  /**
   * Warning suffix appended to the Rule Packages description when the
   * corpus ships both a publisher (CDISC, FDA or PMDA) package and a corej
   * package for the same standard AND version. Returns the empty string
   * when no manifest is loaded or no standard/version ships both families.
   */
  static String duplicateFamilyNote(net.ralsania.corej.core.@Nullable RulePackageManifest aManifest) {
    if (aManifest == null) return "";
    List<String> duplicated = new java.util.ArrayList<>();
    for (net.ralsania.corej.core.RulePackageManifest.Entry e : aManifest.packages()) {
      String label = e.standard() + " " + e.version();
      // Only corej entries start a check, and each standard/version label appears once even when
      // several corej packages share it. The result reads " <note> (<standard> <version>, ...).".
      if (isCorej(e) && hasPublisherTwin(aManifest, e) && !duplicated.contains(label)) {
        duplicated.add(label);
      }
    }
    return duplicated.isEmpty()
        ? ""
        : " " + DUPLICATE_FAMILY_NOTE + " (" + String.join(", ", duplicated) + ").";
  }

  /** Does {@code aCorej}'s standard/version ship a publisher-family twin? */
  private static boolean hasPublisherTwin(net.ralsania.corej.core.RulePackageManifest aManifest,
      net.ralsania.corej.core.RulePackageManifest.Entry aCorej) {
    for (net.ralsania.corej.core.RulePackageManifest.Entry e
        : aManifest.forStandardVersion(aCorej.standard(), aCorej.version())) {
      // PUBLISHER_FAMILIES is matched against the encoded family too. A corej entry is never its
      // own twin, because "corej" is not in that list.
      if (e.family() != null && PUBLISHER_FAMILIES.contains(net.ralsania.corej.core.RulePackageManifest.enc(e.family()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Note shown alongside the Rule Packages picker when the study
   * declares a standard the corpus carries no package for, so the field
   * is left empty. Empty string when no note is due. When a corej package
   * covers the same study, the note says why it was not pre-selected,
   * since that is otherwise invisible at this screen.
   */
  static String noMatchingPackageNote(List<String> aAllPackages, String aPreselected, String aDeclaredStandard,
      String aDeclaredVersion, List<String> aCorejPackages) {
    // No note when the corpus offers nothing at all, when something was preselected, or when the
    // library declares no standard or no version.
    if (aAllPackages.isEmpty() || !aPreselected.isEmpty()
        || aDeclaredStandard.isBlank() || aDeclaredVersion.isBlank()) {
      return "";
    }
    // Uses the declared text, not the normalised root, so the user sees the library's own wording,
    // e.g. " The attached metadata declares SDTM-IG 3.4; the installed rule corpus has no package
    // for it — choose one."
    String declared = " " + NO_MATCHING_PACKAGE_NOTE_PREFIX + aDeclaredStandard + " " + aDeclaredVersion;
    if (!aCorejPackages.isEmpty()) {
      return declared + "; only the corej family has a package for it ("
          + String.join(", ", aCorejPackages) + "), not pre-selected — choose one.";
    }
    return declared + "; the installed rule corpus has no package for it — choose one.";
  }

  /** Opening text of the note {@link #noMatchingPackageNote} builds when a
   *  declared standard has no corpus package, for code that needs to
   *  recognise that note. */
  public static final String NO_MATCHING_PACKAGE_NOTE_PREFIX =
      "The attached metadata declares ";

  /**
   * Dialog-facing short name for one manifest entry, or {@code null} when
   * the entry carries no file. The name is the manifest's {@code file}
   * with the {@code .json} suffix and the {@code rules-} prefix dropped.
   */
  static @Nullable String shortNameOf(net.ralsania.corej.core.RulePackageManifest.Entry aEntry) {
    String file = aEntry.file();
    if (file == null || file.isBlank()) {
      return null;
    }
    // Only one ".json" suffix and one "rules-" prefix are removed, case-sensitively:
    // "rules-SDTMIG-v3-3.json" becomes "SDTMIG-v3-3", while "SDTMIG-v3-3.JSON" is kept whole.
    String stem = file.endsWith(".json") ? file.substring(0, file.length() - ".json".length()) : file;
    return stem.startsWith("rules-") ? stem.substring("rules-".length()) : stem;
  }

  /**
   * Load the rule-package manifest from {@code aRulesDirValue}, or
   * {@code null} when the value is blank, the directory is missing, the
   * manifest lists no packages, or it can't be parsed (graceful
   * degradation — the caller renders fallback choices instead).
   */
  static net.ralsania.corej.core.@Nullable RulePackageManifest loadManifest(@Nullable String aRulesDirValue) {
    if (CDT.isBlankOrNull(aRulesDirValue)) {
      return null;
    }
    try {
      Path dir = Path.of(aRulesDirValue);
      if (!Files.isDirectory(dir)) {
        return null;
      }
      net.ralsania.corej.core.RulePackageManifest manifest = net.ralsania.corej.core.RulePackageManifest.load(dir);
      // A manifest with no packages counts the same as no manifest, so callers fall back to the
      // static lists instead of offering an empty picker.
      return manifest.packages().isEmpty() ? null : manifest;
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "Could not load rules manifest from " + aRulesDirValue + ": " + ex.getMessage(), ex);
      return null;
    }
  }

  /**
   * Families present in the manifest, when one is loaded — falls back to
   * the static {@link #FAMILY_FALLBACK} list otherwise.
   */
  static List<String> manifestFamilies(net.ralsania.corej.core.@Nullable RulePackageManifest aManifest) {
    if (aManifest == null) {
      return FAMILY_FALLBACK;
    }
    LinkedHashSet<String> out = new LinkedHashSet<>();
    for (net.ralsania.corej.core.RulePackageManifest.Entry e : aManifest.packages()) {
      if (e.family() != null) out.add(e.family());
    }
    return List.copyOf(out);
  }

  /**
   * Standard codes found in the manifest, in their encoded (file) form,
   * when one is loaded — falls back to the static {@link #STANDARD_ROOTS}
   * list otherwise.
   */
  static List<String> manifestStandards(net.ralsania.corej.core.@Nullable RulePackageManifest aManifest) {
    if (aManifest == null) {
      return STANDARD_ROOTS;
    }
    LinkedHashSet<String> out = new LinkedHashSet<>();
    for (net.ralsania.corej.core.RulePackageManifest.Entry e : aManifest.packages()) {
      // Standards go through enc, so they compare with the encoded form that the fallback
      // STANDARD_ROOTS uses.
      out.add(net.ralsania.corej.core.RulePackageManifest.enc(e.standard()));
    }
    return List.copyOf(out);
  }

  /**
   * Per-standard list of version strings present in the manifest, in
   * encoded (file) form. Falls back to {@link #VERSIONS_PER_STANDARD}
   * when no manifest is loaded.
   */
  static Map<String, List<String>> manifestVersions(net.ralsania.corej.core.@Nullable RulePackageManifest aManifest) {
    if (aManifest == null) {
      return VERSIONS_PER_STANDARD;
    }
    LinkedHashMap<String, LinkedHashSet<String>> collect = new LinkedHashMap<>();
    for (net.ralsania.corej.core.RulePackageManifest.Entry e : aManifest.packages()) {
      // Versions are grouped per encoded standard in first-seen order, with duplicates collapsed
      // by the set.
      collect.computeIfAbsent(
          net.ralsania.corej.core.RulePackageManifest.enc(e.standard()),
          s -> new LinkedHashSet<>())
          .add(net.ralsania.corej.core.RulePackageManifest.enc(e.version()));
    }
    LinkedHashMap<String, List<String>> out = new LinkedHashMap<>();
    collect.forEach((k, v) -> out.put(k, List.copyOf(v)));
    return Collections.unmodifiableMap(out);
  }

  /* ================================================================
   * Helpers
   * ================================================================ */

  private static final System.Logger LOGGER = System.getLogger(CoreCheckProperties.class.getName());

  private static String readMeta(@Nullable IMetadataLibrary aMetadata, @Nullable String aKey) {
    if (aMetadata == null || aKey == null)
      return "";
    // Missing keys and blank values both come back as ""; present values are stringified and
    // trimmed.
    return aMetadata.getMetaValue(aKey).map(Object::toString).map(String::trim).orElse("");
  }

  /**
   * Normalize a free-form standard identifier to one of the canonical
   * {@link #STANDARD_ROOTS} codes. Matching is <em>alphabetic</em>: the
   * raw value is lower-cased and stripped of non-alphanumerics, then
   * searched for each {@link #STANDARD_ALIASES} substring (longest token
   * first). A bare version string like {@code "3-3"} carries no family
   * token, so it matches nothing and returns {@code ""} — callers must
   * treat the empty result as "standard unknown" rather than infer one
   * from a digit. Recognizes:
   * <ul>
   *   <li>Canonical root codes (idempotent): {@code adamig} / {@code sdtmig} / {@code sendig}</li>
   *   <li>SEND sub-standards: {@code sendig-ar} / {@code sendig-dart} / {@code sendig-genetox}</li>
   *   <li>CDISC labels: {@code ADaM-IG} / {@code SDTM-IG} / {@code SEND-IG}</li>
   *   <li>Short forms: {@code ADaM} / {@code SDTM} / {@code SEND}</li>
   *   <li>TIG variants: {@code TIG-v1-0} / {@code TIG v1.0} / {@code tig} → {@code tig}</li>
   * </ul>
   * Versions, dashes, dots, and surrounding text are simply ignored — the
   * helper is a substring search, not a strict regex parse. Always returns
   * the canonical lowercase form, never {@code null}; non-identifier input
   * returns {@code ""}.
   */
  static String normalizeStandardRoot(@Nullable String aRaw) {
    if (aRaw == null || aRaw.isBlank())
      return "";
    // Lower-cases the value and keeps only letters and digits: "SEND-IG DART 1.1" becomes
    // "senddigdart11"-style text, e.g. "sendigdart11", and "SDTM-IG v3.4" becomes "sdtmigv34".
    String compact = aRaw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    // Longest aliases first so substring match prefers the most specific
    // token (e.g. "sendigdart" wins over "sendig").
    List<String> aliasesByLengthDesc = STANDARD_ALIASES.keySet().stream()
        .sorted((a, b) -> Integer.compare(b.length(), a.length()))
        .toList();
    // The alias list is re-sorted on every call. The sort is stable, so aliases of equal length
    // keep their insertion order.
    for (String alias : aliasesByLengthDesc) {
      // The first alias contained wins. "sendigdart11" also contains "sendig" and "send", which is
      // why the longer alias must be tried first; it returns "sendig-dart".
      if (compact.contains(alias))
        return Objects.requireNonNull(STANDARD_ALIASES.get(alias));
    }
    return "";
  }

  /**
   * The registered (non-release) CT root namespace a standard root scopes
   * rules into, or {@code null} if {@code aStandard} does not normalize to a
   * root that has one.
   */
  public static @Nullable String ctRootFor(@Nullable String aStandard) {
    // "SDTM-IG 3.4" normalises to sdtmig and gives "sdtmct". A tig root has no
    // CT_ROOT_PER_STANDARD entry, so it gives null, the same as an unrecognised standard.
    String root = normalizeStandardRoot(aStandard);
    return root.isEmpty() ? null : CT_ROOT_PER_STANDARD.get(root);
  }

  /**
   * Normalize a standard-version value to the engine's file-name
   * convention (dots replaced with dashes). Returns the empty string
   * when {@code aRaw} is null or blank.
   */
  static String normalizeVersion(@Nullable String aRaw) {
    // Only dots change: "3.1.2" becomes "3-1-2", matching the dash form used in
    // VERSIONS_PER_STANDARD. Other text passes through unchanged.
    return (aRaw == null || aRaw.isBlank()) ? "" : aRaw.trim().replace('.', '-');
  }

  /**
   * Normalize a Define-XML version. Matches against the known
   * {@link #DEFINE_VERSIONS} list, returning the canonical value when the
   * trimmed input either equals or <em>begins with</em> one of them — so
   * {@code 2.1} and {@code 2.1.0} both collapse to {@code 2.1}. Unlike
   * {@link #normalizeVersion} this preserves the dot form because the
   * dropdown stores it that way. Returns {@code ""} for unrecognized input.
   */
  static String normalizeDefineVersion(@Nullable String aRaw) {
    if (aRaw == null || aRaw.isBlank())
      return "";
    String trimmed = aRaw.trim();
    // Tried in DEFINE_VERSIONS order and the first prefix hit wins, so the list order is part of
    // the rule: "2.1.0" becomes "2.1", and "1.0" becomes "1.0".
    for (String v : DEFINE_VERSIONS)
      if (trimmed.equals(v) || trimmed.startsWith(v))
        return v;
    return "";
  }

}
