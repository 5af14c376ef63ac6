package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.ralsania.cdisc.define.Alias;
import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListItem;
import net.ralsania.cdisc.define.CodeListRef;
import net.ralsania.cdisc.define.Description;
import net.ralsania.cdisc.define.EnumeratedItem;
import net.ralsania.cdisc.define.ItemDef;
import net.ralsania.cdisc.define.ItemGroupDef;
import net.ralsania.cdisc.define.ItemRef;
import net.ralsania.cdisc.define.Standard;
import net.ralsania.cdisc.define.Standards;
import net.ralsania.cdisc.define.TranslatedText;
import net.ralsania.cdisc.define.ValueListDef;
import net.ralsania.corej.core.exec.DatasetResolver;
import net.ralsania.corej.core.exec.MetadataProvider;
import net.ralsania.corej.core.metadata.CdiscDomainResolver;
import net.ralsania.corej.core.metadata.MetadataProductKeys;
import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.Presence;
import net.ralsania.corej.core.metadata.store.StoreFormatException;
import net.ralsania.corej.core.metadata.store.StoreMetadataProviderFactory;
import net.ralsania.corej.core.metadata.store.StoredClass;
import net.ralsania.corej.core.metadata.store.StoredCodelist;
import net.ralsania.corej.core.metadata.store.StoredCtPackage;
import net.ralsania.corej.core.metadata.store.StoredDataStructure;
import net.ralsania.corej.core.metadata.store.StoredDataset;
import net.ralsania.corej.core.metadata.store.StoredProduct;
import net.ralsania.corej.core.metadata.store.StoredTerm;
import net.ralsania.corej.core.metadata.store.StoredVariable;
import net.ralsania.corej.core.metadata.store.StoredVariableSet;
import net.ralsania.corej.core.run.CtSelection;
import net.ralsania.corej.core.run.TrialSummaryCt;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.DefineOptions;
import net.ralsania.datatable.manager.local.define.DefineEnrichment;
import net.ralsania.datatable.manager.local.define.DefineTodo;

import org.jspecify.annotations.Nullable;

/**
 * Enriches a define.xml from the metadata store: binds datasets to the selected implementation guide
 * ({@code def:StandardOID}, or {@code def:IsNonStandard} for datasets and variables it does not define), declares the guide
 * and the selected CT packages as {@code def:Standard}s, and gives codelists matched to CT their NCI codes as
 * {@code nci:ExtCodeID} aliases.
 *
 * <p>The implementation guide comes from the options or, failing them, from the Trial Summary; the CT packages from a
 * {@link CtSelection} over the options and the Trial Summary. Codelists are matched to CT through the implementation guide's
 * variable definitions. Whatever cannot be bound becomes a message or a {@link DefineTodo}; the define.xml is written
 * regardless.
 */
public final class StoreDefineEnrichment implements DefineEnrichment {
    /** The context under which a codelist / codelist item carries its NCI code. */
    public static final String NCI_CONTEXT = "nci:ExtCodeID";

    /** Definition order of enumerated values: case-insensitive, ties broken naturally. */
    private static final Comparator<String> VALUE_ORDER =
            String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.<String>naturalOrder());

    /** The most observed values a restricted codelist is built from. */
    private static final int OBSERVED_CAP = 1_000;

    private static final System.Logger LOGGER = System.getLogger(StoreDefineEnrichment.class.getName());

    private static final String SEED_HINT = " (seed it via Tools ▸ Update Metadata Cache…)";

    private static final String FROM_TS = "from the Trial Summary";

    /** The remedy appended to document-level findings. */
    private static final String REGENERATE =
            "add them by hand, or write the define.xml again once the metadata store holds what was named";

    private final Supplier<@Nullable Path> storeLocator;
    private final StoreOpener opener;

    /** The ADaMIG structure each ADaM class name stands for. */
    private static final Map<String, String> ADAM_CLASS_ALIASES = Map.of(
        "ADSL", "SUBJECT LEVEL ANALYSIS DATASET",
        "BDS", "BASIC DATA STRUCTURE",
        "OCCDS", "OCCURRENCE DATA STRUCTURE",
        "ADAE", "OCCURRENCE DATA STRUCTURE");

    /** The structures ADaMIG names. A dataset filed under any of them belongs to the guide. */
    private static final Set<String> ADAMIG_STRUCTURES = Set.of(
        "SUBJECT LEVEL ANALYSIS DATASET",
        "BASIC DATA STRUCTURE",
        "OCCURRENCE DATA STRUCTURE",
        "ADAM OTHER");

    public StoreDefineEnrichment() {
        this(CoreEngineRunner::resolveMetadataStoreFile);
    }

    StoreDefineEnrichment(Supplier<@Nullable Path> aStoreLocator) {
        this(aStoreLocator, MetadataStore::open);
    }

    StoreDefineEnrichment(Supplier<@Nullable Path> aStoreLocator, StoreOpener aOpener) {
        storeLocator = aStoreLocator;
        opener = aOpener;
    }

    /**
     * The ADaMIG structure an implementation-guide class denotes, or {@code null} when the class is not one.
     *
     * <p>{@code ADSL}, {@code BDS}, {@code OCCDS} and {@code ADAE} are read as the structures they stand for.
     */
    static @Nullable String adamigStructure(@Nullable String aClass) {
        if (aClass == null || aClass.isBlank()) {
            return null;
        }
        String upper = aClass.trim().toUpperCase(Locale.ROOT);
        // For example, " bds " gives "BASIC DATA STRUCTURE", and "ADaM Other" gives "ADAM OTHER";
        // a class that is neither an alias nor a structure gives null.
        String token = ADAM_CLASS_ALIASES.getOrDefault(upper, upper);
        return ADAMIG_STRUCTURES.contains(token) ? token : null;
    }

    @Override
    public Result enrich(Model aModel) throws IOException {
        TrialSummaryReading ts = new TrialSummaryReading(aModel.trialSummary());
        Path file = storeLocator.get();
        // With no standard named, the pass runs only when a store is located and the Trial Summary
        // states a guide. With a standard named, the short-circuit skips ts.ig() here, so guide
        // findings are read later into the result's messages. Without one, they are read here,
        // before reportTo, and go to the log; ig() caches them and never repeats them.
        if (!aModel.options().namesAStandard() && (file == null || ts.ig().productKey() == null)) {
            return Result.NONE;
        }
        // Reached only when a standard is named, since the unnamed case without a store has
        // already returned NONE.
        if (file == null) {
            return storeTodo("No metadata store is configured or seeded: the define.xml carries no NCI codes and no def:Standards"
                    + SEED_HINT + " — " + REGENERATE);
        }
        MetadataStore store;
        try {
            store = opener.open(file);
        } catch (StoreFormatException ex) {
            return unusableStore(aModel, "The metadata store was not used: " + ex.describe() + "."
                    + DefineCheckRunner.storeFormatRemedy(ex)
                    + " The define.xml carries no NCI codes and no def:Standards");
        } catch (IOException ex) {
            return unusableStore(aModel, "The metadata store at " + file + " cannot be opened (" + ex.getMessage()
                    + "): the define.xml carries no NCI codes and no def:Standards");
        }
        // The store is closed once the pass returns or throws, so nothing from it may be kept past
        // run().
        try (store) {
            return new Pass(store, aModel, ts).run();
        }
    }

    /** A store that cannot be used: a to-do when a standard was named, otherwise only a logged warning. */
    private static Result unusableStore(Model aModel, String aCause) {
        if (!aModel.options().namesAStandard()) {
            LOGGER.log(System.Logger.Level.WARNING, aCause + ": nothing is taken from the Trial Summary for the define.xml.");
            return Result.NONE;
        }
        return storeTodo(aCause + " — " + REGENERATE);
    }

    /** A result carrying nothing but one document-level to-do. */
    private static Result storeTodo(String aText) {
        // The result declares no standards and carries no messages, only this to-do.
        return new Result(null, List.of(), List.of(DefineTodo.document(aText)));
    }

    @FunctionalInterface
    interface StoreOpener {
        MetadataStore open(Path aPath) throws IOException;
    }

    /** One dataset defined by the IG/ADaMIG: its variables as the store holds them. */
    private record IgDataset(String name, List<StoredVariable> variables) {
        @Nullable StoredVariable variable(String aName) {
            for (StoredVariable v : variables) {
                // The first variable matching case-insensitively wins; nameless variables never
                // match.
                if (v.name() != null && v.name().equalsIgnoreCase(aName)) {
                    return v;
                }
            }
            return null;
        }
    }

    /** What the selected implementation guide defines: its datasets as the store holds them, indexed by name and by class. */
    private static final class IgProduct {
        private final Map<String, IgDataset> byName = new LinkedHashMap<>();
        private final Map<String, IgDataset> byClass = new LinkedHashMap<>();

        IgProduct(StoredProduct aProduct) {
            // Registration order decides duplicates because register uses putIfAbsent: class
            // datasets first, then product datasets, then data structures.
            for (StoredClass cls : aProduct.classes()) {
                for (StoredDataset ds : cls.datasets()) {
                    register(ds.name(), ds.variables(), null);
                }
            }
            for (StoredDataset ds : aProduct.datasets()) {
                register(ds.name(), ds.variables(), null);
            }
            for (StoredDataStructure st : aProduct.dataStructures()) {
                List<StoredVariable> vars = new ArrayList<>();
                for (StoredVariableSet set : st.variableSets()) {
                    vars.addAll(set.variables());
                }
                register(st.name(), vars, st.className());
            }
        }

        private void register(@Nullable String aName, List<StoredVariable> aVariables, @Nullable String aClassName) {
            if (aName == null || aName.isBlank()) {
                return;
            }
            IgDataset ds = new IgDataset(aName, aVariables);
            // Keys are upper-cased here, and find upper-cases before looking up, so matching by
            // name is case-insensitive.
            byName.putIfAbsent(aName.toUpperCase(Locale.ROOT), ds);
            String key = classKey(aClassName);
            if (key != null) {
                byClass.putIfAbsent(key, ds);
            }
        }

        /** The IG dataset a file is bound to, or {@code null} when the guide defines none for it. */
        @Nullable IgDataset find(ItemGroupDef aDataset, @Nullable IDataTable aHead) {
            // A null name becomes "", which never matches because blank names are never
            // registered.
            String name = aDataset.getName() == null ? "" : aDataset.getName().toUpperCase(Locale.ROOT);
            IgDataset ds = byName.get(name);
            if (ds != null) {
                return ds;
            }
            // Tried only after an exact name misses. For example, SUPPAE binds to SUPPQUAL when
            // the guide has no SUPPAE, ahead of the domain and class lookups.
            if (name.startsWith("SUPP") && byName.containsKey("SUPPQUAL")) {
                return byName.get("SUPPQUAL");
            }
            if (aDataset.getDomain() != null && !aDataset.getDomain().isBlank()) {
                ds = byName.get(aDataset.getDomain().toUpperCase(Locale.ROOT));
                if (ds != null) {
                    return ds;
                }
            }
            if (aHead != null) {
                // The head-based domain is tried only after the dataset's stated domain misses.
                ds = byName.get(CdiscDomainResolver.cdiscDomainOf(aHead).toUpperCase(Locale.ROOT));
                if (ds != null) {
                    return ds;
                }
            }
            // The class is the last resort, and only data structures register a class key.
            String key = classKey(aDataset.getEffectiveClassName());
            return key == null ? null : byClass.get(key);
        }

        private static @Nullable String classKey(@Nullable String aClass) {
            if (aClass == null || aClass.isBlank()) {
                return null;
            }
            String token = adamigStructure(aClass);
            // ADaM aliases are folded so a dataset of class "ADSL" finds a structure filed under
            // "SUBJECT LEVEL ANALYSIS DATASET"; other classes are only trimmed and upper-cased.
            return token != null ? token : aClass.trim().toUpperCase(Locale.ROOT);
        }
    }

    /** A codelist of a selected CT package, with the codes of its terms by submission value. */
    private static final class CtCodelist {
        private final String packageId;
        private final @Nullable String standardOid;
        private final String submissionValue;
        private final String conceptId;
        private final boolean extensible;
        private final Map<String, String> termCodes = new HashMap<>();
        /** Term submission values folded to upper case, to recognise a variant that differs by case only. */
        private final Map<String, String> termsFolded = new HashMap<>();

        CtCodelist(String aPackageId, @Nullable String aStandardOid, StoredCodelist aCodelist,
                String aSubmissionValue, String aConceptId) {
            packageId = aPackageId;
            standardOid = aStandardOid;
            submissionValue = aSubmissionValue;
            conceptId = aConceptId;
            extensible = Boolean.TRUE.equals(aCodelist.extensible());
            for (StoredTerm term : aCodelist.terms()) {
                if (term.submissionValue() != null && term.conceptId() != null) {
                    // The first term with a given submission value keeps its code. Terms without a
                    // submission value or concept id are skipped, so their values read as not
                    // terms.
                    termCodes.putIfAbsent(term.submissionValue(), term.conceptId());
                    termsFolded.putIfAbsent(term.submissionValue().toUpperCase(Locale.ROOT), term.submissionValue());
                }
            }
        }

        /** The codelist as it is named, for messages. */
        String describe() {
            return submissionValue + " (" + conceptId + ", " + packageId + ")";
        }

        /** How many of {@code aValues} are a term of this codelist, exactly spelled. */
        long coverage(Collection<String> aValues) {
            long n = 0;
            for (String v : aValues) {
                if (termCodes.containsKey(v)) {
                    n++;
                }
            }
            return n;
        }
    }

    /** The CT reading of one value of a CT codelist: its code, if any, and whether it extends the codelist. */
    private record TermVerdict(@Nullable String conceptId, boolean extended, @Nullable String message) {}

    /** The Trial Summary, read once: both the IG and the CT are taken from it. */
    private static final class TrialSummaryReading {
        private final DefineEnrichment.TrialSummarySource source;
        private boolean loaded;
        private @Nullable IDataTable table;
        private TrialSummaryIg.@Nullable Stated ig;
        /** Where findings go; until set, they are logged. */
        private @Nullable List<String> messages;

        TrialSummaryReading(DefineEnrichment.TrialSummarySource aSource) {
            source = aSource;
        }

        /** From here on the findings go to the given messages instead of the log. */
        void reportTo(List<String> aMessages) {
            messages = aMessages;
        }

        private void report(String aText) {
            if (messages != null) {
                // Messages get a closing full stop; log entries do not.
                messages.add(aText + ".");
            } else {
                LOGGER.log(System.Logger.Level.WARNING, aText);
            }
        }

        /** The TS table, or {@code null} when it is absent or cannot be read. */
        @Nullable IDataTable table() {
            // loaded is set before reading, so a failed read is reported once and never retried;
            // table stays null.
            if (!loaded) {
                loaded = true;
                try {
                    table = source.read();
                } catch (IOException | RuntimeException ex) {
                    report("The Trial Summary (TS) cannot be read (" + ex.getMessage() + "): nothing is taken from it");
                }
            }
            return table;
        }

        /** The IG the TS states, read once; its problems are reported. */
        TrialSummaryIg.Stated ig() {
            // Stated.NONE is cached like any result, so a guide that is absent or unreadable is
            // not looked for again.
            TrialSummaryIg.Stated stated = ig;
            if (stated == null) {
                stated = readIg();
                for (String problem : stated.problems()) {
                    report(problem);
                }
                ig = stated;
            }
            return stated;
        }

        private TrialSummaryIg.Stated readIg() {
            IDataTable t = table();
            if (t == null) {
                return TrialSummaryIg.Stated.NONE;
            }
            try {
                return TrialSummaryIg.read(t);
            } catch (RuntimeException ex) {
                report("The Trial Summary (TS) cannot be read for its implementation guide (" + ex.getMessage()
                        + "): no implementation guide is taken from it");
                return TrialSummaryIg.Stated.NONE;
            }
        }

        /** The CT the TS carries for {@code aRoot}. */
        CtSelection.TrialSummaryEvidence ct(String aRoot) {
            IDataTable t = table();
            if (t == null) {
                return CtSelection.TrialSummaryEvidence.EMPTY;
            }
            try {
                return TrialSummaryCt.read(t, aRoot);
            } catch (RuntimeException ex) {
                report("The Trial Summary (TS) cannot be read for its CT (" + ex.getMessage()
                        + "): no CT package is taken from it");
                return CtSelection.TrialSummaryEvidence.EMPTY;
            }
        }
    }

    private static final class Pass {
        private final MetadataStore store;
        private final DefineEnrichment.Model model;
        private final List<String> messages = new ArrayList<>();
        private final List<DefineTodo> todos = new ArrayList<>();
        /** The run options the Model carries — ig-version and the CT selection. */
        private final DefineOptions options;
        /** The Trial Summary, read at most once. */
        private final TrialSummaryReading ts;
        private final Map<String, Standard> standards = new LinkedHashMap<>();
        private final Map<String, CtCodelist> ctBySubmissionValue = new HashMap<>();
        private final List<String> ctPackagesUsed = new ArrayList<>();
        /** True when the selected CT packages came from the Trial Summary. */
        private boolean ctFromTs;
        private @Nullable IgProduct ig;
        private @Nullable String igKey;
        private @Nullable String igOid;
        private @Nullable String igName;
        private boolean adamIg;
        /** The store's model, walked to say which variables of a guide dataset are standard. */
        private @Nullable MetadataProvider modelWalk;
        /** The head of each dataset, read once per dataset. */
        private final Map<String, @Nullable IDataTable> heads = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private int matched;
        private int nonStandard;
        /** True when the TS offered an IG that defines none of the written datasets and no standard was named. */
        private boolean tsIgDeclined;

        Pass(MetadataStore aStore, DefineEnrichment.Model aModel, TrialSummaryReading aTs) {
            store = aStore;
            model = aModel;
            options = aModel.options();
            ts = aTs;
            // From here on, Trial Summary findings land in this pass's messages.
            ts.reportTo(messages);
        }

        /** A document-level to-do with the remedy appended. */
        private void documentTodo(String aText) {
            todos.add(DefineTodo.document(aText + " — " + REGENERATE));
        }

        Result run() throws IOException {
            try {
                // Only UncheckedIOException is absorbed here; a checked IOException from reading
                // heads or observed values still leaves enrich().
                enrich();
            } catch (UncheckedIOException ex) {
                // Best effort: what was already put into the model stands.
                documentTodo("Reading the metadata store or a data source failed (" + ex.getMessage()
                        + "): the define.xml is written without the rest of the enrichment");
            }
            // A declined TS guide leaves the define.xml untouched.
            if (tsIgDeclined) {
                return Result.NONE;
            }
            Standards declared = standards.isEmpty()
                    ? null
                    : Standards.builder().standards(List.copyOf(standards.values())).build();
            return new Result(declared, messages, todos);
        }

        private void enrich() throws IOException {
            // bindIg must run first: trialSummaryCtRoot reads ig and igKey, so without a guide the
            // Trial Summary is never consulted for CT.
            bindIg();
            if (tsIgDeclined) {
                return;
            }
            bindCt();
            if (ig != null) {
                datasets();
                if (!ctBySubmissionValue.isEmpty()) {
                    codelists();
                    ctRequired();
                }
            } else if (!ctBySubmissionValue.isEmpty()) {
                messages.add("Codelists are matched through the implementation guide's variable definitions: "
                        + "without one, no codelist is matched and no NCI code is written.");
            }
            // The summary appears only when a guide is bound; without one, the message above
            // stands in for it.
            if (!ctPackagesUsed.isEmpty() && ig != null) {
                messages.add("CT from " + String.join(", ", ctPackagesUsed) + (ctFromTs ? " (" + FROM_TS + ")" : "")
                        + ": " + matched + " codelist(s) matched, " + nonStandard + " non-standard.");
            }
        }

        /**
         * Binds the IG — and through it the model — to the selected version, or leaves the IG out.
         *
         * <p>{@code ig-version} wins; failing it the Trial Summary is read. A TS guide the store does not hold, or one that
         * defines none of the written datasets, is not taken.
         */
        private void bindIg() throws IOException {
            String key = options.igVersion();
            String tsEvidence = null;
            if (key == null) {
                TrialSummaryIg.Stated stated = ts.ig();
                key = stated.productKey();
                tsEvidence = stated.evidence();
            }
            if (key == null) {
                noIg();
                return;
            }
            String source = tsEvidence == null ? "" : " (" + FROM_TS + ": " + tsEvidence + ")";
            Optional<StoredProduct> product;
            try {
                product = store.product(key);
            } catch (UncheckedIOException ex) {
                documentTodo("Implementation guide " + key + source + " cannot be read from the metadata store (" + ex.getMessage()
                        + "): the datasets carry neither def:StandardOID nor def:IsNonStandard, and no codelist is matched");
                return;
            }
            if (product.isEmpty()) {
                // A guide from the Trial Summary that the store lacks is a message, plus a to-do
                // only through noIg. A guide named in the options gets the to-do directly; noIg is
                // not called, so no second to-do is added.
                if (tsEvidence != null) {
                    messages.add("Implementation guide " + key + source + " is not held by the metadata store: "
                            + "no implementation guide is taken from the Trial Summary" + SEED_HINT + ".");
                    noIg();
                    return;
                }
                documentTodo("Implementation guide " + key + " is not held by the metadata store: the datasets carry neither "
                        + "def:StandardOID nor def:IsNonStandard, and no codelist is matched" + SEED_HINT);
                return;
            }
            IgProduct candidate = new IgProduct(product.get());
            // Only a guide taken from the Trial Summary is checked against the written datasets;
            // one named by ig-version is bound even if it defines none of them. The check reads
            // and caches every dataset's head.
            if (tsEvidence != null && !definesAWrittenDataset(candidate)) {
                String why = "Implementation guide " + key + source + " defines none of the written datasets ("
                        + writtenNames() + "): no implementation guide is taken from the Trial Summary";
                // With no standard named, a declined Trial Summary guide sets tsIgDeclined, and
                // run() then returns NONE, dropping every message, to-do and standard. With a
                // standard named it is only a message, and the run goes on without a guide.
                if (!options.namesAStandard()) {
                    LOGGER.log(System.Logger.Level.INFO, why + ".");
                    tsIgDeclined = true;
                    return;
                }
                messages.add(why + ".");
                noIg();
                return;
            }
            if (tsEvidence != null) {
                messages.add("Implementation guide " + key + " taken from the Trial Summary (" + tsEvidence + ").");
            }
            // ig and igKey are set before the standard name is looked up, so a guide without a
            // Define-XML name still drives CT selection and codelist matching. datasets() then
            // returns early because igOid stays null.
            igKey = key;
            ig = candidate;
            DefineStandardNames.Declared declared = DefineStandardNames.igStandard(key);
            if (declared == null) {
                todos.add(DefineTodo.document("Implementation guide " + key + " has no Define-XML 2.1 standard name: it is not "
                        + "declared, and the datasets carry neither def:StandardOID nor def:IsNonStandard — add the def:Standard "
                        + "and the datasets' binding by hand"));
                return;
            }
            igOid = unique(declared.oid());
            igName = declared.name() + " " + declared.version();
            // Only the declared name "ADaMIG" turns on the class-based binding in datasets().
            adamIg = "ADaMIG".equals(declared.name());
            standards.put(igOid, Standard.builder().oid(igOid).name(declared.name()).type("IG")
                .version(declared.version()).status("Final").build());
            // Only guides with an SDTM loader get a model walk; for others modelWalk stays null,
            // and no variable is marked def:IsNonStandard.
            MetadataProductKeys.SdtmLoader loader = MetadataProductKeys.sdtmLoaderOf(key);
            if (loader != null) {
                try {
                    modelWalk = new StoreMetadataProviderFactory(store)
                        .forSdtm(loader.standard(), loader.version(), List.of()).orElse(null);
                } catch (UncheckedIOException ex) {
                    documentTodo("The model of " + igName + " cannot be read from the metadata store (" + ex.getMessage()
                            + "): the variables carry no def:IsNonStandard");
                }
            }
        }

        /** Whether the guide defines any of the written datasets. */
        private boolean definesAWrittenDataset(IgProduct aIg) throws IOException {
            for (ItemGroupDef dataset : model.itemGroups()) {
                if (aIg.find(dataset, head(dataset.getName())) != null) {
                    return true;
                }
            }
            return false;
        }

        /** The written datasets, as the decline message reads them. */
        private String writtenNames() {
            List<String> names = new ArrayList<>();
            for (ItemGroupDef dataset : model.itemGroups()) {
                names.add(String.valueOf(dataset.getName()));
            }
            return String.join(", ", names);
        }

        private void noIg() {
            // Only a run that names a standard gets a to-do for the missing guide.
            if (options.namesAStandard()) {
                todos.add(DefineTodo.document("No implementation guide is selected: the datasets carry neither "
                    + "def:StandardOID nor def:IsNonStandard — select one and write the define.xml again, or add them by hand"));
            }
        }

        /** The CT root the TS is read for — {@code null} when the guide is neither SENDIG nor SDTMIG. */
        private @Nullable String trialSummaryCtRoot() {
            if (ig == null || igKey == null) {
                return null;
            }
            // For example, "standards/sdtmig/3-4" reads the "sdtmct" CT; any other guide reads no
            // CT from the Trial Summary.
            String key = igKey.trim().toLowerCase(Locale.ROOT);
            if (key.startsWith("standards/sendig/")) {
                return "sendct";
            }
            if (key.startsWith("standards/sdtmig/")) {
                return "sdtmct";
            }
            return null;
        }

        /**
         * Resolves the CT selection and reads the selected package(s) from the store.
         *
         * <p>A selected package that is not held, or is no CT package id, leaves CT out entirely.
         */
        private void bindCt() {
            String root = trialSummaryCtRoot();
            // The Trial Summary supplier is passed only when a CT root applies, and is called only
            // if the selection needs it.
            CtSelection selection = CtSelection.resolve(options.ctPackages(), List.of(), List.of(),
                    root == null ? null : () -> ts.ct(root));
            CtSelection.TrialSummaryEvidence evidence = selection.trialSummary();
            if (evidence != null && !evidence.ignored().isEmpty()) {
                messages.add("Trial Summary CT value(s) not taken (not one valid ISO date): "
                        + String.join("; ", evidence.ignored()) + ".");
            }
            if (selection.source() == CtSelection.Source.NONE) {
                if (ig != null) {
                    // Without a guide, no CT is simply no to-do. The Trial Summary is mentioned
                    // only when its evidence exists and its table was readable.
                    todos.add(DefineTodo.document("No CT package is selected"
                            + (evidence != null && ts.table() != null ? " and the Trial Summary states none for " + root : "")
                            + ": the codelists carry no NCI codes — select one and write the define.xml again, or add the codes by hand"));
                }
                return;
            }
            ctFromTs = selection.source() == CtSelection.Source.TS;
            // Every package is checked before any is read: one package absent or malformed drops
            // CT entirely, even when the others are held.
            for (String id : selection.packageIds()) {
                Presence presence = store.presence(id);
                if (presence != Presence.PRESENT) {
                    String cited = ctFromTs && evidence != null ? " (" + FROM_TS + ": " + evidence.evidenceFor(id) + ")" : "";
                    documentTodo("CT package " + id + cited
                            + (presence == Presence.MALFORMED ? " is not a CT package id" : " is not held by the metadata store")
                            + ": no CT package is used and the codelists carry no NCI codes" + SEED_HINT);
                    return;
                }
            }
            // The snapshot holds the guide's standard, already declared, so a failed CT read
            // removes only the CT standards added by readCt.
            Map<String, Standard> before = new LinkedHashMap<>(standards);
            try {
                readCt(selection.packageIds());
            } catch (UncheckedIOException ex) {
                // Roll back to no CT at all.
                standards.clear();
                standards.putAll(before);
                ctBySubmissionValue.clear();
                ctPackagesUsed.clear();
                documentTodo("A CT package cannot be read from the metadata store (" + ex.getMessage()
                        + "): no CT package is used and the codelists carry no NCI codes");
            }
        }

        /** Registers the given CT packages as def:Standard and indexes their codelists; the first package holding a codelist wins. */
        private void readCt(List<String> aPackageIds) {
            for (String id : aPackageIds) {
                // orElseThrow relies on the PRESENT check in bindCt. Any other failure here is not
                // the UncheckedIOException that bindCt rolls back.
                StoredCtPackage pkg = store.ctPackage(id).orElseThrow();
                DefineStandardNames.Declared declared = DefineStandardNames.ctStandard(id);
                String oid = null;
                // A package without a publishing set leaves oid null. Its codelists then get NCI
                // aliases but are written def:IsNonStandard (see apply and restricted).
                if (declared == null) {
                    // Without a publishing set the package is not declared, and its codelists get no def:StandardOID.
                    todos.add(DefineTodo.document("CT package " + id + " has no Define-XML 2.1 PublishingSet: its codelists get "
                            + "NCI codes but no def:StandardOID — declare its def:Standard and bind the codelists by hand"));
                } else {
                    oid = unique(declared.oid());
                    standards.put(oid, Standard.builder().oid(oid).name("CDISC/NCI").type("CT")
                        .publishingSet(declared.name())
                        .version(declared.version()).status("Final").build());
                }
                ctPackagesUsed.add(id);
                for (StoredCodelist cl : pkg.codelists()) {
                    if (cl.submissionValue() != null && cl.conceptId() != null) {
                        // putIfAbsent makes the first package in selection order win for a
                        // codelist submission value. Codelists without a submission value or
                        // concept id are not indexed, so no item can bind to them.
                        ctBySubmissionValue.putIfAbsent(cl.submissionValue(), new CtCodelist(id, oid, cl,
                            cl.submissionValue(), cl.conceptId()));
                    }
                }
            }
        }

        /** Binds every guide dataset to the guide and sets def:IsNonStandard = Yes on every other dataset. */
        private void datasets() throws IOException {
            if (igOid == null || ig == null) {
                return;
            }
            List<ItemGroupDef> groups = model.itemGroups();
            // Read every dataset's head up front.
            for (ItemGroupDef dataset : groups) {
                head(dataset.getName());
            }
            for (int i = 0; i < groups.size(); i++) {
                ItemGroupDef dataset = groups.get(i);
                IgDataset def = igDataset(dataset);
                if (def != null) {
                    // The IG defines the dataset: bind it and mark the variables neither the guide nor the model defines.
                    ItemGroupDef.ItemGroupDefBuilder b = dataset.toBuilder().standardOID(igOid);
                    List<ItemRef> refs = nonStandardVariables(dataset, def);
                    if (refs != null) {
                        b.itemRefs(refs);
                    }
                    // The model's item group list is changed in place, so it must be mutable.
                    groups.set(i, b.build());
                } else if (adamIg) {
                    // Under ADaMIG an unmatched dataset belongs to the guide through its class; a dataset without a class is left alone.
                    String cls = dataset.getEffectiveClassName();
                    // An unmatched dataset with an ADaMIG class is bound without marking its
                    // variables. A dataset with a blank class gets neither a binding, a flag nor a
                    // to-do.
                    if (adamigStructure(cls) != null) {
                        groups.set(i, dataset.toBuilder().standardOID(igOid).build());
                    } else if (cls != null && !cls.isBlank()) {
                        todos.add(DefineTodo.itemGroup(dataset.getOid(), "Dataset " + dataset.getName()
                                + " has the class \"" + cls + "\", which is no ADaMIG structure (ADSL, BDS, OCCDS, ADAM OTHER): "
                                + "it carries neither def:StandardOID nor def:IsNonStandard — set its ADaM class and def:StandardOID"));
                    }
                } else {
                    ItemGroupDef.ItemGroupDefBuilder b = dataset.toBuilder().isNonStandard("Yes");
                    // A dataset without description or label gets its name as description.
                    if (!hasDescription(dataset)) {
                        b.description(text(dataset.getName()));
                    }
                    groups.set(i, b.build());
                    messages.add("Dataset " + dataset.getName() + " is not defined in " + igName + ": declared def:IsNonStandard.");
                }
            }
        }

        private static boolean hasDescription(ItemGroupDef aDataset) {
            Description d = aDataset.getDescription();
            boolean described = d != null && (d.getValue() != null
                    || d.getTranslatedTexts() != null && !d.getTranslatedTexts().isEmpty());
            // A description counts if it has a value or at least one translated text; otherwise a
            // non-blank label is enough.
            return described || aDataset.getLabel() != null && !aDataset.getLabel().isBlank();
        }

        private @Nullable IgDataset igDataset(ItemGroupDef aDataset) throws IOException {
            IgProduct product = ig;
            return product == null ? null : product.find(aDataset, head(aDataset.getName()));
        }

        /** The head of a model dataset, read once per dataset and kept in {@link #heads}. */
        private @Nullable IDataTable head(@Nullable String aDataset) throws IOException {
            // A null name is neither read nor cached: the case-insensitive TreeMap cannot compare
            // a null key.
            if (aDataset == null) {
                return null;
            }
            // The check is containsKey, not a null test, so a dataset whose head is null is cached
            // as null and never read again. The map is case-insensitive, so "ae" and "AE" share
            // one entry.
            if (!heads.containsKey(aDataset)) {
                heads.put(aDataset, model.heads().head(aDataset));
            }
            return heads.get(aDataset);
        }

        /**
         * The references of a guide dataset, those whose variable neither the guide nor its model class defines marked
         * non-standard; {@code null} when none is marked, or when the store knows no model class for the dataset.
         */
        private @Nullable List<ItemRef> nonStandardVariables(ItemGroupDef aDataset, IgDataset aDef) throws IOException {
            MetadataProvider walk = modelWalk;
            if (walk == null || aDataset.getItemRefs() == null) {
                return null;
            }
            IDataTable head = head(aDataset.getName());
            // The resolver sees only cached heads, which is why datasets() reads every head first.
            DatasetResolver parents = heads::get;
            List<String> modelVariables;
            try {
                modelVariables = head == null ? null : walk.getStandardModelVariables(head, parents);
            } catch (UncheckedIOException ex) {
                messages.add("Dataset " + aDataset.getName() + ": the model's variables cannot be read from the metadata store ("
                        + ex.getMessage() + "), so its variables carry no def:IsNonStandard.");
                return null;
            }
            if (modelVariables == null || modelVariables.isEmpty()) {
                messages.add("Dataset " + aDataset.getName()
                        + ": the metadata store has no model class, identifier and timing variables for it, "
                        + "so its variables carry no def:IsNonStandard.");
                return null;
            }
            // A variable is standard if the guide dataset or the model class names it, compared
            // upper-cased.
            Set<String> standard = new HashSet<>();
            for (String name : modelVariables) {
                standard.add(name.toUpperCase(Locale.ROOT));
            }
            for (StoredVariable v : aDef.variables()) {
                if (v.name() != null) {
                    standard.add(v.name().toUpperCase(Locale.ROOT));
                }
            }
            List<ItemRef> refs = new ArrayList<>(aDataset.getItemRefs().size());
            List<String> marked = new ArrayList<>();
            for (ItemRef ref : aDataset.getItemRefs()) {
                ItemDef d = model.itemDefs().get(ref.getItemOID());
                // References whose ItemDef is unknown or nameless are kept unchanged, never
                // marked.
                if (d == null || d.getName() == null || standard.contains(d.getName().toUpperCase(Locale.ROOT))) {
                    refs.add(ref);
                } else {
                    refs.add(nonStandard(ref));
                    marked.add(d.getName());
                }
            }
            // null tells datasets() to keep the original references untouched.
            if (marked.isEmpty()) {
                return null;
            }
            messages.add("Dataset " + aDataset.getName() + ": " + String.join(", ", marked)
                    + " defined neither by " + igName + " nor by the model for its class: declared def:IsNonStandard.");
            return refs;
        }

        /** An item for which the implementation guide requires CT but the model has no codelist. */
        private record Required(String dataset, String column, String itemOid, Set<String> candidates) {}

        private void codelists() throws IOException {
            if (ig == null) {
                return;
            }
            Map<String, ValueListDef> valueLists = new HashMap<>();
            for (ValueListDef vld : model.valueLists()) {
                valueLists.put(vld.getOid(), vld);
            }
            Map<String, Set<String>> candidates = new LinkedHashMap<>();
            List<Required> required = new ArrayList<>();
            for (ItemGroupDef dataset : model.itemGroups()) {
                IgDataset def = igDataset(dataset);
                if (def == null || dataset.getItemRefs() == null) {
                    continue;
                }
                for (ItemRef ref : dataset.getItemRefs()) {
                    ItemDef d = model.itemDefs().get(ref.getItemOID());
                    if (d == null || d.getName() == null) {
                        continue;
                    }
                    StoredVariable v = def.variable(d.getName());
                    if (v == null || v.codelistSubmissionValues() == null || v.codelistSubmissionValues().isEmpty()) {
                        continue;
                    }
                    Set<String> names = new LinkedHashSet<>(v.codelistSubmissionValues());
                    // Candidate names collect per codelist OID across every item and dataset that
                    // shares it, so one codelist used by several variables is matched against the
                    // union of their CT names.
                    if (d.getCodeListRef() != null && d.getCodeListRef().getCodeListOID() != null) {
                        candidates.computeIfAbsent(d.getCodeListRef().getCodeListOID(), s -> new LinkedHashSet<>())
                            .addAll(names);
                    } else {
                        // An item with no codelist of its own is left to ctRequired, which may
                        // give it a restricted one.
                        required.add(new Required(dataset.getName(), d.getName(), d.getOid(), names));
                    }
                    // Codelists of value-level items inherit the parent variable's candidate
                    // names. This is done whether or not the parent itself has a codelist.
                    if (d.getValueListRef() != null) {
                        ValueListDef vld = valueLists.get(d.getValueListRef().getValueListOID());
                        if (vld == null || vld.getItemRefs() == null) {
                            continue;
                        }
                        for (ItemRef vref : vld.getItemRefs()) {
                            ItemDef vd = model.itemDefs().get(vref.getItemOID());
                            if (vd != null && vd.getCodeListRef() != null && vd.getCodeListRef().getCodeListOID() != null) {
                                candidates.computeIfAbsent(vd.getCodeListRef().getCodeListOID(), s -> new LinkedHashSet<>())
                                    .addAll(names);
                            }
                        }
                    }
                }
            }
            // Iterates over a copy of the keys because entries are replaced inside the loop. Every
            // codelist of the model is visited, including ones no guide variable refers to; any
            // without a CT match is marked def:IsNonStandard and counted as non-standard.
            for (String oid : new ArrayList<>(model.codeLists().keySet())) {
                CodeList cl = model.codeLists().get(oid);
                if (cl == null) {
                    continue;
                }
                Set<String> names = candidates.get(oid);
                CtCodelist ct = names == null ? null : choose(names, codedValues(cl), "codelist " + cl.getName());
                if (ct == null) {
                    model.codeLists().put(oid, cl.toBuilder().isNonStandard("Yes").build());
                    nonStandard++;
                    continue;
                }
                model.codeLists().put(oid, apply(cl, ct));
                matched++;
            }
            // ctRequired reads this, so it must run after codelists(), as enrich() orders it.
            requiredWithoutCodelist = required;
        }

        /** Items whose CT the IG requires but whose model carries no codelist of its own. */
        private List<Required> requiredWithoutCodelist = List.of();

        private static List<String> codedValues(CodeList aCodeList) {
            List<String> values = new ArrayList<>();
            if (aCodeList.getCodeListItems() != null) {
                for (CodeListItem item : aCodeList.getCodeListItems()) {
                    if (item != null && item.getCodedValue() != null) {
                        values.add(item.getCodedValue());
                    }
                }
            }
            if (aCodeList.getEnumeratedItems() != null) {
                for (EnumeratedItem item : aCodeList.getEnumeratedItems()) {
                    if (item != null && item.getCodedValue() != null) {
                        values.add(item.getCodedValue());
                    }
                }
            }
            return values;
        }

        /**
         * The CT codelist among the guide's named candidates that binds the values, or {@code null}.
         *
         * <p>With several candidates held, the one covering most of the values wins; a tie binds none.
         */
        private @Nullable CtCodelist choose(Set<String> aNames, Collection<String> aValues, String aWhat) {
            List<CtCodelist> found = new ArrayList<>();
            for (String name : aNames) {
                CtCodelist ct = ctBySubmissionValue.get(name);
                if (ct != null) {
                    found.add(ct);
                }
            }
            if (found.isEmpty()) {
                messages.add(aWhat + ": the implementation guide names CT codelist(s) " + String.join(", ", aNames)
                        + ", which the selected package(s) do not hold; no NCI codes.");
                return null;
            }
            // A single held candidate is bound whatever its coverage, even when none of the values
            // is a term.
            if (found.size() == 1) {
                return found.get(0);
            }
            CtCodelist best = null;
            long bestCoverage = -1;
            boolean tie = false;
            // A later, higher coverage clears an earlier tie. Coverages 3, 3, 5 bind the third; 5,
            // 3, 5 bind none. With several candidates all at zero coverage, it is a tie and none
            // is bound.
            for (CtCodelist ct : found) {
                long coverage = ct.coverage(aValues);
                if (coverage > bestCoverage) {
                    best = ct;
                    bestCoverage = coverage;
                    tie = false;
                } else if (coverage == bestCoverage) {
                    tie = true;
                }
            }
            if (tie || best == null) {
                List<String> names = new ArrayList<>();
                for (CtCodelist ct : found) {
                    names.add(ct.describe());
                }
                messages.add(aWhat + ": CT codelists " + String.join(", ", names)
                        + " cover its values equally; none is bound.");
                return null;
            }
            return best;
        }

        /**
         * Applies a CT binding to a guide codelist.
         *
         * <p>Bound to its publishing set, or — without one — non-standard.
         */
        private CodeList apply(CodeList aCodeList, CtCodelist aCt) {
            String what = "codelist " + aCodeList.getName();
            // The codelist's aliases are replaced by the single NCI alias, not added to. With a
            // standard OID, any def:IsNonStandard is cleared; without one, it is set to Yes.
            CodeList.CodeListBuilder b = (aCt.standardOid != null ? standardCopy(aCodeList) : aCodeList.toBuilder()
                    .isNonStandard("Yes"))
                    .aliases(List.of(nci(aCt.conceptId)));
            if (aCt.standardOid != null) {
                b.standardOID(aCt.standardOid);
            }
            if (aCodeList.getCodeListItems() != null) {
                List<CodeListItem> items = new ArrayList<>();
                for (CodeListItem item : aCodeList.getCodeListItems()) {
                    // Items that are null or have no coded value are dropped from the written
                    // codelist, not copied through.
                    if (item == null || item.getCodedValue() == null) {
                        continue;
                    }
                    TermVerdict verdict = verdict(aCt, item.getCodedValue(), what);
                    CodeListItem.CodeListItemBuilder ib = item.toBuilder();
                    // An item's existing aliases are replaced only when the value has a code;
                    // otherwise they are kept as they were.
                    if (verdict.conceptId() != null) {
                        ib.aliases(List.of(nci(verdict.conceptId())));
                    }
                    if (verdict.extended()) {
                        ib.extendedValue("Yes");
                    }
                    items.add(ib.build());
                }
                b.codeListItems(items);
            }
            if (aCodeList.getEnumeratedItems() != null) {
                List<EnumeratedItem> items = new ArrayList<>();
                for (EnumeratedItem item : aCodeList.getEnumeratedItems()) {
                    if (item == null || item.getCodedValue() == null) {
                        continue;
                    }
                    TermVerdict verdict = verdict(aCt, item.getCodedValue(), what);
                    items.add(enumerated(item.toBuilder(), verdict));
                }
                b.enumeratedItems(items);
            }
            return b.build();
        }

        /**
         * The CT reading of one value of a codelist bound to CT.
         *
         * <p>A term's value carries its code; a value differing from a term only by case gets no code and a message; any
         * other value extends an extensible codelist, and gets a message under a non-extensible one.
         */
        private TermVerdict verdict(CtCodelist aCt, String aValue, String aWhat) {
            // Lookup order: exact term, then a case-only variant, then extensibility. For example,
            // "mild" against term "MILD" gets no code, no extended flag and a message.
            String code = aCt.termCodes.get(aValue);
            if (code != null) {
                return new TermVerdict(code, false, null);
            }
            String spelled = aCt.termsFolded.get(aValue.toUpperCase(Locale.ROOT));
            if (spelled != null) {
                messages.add(aWhat + ": value \"" + aValue + "\" differs from CT term \"" + spelled + "\" of "
                        + aCt.describe() + " only by case; no NCI code.");
                return new TermVerdict(null, false, null);
            }
            // Under an extensible codelist an unknown value is marked extended silently; no
            // message is added.
            if (aCt.extensible) {
                return new TermVerdict(null, true, null);
            }
            messages.add(aWhat + ": value \"" + aValue + "\" is not a term of the non-extensible CT codelist "
                    + aCt.describe() + "; no NCI code.");
            return new TermVerdict(null, false, null);
        }

        /**
         * Gives the items that require CT but have no codelist one restricted to their observed values.
         *
         * <p>Where no values were observed, or only a sample, no codelist is made.
         */
        private void ctRequired() throws IOException {
            Map<String, List<Required>> byDataset = new LinkedHashMap<>();
            Map<String, List<Required>> byItem = new LinkedHashMap<>();
            for (Required r : requiredWithoutCodelist) {
                byDataset.computeIfAbsent(r.dataset(), s -> new ArrayList<>()).add(r);
                byItem.computeIfAbsent(r.itemOid(), s -> new ArrayList<>()).add(r);
            }
            Map<String, Map<String, DefineEnrichment.Observed>> observedByDataset = new HashMap<>();
            // One scan per dataset, covering all of its required columns at once.
            for (Map.Entry<String, List<Required>> e : byDataset.entrySet()) {
                List<String> columns = new ArrayList<>();
                for (Required r : e.getValue()) {
                    columns.add(r.column());
                }
                observedByDataset.put(e.getKey(), model.observed().scan(e.getKey(), columns));
            }
            Map<List<Object>, CodeList> shared = new HashMap<>();
            // Grouped by item OID because one ItemDef can be shared by several datasets. Its
            // observed values are merged over all those uses, and one sample among them makes the
            // whole set a sample.
            for (List<Required> uses : byItem.values()) {
                Required first = uses.get(0);
                Set<String> candidates = new LinkedHashSet<>();
                Set<String> values = new LinkedHashSet<>();
                List<String> where = new ArrayList<>();
                boolean overCap = false;
                for (Required r : uses) {
                    candidates.addAll(r.candidates());
                    where.add(r.dataset() + "." + r.column());
                    DefineEnrichment.Observed o = observedByDataset.getOrDefault(r.dataset(), Map.of()).get(r.column());
                    if (o != null) {
                        values.addAll(o.values());
                        overCap = overCap || o.overCap();
                    }
                }
                String what = String.join(", ", where);
                if (values.isEmpty()) {
                    messages.add(what + " requires CT (" + String.join(", ", candidates)
                            + ") but holds no values; no codelist.");
                    continue;
                }
                // Only a complete set of observed values is restricted to.
                if (overCap || values.size() > OBSERVED_CAP) {
                    messages.add(what + " requires CT (" + String.join(", ", candidates)
                            + ") but its observed values are a sample (over the cap, or a short read); no codelist.");
                    continue;
                }

                ItemDef d = model.itemDefs().get(first.itemOid());
                // An item that already has a codelist is skipped, as is an ItemDef the model does
                // not hold.
                if (d == null || d.getCodeListRef() != null) {
                    continue;
                }
                CtCodelist ct = choose(candidates, values, what);
                if (ct == null) {
                    continue;
                }
                List<String> sorted = new ArrayList<>(values);
                sorted.sort(VALUE_ORDER);
                // Identical restricted codelists are shared between items.
                List<Object> key = List.of(ct.packageId, ct.submissionValue,
                    codelistType(d.getDataType()), sorted);
                CodeList cl = shared.get(key);
                if (cl == null) {
                    // A shared codelist takes its OID and name from the first item that built it,
                    // and is counted as matched once.
                    cl = restricted(first, d, ct, values, what);
                    shared.put(key, cl);
                    model.codeLists().put(cl.getOid(), cl);
                    matched++;
                }
                // The ItemDef is replaced with a copy whose only change is the codelist reference.
                model.itemDefs().put(first.itemOid(), d.toBuilder()
                        .codeListRef(CodeListRef.builder().codeListOID(cl.getOid()).build())
                        .build());
            }
        }

        /** The codelist type for an item's data type: {@code integer} and {@code float} stand for themselves, all else is text. */
        private static String codelistType(@Nullable String aDataType) {
            // Matching is exact and case-sensitive, so "Integer" maps to text.
            return "integer".equals(aDataType) || "float".equals(aDataType) ? aDataType : "text";
        }

        /**
         * A codelist restricted to the observed values of a variable the model left without one, carrying the CT codes.
         *
         * <p>Bound to the package's publishing set, or non-standard without one.
         */
        private CodeList restricted(Required aRequired, ItemDef aItem, CtCodelist aCt,
                Set<String> aValues, String aWhat) {
            // For example, dataset AE and column AESEV give the stem "AE.AESEV", the OID
            // "CL.AE.AESEV" (or "CL.AE.AESEV.2" if taken) and the name "AE.AESEV".
            String stem = aRequired.dataset() + "." + aRequired.column();
            String what = aWhat;
            List<EnumeratedItem> items = new ArrayList<>();
            List<String> values = new ArrayList<>(aValues);
            values.sort(VALUE_ORDER);
            for (String value : values) {
                TermVerdict verdict = verdict(aCt, value, what);
                items.add(enumerated(EnumeratedItem.builder().codedValue(value), verdict));
            }
            String dataType = codelistType(aItem.getDataType());
            CodeList.CodeListBuilder b = CodeList.builder().oid(unique("CL." + sanitize(stem)))
                    .name(uniqueName(stem))
                    .dataType(dataType)
                    .aliases(List.of(nci(aCt.conceptId)))
                    .enumeratedItems(items);
            if (aCt.standardOid != null) {
                b.standardOID(aCt.standardOid);
            } else {
                b.isNonStandard("Yes");
            }
            return b.build();
        }

        private static EnumeratedItem enumerated(EnumeratedItem.EnumeratedItemBuilder aBuilder, TermVerdict aVerdict) {
            if (aVerdict.conceptId() != null) {
                aBuilder.aliases(List.of(nci(aVerdict.conceptId())));
            }
            if (aVerdict.extended()) {
                aBuilder.extendedValue("Yes");
            }
            return aBuilder.build();
        }

        /** A builder copying the codelist with def:IsNonStandard cleared. */
        private static CodeList.CodeListBuilder standardCopy(CodeList aCodeList) {
            return aCodeList.toBuilder().isNonStandard(null);
        }

        /**
         * Reserves the OID in the document's OID set, so each call consumes one. For example,
         * "CL.X" taken gives "CL.X.2", then "CL.X.3".
         */
        private String unique(String aBase) {
            String oid = aBase;
            int n = 2;
            while (!model.oids().add(oid)) {
                oid = aBase + "." + n;
                n++;
            }
            return oid;
        }

        /** A codelist name not yet used in the document, compared case-insensitively. */
        private String uniqueName(String aBase) {
            String name = aBase;
            int n = 2;
            // Names are reserved lower-cased, so "AE.AESEV" and "ae.aesev" collide; the name is
            // returned in the spelling given.
            while (!model.codeListNames().add(name.toLowerCase(Locale.ROOT))) {
                name = aBase + "." + n;
                n++;
            }
            return name;
        }
    }

    /** An NCI code as an Alias. */
    private static Alias nci(String aCode) {
        return Alias.builder().context(NCI_CONTEXT).name(aCode).build();
    }

    /** A copy of {@code aRef} marked non-standard, every other member kept. */
    static ItemRef nonStandard(ItemRef aRef) {
        // Only the members listed are carried over; a member ItemRef gains beyond these would be
        // lost in the copy.
        return ItemRef.builder()
                .itemOID(aRef.getItemOID())
                .orderNumber(aRef.getOrderNumber())
                .mandatory(aRef.getMandatory())
                .keySequence(aRef.getKeySequence())
                .methodOID(aRef.getMethodOID())
                .role(aRef.getRole())
                .roleCodeListOID(aRef.getRoleCodeListOID())
                .hasNoData(aRef.getHasNoData())
                .whereClauseRefs(aRef.getWhereClauseRefs())
                .isNonStandard("Yes")
                .build();
    }

    private static String sanitize(String aValue) {
        // Every character outside letters, digits, dot and underscore becomes an underscore; for
        // example, "QS-1.QSORRES" becomes "QS_1.QSORRES".
        return aValue.replaceAll("[^A-Za-z0-9._]", "_");
    }

    private static Description text(@Nullable String aValue) {
        TranslatedText tt = new TranslatedText();
        // A null name becomes an empty description rather than no description.
        tt.setValue(aValue == null ? "" : aValue);
        tt.setLang("en");
        Description d = new Description();
        d.setTranslatedTexts(List.of(tt));
        return d;
    }
}
