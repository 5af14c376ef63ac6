package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.manager.DefineOptions;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalDataTableLibraryRef;
import net.ralsania.datatable.manager.local.LocalDataTableManager;
import net.ralsania.datatable.manager.local.define.DefineGenerationService;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * {@link net.ralsania.datatable.manager.local.LocalDataTableManager} plus the
 * local coreJ check ({@link Feature#CORE_CHECK}) and the Define-XML check
 * ({@link Feature#DEFINE_CHECK}).
 */
public class CoreLocalDataTableManager extends LocalDataTableManager {

  private static final System.Logger LOGGER =
      System.getLogger(CoreLocalDataTableManager.class.getName());

  @Override
  public java.util.Set<Feature> getSupportedFeatures() {
    // Copies into a fresh EnumSet so the set from the superclass is never modified; callers get a
    // read-only view.
    EnumSet<Feature> res = EnumSet.noneOf(Feature.class);
    res.addAll(super.getSupportedFeatures());
    res.add(Feature.CORE_CHECK);
    res.add(Feature.DEFINE_CHECK);
    return java.util.Collections.unmodifiableSet(res);
  }

  public List<Property> getCoreCheckProperties(IDataTableLibraryRef aLibrary)
      throws IOException {
    // The metadata library is optional. The other open libraries (all but the
    // checked one) are offered by name.
    IMetadataLibrary mdl = null;
    // A missing metadata library is not an error here: the failure is only logged, and the
    // properties are built with a null metadata library.
    try {
      mdl = getMetadataLibrary(aLibrary);
    } catch (IOException ex) {
      LOGGER.log(System.Logger.Level.DEBUG,
          "No metadata library available for the coreJ check properties: "
              + ex.getMessage());
    }
    java.net.URI ownUri;
    // Without a library there is no own URI to exclude, so every open library is offered by name.
    if (aLibrary == null) {
      ownUri = null;
    } else {
      String uriStr = aLibrary.getUri();
      // A missing or blank URI fails with an IOException instead of being parsed.
      if (uriStr == null || uriStr.isBlank()) {
        throw new IOException("The selected library has no URI.");
      }
      ownUri = java.net.URI.create(uriStr);
    }
    // Excludes the checked library, drops null or blank names, removes exact duplicates and sorts
    // case-insensitively. For example, names "dm", "AE" and "dm" give "AE", "dm". Duplicate
    // removal is case-sensitive, so "AE" and "ae" would both stay.
    List<String> otherNames = streamOpenLibraries()
        .filter(lib -> ownUri == null || !ownUri.equals(lib.getUri()))
        .map(IDataTableLibrary::getName)
        .filter(n -> n != null && !n.isBlank())
        .distinct()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .toList();
    return CoreCheckProperties.buildFor(mdl, otherNames);
  }

  public List<LabeledOption> getCoreCheckRuleOptions(
      IDataTableLibraryRef aLibrary, Map<Property, String> aCurrentValues)
      throws IOException {
    return CoreEngineRunner.resolveRuleOptionsForPicker(aCurrentValues);
  }

  public List<LabeledOption> getCoreCheckPackageOptions(
      IDataTableLibraryRef aLibrary, Map<Property, String> aCurrentValues) {
    return CoreEngineRunner.resolvePackageOptionsForPicker(aCurrentValues);
  }

  public List<LabeledOption> getCoreCheckMetadataProductOptions(
      IDataTableLibraryRef aLibrary, Map<Property, String> aCurrentValues)
      throws IOException {
    return CoreEngineRunner.resolveMetadataProductOptionsForPicker(aCurrentValues);
  }

  public List<LabeledOption> getCoreCheckCtPackageOptions(
      IDataTableLibraryRef aLibrary, Map<Property, String> aCurrentValues)
      throws IOException {
    return CoreEngineRunner.resolveCtPackageOptionsForPicker(aCurrentValues);
  }

  /**
   * The members of the library that the check runs against, as picker options
   * (name plus label when there is one), sorted case-insensitively by name.
   */
  public List<LabeledOption> getCoreCheckTableOptions(
      IDataTableLibraryRef aLibrary, Map<Property, String> aCurrentValues)
      throws IOException {
    // Name "DM" with label "Demographics" shows as "DM - Demographics"; a blank label shows just
    // "DM". Sorting uses the name, not the displayed text.
    return getLibraryMembers(aLibrary)
        .map(m -> {
          String name = m.getName();
          String label = m.getLabel();
          String display = label == null || label.isBlank()
              ? name
              : name + " - " + label;
          return new LabeledOption(name, display);
        })
        .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER
            .compare(a.value(), b.value()))
        .toList();
  }

  public ValidationReport runCoreCheck(
      IDataTableLibraryRef aLibrary,
      Map<Property, String> aProperties,
      @Nullable ILoadingProgressListener aProgressListener) throws IOException {
    LocalDataTableLibraryRef ref = asLocalRef(aLibrary);
    // Only a different open library, named by the reference-library property,
    // can serve as reference.
    IDataTableLibraryRef referenceRef = resolveReferenceLibrary(aLibrary, aProperties);
    // The read time of the data is taken at the start of the run.
    long dataReadAt = System.currentTimeMillis();
    ValidationReport report = new CoreEngineRunner(this).run(
        aLibrary, referenceRef, aProperties, aProgressListener);
    // The report is attached only after a successful run, carrying the start time rather than the
    // finish time.
    attachRunReport(ref, report, dataReadAt);
    return report;
  }

  /**
   * Attaches the report to the library of the reference, stamped with the
   * start time of the run.
   */
  private void attachRunReport(LocalDataTableLibraryRef aLibrary,
      ValidationReport aReport, long aStartedAt) {
    attachLibraryReport(aLibrary.getLibrary(), aReport, aStartedAt);
  }

  /**
   * Writes the define.xml through the {@link DefineGenerationService}, enriched
   * by a {@code StoreDefineEnrichment}.
   */
  public DefineWriteResult writeDefine(IDataTableLibraryRef aLibrary,
      List<String> aWrittenDatasetNames, Path aOutputDir,
      @Nullable FileInfo aOutputFormat, String aCreationDateTime,
      DefineOptions aOptions) throws IOException {
    return new DefineGenerationService(this, new StoreDefineEnrichment())
        .writeDefine(aLibrary, aWrittenDatasetNames, aOutputDir, aOutputFormat,
            aCreationDateTime, aOptions);
  }

  // -- Define-XML validation ----------------------------------------------

  public boolean supportsDefineCheck(IDataTableLibraryRef aLibrary) {
    // A null library never supports the Define-XML check.
    return aLibrary != null && DefineCheckRunner.isDefineLibrary(aLibrary.getUri());
  }

  public List<Property> getDefineCheckProperties(IDataTableLibraryRef aLibrary)
      throws IOException {
    if (!supportsDefineCheck(aLibrary)) {
      // An unsupported library gets no properties, not an error.
      return List.of();
    }
    return CoreCheckProperties.defineCheckProperties();
  }

  public ValidationReport runDefineCheck(IDataTableLibraryRef aLibrary,
      Map<Property, String> aProperties) throws IOException {
    LocalDataTableLibraryRef ref = asLocalRef(aLibrary);
    Path defineXml = DefineCheckRunner.toLocalPath(aLibrary.getUri());
    // A URI that does not map to a local path is rejected before any family handling.
    if (defineXml == null) {
      throw new IOException(
          "Not a local define.xml library: " + aLibrary.getUri());
    }
    List<String> selectedFamilies = CoreCheckProperties
        .defineRuleFamilies(aProperties);
    // Selected families are matched case-insensitively against the published
    // set, when there is one.
    List<String> families = new ArrayList<>();
    Optional<List<String>> published =
        DefineCheckRunner.publishedFamilies();
    // Each name is trimmed. When no published set exists, every selected name is kept. A match
    // keeps the caller's spelling, not the published one.
    for (String name : selectedFamilies) {
      if (!published.isEmpty() && !published.get().stream()
          .anyMatch(f -> f.equalsIgnoreCase(name.trim()))) {
        // An unknown family is dropped with a warning instead of ending the run.
        LOGGER.log(System.Logger.Level.WARNING,
            "Ignoring unknown Define-XML rule family '" + name + "'.");
        continue;
      }
      families.add(name.trim());
    }
    // An empty selection is passed on as an empty family list. Only a non-empty selection that
    // lost every entry fails. The message lists the published families, or none when there is no
    // published set.
    if (!selectedFamilies.isEmpty() && families.isEmpty()) {
      // ALL selected families are unknown: fail with a clear, actionable
      // message instead of silently running with no family at all.
      throw new IOException("None of the selected Define-XML rule families "
          + selectedFamilies + " is known. Re-open the check dialog and select"
          + " the rule families from the current corpus (it publishes: "
          + String.join(", ", published.orElse(List.of())) + ").");
    }
    String versionOverride = CoreCheckProperties
        .get(aProperties, CoreCheckProperties.DEFINE_VERSION);
    // The read time of the data is taken at the start of the run.
    long dataReadAt = System.currentTimeMillis();
    ValidationReport report = new DefineCheckRunner()
        .run(defineXml, families, versionOverride,
            CoreCheckProperties.defineCtPackages(aProperties));
    attachRunReport(ref, report, dataReadAt);
    return report;
  }

  // -- Metadata cache seeding -------------------------------------------------

  public boolean canSeedMetadataCache() {
    return true;
  }

  public Path getMetadataStoreFile() {
    Path configured = MetadataCacheLocator.configuredStore();
    // A configured store wins over the default.
    return configured != null ? configured : MetadataCacheLocator.defaultStore();
  }

  public SeedOutcome seedMetadataCache(SeedRequest aRequest,
      @Nullable BooleanSupplier aAbortRequested) throws IOException {
    return new MetadataCacheSeedService().seed(aRequest, aAbortRequested);
  }

  /**
   * Resolves the reference library named by the
   * {@link CoreCheckProperties#REFERENCE_LIBRARY} property among the open
   * libraries other than the primary one. Returns {@code null} when no name is
   * set.
   *
   * @throws IOException when the configured value names no such open library
   */
  private @Nullable IDataTableLibraryRef resolveReferenceLibrary(
      IDataTableLibraryRef aPrimary, Map<Property, String> aProperties)
      throws IOException {
    String refName = CoreCheckProperties.get(
        aProperties, CoreCheckProperties.REFERENCE_LIBRARY);
    // A null or blank name means the run has no reference library.
    if (refName == null || refName.isBlank()) {
      return null;
    }
    // The reference must be a different library than the primary one.
    String primaryStr = aPrimary != null ? aPrimary.getUri() : null;
    if (aPrimary != null && (primaryStr == null || primaryStr.isBlank())) {
      throw new IOException("The selected library has no URI.");
    }
    java.net.@Nullable URI primaryUri = primaryStr != null
        ? java.net.URI.create(primaryStr) : null;
    // The name match is exact and case-sensitive. If several other open libraries share the name,
    // the first one in stream order wins.
    IDataTableLibrary match = streamOpenLibraries()
        .filter(lib -> primaryUri == null || !primaryUri.equals(lib.getUri()))
        .filter(lib -> refName.equals(lib.getName()))
        .findFirst()
        .orElse(null);
    if (match == null) {
      throw new IOException(
          "Reference library not found among open libraries: " + refName);
    }
    // The reference is built without metadata.
    return LocalDataTableLibraryRef.builder()
        .manager(this)
        .library(match)
        .metaData(null)
        .build();
  }

}
