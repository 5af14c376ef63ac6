package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListRef;
import net.ralsania.cdisc.define.DefineXmlBuilder;
import net.ralsania.cdisc.define.Description;
import net.ralsania.cdisc.define.GlobalVariables;
import net.ralsania.cdisc.define.ItemDef;
import net.ralsania.cdisc.define.ItemGroupDef;
import net.ralsania.cdisc.define.ItemRef;
import net.ralsania.cdisc.define.Leaf;
import net.ralsania.cdisc.define.MetaDataVersion;
import net.ralsania.cdisc.define.ODM;
import net.ralsania.cdisc.define.Standards;
import net.ralsania.cdisc.define.Study;
import net.ralsania.cdisc.define.Title;
import net.ralsania.cdisc.define.ValueListDef;
import net.ralsania.cdisc.define.WhereClauseDef;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.DeclaredNumericType;
import net.ralsania.datatable.formats.DisplayFormatCategory;
import net.ralsania.datatable.manager.DefineOptions;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/**
 * Builds the define.xml-shaped {@link ODM} for one data library.
 */
final class DefineModelBuilder {

    private final IDataTableManager manager;
    private final DefineEnrichment enrichment;
    private final List<String> messages = new ArrayList<>();
    private final DefineTodos todos = new DefineTodos();
    /** Dataset names whose def:Structure was derived from the key variables ({@link #reportStructures}). */
    private final List<String> derivedStructures = new ArrayList<>();

    DefineModelBuilder(IDataTableManager aManager) {
        this(aManager, DefineEnrichment.NONE);
    }

    DefineModelBuilder(IDataTableManager aManager, DefineEnrichment aEnrichment) {
        this.manager = aManager;
        this.enrichment = aEnrichment;
    }

    /** Human-readable messages produced during the last {@link #build} call, followed by the to-do bullets. */
    List<String> messages() {
        // Returns a new list each time, with the messages first and the to-do bullets after them,
        // so a caller changing it leaves the builder untouched.
        List<String> all = new ArrayList<>(messages);
        all.addAll(this.todos.bullets());
        return all;
    }

    /**
     * The raw to-do notes of the last {@link #build} call.
     */
    DefineTodos todos() {
        // This is the builder's own instance, not a copy, so the next build call clears it.
        return this.todos;
    }

    /**
     * @param aLibrary the library to describe
     * @param aWrittenDatasetNames the dataset names (table names) actually written
     * @param aStudyOid the study OID
     * @param aMdvOid the MetaDataVersion OID
     * @param aStudyName the study name
     * @param aOutputExtension the output extension, used for leaf hrefs
     * @param aCreationDateTime the ODM CreationDateTime
     * @return the assembled ODM document
     */
    ODM build(IDataTableLibraryRef aLibrary, List<String> aWrittenDatasetNames,
            String aStudyOid, String aMdvOid, String aStudyName, String aOutputExtension,
            String aCreationDateTime) throws IOException {
        // The value-level flag comes from DefineGenerationService.valueLevelDefault().
        return build(aLibrary, aWrittenDatasetNames, aStudyOid, aMdvOid, aStudyName,
                aOutputExtension, aCreationDateTime, DefineGenerationService.valueLevelDefault());
    }

    /**
     * @param aValueLevel whether value-level metadata is declared ({@link DefineOptions#valueLevel()})
     */
    ODM build(IDataTableLibraryRef aLibrary, List<String> aWrittenDatasetNames,
            String aStudyOid, String aMdvOid, String aStudyName, String aOutputExtension,
            String aCreationDateTime, boolean aValueLevel) throws IOException {
        return build(aLibrary, aWrittenDatasetNames, aStudyOid, aMdvOid, aStudyName,
                aOutputExtension, aCreationDateTime,
                DefineOptions.builder().valueLevel(aValueLevel).build());
    }

    /**
     * @param aOptions the generation options (value-level flag and the opt-in steps)
     */
    ODM build(IDataTableLibraryRef aLibrary, List<String> aWrittenDatasetNames,
            String aStudyOid, String aMdvOid, String aStudyName, String aOutputExtension,
            String aCreationDateTime, DefineOptions aOptions) throws IOException {
        // Per-build state is reset before anything else runs, so messages and notes from an
        // earlier call never leak into this one.
        boolean valueLevel = aOptions.valueLevel();
        this.messages.clear();
        this.todos.clear();
        this.derivedStructures.clear();
        // Names are matched case-insensitively. A written name with no matching library member is
        // skipped without any message.
        Set<String> wanted = aWrittenDatasetNames.stream()
                .map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        // the written datasets, ordered by name (case-insensitive)
        Map<String, ILibraryMemberRef> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The TS member is searched among all library members, not only the written ones, and the
        // first match wins. When TS was not written, its ref is absent from refs and the reader
        // opens it itself.
        ILibraryMemberRef trialSummaryMember = null;
        for (ILibraryMemberRef m : manager.getLibraryMembers(aLibrary).toList()) {
            if (wanted.contains(m.getName().toLowerCase(Locale.ROOT))) {
                // The map orders by name ignoring case. Two members whose names differ only in
                // case share one entry, and the later one wins.
                members.put(m.getName(), m);
            }
            if (trialSummaryMember == null && isTrialSummary(m.getName())) {
                trialSummaryMember = m;
            }
        }
        CodelistExtractor.Catalog catalog = CodelistExtractor.read(manager, aLibrary);

        // read each dataset's metadata once and collect the catalog entries its display formats bind
        Map<String, IDataTableRef> refs = new java.util.LinkedHashMap<>();
        Map<String, DataTableMeta> metas = new java.util.LinkedHashMap<>();
        Set<CodelistExtractor.Draft> bound = new LinkedHashSet<>();
        // Every ref and its metadata are read once here. The second loop and the observed/head
        // callbacks reuse them instead of opening each dataset again.
        for (ILibraryMemberRef member : members.values()) {
            IDataTableRef ref = manager.getDataTableRef(member, null, null);
            DataTableMeta md = manager.getMetaData(ref);
            refs.put(member.getName(), ref);
            metas.put(member.getName(), md);
            for (DataTableColumnMeta col : md.getAllColumns().toList()) {
                CodelistExtractor.Draft d = catalog.lookup(blankToNull(col.getDisplayFormat()));
                if (d != null) {
                    bound.add(d);
                }
            }
        }
        // mint a CodeList for each bound catalog entry
        Map<CodelistExtractor.Draft, CodeList> minted = CodelistExtractor.mint(bound);
        Map<String, CodeList> usedCodeLists = new LinkedHashMap<>();

        // item-groups and their items
        List<ItemGroupDef> itemGroups = new ArrayList<>();
        Map<String, ItemDef> itemDefs = new LinkedHashMap<>();
        // per dataset scans, collected only for the value-level pass
        List<ValueLevelMetadata.MemberScan> scans = new ArrayList<>();
        for (ILibraryMemberRef member : members.values()) {
            String name = member.getName();
            // This cannot fail: the first loop filled refs and metas with exactly these member
            // names.
            IDataTableRef ref = Objects.requireNonNull(refs.get(name), name);
            DataTableMeta md = Objects.requireNonNull(metas.get(name), name);

            List<ItemRef> itemRefs = new ArrayList<>();
            Map<String, String> columnOids = new LinkedHashMap<>();
            // OrderNumber is 1-based and follows the column order of the metadata.
            int order = 1;
            for (DataTableColumnMeta col : md.getAllColumns().toList()) {
                String itemOid = OidResolver.itemOid(col, name);
                itemRefs.add(itemRef(col, itemOid, order++));
                // The first column that resolves to a given OID defines the ItemDef. A later
                // column sharing that OID adds only an ItemRef, and its own code list is not
                // registered.
                itemDefs.computeIfAbsent(itemOid,
                        oid -> itemDef(col, oid, catalog, minted, usedCodeLists));
                columnOids.put(col.getName(), itemOid);
            }

            itemGroups.add(itemGroupDef(md, name, itemRefs, itemDefs, aOutputExtension));
            // The value-level scan reads table data, so it runs only when value-level metadata is
            // asked for.
            if (valueLevel) {
                scans.add(new ValueLevelMetadata.MemberScan(name, md, columnOids,
                        ValueLevelScanner.scan(manager, ref, md, ValueLevelDetector.detect(md, name))));
            }
        }
        // This must come after the loop, because itemGroupDef fills derivedStructures while the
        // item groups are built.
        reportStructures();

        if (aOptions.namesAStandard() && this.enrichment == DefineEnrichment.NONE) {
            // the options name a standard, but there is no enrichment to apply it
            this.todos.add(new DefineTodo(DefineXmlBuilder.NoteKind.METADATA_VERSION, aMdvOid,
                    "This manager has no metadata store: the CT packages and implementation guide named"
                    + " for the define.xml are not applied (no NCI codes, no def:Standards,"
                    + " no def:StandardOID) \u2014 add them by hand, or write the define.xml with a"
                    + " manager that has one"));
        }

        // identifier space Define-XML requires to be unique within a MetaDataVersion
        Set<String> oids = new HashSet<>(itemDefs.keySet());
        // The same mutable set is handed to the value-level pass and then to the enrichment, so
        // OIDs added by the first are visible to the second.
        oids.addAll(usedCodeLists.keySet());
        oids.add(aStudyOid);
        oids.add(aMdvOid);
        for (ItemGroupDef ig : itemGroups) {
            oids.add(ig.getOid());
            oids.add(ig.getArchiveLocationID()); // LF.<NAME> leaf OIDs share the item-group space
        }
        // Code list names are kept lower-cased so later name checks can ignore case.
        Set<String> names = new HashSet<>(); // codelist names in use, lower-cased
        for (CodeList cl : usedCodeLists.values()) {
            names.add(cl.getName().toLowerCase(Locale.ROOT));
        }
        // value-level metadata first, then the enrichment
        List<ValueListDef> valueLists = List.of();
        List<WhereClauseDef> whereClauses = List.of();
        // Value-level metadata runs before the enrichment because the enrichment receives the
        // value lists it produced.
        if (valueLevel) {
            ValueLevelMetadata.Result derived = ValueLevelMetadata.apply(scans, itemDefs,
                    usedCodeLists, oids, names, this.todos);
            valueLists = derived.valueLists();
            whereClauses = derived.whereClauses();
            this.messages.addAll(derived.warnings());
            this.messages.addAll(derived.notes());
        }
        // The enrichment gets an unmodifiable copy of the value lists, while itemDefs,
        // usedCodeLists, oids and names are passed as live collections.
        DefineEnrichment.Result enriched = this.enrichment.enrich(new DefineEnrichment.Model(aOptions,
                itemGroups, itemDefs, usedCodeLists, List.copyOf(valueLists),
                oids, names, (dataset, columns) -> observed(refs, metas, dataset, columns),
                dataset -> head(refs, metas, dataset),
                trialSummaryMember == null ? DefineEnrichment.TrialSummarySource.NONE
                        : new TrialSummaryReader(this.manager, trialSummaryMember,
                        refs.get(trialSummaryMember.getName()))));
        this.messages.addAll(enriched.messages());
        // The enrichment's notes are added under the MetaDataVersion OID.
        this.todos.addAll(enriched.todos(), aMdvOid);
        // declared standards from the enrichment
        Standards standards = enriched.standards();

        // datasets (item-groups) without their Origin / def:Class: counted after the
        // enrichment has run, so each note names what is actually left to type in
        datasetTodos(itemGroups, itemDefs, valueLists, declaresAdamig(standards));

        MetaDataVersion.MetaDataVersionBuilder mdvBuilder = MetaDataVersion.builder()
                .oid(aMdvOid)
                .name("Data Definitions")
                .defineVersion("2.1.0")
                .itemGroupDefs(itemGroups)
                .itemDefs(new ArrayList<>(itemDefs.values()))
                .codeLists(new ArrayList<>(usedCodeLists.values()));
        // Standards are written only when at least one is declared; a null or empty list leaves
        // the element out.
        if (standards != null && standards.getStandards() != null
                && !standards.getStandards().isEmpty()) {
            mdvBuilder.standards(standards);
        }
        // Where clauses are written only together with value lists, so they are dropped when no
        // value list exists.
        if (!valueLists.isEmpty()) {
            mdvBuilder.valueListDefs(valueLists).whereClauseDefs(whereClauses);
        }
        MetaDataVersion mdv = mdvBuilder.build();

        Study study = Study.builder()
                .oid(aStudyOid)
                .globalVariables(GlobalVariables.builder()
                        .studyName(aStudyName)
                        .studyDescription(aStudyName)
                        .protocolName(aStudyName)
                        .build())
                .metaDataVersions(List.of(mdv))
                .build();

        return ODM.builder()
                .fileOID("Define-XML." + aStudyOid)
                .fileType("Snapshot")
                .odmVersion("1.3.2")
                .creationDateTime(aCreationDateTime)
                .sourceSystem("Ralsania Data Viewer")
                .studies(List.of(study))
                .build();
    }

    /**
     * Whether a library member is a trial-summary (TS) domain dataset: a member named "TS" or
     * "TS.<ext>" (case-insensitive).
     */
    static boolean isTrialSummary(@Nullable String aMemberName) {
        if (aMemberName == null) {
            return false;
        }
        // Only the text after the last dot is cut off. "ts.xpt" gives "ts", which matches;
        // "TS.A.xpt" gives "TS.A", which does not.
        int dot = aMemberName.lastIndexOf('.');
        String base = dot >= 0 ? aMemberName.substring(0, dot) : aMemberName;
        return "TS".equalsIgnoreCase(base);
    }

    /**
     * The trial-summary (TS) table through the generic manager contract: read lazily, once, on
     * the first {@link #read()}; a failure is kept and rethrown on every call.
     */
    static final class TrialSummaryReader implements DefineEnrichment.TrialSummarySource {

        private final IDataTableManager manager;
        private final ILibraryMemberRef member;
        private @Nullable IDataTableRef ref;
        private boolean loaded;
        private @Nullable IDataTable table;
        private @Nullable IOException ioFailure;
        private @Nullable RuntimeException failure;

        /** @param aHeldRef the TS member's ref when it was already opened, or null */
        TrialSummaryReader(IDataTableManager aManager, ILibraryMemberRef aMember,
                @Nullable IDataTableRef aHeldRef) {
            this.manager = aManager;
            this.member = aMember;
            this.ref = aHeldRef;
        }

        /**
         * The outcome of the first read is cached. A failing read is never retried; the same
         * exception instance is thrown again on every later call.
         */
        @Override
        public @Nullable IDataTable read() throws IOException {
            if (!this.loaded) {
                // This is set before the attempt, so a failure also counts as loaded.
                this.loaded = true;
                try {
                    // A ref already opened by build is reused instead of opening the member again.
                    IDataTableRef r = this.ref;
                    if (r == null) {
                        r = this.manager.getDataTableRef(this.member, null, null);
                        this.ref = r;
                    }
                    this.table = this.manager.getDataTable(r);
                } catch (IOException ex) {
                    this.ioFailure = ex;
                } catch (RuntimeException ex) {
                    this.failure = ex;
                }
            }
            if (this.ioFailure != null) {
                throw this.ioFailure;
            }
            if (this.failure != null) {
                throw this.failure;
            }
            return this.table;
        }
    }

    /** Whether the standards declare the ADaMIG implementation guide. */
    private static boolean declaresAdamig(@Nullable Standards aStandards) {
        if (aStandards == null || aStandards.getStandards() == null) {
            return false;
        }
        // The match is exact and case-sensitive on both the type "IG" and the name "ADaMIG".
        return aStandards.getStandards().stream().anyMatch(
                st -> "IG".equals(st.getType()) && "ADaMIG".equals(st.getName()));
    }

    /**
     * The dataset-level (item-group) to-do notes: a missing def:Origin and a missing def:Class.
     *
     * @param aItemDefs the assembled metadata (origins written by the enrichment)
     * @param aValueLists the value-list metadata (their items can carry origins too)
     * @param aAdamig whether the standards declare ADaMIG
     */
    private void datasetTodos(List<ItemGroupDef> aGroups, Map<String, ItemDef> aItemDefs,
            List<ValueListDef> aValueLists, boolean aAdamig) {
        // When two value lists share an OID, the later one wins.
        Map<String, ValueListDef> valueListsByOid = new LinkedHashMap<>();
        for (ValueListDef vld : aValueLists) {
            valueListsByOid.put(vld.getOid(), vld);
        }
        for (ItemGroupDef ig : aGroups) {
            String cls = ig.getEffectiveClassName();
            if (cls == null || cls.isBlank()) {
                // no source value to carry: the data set class stays a judgement to make
                this.todos.add(DefineTodo.itemGroup(ig.getOid(),
                        "def:Class not set (no data set class in the source metadata)"
                                + " \u2014 add the class of the data set"
                                + (aAdamig ? " and def:StandardOID" : "")));
            }
            // the item-group items carrying no origin, the value-level ones among them:
            // the note names both halves of the debt when both exist
            int variables = 0;
            // A set, so a value-level item reached from several variables is counted once.
            // Variables, by contrast, are counted once per ItemRef.
            Set<String> valueItems = new LinkedHashSet<>();
            for (ItemRef ref : ig.getItemRefs() == null ? List.<ItemRef>of() : ig.getItemRefs()) {
                ItemDef d = aItemDefs.get(ref.getItemOID());
                // An ItemRef with no ItemDef in the map is skipped and counts toward neither
                // total.
                if (d == null) {
                    continue;
                }
                if (!DefineXmlBuilder.writesOrigin(d)) {
                    variables++;
                }
                ValueListDef vld = d.getValueListRef() == null ? null
                        : valueListsByOid.get(d.getValueListRef().getValueListOID());
                for (ItemRef vref : vld == null ? List.<ItemRef>of() : vld.getItemRefs()) {
                    ItemDef vd = aItemDefs.get(vref.getItemOID());
                    if (vd != null && !DefineXmlBuilder.writesOrigin(vd)) {
                        valueItems.add(vd.getOid());
                    }
                }
            }
            // A group is noted only when at least one variable or value-level item lacks an
            // origin.
            if (variables <= 0 && valueItems.isEmpty()) {
                continue;
            }
            List<String> counts = new ArrayList<>(2);
            if (variables > 0) {
                counts.add(DefineTodos.count(variables, "variable", "variables"));
            }
            if (!valueItems.isEmpty()) {
                counts.add(DefineTodos.count(valueItems.size(), "value-level item", "value-level items"));
            }
            // The parts are joined with " and ", so a group missing both kinds gets one note
            // naming both counts.
            StringBuilder text = new StringBuilder("Origin not set for ").append(String.join(" and ", counts));
            this.todos.add(DefineTodo.itemGroup(ig.getOid(),
                    text.append(" \u2014 add each one's def:Origin (Collected, Derived, Assigned, Protocol, Predecessor)").toString()));
        }
    }

    /** The observed values of some columns of one dataset ({@link ObservedValueScanner}). */
    private Map<String, DefineEnrichment.Observed> observed(
            Map<String, IDataTableRef> aRefs, Map<String, DataTableMeta> aMetas,
            String aDataset, Collection<String> aColumns) throws IOException {
        // An unknown dataset yields an empty map without any scanning.
        IDataTableRef ref = aRefs.get(aDataset);
        DataTableMeta md = aMetas.get(aDataset);
        if (ref == null || md == null) {
            return Map.of();
        }
        // Scanner warnings are added to this build's messages.
        return ObservedValueScanner.scan(this.manager, ref, md, aColumns, this.messages::add);
    }

    /** The decoded dataset head ({@link DatasetHead}) for an opted-in enrichment step. */
    private @Nullable IDataTable head(Map<String, IDataTableRef> aRefs,
            Map<String, DataTableMeta> aMetas, String aDataset) throws IOException {
        IDataTableRef ref = aRefs.get(aDataset);
        DataTableMeta md = aMetas.get(aDataset);
        return ref == null || md == null ? null : DatasetHead.read(this.manager, ref, md);
    }

    private ItemRef itemRef(DataTableColumnMeta aColumn, String aItemOid, int aOrder) {
        // A KeySequence of zero, a negative one, or one that cannot be parsed is left out of the
        // ItemRef.
        Integer keySeq = intMeta(aColumn, "KeySequence");
        String mandatory = OidResolver.metaStr(aColumn, "Mandatory");
        ItemRef.ItemRefBuilder b = ItemRef.builder()
                .itemOID(aItemOid)
                .orderNumber(aOrder)
                .mandatory(mandatory != null ? mandatory : "No");
        if (keySeq != null && keySeq > 0) {
            b.keySequence(keySeq);
        }
        String role = OidResolver.metaStr(aColumn, "Role");
        if (role != null) {
            b.role(role);
        }
        return b.build();
    }

    /**
     * The ItemDef for one column, binding the minted codelist of the catalog entry its display
     * format names ({@link CodelistExtractor}).
     */
    private ItemDef itemDef(DataTableColumnMeta aColumn, String aOid,
            CodelistExtractor.Catalog aCatalog, Map<CodelistExtractor.Draft, CodeList> aMinted,
            Map<String, CodeList> aUsedCodeLists) {
        ItemDef.ItemDefBuilder b = ItemDef.builder()
                .oid(aOid)
                .name(aColumn.getName())
                .dataType(mapDataType(aColumn))
                .sasFieldName(sasFieldName(aColumn));

        String label = aColumn.getLabel();
        if (label != null && !label.isBlank()) {
            b.label(label);
        }
        String df = blankToNull(aColumn.getDisplayFormat());
        if (df != null) {
            b.displayFormat(df);
        }
        // def:Length only for the text, integer and float data types
        String dataType = mapDataType(aColumn);
        // Length is written only when it is positive and the type is text, integer or float. Date,
        // datetime and time items never get one.
        if (aColumn.getLength() > 0
                && ("text".equals(dataType) || "integer".equals(dataType) || "float".equals(dataType))) {
            b.length(aColumn.getLength());
        }
        Integer sig = intMeta(aColumn, "SignificantDigits");
        if (sig != null) {
            b.significantDigits(sig);
        }

        if (df != null) {
            // This looks up the same non-blank display format the first pass in build looked up,
            // so a bound entry has a minted CodeList.
            CodelistExtractor.Draft draft = aCatalog.lookup(df);
            CodeList cl = draft == null ? null : aMinted.get(draft);
            if (cl != null) {
                // keyed by OID: codelist reuse across items is the norm
                aUsedCodeLists.putIfAbsent(cl.getOid(), cl);
                b.codeListRef(CodeListRef.builder().codeListOID(cl.getOid()).build());
            }
        }
        return b.build();
    }

    private ItemGroupDef itemGroupDef(DataTableMeta aMeta, String aName,
            List<ItemRef> aItemRefs, Map<String, ItemDef> aItemDefs, String aExtension) {
        String repeating = OidResolver.metaStr(aMeta, "Repeating");
        // For example, name "DM" and extension "xpt" give "dm.xpt".
        String href = aName.toLowerCase(Locale.ROOT) + "." + aExtension;

        Leaf.LeafBuilder leaf = Leaf.builder()
                .id("LF." + aName)
                .href(href);
        // TranslatedText needs non-empty text
        Title title = title(aMeta.getLabel());
        // The href always contains a dot and so is never blank, which means the fallback title is
        // never null.
        leaf.title(title != null ? title : Objects.requireNonNull(title(href), href));

        ItemGroupDef.ItemGroupDefBuilder b = ItemGroupDef.builder()
                .oid(OidResolver.itemGroupOid(aMeta, aName))
                .name(aName)
                .sasDatasetName(sasDatasetName(aMeta, aName))
                .repeating(repeating != null ? repeating : "No")
                .archiveLocationID("LF." + aName)
                .itemRefs(aItemRefs)
                .leaf(leaf.build());

        String purpose = OidResolver.metaStr(aMeta, "Purpose");
        if (purpose != null) {
            b.purpose(purpose);
        }
        String structure = OidResolver.metaStr(aMeta, "Structure");
        // Only a missing Structure is derived; a value present in the metadata is used as it
        // stands.
        if (structure == null) {
            // def:Structure is not optional: derive it from the key variables (KeySequence)
            structure = structureFromKeys(aItemRefs, aItemDefs);
            if (structure != null) {
                this.derivedStructures.add(aName);
            } else {
                // The placeholder is always paired with a to-do note on the same item group.
                structure = DefinePlaceholders.STRUCTURE;
                this.todos.add(DefineTodo.itemGroup(OidResolver.itemGroupOid(aMeta, aName),
                        "def:Structure could not be derived (no key variables known): written as"
                                + " \"" + DefinePlaceholders.STRUCTURE + "\""
                                + " \u2014 describe the data set structure"));
            }
        }
        b.structure(structure);
        String className = OidResolver.metaStr(aMeta, "Class");
        if (className != null && !className.isBlank()) {
            b.clazz(className);
        }
        String label = aMeta.getLabel();
        if (label != null && !label.isBlank()) {
            b.label(label);
        }
        // The description repeats the label and is left out whenever the label is blank.
        Description description = desc(label);
        if (description != null) {
            b.description(description);
        }
        return b.build();
    }

    /**
     * The def:Structure derived from the key sequence (KeySequence): "One record per A, B".
     *
     * @return the phrase, or null when the dataset declares no keys at all
     */
    static @Nullable String structureFromKeys(List<ItemRef> aItemRefs,
            Map<String, ItemDef> aItemDefs) {
        List<ItemRef> keys = new ArrayList<>();
        for (ItemRef ref : aItemRefs) {
            // Only positive key sequences count as keys.
            if (ref.getKeySequence() != null && ref.getKeySequence() > 0) {
                keys.add(ref);
            }
        }
        if (keys.isEmpty()) {
            return null;
        }
        // The sort is stable, so equal sequence numbers keep their column order. For example,
        // STUDYID=1 and USUBJID=2 give "One record per STUDYID, USUBJID".
        keys.sort(Comparator.comparingInt(ItemRef::getKeySequence));
        List<String> names = new ArrayList<>(keys.size());
        for (ItemRef ref : keys) {
            ItemDef d = aItemDefs.get(ref.getItemOID());
            // The item OID stands in when there is no ItemDef or it has no name.
            names.add(d != null && d.getName() != null ? d.getName() : ref.getItemOID());
        }
        return "One record per " + String.join(", ", names);
    }

    /** The derived-structure summary line of {@link #messages()}. */
    private void reportStructures() {
        if (!this.derivedStructures.isEmpty()) {
            this.messages.add("def:Structure derived from the key variables (KeySequence) for "
                    + String.join(", ", this.derivedStructures) + ".");
        }
    }

    private static String sasDatasetName(DataTableMeta aMeta, String aName) {
        String sas = OidResolver.metaStr(aMeta, "SASDatasetName");
        return sas != null ? sas : aName;
    }

    private static String sasFieldName(DataTableColumnMeta aColumn) {
        String sas = OidResolver.metaStr(aColumn, "SASFieldName");
        return sas != null ? sas : aColumn.getName();
    }

    private static @Nullable Description desc(@Nullable String aLabel) {
        if (aLabel == null || aLabel.isBlank()) {
            return null;
        }
        Description d = new Description();
        d.setValue(aLabel);
        d.setLang("en");
        return d;
    }

    private static @Nullable Title title(@Nullable String aLabel) {
        if (aLabel == null || aLabel.isBlank()) {
            return null;
        }
        Title t = new Title();
        t.setValue(aLabel);
        return t;
    }

    /**
     * Maps the manager data types onto the define.xml vocabulary; temporal values take their
     * type ("date", "datetime", "time") from the display format category.
     */
    static String mapDataType(DataTableColumnMeta aColumn) {
        // The display format category decides between date, datetime and time; OTHER leaves the
        // numeric type to decide.
        String dateType = switch (DisplayFormatCategory.classify(aColumn)) {
            case DATE_SAS, DATE_UNIX -> "date";
            case DATETIME_SAS, DATETIME_UNIX -> "datetime";
            case TIME_SAS -> "time";
            case OTHER -> null;
        };
        return switch (aColumn.getType()) {
            // A LONG column with a date format is written as "date", not "integer".
            case LONG -> dateType != null ? dateType : "integer";
            // a DOUBLE whose declared numeric type is integer (DeclaredNumericType) stays "integer"
            case DOUBLE -> dateType != null ? dateType
                    : DeclaredNumericType.isInteger(aColumn) ? "integer" : "float";
            case BOOLEAN, STRING -> "text";
            // Any type not listed above is written as "text".
            default -> "text";
        };
    }

    private static @Nullable String blankToNull(@Nullable String aValue) {
        return aValue == null || aValue.isBlank() ? null : aValue;
    }

    private static @Nullable Integer intMeta(DataTableColumnMeta aColumn, String aKey) {
        Object v = aColumn.getMetaData(aKey);
        // intValue() truncates, so a stored 2.9 becomes 2.
        if (v instanceof Number n) {
            return n.intValue();
        }
        return v instanceof String s ? parseInt(s) : null;
    }

    private static @Nullable Integer parseInt(String aValue) {
        try {
            // Surrounding whitespace is ignored, so " 3 " gives 3; non-numeric text gives null.
            return Integer.valueOf(aValue.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

}
