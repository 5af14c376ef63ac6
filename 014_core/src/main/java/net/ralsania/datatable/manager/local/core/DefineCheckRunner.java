package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.ralsania.corej.core.metadata.store.StoreFormatException;
import net.ralsania.corej.core.run.DefineStoreBinding;
import net.ralsania.corej.core.run.StudyValidationException;
import net.ralsania.corej.define.conformance.engine.DefineConformanceEngine;
import net.ralsania.corej.define.conformance.engine.DefineConformanceInput;
import net.ralsania.corej.define.conformance.engine.DefineConformanceReport;
import net.ralsania.corej.define.conformance.report.ConformanceFinding;
import net.ralsania.corej.define.conformance.report.ExecutionStatus;
import net.ralsania.corej.define.conformance.report.RuleExecution;
import net.ralsania.corej.define.conformance.rule.DefineFamilySelectionException;
import net.ralsania.corej.define.conformance.rule.DefineRulePackageManifest;
import net.ralsania.corej.define.conformance.rule.RuleRepository;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.jspecify.annotations.Nullable;

/**
 * Runs the embedded Define-XML conformance engine against a {@code define.xml} and converts its
 * report to the shared {@link ValidationReport} model.
 *
 * <p>Controlled terminology and CDISC Library lookups are answered from the metadata store bound
 * through {@link DefineStoreBinding}.
 */
public class DefineCheckRunner {

    private static final System.Logger LOGGER = System.getLogger(DefineCheckRunner.class.getName());

    /**
     * The source is stamped on every finding this class builds, basis warnings and engine findings
     * alike. It is also the run-info source in InternalRunSummary.ofDefine.
     */
    static final String SOURCE = "ralsania.define";
    /**
     * The synthetic rule id behind the controlled-terminology coverage note; a review basis, not a
     * Define-XML conformance rule, so it is emitted with {@link FindingKind#LIBRARY_WARNING}.
     */
    static final String CT_BASIS_RULE_ID = "DEFINE-CT-BASIS";
    /**
     * The synthetic rule id behind the CDISC-Library coverage note, emitted like
     * {@link #CT_BASIS_RULE_ID}.
     */
    static final String LIBRARY_BASIS_RULE_ID = "DEFINE-LIBRARY-BASIS";
    /**
     * The remedy appended when the metadata store was written by a newer build: upgrade this build
     * or re-seed/replace the store.
     */
    static final String STORE_FORMAT_REMEDY_NEWER = " Upgrade the data browser, or re-seed the"
            + " metadata store with \"Refresh everything\" ticked to replace it: in the data"
            + " browser use Tools ▸ Update Metadata Cache…; for a server-side store its operator"
            + " does so.";

    /** The remedy for any other store-format problem; see {@link #STORE_FORMAT_REMEDY_NEWER}. */
    static final String STORE_FORMAT_REMEDY = " Re-seed the metadata store: in the data browser use"
            + " Tools ▸ Update Metadata Cache…; for a server-side store its operator re-seeds it.";

    /**
     * The synthetic domain of the report member holding a {@code define.xml} check's findings, also
     * used as the dataset of its skipped rules.
     */
    static final String DOMAIN = "DEFINE";

    /**
     * Returns {@code true} when {@code aUri} names a local {@code define.xml} document: either a
     * {@code file:} URI or a bare file path whose file name is {@code define.xml}.
     *
     * @param aUri
     *            the registered file URI; may be {@code null}
     *
     * @return {@code true} when the URI is a local {@code define.xml} path
     */
    public static boolean isDefineLibrary(@Nullable String aUri) {

        // Only the spelling is tested. The file need not exist, and a path named define.xml in any
        // letter case qualifies.
        return toLocalPath(aUri) != null;
    }

    /**
     * Resolves {@code aUriOrPath} to a local file path, accepting either a {@code file:} URI or a
     * bare local path spelling. A URI with any other scheme is not local and yields {@code null},
     * as does a {@code file:} URI that cannot be turned into a local path.
     *
     * @param aUriOrPath
     *            a {@code file:} URI or a bare local path, in any case; may be {@code null}
     *
     * @return the local path, or {@code null} when {@code aUriOrPath} is not a local file spelling
     */
    public static @Nullable Path toLocalPathOrNull(@Nullable String aUriOrPath) {

        if(aUriOrPath == null || aUriOrPath.isBlank()) {
            return null;
        }
        try {
            // A Windows spelling with backslashes, such as C:\data\define.xml, is not a legal URI
            // and lands in the IllegalArgumentException branch below. C:/data/define.xml parses
            // with the one-letter scheme C.
            URI uri = URI.create(aUriOrPath);
            String scheme = uri.getScheme();
            // No scheme, a Windows drive letter, or a bare local path: read it as a local path.
            if(scheme == null || scheme.isEmpty() || scheme.length() == 1) {
                return Path.of(aUriOrPath);
            }
            if("file".equalsIgnoreCase(scheme)) {
                try {
                    // Path.of(URI) rejects a file URI it cannot map onto the default file system,
                    // for example one with a query or fragment. Such a spelling is treated as not
                    // local.
                    return Path.of(uri);
                } catch(RuntimeException ex) {
                    return null; // not resolvable to a path on this machine
                }
            }
            return null; // any other scheme: not local
        } catch(IllegalArgumentException ex) {
            // URI.create rejected the spelling (raw whitespace, stray %, ...): accept it as a bare
            // path when the file system can take it.
            try {
                // Path.of still throws InvalidPathException for characters the platform forbids.
                // That is a RuntimeException, so the result is null.
                return Path.of(aUriOrPath);
            } catch(RuntimeException ex2) {
                return null;
            }
        }
    }

    /**
     * Resolves {@code aUri} to a local {@code define.xml} path, accepting either a {@code file:} URI
     * or a bare local path spelling.
     *
     * @param aUri
     *            a {@code file:} URI or a bare local path, in any case; may be {@code null}
     *
     * @return the path, or {@code null} when {@code aUri} is not a local {@code define.xml} (a
     *         non-local URI, a file not named {@code define.xml}, or an unparseable spelling)
     */
    public static @Nullable Path toLocalPath(@Nullable String aUri) {

        Path path = toLocalPathOrNull(aUri);
        if(path == null) {
            return null;
        }
        Path fileName = path.getFileName();
        // Locale.ROOT keeps the lower-casing independent of the default locale, so DEFINE.XML
        // matches everywhere. getFileName is null for a root path such as /, which is never a
        // define.xml.
        return fileName != null && "define.xml".equals(fileName.toString().toLowerCase(Locale.ROOT))
                ? path : null;
    }

    /**
     * Runs the Define-XML conformance engine against {@code aDefineXml} over every Define-XML family
     * the installed corpus publishes. See {@link #run(Path, List, String)} to check a chosen subset
     * of families.
     *
     * @param aDefineXml
     *            the local {@code define.xml} to check
     *
     * @return the execution report, in the shared report-model shape
     *
     * @throws IOException
     *             when the store cannot be bound, the rules cannot be loaded or validation fails
     */
    public ValidationReport run(Path aDefineXml) throws IOException {

        return run(aDefineXml, List.of(), null);
    }

    /**
     * Runs the Define-XML conformance engine against {@code aDefineXml} restricted to
     * {@code aFamilies}.
     *
     * @param aDefineXml
     *            the local {@code define.xml} to check
     * @param aFamilies
     *            the families to run; empty means every family the installed corpus publishes
     * @param aVersionOverride
     *            force the engine to run this one manifest version; {@code null} or blank defers to
     *            the version the engine derives
     *
     * @return the execution report, in the shared report-model shape
     *
     * @throws IOException
     *             when a family is not published, the store cannot be bound, the rules cannot be
     *             loaded or validation fails
     */
    public ValidationReport run(Path aDefineXml, List<String> aFamilies,
            @Nullable String aVersionOverride) throws IOException {

        return run(aDefineXml, aFamilies, aVersionOverride, List.of());
    }

    /**
     * The full entry behind the other {@link #run(Path, List, String) run} forms: additionally passes
     * the user-loaded controlled-terminology ids in {@code aUserCtIds} to the store binding.
     *
     * @param aDefineXml
     *            the local {@code define.xml} to check
     * @param aFamilies
     *            the families to run; empty means every family the corpus publishes
     * @param aVersionOverride
     *            force one manifest version; {@code null} or blank defers to the derived version
     * @param aUserCtIds
     *            the user-loaded CT ids to bind
     *
     * @return the execution report, in the shared report-model shape
     *
     * @throws IOException
     *             when a family is not published, the store cannot be bound, the rules cannot be
     *             loaded or validation fails
     */
    public ValidationReport run(Path aDefineXml, List<String> aFamilies,
            @Nullable String aVersionOverride, List<String> aUserCtIds) throws IOException {

        // A null family list is tolerated and behaves as empty, meaning every published family.
        List<String> families = aFamilies == null ? List.of() : aFamilies;
        // A blank override counts as none and is neither logged nor passed to the engine.
        boolean hasVersionOverride = aVersionOverride != null && !aVersionOverride.isBlank();
        // Name the run up front; the engine selects the packages from the manifest.
        LOGGER.log(System.Logger.Level.INFO, "Running Define-XML conformance check on " + aDefineXml
                + " for " + (families.isEmpty() ? "every published family"
                        : "families " + families)
                + (hasVersionOverride ? " (version override " + aVersionOverride + ")" : "")
                + "; the engine selects the packages and logs the families it ran.");
        DefineStoreBinding binding;
        try {
            // One store binding serves both the CT provider and the Library provider.
            binding = DefineStoreBinding.resolve(aDefineXml, aUserCtIds,
                    CoreEngineRunner.resolveMetadataStoreFile());
        } catch(StudyValidationException ex) {
            // Bind failures surface as IOException. The message gains a re-seed or upgrade remedy
            // when the store format is the cause.
            throw new IOException(withStoreRemedy(ex), ex);
        }
        DefineConformanceReport report;
        // try-with-resources closes the binding whether validation returns or throws. Every catch
        // below runs after the close.
        try(binding) {
            LOGGER.log(System.Logger.Level.INFO, binding.basis());
            DefineConformanceInput.Builder input = DefineConformanceInput.builder(aDefineXml)
                    .ctProvider(binding.ctProvider().orElse(null))
                    .libraryProvider(binding.libraryProvider().orElse(null));
            if(families.isEmpty()) {
                input.everyPublishedFamily();
            } else {
                input.families(families);
            }
            // When neither the environment variable nor the system property resolves, no rules
            // directory is set on the input.
            resolveRulesDir().ifPresent(input::rulesDir);
            if(hasVersionOverride) {
                input.versionOverride(aVersionOverride);
            }
            report = new DefineConformanceEngine().validate(input.build());
            // This is logged only after validate returns, so a failed run never logs the library
            // basis.
            LOGGER.log(System.Logger.Level.INFO, binding.libraryBasis());
        } catch(DefineFamilySelectionException ex) {
            // Catch order matters: the family error and the rule-loading errors are caught ahead
            // of RuntimeException so each keeps its own message. Anything else is wrapped as a
            // generic validation failure.
            throw new IOException(ex.getMessage(), ex); // an asked-for family is not published
        } catch(IllegalStateException | UncheckedIOException ex) {
            throw new IOException("Define-conformance rules could not be loaded: " + ex.getMessage()
                    + " Point the COREJ_DEFINE_RULES_DIR"
                    + " environment variable (or the -Dcorej.define.rules.dir"
                    + " system property) at the packaged rules directory (the one"
                    + " holding packages.json).", ex);
        } catch(RuntimeException ex) {
            throw new IOException("Define-XML conformance validation failed: "
                    + ex.getMessage(), ex);
        }
        // Conversion runs outside the try, so a runtime exception thrown while building the report
        // is not wrapped in IOException.
        return toValidationReport(aDefineXml, report, binding.basis(), binding.libraryBasis(),
                binding.missedProducts());
    }

    /**
     * Renders a {@link StudyValidationException} of the store binding: when the cause is a
     * {@link StoreFormatException}, its {@linkplain #storeFormatRemedy remedy} is appended to the
     * exception's message. Any other failure renders as its bare message, or its class name when it
     * has none.
     *
     * @param aFailure
     *            the bind failure to render
     *
     * @return the message, remedy-bearing when the cause is a store-format error
     */
    static String withStoreRemedy(StudyValidationException aFailure) {

        String message = aFailure.getMessage() != null ? aFailure.getMessage()
                : aFailure.getClass().getSimpleName();
        // Only the direct cause is inspected. A StoreFormatException nested deeper leaves the
        // message without a remedy.
        return aFailure.getCause() instanceof StoreFormatException problem
                ? message + storeFormatRemedy(problem) : message;
    }

    /**
     * The remedy sentence for a {@link StoreFormatException}, depending on whether a newer build
     * wrote the store.
     *
     * @param aProblem
     *            the format error
     *
     * @return the remedy sentence, leading space included for appending to the failure line
     */
    static String storeFormatRemedy(StoreFormatException aProblem) {

        return aProblem.writtenByNewerBuild() ? STORE_FORMAT_REMEDY_NEWER : STORE_FORMAT_REMEDY;
    }

    /**
     * Resolves the Define-XML rules directory via {@link RuleRepository} from the
     * {@code COREJ_DEFINE_RULES_DIR} environment variable and the {@code corej.define.rules.dir}
     * system property.
     *
     * @return the rules directory, or empty when none is resolved
     */
    private static Optional<Path> resolveRulesDir() {

        // How the variable and the property rank against each other is left to
        // RuleRepository.resolveRulesDir.
        return RuleRepository.resolveRulesDir(null,
                System.getenv("COREJ_DEFINE_RULES_DIR"),
                System.getProperty("corej.define.rules.dir"));
    }

    /**
     * The Define-XML families the installed corpus publishes, read from its manifest with no engine
     * run.
     *
     * @return the manifest families, or empty when no rules directory is resolved or the corpus
     *         cannot be read
     */
    public static Optional<List<String>> publishedFamilies() {

        try {
            // No rules directory gives empty without a warning; only a read failure is logged.
            // Empty also differs from a present but empty family list.
            Optional<Path> dir = resolveRulesDir();
            return dir.isPresent()
                    ? Optional.of(DefineRulePackageManifest.load(dir.get()).families())
                    : Optional.empty();
        } catch(IOException | IllegalStateException | UncheckedIOException ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "The installed Define-XML corpus could not be read: " + ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The Define→{@link ValidationReport} conversion: a single {@link ValidationReportMember} on the
     * synthetic {@value #DOMAIN} domain, the {@linkplain InternalRunSummary#ofDefine run summary},
     * skipped rules out of the execution log, and {@code LIBRARY_WARNING} basis findings when rules
     * were skipped for missing controlled terminology or CDISC Library coverage. Entries follow the
     * engine's rule order, findings the engine's finding order.
     *
     * @param aDefineXml
     *            the checked {@code define.xml}
     * @param aReport
     *            the engine's report
     * @param aCtBasis
     *            the CT source description
     * @param aLibraryBasis
     *            the Library coverage description
     * @param aMissedProducts
     *            the products the store fetch missed; when non-empty the library basis warning is
     *            emitted even without skipped rules
     *
     * @return the unified report
     */
    static ValidationReport toValidationReport(Path aDefineXml, DefineConformanceReport aReport,
            String aCtBasis, String aLibraryBasis, List<String> aMissedProducts) {

        // Capacity covers every engine finding plus the at most two basis warnings, which always
        // precede the engine findings.
        List<ValidationFinding> findings = new ArrayList<>(aReport.findings().size() + 2);
        // The basis warnings are review notes, not violations.
        long ctSkipped = aReport.executions().stream()
                .filter(e -> e.getStatus() == ExecutionStatus.SKIPPED_MISSING_CT).count();
        if(ctSkipped > 0) {
                        findings.add(basisWarning(CT_BASIS_RULE_ID, ctSkipped
                                        + " Define-XML rule(s) needing controlled terminology were "
                                        + "skipped. " + aCtBasis));
        }
        long librarySkipped = aReport.executions().stream()
                .filter(e -> e.getStatus() == ExecutionStatus.SKIPPED_MISSING_LIBRARY).count();
        // Missed products alone still raise the library warning, and the message is then just the
        // basis line. With 3 library skips it reads "3 Define-XML rule(s) needing the CDISC
        // Library were skipped. " followed by the basis.
        if(librarySkipped > 0 || !aMissedProducts.isEmpty()) {
            findings.add(basisWarning(LIBRARY_BASIS_RULE_ID,
                    (librarySkipped > 0 ? librarySkipped
                            + " Define-XML rule(s) needing the CDISC Library were "
                            + "skipped. " : "")
                            + aLibraryBasis));
        }
        for(var f : aReport.findings()) {
            findings.add(toFinding(f));
        }

        Path fileName = aDefineXml.getFileName();
        // A path with no file name, such as a root, falls back to its full string.
        String memberFile = fileName != null ? fileName.toString() : aDefineXml.toString();
        ValidationReportMember member = ValidationReportMember.builder()
                .domain(DefineCheckRunner.DOMAIN).fileName(memberFile).findings(findings).build();

        List<SkippedRuleEntry> skipped = new ArrayList<>();
        for(RuleExecution exec : aReport.executions()) {
            // Every status other than EXECUTED, including NOT_APPLICABLE_VERSION, is listed as a
            // skipped rule against the DEFINE dataset.
            if(exec.getStatus() != ExecutionStatus.EXECUTED) {
                skipped.add(SkippedRuleEntry.builder().coreId(exec.getRuleId())
                        .dataset(DefineCheckRunner.DOMAIN)
                        .reason(skipReason(exec.getStatus())).build());
            }
        }

        return ValidationReport.builder()
                .members(java.util.List.<ValidationReportMember>of(member)).skippedRules(skipped)
                .summary(InternalRunSummary.ofDefine(aReport, memberFile, aCtBasis, aLibraryBasis))
                .build();
    }

    /**
     * A basis-information warning: a review note rather than a violation, carrying {@link #SOURCE}
     * as its source.
     *
     * @param aRuleId
     *            the synthetic basis rule id ({@link #CT_BASIS_RULE_ID} / {@link #LIBRARY_BASIS_RULE_ID})
     * @param aMessage
     *            the basis line
     *
     * @return a {@link Severity#WARNING} {@link FindingKind#LIBRARY_WARNING} finding
     */
    private static ValidationFinding basisWarning(String aRuleId, String aMessage) {

        return ValidationFinding.builder().source(SOURCE).ruleId(aRuleId)
                .kind(FindingKind.LIBRARY_WARNING).severity(Severity.WARNING).message(aMessage)
                .variableNames(List.of()).build();
    }

    /**
     * Converts one engine finding to a {@link ValidationFinding}; the non-blank element and
     * attribute become its variable names.
     */
    static ValidationFinding toFinding(ConformanceFinding aFinding) {

        // Element comes before attribute, so the list holds at most two names in that order. It is
        // empty when both are null or blank.
        List<String> variables = new ArrayList<>(2);
        if(aFinding.getElement() != null && !aFinding.getElement().isBlank()) {
            variables.add(aFinding.getElement());
        }
        if(aFinding.getAttribute() != null && !aFinding.getAttribute().isBlank()) {
            variables.add(aFinding.getAttribute());
        }
        return ValidationFinding.builder().source(SOURCE).ruleId(aFinding.getRuleId())
                .kind(FindingKind.RULE_VIOLATION).severity(toSeverity(aFinding.getSeverity()))
                .message(buildMessage(aFinding)).variableNames(variables).build();
    }

    /**
     * The finding message with its document location appended: {@code message [/xpath] (line N,
     * column M)}, each part omitted whenever the engine recorded none.
     */
    static String buildMessage(ConformanceFinding aFinding) {

        // The engine message must be non-null, since new StringBuilder(null) throws. For example,
        // message "Missing OID", xpath /ODM/Study, line 12 and column 5 give "Missing OID
        // [/ODM/Study] (line 12, column 5)". A column without a line is dropped.
        StringBuilder sb = new StringBuilder(aFinding.getMessage());
        if(aFinding.getXpath() != null && !aFinding.getXpath().isBlank()) {
            sb.append(" [").append(aFinding.getXpath()).append(']');
        }
        if(aFinding.getLine() != null) {
            sb.append(" (line ").append(aFinding.getLine());
            if(aFinding.getColumn() != null) {
                sb.append(", column ").append(aFinding.getColumn());
            }
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Collapses the engine's severity vocabulary onto the shared {@link Severity}:
     * {@code REJECT} and {@code ERROR} become {@link Severity#ERROR}, {@code WARNING} stays
     * {@link Severity#WARNING}. A new engine severity makes this switch fail to compile.
     */
    static Severity toSeverity(net.ralsania.corej.define.conformance.report.Severity aSeverity) {

        return switch(aSeverity) {
            // There is no default branch, so a null severity throws NullPointerException.
            case REJECT, ERROR -> Severity.ERROR;
            case WARNING -> Severity.WARNING;
        };
    }

    /**
     * The human reason recorded for a rule's execution status.
     */
    static String skipReason(ExecutionStatus aStatus) {

        // EXECUTED is covered only to keep the switch exhaustive; toValidationReport never asks
        // for its reason.
        return switch(aStatus) {
            case EXECUTED -> "Executed";
            case SKIPPED_MISSING_CT ->
                "Skipped — no controlled terminology bound for this rule (no metadata store,"
                        + " no CT package named, or a package the store cannot serve)";
            case SKIPPED_MISSING_LIBRARY ->
                "Skipped — no metadata store to answer the CDISC Library lookups from";
            case SKIPPED_MISSING_FOLDER -> "Skipped — no submission folder available";
            case NOT_APPLICABLE_VERSION ->
                "Not applicable to the document's Define-XML version";
        };
    }

}
