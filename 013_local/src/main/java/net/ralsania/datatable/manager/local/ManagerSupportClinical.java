package net.ralsania.datatable.manager.local;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.view.ViewDataTable;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.io.MergeTableNaming;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.merge.Cardinality;
import net.ralsania.datatable.merge.DatasetResolver;
import net.ralsania.datatable.merge.JoinType;
import net.ralsania.datatable.merge.KeyColumn;
import net.ralsania.datatable.merge.MergeException;
import net.ralsania.datatable.merge.MergeKind;
import net.ralsania.datatable.merge.MergeNaming;
import net.ralsania.datatable.merge.MergeRequest;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.merge.MergedTable;
import net.ralsania.datatable.merge.MergedTables;
import net.ralsania.datatable.merge.RelrecLinks;
import net.ralsania.datatable.merge.RelrecPartSpec;
import net.ralsania.datatable.merge.SuppMergeSpec;
import net.ralsania.datatable.merge.UnresolvedDataset;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

/**
 * Merges the clinical side datasets SUPP*, SUPPDM and RELREC into a domain table. These datasets
 * are loaded as siblings of the table's own URI.
 */
public class ManagerSupportClinical {

    private static final System.Logger LOGGER = System.getLogger(ManagerSupportClinical.class.getName());

    private static final String STUDYID = "STUDYID";
    private static final String USUBJID = "USUBJID";
    private static final String IDVAR = "IDVAR";
    private static final String IDVARVAL = "IDVARVAL";
    private static final String DOMAIN = "DOMAIN";
    private static final String RDOMAIN = "RDOMAIN";
    private static final String QNAM = "QNAM";

    private final static String[] SUPP_COLUMNS = {STUDYID, RDOMAIN, USUBJID, IDVAR, IDVARVAL, QNAM, "QLABEL", "QVAL"};
    private final static String[] SUPPDM_COLUMNS = {STUDYID, USUBJID, QNAM, "QLABEL", "QVAL"};
    private final static String[] RELREC_COLUMNS = {RDOMAIN, USUBJID, IDVAR, IDVARVAL, "RELID"};

    private final LocalDataTableManager manager;

    /**
     * Existence probe for {@code file:} merge targets; the package-private constructor allows substituting it.
     */
    private final Predicate<Path> notExists;

    public ManagerSupportClinical(LocalDataTableManager aManager) {
        // Files.notExists returns false when existence cannot be determined. Such a path is
        // therefore loaded, and any load failure propagates.
        this(aManager, path -> Files.notExists(path));
    }

    ManagerSupportClinical(LocalDataTableManager aManager, Predicate<Path> aNotExists) {
        this.manager = aManager;
        this.notExists = aNotExists;
    }

    /**
     * Merges the domain's supplemental-qualifier ({@code SUPP*}) datasets into the given domain table, delegating the
     * mechanics to the shared {@link MergedTables} engine. The candidate dataset names are derived from the table's
     * own name (or the {@code DOMAIN} value, if the name is blank) and the {@code DOMAIN} value; every candidate that
     * is present is merged. If none is present, the last candidate is loaded anyway and must exist.
     *
     * @param aTable the (possibly view-wrapped) domain table to enrich
     * @return the domain table enriched with one column per reified qualifier
     * @throws IOException if required columns are missing, a SUPP dataset cannot be loaded, or the merge fails
     */
    public IDataTable mergeSUPP(IDataTable aTable) throws IOException
    {
        // The columns are checked on the table as passed in, before any view is unwrapped.
        requireColumns(aTable, STUDYID, USUBJID, DOMAIN);
        // if it is a view, we unwrap it and later reapply
        DataTableMeta viewMeta = aTable.getMetaData();
        DataTableColumnMeta[] baseColumns = null;
        IDataTableView view = null;
        if (aTable instanceof ViewDataTable) {
            baseColumns = ((ViewDataTable)aTable).getBaseViewColumns();
            view = ((ViewDataTable)aTable).getView();
            aTable = ((ViewDataTable)aTable).getTable();
        }
        if (aTable.getRowCount() <= 0) {
            return aTable;
        }
        // The domain is taken from the first row only, so every row is assumed to carry the same
        // DOMAIN.
        IDataValue dvDomain = aTable.getDataValue(0L, DOMAIN);
        if (dvDomain.isMissingOrInvalid()) {
            return aTable;
        }
        String name = dvDomain.getValueAsString();
        // the candidate supplemental dataset names are derived from the table's own name, falling back to the
        // DOMAIN value when the name is blank
        String tableName = aTable.getMetaData().getName();
        String bareName = (tableName == null || tableName.isBlank() ? name : tableName);
        List<String> candidates = SuppMergeSpec.defaultSuppNames(bareName, name);
        LOGGER.log(System.Logger.Level.INFO, "Found domain {0}, will search for {1}", name, String.join(" and ", candidates));
        // Insertion order follows the candidate order. This fixes the order of the joined name
        // below and of the datasets handed to the engine.
        Map<String,IDataTable> loaded = new LinkedHashMap<>();
        for (String candidate : candidates) {
            URI uri = getUriForMergeTable(aTable, candidate);
            IDataTable t = loadIfPresent(uri);
            if (t == null) {
                LOGGER.log(System.Logger.Level.INFO, "No {0} at {1}.", candidate, uri);
                continue;
            }
            LOGGER.log(System.Logger.Level.INFO, "Will load {0} from {1}.", candidate, uri);
            // A candidate that is present but lacks any SUPP column fails the whole merge instead
            // of being skipped.
            requireColumns(candidate, t, SUPP_COLUMNS);
            loaded.put(candidate, t);
        }
        // Here manager.getDataTable throws if the last candidate is missing, so an absent SUPP
        // dataset becomes an error rather than a silent pass-through. An empty candidate list
        // would make get(size - 1) throw.
        if (loaded.isEmpty()) {
            // no candidate found: load the last one anyway, failing if it is missing
            String suppname = candidates.get(candidates.size() - 1);
            URI keyTableURI = getUriForMergeTable(aTable, suppname);
            LOGGER.log(System.Logger.Level.INFO, "Will load {0} from {1}.", suppname, keyTableURI);
            loaded.put(suppname, manager.getDataTable(keyTableURI, null, null));
            requireColumns(suppname, loaded.get(suppname), SUPP_COLUMNS);
        }
        // the SUPP datasets are only merged if at least one of their rows relates to this domain via RDOMAIN;
        // otherwise the table is passed through unchanged
        String suppname = String.join("+", loaded.keySet());
        long suppRows = 0;
        boolean anyCarriesDomain = false;
        for (var t : loaded.values()) {
            suppRows += t.getRowCount();
            anyCarriesDomain |= anyRowCarriesDomain(t, dvDomain);
        }
        ViewDataTableSupport vsup =  new ViewDataTableSupport();
        IDataTable mergedTable;
        // The warning path applies only when there are qualifier rows. With zero rows in total,
        // the engine still runs.
        if (suppRows > 0 && !anyCarriesDomain) {
            LOGGER.log(System.Logger.Level.WARNING,
                "{0} holds {1} qualifier row(s) but none matches RDOMAIN {2} — no supplemental variable was merged.",
                suppname, suppRows, name);
            mergedTable = vsup.mergeTables(null, List.of(aTable));
        }
        else {
            mergedTable = buildOrThrow(MergeRequest.builder()
                .primary(aTable)
                .primaryDomain(name)
                .supp(SuppMergeSpec.builder().suppDatasets(loaded.keySet()).build())
                .resolver(byName(loaded))
                .naming(MergeNaming.BROWSER)
                .standard(standardOf(aTable))
                .build());
        }
        if (view != null) {
            // The view is rebuilt on the merged table, using the condition and order of the
            // view as it was passed in.
            DataTableMeta m = viewMeta;
            if (baseColumns != null) {
                mergedTable = vsup.createViewTableWithColumns(mergedTable, view, m.getCondition(), m.getOrder(), Arrays.stream(baseColumns));
            }
            else {
                mergedTable = vsup.createViewTable(mergedTable, view, m.getCondition(), m.getOrder());
            }
        }
        return mergedTable;
    }

    /**
     * @return whether the given SUPP dataset holds a row whose {@code RDOMAIN} equals the given domain value
     */
    private static boolean anyRowCarriesDomain(IDataTable aSupp, IDataValue aDomain) {
        // RDOMAIN is known to exist because every loaded dataset passed the SUPP_COLUMNS check.
        // The values are compared with IDataValue.equals.
        int col = aSupp.getMetaData().getColumnIndex(RDOMAIN);
        long rows = aSupp.getRowCount();
        for (long r = 0; r < rows; r++) {
            if (aSupp.getDataValue(r, col).equals(aDomain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adapts a single pre-loaded dataset as a {@link DatasetResolver}; name mismatches resolve to {@code null}.
     */
    private static DatasetResolver single(String aName, IDataTable aTable) {
        // The name comparison is case-insensitive.
        return name -> name.equalsIgnoreCase(aName) ? aTable : null;
    }

    /**
     * Adapts a set of pre-loaded datasets as a case-insensitive {@link DatasetResolver}; names without a pre-loaded
     * dataset resolve to {@code null}.
     */
    private static DatasetResolver byName(Map<String, IDataTable> aTables) {
        return name -> {
            // If two keys differ only in case, the one inserted first wins.
            for (Map.Entry<String, IDataTable> e : aTables.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        };
    }

    /**
     * Loads the dataset at the given URI, or {@code null} when there is no dataset there. A {@code file} URI is
     * checked for existence first; any other URI is loaded directly, and a {@link FileNotFoundException} or
     * {@link NoSuchFileException} is taken as absence.
     * 
     * @param aUri the SUPP URI
     * @return the SUPP dataset, or {@code null} when there is none at the URI
     * @throws IOException on any other load failure
     */
    private @Nullable IDataTable loadIfPresent(URI aUri) throws IOException
    {
        if ("file".equalsIgnoreCase(aUri.getScheme())) {
            // The file branch does not catch FileNotFoundException. A file that vanishes between
            // the probe and the load therefore raises an error.
            if (notExists.test(Path.of(aUri))) {
                return null;
            }
            return manager.getDataTable(aUri, null, null);
        }
        try {
            return manager.getDataTable(aUri, null, null);
        }
        catch (FileNotFoundException | NoSuchFileException ex) {
            return null;
        }
    }

    /**
     * Runs the shared merge engine, re-raising a {@link MergeException} as an {@link IOException}.
     */
    private static MergedTable buildOrThrow(MergeRequest aRequest) throws IOException {
        try {
            return MergedTables.build(aRequest);
        }
        catch (MergeException ex) {
            // Keeps the engine's message and the original exception as the cause.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Maps the metadata library of a table to its {@link MergeStandard}; falls back to {@link MergeStandard#UNKNOWN}
     * when the library metadata cannot be read.
     */
    private MergeStandard standardOf(IDataTable aTable) {
        try {
            var std = MergeStandard.ofLibrary(manager.metadataLibraryOfTable(aTable));
            LOGGER.log(System.Logger.Level.INFO, "Merge standard of {0} from its library metadata: {1}.",
                aTable.getMetaData().getName(), std);
            return std;
        }
        catch (IOException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.INFO, "Cannot read the library metadata of {0} ({1}): the merge standard is inferred.",
                aTable.getMetaData().getName(), ex.getMessage());
            return MergeStandard.UNKNOWN;
        }
    }

    private static void requireColumns(IDataTable aTable, String... aNames) throws IOException
    {
        requireColumns(null, aTable, aNames);
    }

    private static void requireColumns(@Nullable String aTableName, IDataTable aTable, String... aNames) throws IOException
    {
        List<String> missing = Arrays.stream(aNames)
            .filter(n -> aTable.getColumnIndex(n) < 0)
            .toList();
        if ( !missing.isEmpty() ) {
            // The table name prefixes the message when given. The message lists all required
            // columns and then only the missing ones.
            throw new IOException((aTableName == null ? "" : aTableName+": ")
                + "Not all required columns found in table. Required are: "+String.join(", ", aNames)+"; missing: "+String.join(", ", missing)+".");
        }        
    }

    /**
     * Validates a RELREC-capable primary table: {@code STUDYID} and {@code DOMAIN} plus at least one of the subject
     * columns in {@link RelrecLinks#SUBJECT_COLUMNS}.
     */
    private static void requireRelrecPrimaryColumns(IDataTable aTable) throws IOException
    {
        var missing = new java.util.ArrayList<String>();
        for (String name : List.of(STUDYID, DOMAIN)) {
            if (aTable.getColumnIndex(name) < 0) {
                missing.add(name);
            }
        }
        // Subject columns count as missing only when none of them is present. In that case all of
        // them are listed.
        if (RelrecLinks.SUBJECT_COLUMNS.stream().allMatch(n -> aTable.getColumnIndex(n) < 0)) {
            missing.addAll(RelrecLinks.SUBJECT_COLUMNS);
        }
        if ( !missing.isEmpty() ) {
            throw new IOException("Not all required columns found in table. Required are: "+STUDYID+", "+DOMAIN
                + " and one of "+String.join(", ", RelrecLinks.SUBJECT_COLUMNS)+"; missing: "+String.join(", ", missing)+".");
        }
    }

    /**
     * Merges SUPPDM on STUDYID and USUBJID only. SUPPDM must exist: the load throws otherwise.
     * Unlike mergeSUPP, this method does no RDOMAIN check.
     */
    public IDataTable mergeSUPPDM(IDataTable aTable) throws IOException
    {
        requireColumns(aTable, STUDYID, USUBJID);
        // if it is a view, we unwrap it and later reapply
        DataTableMeta viewMeta = aTable.getMetaData();
        DataTableColumnMeta[] baseColumns = null;
        IDataTableView view = null;
        if (aTable instanceof ViewDataTable) {
            baseColumns = ((ViewDataTable)aTable).getBaseViewColumns();
            view = ((ViewDataTable)aTable).getView();
            aTable = ((ViewDataTable)aTable).getTable();
        }
        if (aTable.getRowCount() <= 0) {
            return aTable;
        }
        String suppname = "SUPPDM";
        URI keyTableURI = getUriForMergeTable(aTable, suppname);
        LOGGER.log(System.Logger.Level.INFO, "Will load {0} from {1}.", suppname, keyTableURI);
        IDataTable keyTbl = manager.getDataTable(keyTableURI, null, null);
        requireColumns(suppname, keyTbl, SUPPDM_COLUMNS);
        // through the shared merge engine:
        ViewDataTableSupport vsup =  new ViewDataTableSupport();
        IDataTable mergedTable = buildOrThrow(MergeRequest.builder()
            .primary(aTable)
            .supp(SuppMergeSpec.builder()
                .suppDataset(suppname)
                .keys(List.of(KeyColumn.of(STUDYID), KeyColumn.of(USUBJID)))
                .build())
            .resolver(single(suppname, keyTbl))
            .naming(MergeNaming.BROWSER)
            .standard(standardOf(aTable))
            .build());
        if (view != null) {
            DataTableMeta m = viewMeta;
            if (baseColumns != null) {
                mergedTable = vsup.createViewTableWithColumns(mergedTable, view, m.getCondition(), m.getOrder(), Arrays.stream(baseColumns));
            }
            else {
                mergedTable = vsup.createViewTable(mergedTable, view, m.getCondition(), m.getOrder());
            }
        }
        return mergedTable;
    }

    /**
     * Merges the domain's {@code RELREC} relationship links by joining the related domains' rows as columns,
     * delegating every step to the shared {@link MergedTables} engine. {@code RELREC} and each related
     * {@code RDOMAIN} dataset are loaded next to the given table.
     *
     * <p>If {@code RELREC} cannot be loaded, or the merge adds no columns, the given table is returned unchanged.
     *
     * @param aTable the (possibly view-wrapped) domain table to enrich
     * @param aSpec optional explicit relationship selection
     * @return the domain table enriched with the joined columns
     * @throws IOException if {@code RELREC} is malformed, a declared related domain cannot be loaded, or the merge fails
     */
    public IDataTable mergeRELREC(IDataTable aTable, @Nullable RelrecMergeSpec aSpec) throws IOException
    {
        requireRelrecPrimaryColumns(aTable);
        IDataTable origTable = aTable;
        // Only the underlying table is used for the merge. The early returns hand back the table
        // exactly as passed in.
        IDataTable base = (aTable instanceof ViewDataTable) ? ((ViewDataTable)aTable).getTable() : aTable;
        if (base.getRowCount() <= 0) {
            return origTable;
        }
        IDataValue domainValue = base.getDataValue(0L, DOMAIN);
        if (domainValue.isMissingOrInvalid()) {
            return origTable;
        }
        String domain = domainValue.getValueAsString();
        URI relrecUri = getUriForMergeTable(base, "RELREC");
        IDataTable relrec;
        // Any IOException while loading RELREC, not only absence, results in the table being
        // returned unmerged.
        try {
            relrec = manager.getDataTable(relrecUri, null, null);
        }
        // without a loadable RELREC there is nothing to merge
        catch (IOException ex) {
            LOGGER.log(System.Logger.Level.INFO, "RELREC dataset not available ({0}): {1}", relrecUri, ex.getMessage());
            return origTable;
        }
        requireColumns("RELREC", relrec, RELREC_COLUMNS);
        var loadFailures = new LinkedHashMap<String, IOException>();
        // RELREC is served from the copy already loaded. Every other dataset is loaded on demand.
        // Each failure is kept under the requested name so its cause can be reported later.
        DatasetResolver resolver = name -> {
            if ("RELREC".equalsIgnoreCase(name)) {
                return relrec;
            }
            try {
                return manager.getDataTable(getUriForMergeTable(base, name), null, null);
            }
            catch (IOException ex) {
                // record the cause; the engine then reports the dataset as unresolved
                loadFailures.put(name, ex);
                return null;
            }
        };
        var merged = buildOrThrow(MergeRequest.builder()
            .primary(base)
            .primaryDomain(domain)
            .relrec(RelrecPartSpec.builder()
                .selection(aSpec)
                .joinType(JoinType.LEFT)
                .cardinality(Cardinality.MANY_TO_MANY)
                .includeUnmatchedDomains(false)
                .build())
            .resolver(resolver)
            .naming(MergeNaming.BROWSER)
            .standard(standardOf(base))
            .build());
        // a related domain declared in RELREC that could not be loaded is an error
        var unloadable = new ArrayList<String>();
        for (var u : merged.unresolvedDatasets()) {
            // RELREC itself is excluded here because the resolver always supplies it.
            if (u.kind() == MergeKind.RELREC && !"RELREC".equalsIgnoreCase(u.name())) {
                unloadable.add(u.name());
            }
        }
        if ( !unloadable.isEmpty() ) {
            // Only the first unloadable domain is reported. Its cause is looked up by exact name;
            // when there is no recorded cause, the message reads "not found" and no cause is
            // chained.
            var rdomain = unloadable.get(0);
            var cause = loadFailures.get(rdomain);
            throw new IOException("RELREC declares related domain "+rdomain+", but it could not be loaded: "+(cause == null ? "not found" : cause.getMessage()), cause);
        }
        // An unchanged column count is taken to mean that nothing was joined, so the original
        // table, view included, is returned.
        if (merged.getColumnCount() == base.getColumnCount()) {
            return origTable;
        }
        if (origTable instanceof ViewDataTable) {
            // RELREC may add rows, so the view's condition and order are applied again to the merged rows
            DataTableMeta m = origTable.getMetaData();
            return new ViewDataTableSupport().createViewTable(merged, m.getCondition(), m.getOrder());
        }
        return merged;
    }

    /**
     * Returns the URI of the named merge table next to the given table; a view is unwrapped first.
     *
     * @param aTable the primary domain table
     * @param aMergeTableName the supplemental/related dataset name, such as {@code SUPPDM} or {@code RELREC}
     * @return the URI of the requested merge table
     * @throws IOException if the URI cannot be built
     */
    protected URI getUriForMergeTable(IDataTable aTable, String aMergeTableName) throws IOException
    {
        if (aTable instanceof ViewDataTable) {
            // The sibling URI is derived from the underlying table's URI, never from the view's.
            aTable = ((ViewDataTable)aTable).getTable();
        }
        return MergeTableNaming.sibling(aTable.getMetaData().getTableURI(), aMergeTableName);
    }
    
}
