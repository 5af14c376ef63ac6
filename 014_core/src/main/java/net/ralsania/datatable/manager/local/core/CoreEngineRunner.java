package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.corej.core.RulePackageLoader;
import net.ralsania.corej.core.RulePackageManifest;
import net.ralsania.corej.core.metadata.MetadataProductCatalogue;
import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.Presence;
import net.ralsania.corej.core.metadata.store.StoreFormatException;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.RuleCore;
import net.ralsania.corej.core.model.RulePackage;
import net.ralsania.corej.core.model.StandardRef;
import net.ralsania.corej.core.run.CancelledException;
import net.ralsania.corej.core.run.ProgressListener;
import net.ralsania.corej.core.run.StudyValidationException;
import net.ralsania.corej.core.run.StudyValidationParams;
import net.ralsania.corej.core.run.StudyValidationResult;
import net.ralsania.corej.core.run.StudyValidationService;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * Runs a CORE rule validation against an opened dataset library by driving the corej {@link StudyValidationService}.
 *
 * <p>
 * The engine is handed the library's {@link IDataTableLibraryRef#getUri() source URI}; the check's property values are mapped
 * onto {@link StudyValidationParams}. The runner also supplies the option lists for the check's picker fields (rule packages,
 * rules, metadata products and CT packages).
 */
public final class CoreEngineRunner {

  private static final System.Logger LOGGER = System.getLogger(CoreEngineRunner.class.getName());

  /** Environment override for the local CORE rule-artifact directory. */
  public static final String ENV_CDISC_CORE_RULES_DIR = "CDISC_CORE_RULES_DIR";
  /** System-property override for the local CORE rule-artifact directory. */
  public static final String SP_CDISC_CORE_RULES_DIR = "cdisc.core.rules.dir";
  /** Corej-namespace alias for the CORE rule-artifact directory environment override. */
  public static final String ENV_COREJ_RULES_DIR = "COREJ_RULES_DIR";
  /** Corej-namespace alias for the CORE rule-artifact directory system-property override. */
  public static final String SP_COREJ_RULES_DIR = "corej.rules.dir";

  /** The local CORE rule-artifact directory override, if set. Checks {@link #ENV_CDISC_CORE_RULES_DIR},
   *  {@link #SP_CDISC_CORE_RULES_DIR}, {@link #ENV_COREJ_RULES_DIR} and {@link #SP_COREJ_RULES_DIR} in that order. */
  public static @Nullable String resolveConfiguredRulesDir() {
    // The first non-blank value wins. Within each namespace the environment variable comes before
    // the system property, and the CDISC names come before the corej aliases. The value is
    // returned untrimmed.
    for (String candidate : new String[] { System.getenv(ENV_CDISC_CORE_RULES_DIR), System.getProperty(SP_CDISC_CORE_RULES_DIR),
        System.getenv(ENV_COREJ_RULES_DIR), System.getProperty(SP_COREJ_RULES_DIR) }) {
      if (candidate != null && !candidate.isBlank()) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Resolves the unified metadata store: the store {@link MetadataCacheLocator#configuredStore()} names wins, otherwise the
   * {@link MetadataCacheLocator#defaultStore()} file is used if it exists.
   *
   * <p>
   * When the default store is used, it is published back as the {@code cdisc.metadata.store} system property.
   *
   * @return the store's file, or {@code null} when no unified store is usable.
   */
  static @Nullable Path resolveMetadataStoreFile() {
    Path configured = MetadataCacheLocator.configuredStore();
    // A configured store is returned without checking that the file exists; only the default store
    // must be a regular file.
    if (configured != null) {
      return configured;
    }
    Path fallback = MetadataCacheLocator.defaultStore();
    if (Files.isRegularFile(fallback)) {
      // Publishing the default store outlives this call. Later reads of cdisc.metadata.store see
      // it until something clears it.
      System.setProperty("cdisc.metadata.store", fallback.toString());
      return fallback;
    }
    return null;
  }

  /**
   * Resolves the store a check pinned to one must use. A non-blank {@code aExplicit} names the store directly and is never
   * widened to the configured/default fallback; a blank value falls back to {@link #resolveMetadataStoreFile()}.
   *
   * @param aExplicit the check's "Metadata Store" value; blank means "the configured/default store".
   * @throws IOException when {@code aExplicit} is non-blank yet not a usable file path.
   */
  static @Nullable Path resolveMetadataStoreFile(@Nullable String aExplicit) throws IOException {
    if (aExplicit == null || aExplicit.isBlank()) {
      return resolveMetadataStoreFile();
    }
    try {
      // Raw path, not normalized.
      return Path.of(aExplicit);
    } catch (InvalidPathException ex) {
      throw new IOException("The " + CoreCheckProperties.METADATA_STORE.name() + " value \"" + aExplicit
          + "\" is not a usable file path (" + ex.getMessage() + "). "
          + "Correct the field, or clear it to fall back to the configured or default metadata store.", ex);
    }
  }

  /** Prefix of a rule's alphabetic family — e.g. {@code CDISC.SENDIG.SD0046} buckets under {@code CDISC}, {@code SD0046} under
   *  {@code SD}. A coreId with no leading letters buckets under {@code OTHER}. */
  private static String ruleFamilyOf(String aCoreId) {
    int i = 0;
    // The scan stops at the first non-letter: CDISC.SENDIG.SD0046 gives CDISC, SD0046 gives SD,
    // and 0046 gives OTHER.
    while (i < aCoreId.length() && Character.isLetter(aCoreId.charAt(i))) {
      i++;
    }
    return i == 0 ? "OTHER" : aCoreId.substring(0, i);
  }

  private final IDataTableManager manager;

  public CoreEngineRunner(IDataTableManager aManager) {
    manager = aManager;
  }

  /**
   * Runs a CORE check against the given library.
   *
   * @param aLibrary the dataset library to validate.
   * @param aProperties the check's property values; see {@link CoreCheckProperties} for the keys.
   * @return the report wrapping the engine result.
   * @throws IOException if the library has no source URI or the run fails.
   */
  public ValidationReport run(IDataTableLibraryRef aLibrary, Map<Property, String> aProperties) throws IOException {
    return run(aLibrary, null, aProperties);
  }

  /**
   * Runs a CORE check against the given library, with an optional reference library.
   *
   * @param aLibrary the library the rules run against.
   * @param aReferenceLibrary a library whose URI is passed to the engine as reference data, or {@code null}.
   * @param aProperties the check's property values; see {@link CoreCheckProperties} for the keys.
   * @return the report wrapping the engine result.
   * @throws IOException if the library has no source URI or the run fails.
   */
  public ValidationReport run(IDataTableLibraryRef aLibrary, @Nullable IDataTableLibraryRef aReferenceLibrary,
      Map<Property, String> aProperties) throws IOException {
    return run(aLibrary, aReferenceLibrary, aProperties, null);
  }

  /**
   * Runs a CORE check against the given library, optionally reporting progress.
   *
   * <p>
   * The metadata store selected by the properties is bound to the {@code cdisc.metadata.store} system property for the
   * duration of the run and restored afterwards.
   *
   * @param aLibrary the library to validate.
   * @param aReferenceLibrary optional reference library, or {@code null}.
   * @param aProperties the check's property values.
   * @param aListener optional progress reporter, or {@code null} to run without progress reporting; a non-zero answer from it
   *          cancels the run.
   * @return the validation report.
   * @throws IOException if the library has no source URI, the selection is incomplete, the run is cancelled or fails.
   */
  public ValidationReport run(IDataTableLibraryRef aLibrary, @Nullable IDataTableLibraryRef aReferenceLibrary,
      Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener) throws IOException {
    // The store is bound before the try because restoreStore is the undo action and must exist
    // before the body can fail. System properties are JVM-wide, so the restore runs on every exit,
    // including cancellation and engine errors.
    Runnable restoreStore = applyMetadataStoreProperty(aProperties);
    try {
      return runWithStoreBound(aLibrary, aReferenceLibrary, aProperties, aListener);
    } finally {
      restoreStore.run();
    }
  }

  private ValidationReport runWithStoreBound(IDataTableLibraryRef aLibrary, @Nullable IDataTableLibraryRef aReferenceLibrary,
      Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener) throws IOException {
    if (aLibrary == null) {
      throw new IOException("No library provided.");
    }
    String libraryUri = aLibrary.getUri();
    if (libraryUri == null || libraryUri.isBlank()) {
      throw new IOException("The selected library has no URI to validate.");
    }
    List<String> packages = CoreCheckProperties.rulePackages(aProperties);
    // An extra rule file may be selected on its own (no rule packages), so require a package OR a file.
    List<String> ruleFiles = localPathStrings(CoreCheckProperties.parseList(CoreCheckProperties.get(aProperties,
        CoreCheckProperties.RULES_FILES)));
    // The cheap selection checks come first, so a misconfigured check fails before any manifest or
    // metadata store is read.
    if (packages.isEmpty() && ruleFiles.isEmpty()) {
      throw new IOException("Select at least one rule package, or supply an extra rule file.");
    }
    List<String> includeRules = CoreCheckProperties.parseList(CoreCheckProperties.get(aProperties, CoreCheckProperties.USE_RULES));
    List<String> excludeRules = CoreCheckProperties.parseList(CoreCheckProperties.get(aProperties,
        CoreCheckProperties.EXCLUDE_RULES));
    if (!includeRules.isEmpty() && !excludeRules.isEmpty()) {
      throw new IOException(
          "Use Rules and Exclude Rules are mutually exclusive — set one or the other.");
    }
    // Resolved once: it feeds both the CT-package preflight and the engine's store parameter.
    String boundStore = boundMetadataStore(aProperties);
    // Notes produced while resolving the CT selection, passed on to the engine as the CT resolution note.
    List<String> ctNotes = new ArrayList<>();
    // CT validation runs before the builder is filled, so a bad CT id or an unresolvable <recent>
    // aborts without starting the engine. A null rules dir here means the engine's effective rules
    // directory.
    List<String> ctPackages = resolveUserCtPackages(listOf(aProperties, CoreCheckProperties.CT_PACKAGES), packages,
        localPathString(CoreCheckProperties.get(aProperties, CoreCheckProperties.RULES_DIR)), boundStore, ctNotes::add);
    StudyValidationParams.Builder pb = StudyValidationParams.builder()
        .manager(manager)
        .dataLibrary(libraryUri)
        .rulesPackages(packages)
        .rulesFiles(ruleFiles)
        .includeRules(includeRules)
        .excludeRules(excludeRules)
        .metadataProducts(listOf(aProperties, CoreCheckProperties.METADATA_PRODUCTS))
        .metadataStore(boundStore)
        .controlledTerminologyPackages(ctPackages)
        .ctResolutionNote(ctNotes.isEmpty() ? null : String.join(" ", ctNotes))
        .datasetFilter(new LinkedHashSet<>(listOf(aProperties, CoreCheckProperties.USE_TABLES)))
        .ruleThreads(resolveRuleThreads(aProperties))
        .maxErrorsPerRule(resolveMaxErrorsPerRule(aProperties));
    blankToLocalPath(aProperties, CoreCheckProperties.DEFINE_XML_PATH, pb::defineXmlPath);
    blankToNull(aProperties, CoreCheckProperties.DEFINE_VERSION, pb::defineVersion);
    blankToNull(aProperties, CoreCheckProperties.USE_CASE, pb::useCase);
    // An unset dir is not forwarded, so the engine keeps its default.
    blankToLocalPath(aProperties, CoreCheckProperties.RULES_DIR, pb::rulesDir);
    blankToLocalPath(aProperties, CoreCheckProperties.DICTIONARIES_DIR, pb::dictionariesDir);
    applyDictionaryVersions(aProperties, pb);
    Severity threshold = Severity.parseOrNull(CoreCheckProperties.get(aProperties, CoreCheckProperties.SEVERITY_THRESHOLD));
    if (threshold != null) {
      pb.severityThreshold(threshold);
    }
    // Only a null URI is filtered here. The reference library contributes exactly one entry.
    if (aReferenceLibrary != null && aReferenceLibrary.getUri() != null) {
      pb.referenceData(List.of(aReferenceLibrary.getUri()));
    }
    // Set by the progress adapter when the listener asks to cancel; polled by the engine.
    AtomicBoolean cancelled = new AtomicBoolean();
    // Without a listener, neither progress nor cancellation is wired, so such a run cannot be
    // cancelled.
    if (aListener != null) {
      pb.progressListener(toProgressListener(aListener, cancelled));
      pb.cancellation(cancelled::get);
    }
    try {
      // buildParams sits inside this try so that a builder contract violation surfaces as a StudyValidationException too.
      StudyValidationResult result = new StudyValidationService().validate(buildParams(pb));
      return InternalRunSummary.attach(result);
    } catch (StudyValidationException ex) {
      // A store-format problem gets its reseed remedy appended to the message.
      if (ex.getCause() instanceof StoreFormatException e) {
        throw new StudyValidationException(ex.getMessage() + DefineCheckRunner.storeFormatRemedy(e), ex);
      }
      throw ex;
    } catch (CancelledException ex) {
      // Cancellation is reported as an interruption rather than as the engine's own exception type.
      InterruptedIOException cancel = new InterruptedIOException("coreJ check cancelled.");
      cancel.initCause(ex);
      throw cancel;
    }
  }

  /**
   * Binds the metadata store selected by the properties to the {@code cdisc.metadata.store} system property and returns the
   * action that restores the previous value (or clears it). With no store selected nothing is bound; the default store is then
   * resolved (and published, if present) and the returned action does nothing.
   */
  static Runnable applyMetadataStoreProperty(@Nullable Map<Property, String> aProperties) {
    String target = boundMetadataStore(aProperties);
    // With no explicit store nothing is swapped, but resolveMetadataStoreFile may still publish
    // the default store as cdisc.metadata.store. The no-op restore leaves that value in place.
    if (target == null) {
      resolveMetadataStoreFile();
      return () -> {};
    }
    String key = "cdisc.metadata.store";
    String previous = System.getProperty(key);
    System.setProperty(key, target);
    // This restores exactly what was there before: a previously unset key is cleared rather than
    // set to some other value.
    return previous == null ? () -> System.clearProperty(key) : () -> System.setProperty(key, previous);
  }

  /**
   * The metadata-store path this run pins, as an absolute path, or {@code null} when the property is blank. A value that is not
   * a usable path is logged and passed through unchanged for the engine to refuse.
   */
  static @Nullable String boundMetadataStore(@Nullable Map<Property, String> aProperties) {
    String bound = localPathString(CoreCheckProperties.get(aProperties, CoreCheckProperties.METADATA_STORE));
    if (bound == null || bound.isBlank()) {
      return null;
    }
    try {
      // The path is made absolute against the process working directory, so the system property,
      // the CT preflight and the engine parameter all carry the same fully qualified path.
      return Path.of(bound).toAbsolutePath().toString();
    } catch (InvalidPathException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Metadata Store value \"" + bound + "\" is not a usable path ("
          + ex.getMessage() + "); passing it through unchanged for the engine to refuse.");
      return bound; // the engine owns the error message.
    }
  }

  /**
   * Sets the builder's {@code dictionaryVersions} map from the dictionary-version properties, if any of them is set.
   */
  static void applyDictionaryVersions(@Nullable Map<Property, String> aProperties, StudyValidationParams.Builder aBuilder) {
    Map<String, String> versions = resolveDictionaryVersions(aProperties);
    // An empty map is not forwarded, so the builder keeps its default.
    if (!versions.isEmpty()) {
      aBuilder.dictionaryVersions(versions);
    }
  }

  /**
   * Maps the non-blank dictionary-version properties to {@code dictionary -> version}, trimmed; blank and null values are
   * omitted.
   */
  private static Map<String, String> resolveDictionaryVersions(@Nullable Map<Property, String> aProperties) {
    // The LinkedHashMap keeps the iteration order of DICTIONARY_VERSIONS.
    Map<String, String> out = new LinkedHashMap<>();
    for (var entry : CoreCheckProperties.DICTIONARY_VERSIONS.entrySet()) {
      Property p = entry.getValue();
      String value = CoreCheckProperties.get(aProperties, p);
      if (value != null && !value.isBlank()) {
        out.put(entry.getKey(), value.trim());
      }
    }
    return out;
  }

  private static List<String> listOf(@Nullable Map<Property, String> aProperties, Property aProperty) {
    return CoreCheckProperties.parseList(CoreCheckProperties.get(aProperties, aProperty));
  }

  /**
   * Builds the validation params, translating a {@link StudyValidationParams.Builder} contract violation
   * ({@link IllegalArgumentException}) into a {@link StudyValidationException}.
   */
  static StudyValidationParams buildParams(StudyValidationParams.Builder pb) {
    try {
      return pb.build();
    } catch (IllegalArgumentException ex) {
      // getMessage may be null; toString then supplies at least the exception class name.
      throw new StudyValidationException(Objects.requireNonNullElse(ex.getMessage(), ex.toString()), ex);
    }
  }

  /**
   * The setter is called only with a non-blank, trimmed value. A blank or absent value leaves the
   * builder at its default instead of passing null.
   */
  static void blankToNull(@Nullable Map<Property, String> aProperties, Property aProperty, Consumer<String> aSetter) {
    String value = CoreCheckProperties.get(aProperties, aProperty);
    if (value != null && !value.isBlank()) {
      aSetter.accept(value.trim());
    }
  }

  /**
   * Sets the engine path knob {@code aSetter} from {@code aProperty}, normalized as per {@link #localPathString}.
   */
  static void blankToLocalPath(@Nullable Map<Property, String> aProperties, Property aProperty, Consumer<String> aSetter) {
    String value = CoreCheckProperties.get(aProperties, aProperty);
    if (value != null && !value.isBlank()) {
      String converted = localPathString(value);
      if (converted != null) {
        aSetter.accept(converted);
      }
    }
  }

  /**
   * Normalizes a path value for the engine: the trimmed value is converted to a local path via
   * {@link DefineCheckRunner#toLocalPathOrNull}; a value that does not convert is passed on trimmed. Blank yields {@code null}.
   */
  static @Nullable String localPathString(@Nullable String aValue) {
    if (aValue == null || aValue.isBlank()) {
      return null;
    }
    String trimmed = aValue.trim();
    Path local = DefineCheckRunner.toLocalPathOrNull(trimmed);
    return local != null ? local.toString() : trimmed;
  }

  /** Applies {@link #localPathString} to each entry, leaving values it maps to {@code null} intact. */
  static List<String> localPathStrings(List<String> aValues) {
    List<String> out = new ArrayList<>(aValues.size());
    // A blank entry maps to null and is replaced by the original entry, so the output has one
    // entry per input, in the same order.
    for (String v : aValues) {
      String converted = localPathString(v);
      out.add(converted != null ? converted : v);
    }
    return List.copyOf(out);
  }

  /**
   * Adapts the loading-progress listener to the engine's per-dataset {@link ProgressListener}, surfacing each step as a
   * {@link LoadingProgressEvent} and latching a cancel when the listener returns a non-zero status.
   */
  static ProgressListener toProgressListener(ILoadingProgressListener aListener, AtomicBoolean aCancelled) {
    return new ProgressListener() {
      @Override
      public void onDatasetsDiscovered(int aTotal) {
        // Discovery is reported as the start of loading, with nothing done yet.
        fire(LoadingProgressEvent.EventType.LOADING_STARTED, 0, aTotal);
      }

      @Override
      public void onDatasetCompleted(int aProcessed, int aTotal, String aDomain, int aFindings) {
        // The domain and finding count are not forwarded; only the processed and total counts
        // reach the listener.
        fire(LoadingProgressEvent.EventType.ROW_LOADED, aProcessed, aTotal);
      }

      private void fire(LoadingProgressEvent.EventType aType, int aDone, int aTotal) {
        LoadingProgressEvent event = new LoadingProgressEvent(aType, aDone, aTotal, 0, -1);
        // The flag only ever goes from false to true, so a later zero answer does not undo a
        // cancel. Cancellation is cooperative: the engine reads the flag through the supplier set
        // in runWithStoreBound.
        if (aListener.progressUpdate(event) != 0) {
          aCancelled.set(true);
        }
      }
    };
  }

  /**
   * Maps the "Rule Threads" property to the engine's rule thread count. Blank, null, an unparseable value, or less than 1 fall
   * back to {@code 1}; the result is capped at {@code availableProcessors}.
   */
  private static int resolveRuleThreads(Map<Property, String> aProperties) {
    String raw = CoreCheckProperties.get(aProperties, CoreCheckProperties.RULE_THREADS);
    if (raw == null || raw.isBlank()) {
      return 1;
    }
    int n;
    try {
      n = Integer.parseInt(raw.trim());
    } catch (NumberFormatException e) {
      return 1;
    }
    if (n < 1) {
      return 1;
    }
    // The count is capped at the processor count: "8" on a 4-processor machine gives 4, while "0",
    // "-2" or "two" give 1. The processor count is read on every call.
    int max = Runtime.getRuntime().availableProcessors();
    return Math.min(n, max);
  }

  /**
   * Resolves the options of the "Rules to Use/Exclude" picker from the rules of the selected rule packages (read from the rules
   * directory) plus any extra rule files. Each option's value is the rule's coreId; its label is
   * {@code [FAMILY] id - description}. Options are de-duplicated by coreId (first occurrence wins) and sorted by family, then
   * by id. Missing package files are skipped.
   */
  public static List<LabeledOption> resolveRuleOptionsForPicker(Map<Property, String> aCurrentValues) throws IOException {
    List<String> packages = CoreCheckProperties.rulePackages(aCurrentValues);
    List<String> extraFiles = localPathStrings(CoreCheckProperties.parseList(CoreCheckProperties.get(aCurrentValues,
        CoreCheckProperties.RULES_FILES)));
    if (packages.isEmpty() && extraFiles.isEmpty()) {
      return List.of();
    }
    String rulesDir = localPathString(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.RULES_DIR));
    // An unset rules dir falls back to the engine's effective rules directory, so the picker reads
    // the same files the run would.
    if (rulesDir == null || rulesDir.isBlank()) {
      rulesDir = StudyValidationService.effectiveRulesDir();
    }
    List<Rule> rules = loadRulesForPicker(rulesDir, packages, extraFiles);
    // Keyed by "family id" so the options come out grouped by family, then ordered by id.
    TreeMap<String, LabeledOption> byFamilyAndId = new TreeMap<>();
    Set<String> seenIds = new LinkedHashSet<>();
    for (Rule r : rules) {
      String id = coreIdOf(r);
      // The first occurrence wins. Package rules are loaded before extra files, so a package rule
      // shadows an extra-file rule with the same coreId.
      if (id == null || id.isBlank() || !seenIds.add(id)) {
        continue;
      }
      String family = ruleFamilyOf(id);
      String desc = r.getDescription();
      String label = "[" + family + "] " + id + (desc != null && !desc.isBlank() ? " - " + desc : "");
      byFamilyAndId.put(family + " " + id, new LabeledOption(id, label));
    }
    return List.copyOf(byFamilyAndId.values());
  }

  /**
   * Resolves the "Rule Packages" options from the package manifest of the rules directory, labelled
   * {@code "<family> · <standard> <version> — <N> rules"}. Empty when the manifest is absent.
   */
  public static List<LabeledOption> resolvePackageOptionsForPicker(Map<Property, String> aCurrentValues) {
    String rulesDir = localPathString(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.RULES_DIR));
    if (rulesDir == null || rulesDir.isBlank()) {
      rulesDir = StudyValidationService.effectiveRulesDir();
    }
    RulePackageManifest m = CoreCheckProperties.loadManifest(rulesDir);
    if (m == null) {
      return List.of();
    }
    List<LabeledOption> out = new ArrayList<>();
    Set<String> seen = new LinkedHashSet<>();
    for (RulePackageManifest.Entry e : m.packages()) {
      String shortName = CoreCheckProperties.shortNameOf(e);
      // One entry per package name.
      if (shortName == null || !seen.add(shortName)) {
        continue;
      }
      // With family F, standard SDTMIG, version 3.4 and 412 rules, the label reads "F · SDTMIG 3.4
      // — 412 rules". A version appears only after a non-blank standard, a null family falls back
      // to the short name, and a zero count drops the suffix.
      var label = new StringBuilder();
      label.append(e.family() != null ? e.family() : shortName);
      if (e.standard() != null && !e.standard().isBlank()) {
        label.append(" \u00b7 ").append(e.standard());
        if (e.version() != null && !e.version().isBlank()) {
          label.append(' ').append(e.version());
        }
      }
      if (e.ruleCount() > 0) {
        label.append(" \u2014 ").append(e.ruleCount()).append(" rules");
      }
      out.add(new LabeledOption(shortName, label.toString()));
    }
    return List.copyOf(out);
  }

  /**
   * Resolves the "Metadata Products" picker options, with the selected metadata store bound to the
   * {@code cdisc.metadata.store} system property while they are read.
   */
  public static List<LabeledOption> resolveMetadataProductOptionsForPicker(Map<Property, String> aCurrentValues)
      throws IOException {
    Runnable restoreStore = applyMetadataStoreProperty(aCurrentValues);
    try {
      return metadataProductOptions(aCurrentValues);
    } finally {
      restoreStore.run();
    }
  }

  /**
   * Resolves the "CT Packages" picker options: the {@code <recent>} sentinel followed by the CT packages the metadata store
   * can serve. Empty when no store is configured.
   *
   * @throws IOException when the store cannot be read or holds no servable CT package.
   */
  public static List<LabeledOption> resolveCtPackageOptionsForPicker(Map<Property, String> aCurrentValues)
      throws IOException {
    // The chosen store is opened directly and is not bound to the system property, unlike in the
    // metadata-product picker.
    Path store = resolveMetadataStoreFile(boundMetadataStore(aCurrentValues));
    if (store == null) {
      return List.of();
    }
    List<String> present;
    try (MetadataStore opened = MetadataStore.open(store)) {
      present = CoreCheckProperties.presentCtPackages(opened, store);
    } catch (StoreFormatException e) {
      throw new IOException(e.describe() + "." + DefineCheckRunner.storeFormatRemedy(e), e);
    } catch (IOException | RuntimeException e) {
      throw new IOException("The metadata store at " + store + " cannot be read (" + e.getMessage()
          + "). Point the " + CoreCheckProperties.METADATA_STORE.name()
          + " field at a seeded store zip, or re-seed it via Tools \u25b8 Update Metadata Cache\u2026 (or the CLI's --seed-cache).",
          e);
    }
    // An existing store that serves no CT package is an error, whereas no store at all yields an
    // empty list above.
    if (present.isEmpty()) {
      throw new IOException("The metadata store at " + store
          + " holds no controlled terminology package it can serve. Re-seed it via Tools \u25b8 Update Metadata Cache\u2026"
          + " (or the CLI's --seed-cache), or point the " + CoreCheckProperties.METADATA_STORE.name()
          + " field at another store.");
    }
    List<LabeledOption> out = new ArrayList<>(present.size() + 1);
    // The sentinel always comes first, ahead of the concrete ids.
    out.add(LabeledOption.of("<recent>"));
    for (String id : present) {
      out.add(LabeledOption.of(id));
    }
    return List.copyOf(out);
  }

  /**
   * Builds the "Metadata Products" options from {@link MetadataProductCatalogue}. A product implied by a selected rule package
   * is labelled with a note naming the package.
   *
   * @throws IOException when the store has an old format, or an existing store yields no products.
   */
  private static List<LabeledOption> metadataProductOptions(Map<Property, String> aCurrentValues) throws IOException {
    String explicit = boundMetadataStore(aCurrentValues);
    Path store = resolveMetadataStoreFile(explicit);
    // The explicit value passed here may be null when the Metadata Store property is blank.
    MetadataProductCatalogue catalogue = MetadataProductCatalogue.configuredFrom(explicit);
    StoreFormatException oldFormat = catalogue.storeFormatProblem();
    if (oldFormat != null) {
      throw new IOException(oldFormat.describe() + "." + DefineCheckRunner.storeFormatRemedy(oldFormat));
    }
    // With no store path and no products, the picker is simply empty. A resolved store path that
    // yields no products is an error.
    if (catalogue.keys().isEmpty() && store != null) {
      throw new IOException("No metadata products could be resolved from the unified metadata store at " + store + ". "
          + "The file does not exist, is not a metadata store, or holds no product catalogue; re-seed it via "
          + "Tools \u25b8 Update Metadata Cache\u2026 (or the CLI's --seed-cache).");
    }
    Map<String, String> implied = impliedProductNotes(aCurrentValues);
    List<LabeledOption> out = new ArrayList<>(catalogue.keys().size());
    for (String key : catalogue.keys()) {
      String note = implied.get(key);
      out.add(note == null ? LabeledOption.of(key)
          : LabeledOption.of(key, key + " \u2014 implied (" + note + ")"));
    }
    return List.copyOf(out);
  }

  /**
   * Maps each standard declared by a selected rule package (as {@code standards/<id>}) to a note
   * {@code "<role> of <package>"}; the first declaring package wins. Empty when nothing is selected or the manifest is absent.
   */
  private static Map<String, String> impliedProductNotes(Map<Property, String> aCurrentValues) {
    List<String> packages = CoreCheckProperties.rulePackages(aCurrentValues);
    if (packages.isEmpty()) {
      return Map.of();
    }
    String rulesDir = localPathString(CoreCheckProperties.get(aCurrentValues, CoreCheckProperties.RULES_DIR));
    if (rulesDir == null || rulesDir.isBlank()) {
      rulesDir = StudyValidationService.effectiveRulesDir();
    }
    RulePackageManifest manifest = CoreCheckProperties.loadManifest(rulesDir);
    if (manifest == null) {
      return Map.of();
    }
    Map<String, String> out = new LinkedHashMap<>(); // product key -> note naming the declaring package
    for (RulePackageManifest.Entry e : manifest.packages()) {
      String shortName = CoreCheckProperties.shortNameOf(e);
      // Iteration is over the manifest, so manifest order, not selection order, decides which
      // package names a shared standard.
      if (shortName == null || !packages.contains(shortName)) {
        continue;
      }
      for (StandardRef ref : e.standards()) {
        // A standard without an id annotates nothing.
        if (ref.id().isEmpty()) {
          continue;
        }
        // putIfAbsent keeps the first declaring package. A second package declaring the same
        // standard does not change the note.
        out.putIfAbsent("standards/" + ref.id(), ref.role().wireName() + " of " + shortName);
      }
    }
    return out;
  }

  /**
   * Loads the rules of the selected rule packages ({@code rules-<name>.json} in the rules directory) plus any extra rule
   * files. Files that do not exist are skipped.
   */
  private static List<Rule> loadRulesForPicker(String aRulesDir, List<String> aPackages, List<String> aExtraFiles)
      throws IOException {
    List<Rule> out = new ArrayList<>();
    Path dir = Path.of(aRulesDir);
    for (String shortName : aPackages) {
      // Package files are named rules-<name>.json in the rules directory. A missing file is
      // skipped silently, but a file that fails to load propagates its IOException.
      Path file = dir.resolve("rules-" + shortName + ".json");
      if (Files.isRegularFile(file)) {
        out.addAll(rulesOf(RulePackageLoader.load(file)));
      }
    }
    for (String extra : aExtraFiles) {
      Path file = Path.of(extra);
      if (Files.isRegularFile(file)) {
        out.addAll(rulesOf(RulePackageLoader.load(file)));
      }
    }
    return out;
  }

  /**
   * A loaded package's rules; a package with no rule map yields none.
   */
  private static Collection<Rule> rulesOf(RulePackage aPackage) {
    Map<String, Rule> rules = aPackage.getRules();
    // The values keep the iteration order of the package's rule map, which then decides first-wins
    // among duplicate ids.
    return rules != null ? rules.values() : List.of();
  }

  /**
   * Resolves the "Max Findings per Rule" property. Blank or absent means "use the engine default" (null). A non-numeric value
   * is treated as absent (and logged) rather than aborting the run.
   */
  static @Nullable Integer resolveMaxErrorsPerRule(Map<Property, String> aProperties) {
    String raw = CoreCheckProperties.get(aProperties, CoreCheckProperties.MAX_ERRORS_PER_RULE);
    if (raw == null || raw.isBlank()) {
      return null;
    }
    try {
      // Only parse failures are discarded. Any integer, zero or negative included, is forwarded as
      // given.
      return Integer.valueOf(raw.trim());
    } catch (NumberFormatException e) {
      LOGGER.log(System.Logger.Level.WARNING, "Ignoring unparseable Max Findings per Rule value: \"{0}\".", raw);
      return null;
    }
  }

  /** The rule's CORE identifier ({@code core.id}), falling back to the rule's {@code id}; {@code null} if neither is set. */
  static @Nullable String coreIdOf(Rule aRule) {
    RuleCore core = aRule.getCore();
    // A core block whose id is null still falls back to the rule's own id.
    return core != null && core.getId() != null ? core.getId() : aRule.getId();
  }

  /** A controlled-terminology package id: {@code <root>ct-<yyyy-mm-dd>}, e.g. {@code sdtmct-2024-09-27}. Group 1 is the root,
   *  group 2 the date. */
  private static final Pattern CT_PACKAGE_ID_PATTERN =
      Pattern.compile("([a-z][a-z0-9-]*ct)-(\\d{4}-\\d{2}-\\d{2})");

  /**
   * {@link #resolveUserCtPackages(List, List, String, String)} with no explicit metadata store.
   */
  static List<String> resolveUserCtPackages(List<String> aCtPackages, List<String> aRulePackages,
      @Nullable String aRulesDir) throws IOException {
    return resolveUserCtPackages(aCtPackages, aRulePackages, aRulesDir, null);
  }

  /**
   * {@link #resolveUserCtPackages(List, List, String, String, Consumer)} with no resolution-note sink.
   */
  static List<String> resolveUserCtPackages(List<String> aCtPackages, List<String> aRulePackages, @Nullable String aRulesDir,
      @Nullable String aExplicitStore) throws IOException {
    return resolveUserCtPackages(aCtPackages, aRulePackages, aRulesDir, aExplicitStore, null);
  }

  /**
   * Validates the user's CT selection before the engine sees it, then expands the {@code <recent>} sentinel via
   * {@link #expandRecentSentinel}. An id that does not match {@link #CT_PACKAGE_ID_PATTERN} with a real date is refused, as is
   * an id whose CT root the selected rule packages never consume (checked only when the consumed roots are known).
   *
   * @param aNoteSink receives notes from the {@code <recent>} expansion; {@code null} to drop them.
   */
  static List<String> resolveUserCtPackages(List<String> aCtPackages, List<String> aRulePackages,
      @Nullable String aRulesDir, @Nullable String aExplicitStore, @Nullable Consumer<String> aNoteSink) throws IOException {
    // The roots are computed once, before the loop. When the manifest is absent or names no known
    // root, this set is empty and the root check below is skipped; a <recent> entry still fails
    // later, during expansion.
    Set<String> consumedRoots = consumedCtRoots(aRulePackages, aRulesDir);
    for (String id : aCtPackages) {
      if (id == null || "<recent>".equals(id)) {
        continue; // the sentinel is resolved below
      }
      // The id sdtmct-2024-09-27 splits into root sdtmct (group 1) and date 2024-09-27 (group 2).
      // The pattern alone would also accept 2024-02-30, hence the real-date check.
      Matcher m = CT_PACKAGE_ID_PATTERN.matcher(id);
      if (!m.matches() || !isRealDate(m.group(2))) {
        throw new IOException("The CT package id '" + id
            + "' is not a valid CT package id (expected <root>ct-YYYY-MM-DD, e.g. sdtmct-2024-09-27). The run is refused rather"
            + " than silently proceeding with less controlled terminology than selected.");
      }
      String root = m.group(1);
      // Root consumption is enforced only when the manifest yields any roots.
      if (!consumedRoots.isEmpty() && !consumedRoots.contains(root)) {
        throw new IOException("The CT package '" + id + "' belongs to the CT root '" + root + "', which the selected rule"
            + " packages " + aRulePackages + " never consume (this run reads: " + consumedRoots + "). The package would be"
            + " silently ignored, so the run is refused — remove it or select a rule package of the matching standard.");
      }
    }
    return expandRecentSentinel(aCtPackages, aRulePackages, aRulesDir, aExplicitStore, aNoteSink);
  }

  /**
   * The CT roots the selected rule packages consume, from {@link #ctRootsForPackages}; when {@code adamct} or {@code sendct}
   * is among them, {@code sdtmct} is added as well. Empty when the manifest yields no roots.
   */
  static Set<String> consumedCtRoots(List<String> aRulePackages, @Nullable String aRulesDir) {
    Set<String> roots = new LinkedHashSet<>(ctRootsForPackages(aRulePackages, aRulesDir));
    // A package whose root is adamct or sendct also admits sdtmct ids, and <recent> then resolves
    // one sdtmct package as well.
    if (roots.contains("adamct") || roots.contains("sendct")) {
      roots.add("sdtmct");
    }
    return roots;
  }

  private static boolean isRealDate(String aIsoDate) {
    try {
      // LocalDate.parse resolves strictly, so month 13 or 2024-02-30 fail here even though they
      // fit the pattern.
      LocalDate.parse(aIsoDate);
      return true;
    } catch (DateTimeParseException e) {
      return false;
    }
  }

  /**
   * {@link #expandRecentSentinel(List, List, String, String)} with no explicit store — the configured/default store applies.
   */
  static List<String> expandRecentSentinel(List<String> aCtPackages, List<String> aRulePackages, @Nullable String aRulesDir)
      throws IOException {
    return expandRecentSentinel(aCtPackages, aRulePackages, aRulesDir, null);
  }

  /**
   * {@link #expandRecentSentinel(List, List, String, String, Consumer)} with no resolution-note sink.
   */
  static List<String> expandRecentSentinel(List<String> aCtPackages, List<String> aRulePackages, @Nullable String aRulesDir,
      @Nullable String aExplicitStore) throws IOException {
    return expandRecentSentinel(aCtPackages, aRulePackages, aRulesDir, aExplicitStore, null);
  }

  /**
   * Replaces the {@code <recent>} sentinel in the CT selection, in position, by the newest CT package the metadata store holds
   * for each consumed CT root; explicit entries are kept and duplicates dropped. A selection without the sentinel is returned
   * unchanged.
   */
  static List<String> expandRecentSentinel(List<String> aCtPackages, List<String> aRulePackages, @Nullable String aRulesDir,
      @Nullable String aExplicitStore, @Nullable Consumer<String> aNoteSink) throws IOException {
    // Without the sentinel, the list is returned as given, with no de-duplication, so explicit
    // repeats survive.
    if (!aCtPackages.contains("<recent>")) {
      return aCtPackages;
    }
    List<String> resolved = resolveRecentCtPackages(aRulePackages, aRulesDir, aExplicitStore, aNoteSink);
    // The LinkedHashSet keeps selection order while dropping repeats. For example,
    // [sdtmct-2024-09-27, <recent>], where <recent> yields sdtmct-2024-09-27 and
    // adamct-2024-03-29, becomes [sdtmct-2024-09-27, adamct-2024-03-29]. A second <recent> adds
    // nothing new.
    var out = new LinkedHashSet<String>();
    for (String token : aCtPackages) {
      if ("<recent>".equals(token)) {
        out.addAll(resolved);
      } else {
        out.add(token);
      }
    }
    return List.copyOf(out);
  }

  /**
   * Resolves the {@code <recent>} sentinel to its concrete packages, one per consumed CT root, read from the metadata store.
   *
   * @param aNoteSink receives the note emitted when the newest enumerated package is not held by the store; {@code null} to
   *        drop it (it is logged either way).
   * @throws IOException when no CT root is consumed, no store is available, or the store cannot be opened.
   */
  private static List<String> resolveRecentCtPackages(List<String> aRulePackages, @Nullable String aRulesDir,
      @Nullable String aExplicitStore, @Nullable Consumer<String> aNoteSink) throws IOException {
    Set<String> roots = consumedCtRoots(aRulePackages, aRulesDir);
    if (roots.isEmpty()) {
      throw new IOException("The <recent> CT package cannot be resolved: the selected rule packages " + aRulePackages
          + " declare no standard with a known CT root. Select explicit CT packages instead.");
    }
    Path store = resolveMetadataStoreFile(aExplicitStore);
    if (store == null) {
      throw new IOException("The <recent> CT package cannot be resolved: no unified metadata store is configured or"
          + " seeded. Seed the metadata cache (Tools \u25b8 Update Metadata Cache\u2026), or select explicit CT packages"
          + " instead.");
    }
    // The store is opened outside the try-with-resources so that open failures get their own
    // messages. The enumeration below runs under try (opened), which closes the store on every
    // exit.
    MetadataStore opened;
    try {
      opened = MetadataStore.open(store);
    } catch (StoreFormatException e) {
      throw new IOException("The <recent> CT package cannot be resolved: " + e.describe() + "."
          + DefineCheckRunner.storeFormatRemedy(e), e);
    } catch (IOException e) {
      throw new IOException("The <recent> CT package cannot be resolved: the unified metadata store at " + store
          + " cannot be opened (" + e.getMessage() + "). Re-seed it, or select explicit CT packages instead.", e);
    }
    try (opened) {
      var recent = newestPresentPerRoot(opened, roots, store, aNoteSink);
      return recent;
    }
  }

  /**
   * The newest package per root among those the store holds ({@link Presence#PRESENT}). When that is not the newest enumerated
   * package, a note is logged and passed to {@code aNoteSink}.
   *
   * @param aNoteSink receives that note; {@code null} drops it.
   * @throws IOException when a root has no held package.
   */
  private static List<String> newestPresentPerRoot(MetadataStore aOpened, Set<String> aRoots, Path aStore,
      @Nullable Consumer<String> aNoteSink) throws IOException {
    List<String> ids = aOpened.publishedCtPackages();
    var out = new ArrayList<String>();
    for (String root : aRoots) {
      String prefix = root + "-";
      String best = null;
      String bestEnumerated = null;
      for (String id : ids) {
        if (id == null || !id.startsWith(prefix)) {
          continue;
        }
        // Plain string comparison is enough here because every id under one prefix ends in a
        // zero-padded ISO date, so sdtmct-2024-09-27 sorts after sdtmct-2023-12-15.
        if (bestEnumerated == null || id.compareTo(bestEnumerated) > 0) {
          bestEnumerated = id;
        }
        // This is tracked apart from the enumerated maximum because only packages the store
        // actually holds may be chosen. If the store lists sdtmct-2024-09-27 but holds only
        // sdtmct-2024-06-28, the held one is returned and a note explains the gap.
        if (aOpened.presence(id) == Presence.PRESENT && (best == null || id.compareTo(best) > 0)) {
          best = id;
        }
      }
      if (best == null) {
        // Distinct messages because the remedies differ.
        if (bestEnumerated == null) {
          throw new IOException("The <recent> CT package cannot be resolved: the metadata store lists no published CT"
              + " package matching prefix '" + prefix + "'. Re-seed the store, or select explicit CT packages instead.");
        }
        throw new IOException("The <recent> CT package cannot be resolved: the metadata store at " + aStore
            + " enumerates published CT packages matching prefix '" + prefix + "' (newest: " + bestEnumerated + ") but holds"
            + " none of them — a seed keeps an id it could not fetch enumerated. Re-seed the store with refresh enabled, or"
            + " select explicit CT packages instead.");
      }
      if (!best.equals(bestEnumerated)) {
        String note = "<recent>: the newest enumerated CT package '" + bestEnumerated + "' is not held by the metadata"
            + " store (a seed keeps an id it could not fetch enumerated); using the newest held package '" + best
            + "'. Re-seed with refresh enabled to update or drop the stale enumeration.";
        LOGGER.log(System.Logger.Level.WARNING, note);
        if (aNoteSink != null) {
          aNoteSink.accept(note);
        }
      }
      out.add(best);
    }
    return List.copyOf(out);
  }

  /**
   * The CT roots of the standards the selected packages declare in the manifest, via
   * {@link CoreCheckProperties#ctRootFor}. Empty when the manifest is absent.
   */
  static Set<String> ctRootsForPackages(List<String> aRulePackages, @Nullable String aRulesDir) {
    // A blank dir falls back to the engine's effective rules directory, as the pickers do.
    String rulesDir = aRulesDir != null && !aRulesDir.isBlank() ? aRulesDir : StudyValidationService.effectiveRulesDir();
    RulePackageManifest manifest = CoreCheckProperties.loadManifest(rulesDir);
    if (manifest == null) {
      return Set.of();
    }
    var roots = new LinkedHashSet<String>();
    for (String shortName : aRulePackages) {
      // The outer loop runs over the selection, so root order follows selection order. Every
      // manifest entry sharing a short name contributes, and names absent from the manifest
      // contribute nothing.
      for (RulePackageManifest.Entry e : manifest.packages()) {
        if (shortName.equals(CoreCheckProperties.shortNameOf(e))) {
          String root = CoreCheckProperties.ctRootFor(e.standard());
          if (root != null) {
            roots.add(root);
          }
        }
      }
    }
    return roots;
  }
}
