/*
 * Turns CDISC Library REST resources into in-memory data tables. There are two kinds: the metadata
 * variables of one standard version and the terms of one controlled-terminology package, each also
 * available across every product link the library lists. A provide call resolves a client from the
 * member's library, a per-call key or the environment, then classifies the URI path. It builds a
 * lazy stream of flat MetadataRecord or CodelistRecord rows from the fetched product model.
 * provideForMetaData or provideForCodelists then declares the column layout and feeds each row to
 * a private parser whose per-column consumers must match those column names. The per-call key
 * lives in an instance field guarded by an AtomicBoolean, and checked IOExceptions raised inside
 * stream lambdas travel as UncheckedIOException until the stream is consumed.
 */
package net.ralsania.datatable.provider.cdisc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.NonNull;

import net.ralsania.cdisc.library.api.client.CdiscLibraryClient;
import net.ralsania.cdisc.library.api.model.adam.AdamProduct;
import net.ralsania.cdisc.library.api.model.cdash.CdashProduct;
import net.ralsania.cdisc.library.api.model.ct.CtPackage;
import net.ralsania.cdisc.library.api.model.sdtm.SdtmProduct;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.cdisc.library.CdiscApiLibrary;
import net.ralsania.datatable.provider.cdisc.library.CdiscApiLibraryMember;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.ListCellEncoding;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.web.api.ApiException;
import net.ralsania.web.api.Link;
import net.ralsania.web.api.dev.MapResource;

import org.jspecify.annotations.Nullable;

/**
 * Provide access to CDISC documents from an online API at
 * https://www.cdisc.org/cdisc-library
 * that requires a valid API key.
 * <p>
 * The API key is resolved with the following precedence chain (highest first):
 * <ol>
 *   <li>The {@link #API_KEY} {@link Property} entry supplied via the
 *       {@link IDataTableProvider#provide(URI, FileInfo, Map)} /
 *       {@link IDataTableProvider#provide(ILibraryMember, FileInfo, Map)} overloads for this run.</li>
 *   <li>The {@code CDISC_API_KEY} environment variable
 *       (read by {@link CdiscLibraryClient#getApiKey()}).</li>
 *   <li>The {@code cdisc.library.api.key} system property
 *       (also read by {@link CdiscLibraryClient#getApiKey()}).</li>
 * </ol>
 * Keys entered through the {@code provide(...)} property map are used only for
 * the single call they are passed to and are never written back to the
 * environment or system properties.
 * <p>
 * The URI is expected to look like
 *  'https://library.cdisc.org/api/mdr/products/SEND/sendig-3-1'
 * or is<br>
 *  'https://library.cdisc.org/api/#metadata' or 'https://library.cdisc.org/api/#codelists'
 *  to obtain a table over all products.
 * <p>
 * Only one {@link #provide} call per instance may run at a time; a concurrent
 * call on the same instance fails with an {@link IllegalStateException}.
 * Use a separate instance per concurrent caller.
 */
public class CdiscApiTableProvider extends AbstractDataTableProvider {

    /**
     * Uses the platform's System.Logger; it records the missing-key ERROR from buildClient and the
     * WARNINGs for standards and integrated components that produce no rows.
     */
    private static final System.Logger LOGGER = System.getLogger(CdiscApiTableProvider.class.getName());

    /**
     * Property key for the CDISC Library API key. When supplied through one of
     * the {@link #provide(URI, FileInfo, Map)} / {@link #provide(ILibraryMember, FileInfo, Map)}
     * overloads it overrides the {@code CDISC_API_KEY} environment variable and the
     * {@code cdisc.library.api.key} system property for the duration of one call.
     */
    public static final Property API_KEY = Property.forPassword("CDISC Library API Key",
                                                                "Personal API key for the CDISC Library. Leave empty to fall" +
                                                                " back to the CDISC_API_KEY environment variable or the" +
                                                                " cdisc.library.api.key system property.", "");

    /**
     * Immutable single-entry list returned by the getProviderProperties overloads whenever the
     * caller may supply a key; API_KEY is declared above it, so static initialisation has already
     * set it when List.of, which rejects null elements, runs.
     */
    private static final List<Property> FILE_PROPERTIES = List.of(API_KEY);

    /**
     * Labels shared by both layouts; in the metadata table standardName and productName both carry
     * "Product Name", and standardVersion and productVersion both read "Product Version", so only
     * the column names tell those pairs apart.
     */
    private static final String LABEL_PRODUCT_NAME = "Product Name";
    private static final String LABEL_PRODUCT_VERSION = "Product Version";
    private static final String LABEL_PRODUCT_LABEL = "Product Label";

    /**
     * Used both where the codelist columns are declared and as case labels in
     * CodelistRecordTableParser; they must stay constant Strings for the switch to compile, and
     * renaming one changes both places at once.
     */
    private static final String COL_PRODUCT_NAME = "productName";
    private static final String COL_PRODUCT_VERSION = "productVersion";

    /**
     * Explanatory messages for unexpected CDISC API response shapes.
     * <p>
     * The implicated CDISC {@code href} is appended to each message.
     */
    private static final String MSG_MISSING_PATH_INDEX_2 = "Unexpected CDISC Library response shape: missing path component at index 2 for ";
    private static final String MSG_MISSING_TRAILING_PATH = "Unexpected CDISC Library response shape: missing trailing path component for ";
    private static final String MSG_MISSING_PATH_INDEX_3 = "Unexpected CDISC Library response shape: missing path component at index 3 for ";
    private static final String MSG_MISSING_PATH_INDEX_4 = "Unexpected CDISC Library response shape: missing path component at index 4 for ";
    /**
     * Message of the IllegalStateException thrown when a map-taking provide overload finds
     * inProgress already set on this instance.
     */
    private static final String MSG_ALREADY_IN_PROGRESS = "provide() already in progress — CdiscApiTableProvider is not thread-safe; create a separate instance per concurrent caller";

    /**
     * Build a {@link CdiscLibraryClient} from the given API key, or {@code null} if the key is
     * {@code null}/blank. Shared by {@link #getClient()} and {@link #provideImpl}.
     *
     * @param aApiKey maybe a valid CDISC API key
     * @return a configured CDISC Library client; or {@code null}
     */
    public static @Nullable CdiscLibraryClient buildClient(@Nullable String aApiKey)
    {
        // Null or blank keys stop here before any client is built; the ERROR is logged in this one
        // place, so callers such as provideImpl return null without logging again.
        if (CDT.isBlankOrNull(aApiKey)) {
            LOGGER.log(System.Logger.Level.ERROR, "No CDISC API key available!");
            return null;
        }
        // The base URL and cache come from CdiscLibraryClient's static accessors, so clients built
        // here differ only in the key they carry.
        var url = CdiscLibraryClient.getApiUrl();
        var cache = CdiscLibraryClient.getCache();
        // requireNonNull cannot fail at this point because the blank-or-null test has already
        // returned for null; it only hands the @Nullable parameter to the builder as a non-null
        // argument.
        var cdc = CdiscLibraryClient.builder().apiKey(Objects.requireNonNull(aApiKey)).cache(cache).baseUrl(url).build();
        return cdc;
    }

    /**
     * Provide a configured CDISC Library client.
     * The API key is taken from the {@code CDISC_API_KEY} environment variable
     * or the {@code cdisc.library.api.key} system property (see
     * {@link CdiscLibraryClient#getApiKey()}). The {@link #API_KEY} property is not
     * consulted here; callers that need property-driven keys should pass them through the
     * {@code provide(...)} overloads taking a property map instead.
     *
     * @return a configured CDISC Library client
     *         or {@code null}, if no API key could be established
     */
    public static @Nullable CdiscLibraryClient getClient()
    {
        // Hands the environment or system-property key straight to buildClient, so a missing key
        // gives null with the ERROR already logged there.
        return buildClient(CdiscLibraryClient.getApiKey());
    }

    /**
     * Resolve the API key to use for a single {@code provide(...)} invocation.
     *
     * <ol>
     *   <li>{@link #API_KEY} entry in the supplied property map, if non-null/non-blank.</li>
     *   <li>{@code CDISC_API_KEY} environment variable / {@code cdisc.library.api.key}
     *       system property via {@link CdiscLibraryClient#getApiKey()}.</li>
     * </ol>
     * The property-map key is never written back to the environment or system properties.
     *
     * @param aProperties caller-supplied property map (may be {@code null})
     * @return the resolved API key or {@code null}, if no key could be established
     */
    public static @Nullable String resolveApiKey(@Nullable Map<Property, String> aProperties)
    {
        // A null map is accepted and goes straight to the environment fallback.
        if (aProperties != null) {
            var value = aProperties.get(API_KEY);
            // A blank entry counts as absent, matching the empty default of API_KEY, so an
            // untouched password field falls through to the environment key instead of producing
            // an unauthenticated client.
            if (!CDT.isBlankOrNull(value)) {
                return value;
            }
        }
        // This fallback may itself be null or blank; buildClient turns both into a logged ERROR
        // and a null client.
        return CdiscLibraryClient.getApiKey();
    }


    @Override
    public List<FileInfo> getSupportedFileInfos()
    {
        // Shares the FileInfo list held by CdiscApiProviderSupplier, so both report the same
        // supported formats.
        return CdiscApiProviderSupplier.FIS;
    }

    @Override
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo)
    {
        // Every URI offers the API key property, whatever FileInfo is passed.
        return FILE_PROPERTIES;
    }

    @Override
    public List<Property> getProviderProperties(ILibraryMember aMember, @Nullable FileInfo aFileInfo)
    {
        // CDISC library members get an empty property list, and provideImpl takes the client from
        // their CdiscApiLibrary when the member has one; other member kinds get the key property,
        // although provide(ILibraryMember, ...) later returns null for them.
        if (aMember instanceof CdiscApiLibraryMember cdm) {
            return List.of();
        } else {
            return FILE_PROPERTIES;
        }
    }

    @Override
    public @Nullable IDataTable provide(URI aURI, @Nullable FileInfo aFileInfo) throws IOException
    {
        // No member and no key map here: the apiKey field is non-null only while a map-taking
        // overload runs, so a direct call falls back to the environment key inside provideImpl.
        return provideImpl(null, aURI, aFileInfo);
    }

    @Override
    public DataTableMeta provideMetaData(URI aURI, @Nullable FileInfo aFileInfo) throws IOException
    {
        // The metadata is taken from a fully built table, so this downloads and converts every
        // row. A null table, caused by a missing key, an unknown path or an unknown fragment,
        // becomes an IOException naming the URI.
        var dt = provide(aURI, aFileInfo);
        if (dt != null) {
            var tm = dt.getMetaData();
            return tm;
        }
        throw new IOException("Can not provide %s as CDISC API table!".formatted(aURI));
    }

    /**
     * Per-call CDISC API key, captured by
     * {@link #provide(URI, FileInfo, Map)} /
     * {@link #provide(ILibraryMember, FileInfo, Map)} from the supplied property map
     * before delegating to the single-argument {@code provide(...)} overload, and
     * consulted by {@link #provideImpl} when a client must be built from scratch
     * (when no library-supplied client exists). Reset to {@code null} once the call
     * returns. The provider is not thread-safe; only one call per instance is
     * supported at a time.
     */
    private @Nullable String apiKey;
    /**
     * Set by compareAndSet when a map-taking provide starts and cleared in its finally block; a
     * second entry while it is set throws instead of overwriting apiKey mid-call.
     */
    private final AtomicBoolean inProgress = new AtomicBoolean();

    @Override
    public @Nullable IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException
    {
        // compareAndSet checks and claims in one atomic step, so two threads cannot both pass; the
        // losing call throws before touching apiKey.
        if (!inProgress.compareAndSet(false, true)) {
            throw new IllegalStateException(MSG_ALREADY_IN_PROGRESS);
        }
        try {
            // The key goes into a field because the single-argument provide and provideImpl take
            // no key parameter; provideImpl reads it only when it must build its own client.
            this.apiKey = resolveApiKey(aProperties);
            return provide(aUri, aFileInfo);
        } finally {
            // Clearing in finally, also when an exception leaves the call, keeps the key out of
            // later map-less calls on this instance and releases the guard for the next caller.
            this.apiKey = null;
            inProgress.set(false);
        }
    }

    @Override
    public @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException
    {
        // Only CDISC members are handled, and their URI is passed along explicitly; any other
        // member type yields null without contacting the API.
        if (aMember instanceof CdiscApiLibraryMember cdm) {
            return provideImpl(cdm, aMember.getUri(), aFileInfo);
        } else {
            return null;
        }
    }

    @Override
    public @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException
    {
        if (!inProgress.compareAndSet(false, true)) {
            throw new IllegalStateException(MSG_ALREADY_IN_PROGRESS);
        }
        try {
            // Same guard and key handling as the URI overload; on this path a client supplied by
            // the member's library still takes precedence over the per-call key.
            this.apiKey = resolveApiKey(aProperties);
            return provide(aMember, aFileInfo);
        } finally {
            this.apiKey = null;
            inProgress.set(false);
        }
    }

    /**
     * Wraps an API path as a Link whose href is the path without its leading "/api", so the
     * id(...) accessors used on product links also work on a requested URI; for example
     * "/api/mdr/ct/packages" becomes href "/mdr/ct/packages". The path must have at least four
     * characters, which provideImpl ensures by checking the "/api/" prefix first.
     */
    protected Link createLinkFromPath(String aPath)
    {
        var map = new HashMap<String, String>();
        var path = aPath.substring(4);                                          // cut off "/api" prefix
        map.put("href", path);
        // MapResource.of presents the one-entry map through the Link interface, so href() and
        // id(...) read the stored path.
        var l = MapResource.of(map, Link.class);
        return l;
    }

    /**
     * Central dispatch for every provide path. It first settles a URI and a client, then returns
     * null for anything it cannot serve: no URI, no key, an empty path, an unknown fragment, a
     * path outside /api/ or a missing component at index 2. Otherwise it picks the codelist or the
     * metadata table from the path.
     */
    protected @Nullable IDataTable provideImpl(@Nullable CdiscApiLibraryMember aMember, @Nullable URI aURI, @Nullable FileInfo aFileInfo) throws IOException
    {
        CdiscLibraryClient cli = null;
        URI uri = aURI;

        // With a member, an explicit URI still wins; the member's URI only fills in a null one.
        if (aMember != null) {
            if (uri == null) {
                uri = aMember.getUri();
            }
            var lib = aMember.getLibrary();
            // A client from the member's CdiscApiLibrary is used as it is, and neither the
            // per-call key nor the environment key is consulted.
            if (lib instanceof CdiscApiLibrary cal) {
                cli = cal.getClient();
            }
        }
        // Checked only after the member branch, because a member can supply the missing URI.
        if (uri == null) {
            return null;
        }
        if (cli == null) {
            // No library-supplied client; build one from the per-call API key (set
            // by provide(URI/ILibraryMember, FileInfo, Map)).
            cli = buildClient(!CDT.isBlankOrNull(apiKey) ? apiKey : CdiscLibraryClient.getApiKey());
            if (cli == null) {
                return null;                                                    // buildClient already logged ERROR
            }
        }
        // getPath returns the decoded path without query or fragment, which is why the fragment is
        // read separately below.
        var path = uri.getPath();
        // getPath is null for opaque URIs such as mailto: ones; null or blank paths yield no table
        // rather than an error.
        if (CDT.isBlankOrNull(path)) {
            return null;
        }

        // Both spellings of the bare API root are accepted. Only here does the fragment matter,
        // and it is compared case-insensitively, so "#Metadata" also selects the metadata table.
        if (CDT.isIn(path, new Object[]{"/api/", "/api"})) {
            // A pseudo uri for *all products*:
            // https://library.cdisc.org/api/#metadata   → metadata
            // https://library.cdisc.org/api/#codelists  → codelists
            // Any other fragment is unknown → no table.
            var f = uri.getFragment();
            // Both all-product tables walk the full product list, but each product's model is
            // fetched only when the parser loop reaches it in the stream.
            if ("metadata".equalsIgnoreCase(f)) {
                var stream = getMetaDataInProducts(cli);
                return provideForMetaData(uri, aMember, stream);
            } else if ("codelists".equalsIgnoreCase(f)) {
                var stream = getCodelistsInProducts(cli);
                return provideForCodelists(uri, aMember, stream);
            }
            return null;                                                        // Do not know about requested information
        }
        // Any other path is outside this provider; the check also guarantees that
        // createLinkFromPath has a four-character "/api" prefix to strip.
        if (!path.startsWith("/api/")) {
            return null;                                                        // Do not handle that resource
        }

        // After */api/* it follows *mdr*
        // https://library.cdisc.org/api/mdr/products/... → Metadata
        // https://library.cdisc.org/api/mdr/ct/packages... → Codelists
        var pl = createLinkFromPath(path);
        // The product kind is reported at path index 2
        var product = pl.id(2).orElse(null);
        // A path too short to have a component at index 2 yields no table rather than an
        // exception.
        if (product == null) {
            return null;
        }

        // Both product-level calls below fetch their model before returning a stream, so fetch and
        // link errors already surface here wrapped in UncheckedIOException.
        try {

            // "ct" at index 2 marks a controlled-terminology package; every other kind goes to the
            // metadata dispatcher, which reads index 2 again and throws for standards it does not
            // know.
            if ("ct".equals(product)) {
                // Codelist
                Stream<CodelistRecord> stream = getCodelistsInProduct(cli, pl);
                return provideForCodelists(uri, aMember, stream);
            } else {
                // Metadata
                Stream<MetadataRecord> stream = getMetaDataInProduct(cli, pl);
                return provideForMetaData(uri, aMember, stream);
            }

        } catch (java.io.UncheckedIOException ex) {
            // The wrapped IOException is rethrown as the checked type that callers declare, and
            // the wrapper is kept as suppressed so its stack trace is still available.
            final var cause = Objects.requireNonNull(ex.getCause());
            cause.addSuppressed(ex);
            throw cause;
        }
    }

    /**
     * Declares the fixed metadata column layout, then drains the record stream into a
     * MetadataRecordTableParser. Every column name added here needs a case in
     * MetadataRecordTableParser.getConsumerFor, or building the table throws
     * IllegalStateException. The order of the addColumn calls is the column order of the table.
     * For the all-products table, the per-product fetches happen inside the loop below as the
     * stream is pulled.
     */
    private IDataTable provideForMetaData(URI aUri, @Nullable ILibraryMember aMember, Stream<MetadataRecord> aRecords) throws IOException
    {
        var dtms = new DataTableMetaSupport(null);

        if (aMember != null) {
            dtms.setTable(aUri, aMember.getName());                             // import always sets the URI as table name
            dtms.getTableMeta().label(aMember.getLabel());                      // ..but might contain a label...
        } else {
            dtms.setTable(aUri);
        }
        dtms.setEncoding(StandardCharsets.UTF_8.name(), "FORMAT");

        // The standard columns come from the product link, or from the standard and version of an
        // integrated link, while the product columns below come from the fetched model, so the two
        // groups can differ on one row.
        dtms.addColumn("standardName",             DataValueType.STRING).label(LABEL_PRODUCT_NAME); // "Product Name" = Standard Name
        dtms.addColumn("standardVersion",          DataValueType.STRING).label(LABEL_PRODUCT_VERSION); // "Product Version" = Standard Version

        dtms.addColumn("productName",                    DataValueType.STRING).label(LABEL_PRODUCT_NAME);
        dtms.addColumn("productLabel",                   DataValueType.STRING).label(LABEL_PRODUCT_LABEL);
        dtms.addColumn("productDescription",             DataValueType.STRING).label("Product Description");
        dtms.addColumn("productSource",                  DataValueType.STRING).label("Product Source Organization");
        dtms.addColumn("productEffectiveDate",           DataValueType.STRING).label("Effective Date of this Product Version");
        dtms.addColumn("productRegistrationStatus",      DataValueType.STRING).label("Registration Status");
        dtms.addColumn("productVersion",                 DataValueType.STRING).label("Product Version");

        // Ordinal columns are LONG: the parser converts the API's textual ordinals and stores a
        // missing-value marker for blank text and an error marker for text that is not a whole
        // number.
        dtms.addColumn("classOrdinal",             DataValueType.LONG).label("Class Ordinal");
        dtms.addColumn("className",                DataValueType.STRING).label("Class Name");
        dtms.addColumn("classLabel",               DataValueType.STRING).label("Class Label");
        dtms.addColumn("classDescription",         DataValueType.STRING).label("Class Description");

        // These columns hold ADaM data structures, SDTM datasets and CDASH domains alike,
        // depending on which mapper filled the record.
        dtms.addColumn("dataStructureOrdinal",     DataValueType.LONG).label("Datastructure Ordinal"); // ORDINAL
        dtms.addColumn("dataStructureName",        DataValueType.STRING).label("Datastructure Name");
        dtms.addColumn("dataStructureLabel",       DataValueType.STRING).label("Datastructure Label");
        dtms.addColumn("dataStructureDescription", DataValueType.STRING).label("Datastructure Description");
        dtms.addColumn("dataStructureClass",       DataValueType.STRING).label("Datastructure Class"); // CLASS
        dtms.addColumn("dataStructureSubClass",    DataValueType.STRING).label("Datastructure Sub Class"); // SUBCLASS
        dtms.addColumn("dataStructureStatus",      DataValueType.STRING).label("Datastructure Status"); // STATUS

        // Only the ADaM mapper fills the variable-set columns; SDTM and CDASH rows leave them
        // empty.
        dtms.addColumn("varSetOrdinal",            DataValueType.LONG).label("Analysis Variable Set Ordinal");
        dtms.addColumn("varSetName",               DataValueType.STRING).label("Analysis Variable Set Name");
        dtms.addColumn("varSetLabel",              DataValueType.STRING).label("Analysis Variable Set Label");

        // The codelist column holds only the trailing id of a variable's codelist link. The
        // value-list column holds either an encoded list or a link href, depending on the
        // standard.
        dtms.addColumn("ordinal",                  DataValueType.LONG).label("Ordinal");
        dtms.addColumn("name",                     DataValueType.STRING).label("Variable Name");
        dtms.addColumn("label",                    DataValueType.STRING).label("Variable Label");
        dtms.addColumn("description",              DataValueType.STRING).label("Variable Description");
        dtms.addColumn("role",                     DataValueType.STRING).label("Variable Role");
        dtms.addColumn("roleDescription",          DataValueType.STRING).label("Variable Role Description");
        dtms.addColumn("core",                     DataValueType.STRING).label("Core Classifier");
        dtms.addColumn("simpleDatatype",           DataValueType.STRING).label("Simple Datatype");
        dtms.addColumn("usageRestrictions",        DataValueType.STRING).label("Variable Usage Restrictions");
        dtms.addColumn("notes",                    DataValueType.STRING).label("Variable Notes");
        dtms.addColumn("examples",                 DataValueType.STRING).label("Variable Examples");
        dtms.addColumn("describedValueDomain",     DataValueType.STRING).label("Described Value Domain");
        dtms.addColumn("valueList",                DataValueType.STRING).label("Value List");
        dtms.addColumn("codelist",                 DataValueType.STRING).label("Codelist");

        // Only the CDASH mapper sets definition, question text, prompt, the instruction texts and
        // domainSpecific from its fields; domainSpecific is BOOLEAN, and a null value is stored as
        // missing.
        dtms.addColumn("definition",               DataValueType.STRING).label("Definition");
        dtms.addColumn("questionText",             DataValueType.STRING).label("Question Text");
        dtms.addColumn("prompt",                   DataValueType.STRING).label("Prompt");
        dtms.addColumn("implementationNotes",      DataValueType.STRING).label("Implementation Notes");
        dtms.addColumn("completionInstructions",   DataValueType.STRING).label("Completion Instructions");
        dtms.addColumn("mappingInstructions",      DataValueType.STRING).label("Mapping Instructions");
        dtms.addColumn("domainSpecific",           DataValueType.BOOLEAN).label("Domain Specific");
        dtms.addColumn("dataStructure",            DataValueType.STRING).label("Data Structure");
        dtms.addColumn("variableSet",              DataValueType.STRING).label("Variable Set");

        // Built once; the parser receives the finished meta and asks getConsumerFor for one
        // consumer per declared column.
        final var meta = dtms.getTableMeta().build();

        // The parser reports to this provider's loading listener, which may be null.
        final var parser = new MetadataRecordTableParser(this, meta, getLoadingProgressListener());
        parser.setRowSliceSize(457);
        // hasNext and next can trigger the lazy per-product fetches inside flatMap, so both calls
        // sit inside the try below.
        final var iter = aRecords.iterator();
        try {
            while (iter.hasNext()) {
                final var row = iter.next();
                parser.addDataRow(row);
            }
        } catch (final UncheckedIOException ex) {
            // Unwrapping here turns a failure in any one product of an all-products table into an
            // IOException that abandons the whole table, including rows already handed to the
            // parser.
            final var cause = Objects.requireNonNull(ex.getCause());
            cause.addSuppressed(ex);
            throw cause;
        }

        // completeTable runs only after the stream is exhausted, so an interrupted stream never
        // yields a partial table.
        final var table = parser.completeTable();
        return table;
    }

    /**
     * Same pipeline as provideForMetaData for controlled terminology: one row per term, with the
     * package and codelist values repeated on each term row. Every column name here must have a
     * case in CodelistRecordTableParser.getConsumerFor.
     */
    private IDataTable provideForCodelists(final URI aUri, final @Nullable ILibraryMember aMember, final Stream<CodelistRecord> aRecords) throws IOException
    {
        var dtms = new DataTableMetaSupport(null);

        if (aMember != null) {
            dtms.setTable(aUri, aMember.getName());                             // import always sets the URI as table name
            dtms.getTableMeta().label(aMember.getLabel());                      // ..but might contain a label...
        } else {
            dtms.setTable(aUri);
        }
        dtms.setEncoding(StandardCharsets.UTF_8.name(), "FORMAT");

        // For package rows productName is always empty and productVersion carries the package id
        // taken from the link, as set in getCodelistsInProductImpl.
        dtms.addColumn(COL_PRODUCT_NAME, DataValueType.STRING).label(LABEL_PRODUCT_NAME);
        dtms.addColumn(COL_PRODUCT_VERSION, DataValueType.STRING).label(LABEL_PRODUCT_VERSION);

        dtms.addColumn("packageName",             DataValueType.STRING).label("Package Name");
        dtms.addColumn("packageLabel",            DataValueType.STRING).label("Package Label");
        dtms.addColumn("packageDescription",      DataValueType.STRING).label("Package Description");
        dtms.addColumn("packageSource",           DataValueType.STRING).label("Package Source");
        dtms.addColumn("packageEffectiveDate",    DataValueType.STRING).label("Package Effective Date");
        dtms.addColumn("packageRegistrationStatus", DataValueType.STRING).label("Package Registration Status");
        dtms.addColumn("packageVersion",          DataValueType.STRING).label("Package Version");

        // codelistExtensible is BOOLEAN; a codelist without the flag gets the missing marker
        // rather than false.
        dtms.addColumn("codelistConceptId",       DataValueType.STRING).label("Codelist Concept Identifier");
        dtms.addColumn("codelistExtensible",      DataValueType.BOOLEAN).label("Codelist Extensible");
        dtms.addColumn("codelistName",            DataValueType.STRING).label("Codelist Name");
        dtms.addColumn("codelistSubmissionValue", DataValueType.STRING).label("Codelist Submission Value");
        dtms.addColumn("codelistDefinition",      DataValueType.STRING).label("Codelist Definition");
        dtms.addColumn("codelistPreferredTerm",   DataValueType.STRING).label("Codelist Preferred Term");
        dtms.addColumn("codelistSynonyms",        DataValueType.STRING).label("Codelist Synonyms");

        dtms.addColumn("termConceptId",           DataValueType.STRING).label("Term Concept Identifier");

        dtms.addColumn("termSubmissionValue",     DataValueType.STRING).label("Term Submission Value");
        dtms.addColumn("termDefinition",          DataValueType.STRING).label("Term Definition");
        dtms.addColumn("termPreferredTerm",       DataValueType.STRING).label("Term Preferred Term");
        dtms.addColumn("termSynonyms",            DataValueType.STRING).label("Term Synonyms");

        final var meta = dtms.getTableMeta().build();

        final var parser = new CodelistRecordTableParser(this, meta, getLoadingProgressListener());
        parser.setRowSliceSize(457);
        final var iter = aRecords.iterator();
        try {
            while (iter.hasNext()) {
                final var row = iter.next();
                parser.addDataRow(row);
            }
        } catch (final UncheckedIOException ex) {
            final var cause = Objects.requireNonNull(ex.getCause());
            cause.addSuppressed(ex);
            throw cause;
        }

        final var table = parser.completeTable();
        return table;
    }

    /*
     * ==========================================================================
     */

    /**
     * Return a stream of the top level resources, the products.
     * <p>
     * Only product links that carry an {@code href} are returned.
     *
     * @param aClient - the source
     * @return the product links
     * @throws IOException if the product list cannot be loaded
     */
    protected Stream<Link> provideProductLinks(CdiscLibraryClient aClient) throws IOException
    {
        // getProducts runs eagerly and may throw the checked IOException; only the filtering of
        // its links is lazy. Links without an href are dropped because every later step reads
        // components of the href.
        var resp = aClient.getProducts();
        return resp.allLinks().stream()
                .filter(l -> l.href().isPresent());
    }

    /**
     * Explain a CDISC {@link IOException} with provider-specific, readable context
     * (the originating standard/product/request) while preserving the original
     * exception — including its {@link ApiException} status code — in the cause
     * chain, so callers can still classify the failure (e.g., authentication vs.
     * server error) via {@link ApiException#statusCode()}.
     *
     * @param ex       the underlying exception
     * @param aContext short request context, e.g. {@code "product=sdtm/sdtmig-3-4"}
     * @return an {@link IOException} with a clearer message and {@code ex} as cause
     */
    private static IOException explainCdiscApiException(final IOException ex, final String aContext)
    {
        // Only ApiException carries an HTTP status; other IOExceptions, such as connection
        // failures, get the generic message at the end.
        if (ex instanceof ApiException ae) {
            final int s = ae.statusCode();
            // 401 and 403 are reported as key problems; for example, status 403 with context "ADAM
            // product id=x" gives "CDISC Library authentication failed (HTTP 403); check your API
            // key. ADAM product id=x".
            if (s == 401 || s == 403) {
                return new IOException("CDISC Library authentication failed (HTTP " + s + "); check your API key. " + aContext, ex);
            } else if (s >= 500 && s < 600) {
                return new IOException("CDISC Library server error (HTTP " + s + "); try again later. " + aContext, ex);
            } else {
                return new IOException("CDISC Library request failed (HTTP " + s + "). " + aContext, ex);
            }
        }
        // toString stands in when getMessage is null, so the message always names at least the
        // exception class before the context.
        return new IOException("CDISC Library request failed: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString())
                + ". " + aContext, ex);
    }

    /**
     * Contextualise a fatal per-product {@link IOException} for rethrow as an
     * {@link UncheckedIOException}. A CDISC {@link ApiException} gets the readable
     * status message from {@link #explainCdiscApiException} (without discarding the
     * original exception). Any other {@link IOException} is wrapped with its own
     * message followed by the context, keeping {@code ex} as cause.
     */
    private static IOException contextualiseFatal(final IOException ex, final String aContext)
    {
        // ApiExceptions get the status-aware wording; either way the original exception stays the
        // cause, so statusCode() remains reachable through getCause().
        if (ex instanceof ApiException) {
            return explainCdiscApiException(ex, aContext);
        }
        return new IOException(ex.getMessage() + " " + aContext, ex);
    }

    /**
     * The product list is fetched now, and each product's metadata only when flatMap reaches it.
     * An unknown standard in any product throws at that point and ends the whole all-products
     * table.
     */
    protected Stream<MetadataRecord> getMetaDataInProducts(CdiscLibraryClient aClient) throws IOException
    {
        return provideProductLinks(aClient).flatMap(l -> getMetaDataInProduct(aClient, l));
    }

    protected Stream<CodelistRecord> getCodelistsInProducts(CdiscLibraryClient aClient) throws IOException
    {
        // Every product link is offered, but getCodelistsInProduct returns an empty stream for
        // links that are not CT packages, so only package links add rows.
        return provideProductLinks(aClient)
                .filter(Objects::nonNull)
                .flatMap(l -> getCodelistsInProduct(aClient, l));
    }

    protected Stream<MetadataRecord> getMetaDataInProduct(CdiscLibraryClient aClient, Link aProductLink) throws java.io.UncheckedIOException
    {
        // The link checks and the model fetch in getMetaDataInProductImpl all run before it
        // returns its stream, so they fall inside this try; the resulting UncheckedIOException
        // names the product href, which identifies the product when a whole-library table fails.
        try {
            return getMetaDataInProductImpl(aClient, aProductLink);
        } catch (final IOException ex) {
            // Fatal for this product: surface a readable context — the product href
            // and, for API errors, the HTTP failure.
            throw new UncheckedIOException(contextualiseFatal(ex, "product=" + aProductLink.href().orElse("")));
        }
    }

    protected Stream<CodelistRecord> getCodelistsInProduct(CdiscLibraryClient aClient, Link aProductLink)
    {
        try {
            // The component at index -1 must be "packages"; a missing component becomes "" and is
            // skipped like any other non-package link.
            var type = aProductLink.id(-1).orElse("");
            if (!"packages".equals(type)) {
                return Stream.empty();                                  // We handle codelists here only - the others are handled as metadata!
            }
            return getCodelistsInProductImpl(aClient, aProductLink);
        } catch (final IOException ex) {
            throw new UncheckedIOException(contextualiseFatal(ex, "while loading codelists for " + aProductLink.href().orElse("")));
        }
    }


    /**
     * Return a list of metadata for a given product, a product version.
     * @param aClient - the source
     * @param aProductLink - product ref + id + version
     * @return the metadata records of the product
     * @throws IOException if the link is malformed, the standard is unknown or loading fails
     */
    protected Stream<MetadataRecord> getMetaDataInProductImpl(CdiscLibraryClient aClient, Link aProductLink) throws IOException
    {
        // Index 2 selects the standard. A link without it counts as a malformed response and
        // throws, whereas provideImpl returns null for the same condition on a requested URI.
        final var ref = aProductLink.id(2)
                .orElseThrow(() -> new IOException(MSG_MISSING_PATH_INDEX_2 + aProductLink.href().orElse("")));

        switch (ref) {
            // Each branch fetches the product model for its standard and maps it to flat records;
            // sdtm and sdtmig share one loader, while cdash and cdashig use separate fetches that
            // share one mapper.
            case "adam" -> {
                return getMetadataForADAMVersion(aClient, aProductLink);
            }
            case "sdtm", "sdtmig" -> {
                return getMetadataForSdtmVersion(aClient, aProductLink);
            }
            case "sendig" -> {
                return getMetadataForSendigVersion(aClient, aProductLink);
            }
            case "cdash" -> {
                return getMetadataForCdashVersion(aClient, aProductLink);
            }
            case "cdashig" -> {
                return getMetadataForCdashigVersion(aClient, aProductLink);
            }
            case "integrated" -> {
                return getMetadataForIntegratedVersion(aClient, aProductLink);
            }
            // CT packages yield no metadata rows, so the all-products metadata table skips them
            // while the codelist table picks them up.
            case "ct" -> {
                // Codelist handling is done separately.
            }
            // These standards are recognised but only logged as a WARNING, so an all-products
            // table still completes without their rows.
            case "qrs", "tig" -> {
                // Recognised but not rendered: no metadata rows.
                LOGGER.log(System.Logger.Level.WARNING, "Unhandled CDISC standard ''{0}''; this provider renders no metadata rows for it. Link: {1}", ref, aProductLink.href().orElse(""));
            }
            // Any unlisted standard is an error; through getMetaDataInProduct it becomes an
            // UncheckedIOException and ends the table, also in the all-products case.
            default -> {
                throw new IOException("Unhandled CDISC standard '" + ref + "'; this provider cannot render metadata for it. Link: "
                        + aProductLink.href().orElse(""));
            }
        }

        // Return an empty list of metadata.
        return Stream.empty();
    }

    /**
     * Provide the metadata for a specific ADAM version.
     * <p>
     * The product id is the trailing path component of the link,
     * e.g., /mdr/products/adam/adamig-1-2
     *
     * @param aClient
     * @param aProductLink
     * @return the metadata records
     * @throws IOException
     */
    protected Stream<MetadataRecord> getMetadataForADAMVersion(CdiscLibraryClient aClient, Link aProductLink) throws IOException
    {
        // The trailing path component is the id sent to getAdamProduct; a link without one is
        // treated as a malformed response.
        final var id = aProductLink.id()              // ADAM product inner id (id#)
                .orElseThrow(() -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        AdamProduct p;
        try {
            p = aClient.getAdamProduct(id);
        } catch (final IOException ex) {
            // Fetch errors leave this method with the status-aware wording and the ADaM id as
            // context.
            throw explainCdiscApiException(ex, "ADAM product id=" + id);
        }
        // Standard name and version for the rows are read again from the link, not taken from the
        // fetched product.
        return getMetadataForADAMProduct(aClient, p, aProductLink);
    }

    /**
     * Provide the metadata for a specific SDTM version.
     *
     * @param aClient
     * @param aProductLink
     * @return the metadata records
     * @throws IOException
     */
    protected Stream<MetadataRecord> getMetadataForSdtmVersion(CdiscLibraryClient aClient, Link aProductLink) throws IOException
    {
        // SDTM needs two components: the one at index -1 names the product and the trailing one
        // gives its version, and both go to getSdtmVersion.
        final var productName = aProductLink.id(-1)         // SDTM name (from position -1)
                .orElseThrow(() -> new IOException("Unexpected CDISC Library response shape: missing path component at index -1 for "
                        + aProductLink.href().orElse("")));
        final var productVers = aProductLink.id()           // SDTM version (trailing component)
                .orElseThrow(() -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        SdtmProduct p;
        try {
            p = aClient.getSdtmVersion(productName, productVers);
        } catch (final IOException ex) {
            throw explainCdiscApiException(ex, "SDTM product=" + productName + " version=" + productVers);
        }
        // The trailing component read as productVers here is also what standardVersionOf returns,
        // so standardVersion on each row equals the requested version.
        return getMetadataForSdtmProduct(aClient, p, aProductLink);
    }

    /**
     * Provide the metadata for a specific SENDIG version.
     *
     * @param aClient
     * @param aProductLink
     * @return the metadata records
     * @throws IOException
     */
    protected Stream<MetadataRecord> getMetadataForSendigVersion(CdiscLibraryClient aClient, Link aProductLink) throws IOException
    {
        final var id = aProductLink.id()              // SENDIG product inner id (id#)
                .orElseThrow(() -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        SdtmProduct p;
        try {
            // SENDIG products arrive as SdtmProduct, so they share the SDTM mapping with its
            // classes, datasets and class variables.
            p = aClient.getSendigVersion(id);
        } catch (final IOException ex) {
            throw explainCdiscApiException(ex, "SENDIG version id=" + id);
        }
        return getMetadataForSdtmProduct(aClient, p, aProductLink);
    }

    /**
     * Provide the metadata for a specific CDASH version.
     *
     * @param aClient
     * @param aProductLink
     * @return the metadata records
     * @throws IOException
     */
    protected Stream<MetadataRecord> getMetadataForCdashVersion(CdiscLibraryClient aClient, Link aProductLink) throws IOException
    {
        final var id = aProductLink.id()              // CDASH product inner id (id#)
                .orElseThrow(() -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        CdashProduct p;
        try {
            // CDASH and CDASHIG differ only in this fetch call; both map through
            // getMetadataForCdashProduct with the link's standard name and version.
            p = aClient.getCdashVersion(id);
        } catch (final IOException ex) {
            throw explainCdiscApiException(ex, "CDASH version id=" + id);
        }
        return getMetadataForCdashProduct(aClient, p, aProductLink);
    }

    /**
     * Provide the metadata for a specific CDASHIG version.
     *
     * @param aClient
     * @param aProductLink
     * @return the metadata records
     * @throws IOException
     */
    protected Stream<MetadataRecord> getMetadataForCdashigVersion(CdiscLibraryClient aClient, Link aProductLink) throws IOException
    {
        final var id = aProductLink.id()              // CDASHIG product inner id (id#)
                .orElseThrow(() -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        CdashProduct p;
        try {
            p = aClient.getCdashigVersion(id);
        } catch (final IOException ex) {
            throw explainCdiscApiException(ex, "CDASHIG version id=" + id);
        }
        return getMetadataForCdashProduct(aClient, p, aProductLink);
    }

    /**
     * Provide metadata for an integrated standard version.
     *
     * @param aClient
     * @param aProductLink
     * @return the metadata records
     * @throws IOException
     */
    protected Stream<MetadataRecord> getMetadataForIntegratedVersion(CdiscLibraryClient aClient, Link aProductLink) throws IOException
    {
        // Here the trailing component names the sub-standard; a missing one becomes "", which
        // fails the test below and only logs.
        final var subStandard = aProductLink.id().orElse("");                   // the second-level standard: adam, cdash, sdtm, send

        // Unknown sub-standards warn and yield no rows instead of throwing, unlike unknown
        // top-level standards in getMetaDataInProductImpl.
        if (!isIntegratedSubStandard(subStandard)) {
            // Components we do not render: no metadata rows.
            LOGGER.log(System.Logger.Level.WARNING, "Unhandled CDISC integrated standard component ''{0}''; this provider renders no metadata rows for it. Link: {1}",
                    subStandard, aProductLink.href().orElse(""));
            return Stream.empty();
        }
        // Indexes 3 and 4 hold the standard and version used both for the integrated fetch and for
        // the rows' standard columns; a link missing either one throws.
        final var standard = aProductLink.id(3)
                .orElseThrow(() -> new IOException(MSG_MISSING_PATH_INDEX_3 + aProductLink.href().orElse("")));
        final var version = aProductLink.id(4)
                .orElseThrow(() -> new IOException(MSG_MISSING_PATH_INDEX_4 + aProductLink.href().orElse("")));
        // One context string serves all four branches, so every fetch error names the
        // sub-standard, standard and version together.
        final String context = "Integrated " + subStandard + " standard=" + standard + " version=" + version;
        // The string-taking mapper overloads are used because index 2 of this link is
        // "integrated", not a standard name, so standardNameOf would give the wrong value here.
        return switch (subStandard) {
            case "cdash" -> {
                CdashProduct p;
                try {
                    p = aClient.getIntegratedCdash(standard, version);
                } catch (final IOException ex) {
                    throw explainCdiscApiException(ex, context);
                }
                yield getMetadataForCdashProduct(aClient, p, standard, version);
            }
            case "sdtm" -> {
                SdtmProduct p;
                try {
                    p = aClient.getIntegratedSdtm(standard, version);
                } catch (final IOException ex) {
                    throw explainCdiscApiException(ex, context);
                }
                yield getMetadataForSdtmProduct(aClient, p, standard, version);
            }
            case "adam" -> {
                final AdamProduct p;
                try {
                    p = aClient.getIntegratedAdam(standard, version);
                } catch (final IOException ex) {
                    throw explainCdiscApiException(ex, context);
                }
                yield getMetadataForADAMProduct(aClient, p, standard, version);
            }
            // remaining sub standard: send
            default -> {
                // Reached only for "send", since isIntegratedSubStandard has already rejected
                // everything outside adam, cdash, sdtm and send; SEND content is mapped like SDTM.
                SdtmProduct p;
                try {
                    p = aClient.getIntegratedSend(standard, version);
                } catch (final IOException ex) {
                    throw explainCdiscApiException(ex, context);
                }
                yield getMetadataForSdtmProduct(aClient, p, standard, version);
            }
        };
    }

    /**
     * Is the second integrated-standard path component (adam, cdash, sdtm, send) one we render metadata for.
     * Anything else is a recognised-but-unrendered component - expected, not an error.
     *
     * @param aSubStandard second path segment
     * @return {@code true} if rendered
     */
    private static boolean isIntegratedSubStandard(final String aSubStandard)
    {
        // Must list exactly the values handled in getMetadataForIntegratedVersion, because that
        // switch sends every value it does not name to the SEND fetch.
        return switch (aSubStandard) {
            case "adam", "cdash", "sdtm", "send" -> true;
            default -> false;
        };
    }

    /**
     * The CDISC standard name of the given product {@link Link} (path index 2).
     *
     * @param aProductLink
     * @return standard name
     * @throws IOException if the link has no such path component
     */
    private static String standardNameOf(final Link aProductLink) throws IOException
    {
        // Used by the link-taking mapper overloads, so ordinary products get their index-2
        // component as the row's standard name.
        return aProductLink.id(2)
                .orElseThrow(() -> new IOException(MSG_MISSING_PATH_INDEX_2 + aProductLink.href().orElse("")));
    }

    /**
     * The CDISC standard version of the given product {@link Link} (trailing path component).
     *
     * @param aProductLink
     * @return standard version
     * @throws IOException if the link has no such path component
     */
    private static String standardVersionOf(final Link aProductLink) throws IOException
    {
        // Supplies standardVersion from the trailing component; a link without it throws before
        // any row is built.
        return aProductLink.id()
                .orElseThrow(() -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
    }

    /**
     * Link-based entry for ordinary ADaM products; it throws before mapping if the link lacks
     * index 2 or a trailing component.
     */
    protected Stream<MetadataRecord> getMetadataForADAMProduct(CdiscLibraryClient aClient, AdamProduct aProduct, Link aProductLink) throws IOException
    {
        return getMetadataForADAMProduct(aClient, aProduct, standardNameOf(aProductLink), standardVersionOf(aProductLink));
    }

    protected Stream<MetadataRecord> getMetadataForADAMProduct(CdiscLibraryClient aClient, AdamProduct aProduct, final String aStandardName, final String aStandardVersion) throws IOException
    {
        // The data is rendered as text; missing values become empty strings.
        final String standardName = aStandardName;
        final String standardVersion = aStandardVersion;
        // Product-level values are resolved once, outside the lambdas, and repeated on every row;
        // absent values become empty strings.
        final String productName = aProduct.name().orElse("");
        final String productLabel = aProduct.label().orElse("");
        final String productDescription = aProduct.description().orElse("");
        final String productSource = aProduct.source().orElse("");
        final String productEffectiveDate = aProduct.effectiveDate().orElse("");
        final String productRegistrationStatus = aProduct.registrationStatus().orElse("");
        final String productVersion = aProduct.version().orElse("");
        // One row per analysis variable within each variable set within each data structure; a
        // structure without variable sets, or a set without variables, adds no rows.
        return aProduct.dataStructures().stream()
                .flatMap(ads -> {
                    // Ordinals stay text here; the parser converts them to LONG, turning "" into
                    // the missing marker.
                    final String dsOrdinal = ads.ordinal().orElse("");
                    final String dsName = ads.name().orElse("");
                    final String dsLabel = ads.label().orElse("");
                    final String dsDescription = ads.description().orElse("");
                    final String dsClass = ads.className().orElse("");
                    final String dsSubClassName = ads.subClass().orElse("");
                    final String dsStatus = ads.status().orElse("");
                    return ads.analysisVariableSets().stream()
                            .flatMap(varSet -> {
                                final String vsOrdinal = varSet.ordinal().orElse("");                       // variable set props
                                final String vsName = varSet.name().orElse("");                             // variable set props
                                final String vsLabel = varSet.label().orElse("");                           // variable set props
                                return varSet.analysisVariables().stream()
                                        .map(variable -> {

                                            // A non-empty value list is joined, otherwise the value list link is used.
                                            final String cdlName = variable.codelistLink()
                                                    .flatMap(Link::id).orElse("");          // ...just the CT id
                                            // Exactly one of the two sources reaches the
                                            // value-list column, so readers of ADaM rows must
                                            // accept either an encoded list or an href there.
                                            final String valListStr;
                                            final List<String> vl = variable.valueList();
                                            if (!vl.isEmpty()) {
                                                valListStr = listToString(vl);
                                            } else {
                                                valListStr = variable.valuelistLink().flatMap(Link::href).orElse("");
                                            }

                                            // generate the final record line
                                            return MetadataRecord.builder()
                                                    .standardName(standardName)
                                                    .standardVersion(standardVersion)
                                                    .productName(productName)
                                                    .productLabel(productLabel)
                                                    .productDescription(productDescription)
                                                    .productSource(productSource)
                                                    .productEffectiveDate(productEffectiveDate)
                                                    .productRegistrationStatus(productRegistrationStatus)
                                                    .productVersion(productVersion)
                                                    // ======================================
                                                    // no class data for ADaM
                                                    .classOrdinal("")
                                                    .className("")
                                                    .classLabel("")
                                                    .classDescription("")
                                                    // ======================================
                                                    // datastructure properties
                                                    .dataStructureOrdinal(dsOrdinal)
                                                    .dataStructureName(dsName)
                                                    .dataStructureLabel(dsLabel)
                                                    .dataStructureDescription(dsDescription)
                                                    .dataStructureClass(dsClass)
                                                    .dataStructureSubClass(dsSubClassName)
                                                    .dataStructureStatus(dsStatus)
                                                    // ======================================
                                                    // variable set properties
                                                    .varSetOrdinal(vsOrdinal)
                                                    .varSetName(vsName)
                                                    .varSetLabel(vsLabel)
                                                    // ======================================
                                                    // variable/dataset properties
                                                    .ordinal(variable.ordinal().orElse(""))
                                                    .name(variable.name().orElse(""))
                                                    .label(variable.label().orElse(""))
                                                    .description(variable.description().orElse(""))
                                                    .role("")
                                                    .roleDescription("")
                                                    .core(variable.core().orElse(""))
                                                    .simpleDatatype(variable.simpleDatatype().orElse(""))
                                                    .valueList(valListStr)
                                                    .codelist(cdlName)
                                                    .usageRestrictions("")
                                                    .notes("")
                                                    .examples("")
                                                    .describedValueDomain("")
                                                    .questionText("")
                                                    .prompt("")
                                                    .implementationNotes("")
                                                    .completionInstructions("")
                                                    .mappingInstructions("")
                                                    .domainSpecific(null)
                                                    .dataStructure("")
                                                    .variableSet("")
                                                    .build();
                                        });
                            });

                });
    }

    /**
     * Link-based SDTM entry, also used for SENDIG: standard name and version come from the link,
     * the product fields from the fetched model.
     */
    protected Stream<MetadataRecord> getMetadataForSdtmProduct(CdiscLibraryClient aClient, SdtmProduct aProduct, Link aProductLink) throws IOException
    {
        return getMetadataForSdtmProduct(aClient, aProduct, standardNameOf(aProductLink), standardVersionOf(aProductLink));
    }

    protected Stream<MetadataRecord> getMetadataForSdtmProduct(CdiscLibraryClient aClient, SdtmProduct aProduct, final String aStandardName, final String aStandardVersion) throws IOException
    {
        // The data is rendered as text; missing values become empty strings.
        final String standardName = aStandardName;
        final String standardVersion = aStandardVersion;
        final String productName = aProduct.name().orElse("");
        final String productLabel = aProduct.label().orElse("");
        final String productDescription = aProduct.description().orElse("");
        final String productSource = aProduct.source().orElse("");
        final String productEffectiveDate = aProduct.effectiveDate().orElse("");
        final String productRegistrationStatus = aProduct.registrationStatus().orElse("");
        final String productVersion = aProduct.version().orElse("");
        // Each class yields its dataset variables first and then its own class variables, so the
        // rows of one class stay together in that order; a class with neither adds nothing.
        return aProduct.classes().stream()
                .flatMap(cls -> {
                    final String classOrdinal = cls.ordinal().orElse("");                   // ordinal as cls property
                    final String className = cls.name().orElse("");                         // class name
                    final String classLabel = cls.label().orElse("");                       // class label
                    final String classDescr = cls.description().orElse("");                 // class description
                    // first the variables referenced by the datasets
                    final Stream<MetadataRecord> datasetVarStream = cls.datasets().stream()
                            .flatMap(ds -> {
                                // Dataset values fill the data-structure columns, while class,
                                // sub-class and status in that group stay empty for SDTM.
                                final String dsOrdinal = ds.ordinal().orElse("");                       // dataset props
                                final String dsName = ds.name().orElse("");                             // dataset props
                                final String dsLabel = ds.label().orElse("");                           // dataset props
                                final String dsDescr = ds.description().orElse("");                     // dataset props
                                return ds.datasetVariables().stream()
                                        .map(variable -> {
                                            final String cdlName = variable.codelistLink()
                                                    .flatMap(Link::id).orElse("");          // ...just the CT id
                                            // Unlike ADaM, SDTM always writes the encoded list,
                                            // even when the list is empty, and never falls back to
                                            // a value-list link.
                                            final List<String> vl = variable.valueList();
                                            final String valList = listToString(vl);

                                            // Role, role description, usage restrictions, notes,
                                            // examples and described value domain come from the
                                            // variable here, whereas ADaM rows leave them empty.
                                            return MetadataRecord.builder()
                                                    .standardName(standardName)
                                                    .standardVersion(standardVersion)
                                                    .productName(productName)
                                                    .productLabel(productLabel)
                                                    .productDescription(productDescription)
                                                    .productSource(productSource)
                                                    .productEffectiveDate(productEffectiveDate)
                                                    .productRegistrationStatus(productRegistrationStatus)
                                                    .productVersion(productVersion)
                                                    // ======================================
                                                    // class properties: data of the upper level
                                                    .classOrdinal(classOrdinal)
                                                    .className(className)
                                                    .classLabel(classLabel)
                                                    .classDescription(classDescr)
                                                    // ======================================
                                                    // datastructure properties
                                                    .dataStructureOrdinal(dsOrdinal)
                                                    .dataStructureName(dsName)
                                                    .dataStructureLabel(dsLabel)
                                                    .dataStructureDescription(dsDescr)
                                                    .dataStructureClass("")
                                                    .dataStructureSubClass("")
                                                    .dataStructureStatus("")
                                                    // ======================================
                                                    // variable set properties
                                                    .varSetOrdinal("")
                                                    .varSetName("")
                                                    .varSetLabel("")
                                                    // ======================================
                                                    // variable/dataset properties
                                                    .ordinal(variable.ordinal().orElse(""))
                                                    .name(variable.name().orElse(""))
                                                    .label(variable.label().orElse(""))
                                                    .description(variable.description().orElse(""))
                                                    .role(variable.role().orElse(""))
                                                    .roleDescription(variable.roleDescription().orElse(""))
                                                    .simpleDatatype(variable.simpleDatatype().orElse(""))
                                                    .core(variable.core().orElse(""))
                                                    .usageRestrictions(variable.usageRestrictions().orElse(""))
                                                    .notes(variable.notes().orElse(""))
                                                    .examples(variable.examples().orElse(""))
                                                    .describedValueDomain(variable.describedValueDomain().orElse(""))
                                                    .valueList(valList)
                                                    .codelist(cdlName)
                                                    .questionText("")
                                                    .prompt("")
                                                    .implementationNotes("")
                                                    .completionInstructions("")
                                                    .mappingInstructions("")
                                                    .domainSpecific(null)
                                                    .dataStructure("")
                                                    .variableSet("")
                                                    .build();
                                        });
                            });
                    // == second the variables referenced directly by the class
                    final Stream<MetadataRecord> classVarStream = cls.classVariables().stream()
                            .map(variable -> {
                                // Class variables have no dataset, so every data-structure column
                                // is empty and only the class columns tie the row to its parent.
                                final String cdlName = variable.codelistLink()
                                        .flatMap(Link::id).orElse("");          // ...just the CT id
                                final List<String> vl = variable.valueList();
                                final String valList = listToString(vl);
                                return MetadataRecord.builder()
                                        .standardName(standardName)
                                        .standardVersion(standardVersion)
                                        .productName(productName)
                                        .productLabel(productLabel)
                                        .productDescription(productDescription)
                                        .productSource(productSource)
                                        .productEffectiveDate(productEffectiveDate)
                                        .productRegistrationStatus(productRegistrationStatus)
                                        .productVersion(productVersion)
                                        // ======================================
                                        // class properties: data of the upper level
                                        .classOrdinal(classOrdinal)
                                        .className(className)
                                        .classLabel(classLabel)
                                        .classDescription(classDescr)
                                        // ======================================
                                        // datastructure properties
                                        .dataStructureOrdinal("")
                                        .dataStructureName("")
                                        .dataStructureLabel("")
                                        .dataStructureDescription("")
                                        .dataStructureClass("")
                                        .dataStructureSubClass("")
                                        .dataStructureStatus("")
                                        // ======================================
                                        // variable set properties
                                        .varSetOrdinal("")
                                        .varSetName("")
                                        .varSetLabel("")
                                        // ======================================
                                        // variable/dataset properties
                                        .ordinal(variable.ordinal().orElse(""))
                                        .name(variable.name().orElse(""))
                                        .label(variable.label().orElse(""))
                                        .description(variable.description().orElse(""))
                                        .role(variable.role().orElse(""))
                                        .roleDescription(variable.roleDescription().orElse(""))
                                        .simpleDatatype(variable.simpleDatatype().orElse(""))
                                        .core(variable.core().orElse(""))
                                        .usageRestrictions(variable.usageRestrictions().orElse(""))
                                        .notes(variable.notes().orElse(""))
                                        .examples(variable.examples().orElse(""))
                                        .describedValueDomain(variable.describedValueDomain().orElse(""))
                                        .codelist(cdlName)
                                        .valueList(valList)
                                        .questionText("")
                                        .prompt("")
                                        .implementationNotes("")
                                        .completionInstructions("")
                                        .mappingInstructions("")
                                        .domainSpecific(null)
                                        .dataStructure("")
                                        .variableSet("")
                                        .build();
                            });
                    // -------------------------
                    return Stream.concat(datasetVarStream, classVarStream);
                });
    }

    protected Stream<MetadataRecord> getMetadataForCdashProduct(CdiscLibraryClient aClient, CdashProduct aProduct, Link aProductLink) throws IOException
    {
        return getMetadataForCdashProduct(aClient, aProduct, standardNameOf(aProductLink), standardVersionOf(aProductLink));
    }

    protected Stream<MetadataRecord> getMetadataForCdashProduct(CdiscLibraryClient aClient, CdashProduct aProduct, final String aStandardName, final String aStandardVersion) throws IOException
    {
        // The data is rendered as text; missing values become empty strings.
        final String standardName = aStandardName;
        final String standardVersion = aStandardVersion;
        final String productName = aProduct.name().orElse("");
        final String productLabel = aProduct.label().orElse("");
        final String productDescription = aProduct.description().orElse("");
        final String productSource = aProduct.source().orElse("");
        final String productEffectiveDate = aProduct.effectiveDate().orElse("");
        final String productRegistrationStatus = aProduct.registrationStatus().orElse("");
        final String productVersion = aProduct.version().orElse("");
        // Class-scoped rows come first: for each class, its domain fields and then its model
        // fields that belong to no domain.
        final Stream<MetadataRecord> classScopedStream = aProduct.classes().stream()
                .flatMap(cls -> {
                    final String classOrdinal = cls.ordinal().orElse("");                   // ordinal as cls property
                    final String className = cls.name().orElse("");                         // class name
                    final String classLabel = cls.label().orElse("");                       // class label
                    final String classDescr = cls.description().orElse("");                 // class description
                    // first the fields referenced by the domains
                    final Stream<MetadataRecord> domainFieldStream = cls.domains().stream()
                            .flatMap(domain -> {
                                final String dsOrdinal = domain.ordinal().orElse("");                       // dataset props
                                final String dsName = domain.name().orElse("");                             // dataset props
                                final String dsLabel = domain.label().orElse("");                           // dataset props
                                // The domain status feeds dataStructureStatus; apart from ADaM,
                                // this is the only mapper that sets it.
                                final String dsStatus = domain.status().orElse("");
                                return domain.fields().stream()
                                        .map(variable -> {
                                            final String cdlName = variable.codelistLink()
                                                    .flatMap(Link::id).orElse("");          // ...just the CT id
                                            // CDASH fields fill the value-list column only from
                                            // the link's href; no inline list is read for them.
                                            final String valListStr = variable.valuelistLink().flatMap(Link::href).orElse("");
                                            // domainSpecific stays null when the field has no
                                            // value and is stored as missing by the parser,
                                            // keeping absent apart from false.
                                            return MetadataRecord.builder()
                                                    .standardName(standardName)
                                                    .standardVersion(standardVersion)
                                                    .productName(productName)
                                                    .productLabel(productLabel)
                                                    .productDescription(productDescription)
                                                    .productSource(productSource)
                                                    .productEffectiveDate(productEffectiveDate)
                                                    .productRegistrationStatus(productRegistrationStatus)
                                                    .productVersion(productVersion)
                                                    // ======================================
                                                    // class properties: data of the upper level
                                                    .classOrdinal(classOrdinal)
                                                    .className(className)
                                                    .classLabel(classLabel)
                                                    .classDescription(classDescr)
                                                    // ======================================
                                                    // datastructure properties
                                                    .dataStructureOrdinal(dsOrdinal)
                                                    .dataStructureName(dsName)
                                                    .dataStructureLabel(dsLabel)
                                                    .dataStructureDescription("")
                                                    .dataStructureClass("")
                                                    .dataStructureSubClass("")
                                                    .dataStructureStatus(dsStatus)
                                                    // ======================================
                                                    // variable/dataset properties
                                                    .ordinal(variable.ordinal().orElse(""))
                                                    .name(variable.name().orElse(""))
                                                    .label(variable.label().orElse(""))
                                                    .description("")
                                                    .role("")
                                                    .roleDescription("")
                                                    .simpleDatatype(variable.simpleDatatype().orElse(""))
                                                    .core(variable.core().orElse(""))
                                                    .usageRestrictions("")
                                                    .notes("")
                                                    .examples("")
                                                    .describedValueDomain("")
                                                    .codelist(cdlName)
                                                    .valueList(valListStr)
                                                    .questionText(variable.questionText().orElse(""))
                                                    .prompt(variable.prompt().orElse(""))
                                                    .implementationNotes(variable.implementationNotes().orElse(""))
                                                    .completionInstructions(variable.completionInstructions().orElse(""))
                                                    .mappingInstructions(variable.mappingInstructions().orElse(""))
                                                    .domainSpecific(variable.domainSpecific().orElse(null))
                                                    .dataStructure("")
                                                    .variableSet("")
                                                    .definition(variable.definition().orElse(""))
                                                    .build();
                                        });
                            });
                    // == second the fields referenced directly by the class (not linked to a domain)
                    final Stream<MetadataRecord> classModelFieldStream = cls.cdashModelFields().stream()
                            .map(variable -> {
                                // Model fields get the class columns but empty data-structure
                                // columns, like SDTM class variables.
                                final String cdlName = variable.codelistLink()
                                        .flatMap(Link::id).orElse("");          // ...just the CT id
                                final String valListStr = variable.valuelistLink().flatMap(Link::href).orElse("");
                                return MetadataRecord.builder()
                                        .standardName(standardName)
                                        .standardVersion(standardVersion)
                                        .productName(productName)
                                        .productLabel(productLabel)
                                        .productDescription(productDescription)
                                        .productSource(productSource)
                                        .productEffectiveDate(productEffectiveDate)
                                        .productRegistrationStatus(productRegistrationStatus)
                                        .productVersion(productVersion)
                                        // ======================================
                                        // class properties: data of the upper level
                                        .classOrdinal(classOrdinal)
                                        .className(className)
                                        .classLabel(classLabel)
                                        .classDescription(classDescr)
                                        // ======================================
                                        // datastructure properties
                                        .dataStructureOrdinal("")
                                        .dataStructureName("")
                                        .dataStructureLabel("")
                                        .dataStructureDescription("")
                                        .dataStructureClass("")
                                        .dataStructureSubClass("")
                                        .dataStructureStatus("")
                                        // ======================================
                                        // variable/dataset properties
                                        .ordinal(variable.ordinal().orElse(""))
                                        .name(variable.name().orElse(""))
                                        .label(variable.label().orElse(""))
                                        .description("")
                                        .role("")
                                        .roleDescription("")
                                        .simpleDatatype(variable.simpleDatatype().orElse(""))
                                        .core(variable.core().orElse(""))
                                        .usageRestrictions("")
                                        .notes("")
                                        .examples("")
                                        .describedValueDomain("")
                                        .codelist(cdlName)
                                        .valueList(valListStr)
                                        .questionText(variable.questionText().orElse(""))
                                        .prompt(variable.prompt().orElse(""))
                                        .implementationNotes(variable.implementationNotes().orElse(""))
                                        .completionInstructions(variable.completionInstructions().orElse(""))
                                        .mappingInstructions(variable.mappingInstructions().orElse(""))
                                        .domainSpecific(variable.domainSpecific().orElse(null))
                                        .dataStructure("")
                                        .variableSet("")
                                        .definition(variable.definition().orElse(""))
                                        .build();
                            });
                    // -------------------------
                    return Stream.concat(domainFieldStream, classModelFieldStream);
                });
        // == Do we have non-categorized domains in our product, too?
        final Stream<MetadataRecord> bareDomainStream = aProduct.domains().stream()
                .flatMap(domain -> {
                    // Domains attached directly to the product are appended after all class-scoped
                    // rows, so they come last in the table.
                    final String dsOrdinal = domain.ordinal().orElse("");                       // dataset props
                    final String dsName = domain.name().orElse("");                             // dataset props
                    final String dsLabel = domain.label().orElse("");                           // dataset props
                    final String dsStatus = domain.status().orElse("");
                    return domain.fields().stream()
                            .map(variable -> {
                                final String cdlName = variable.codelistLink()
                                        .flatMap(Link::id).orElse("");          // ...just the CT id
                                final String valListStr = variable.valuelistLink().flatMap(Link::href).orElse("");
                                // The class columns are not set on these rows; if the builder
                                // leaves them null, the parser stores "" for the text columns and
                                // the missing marker for classOrdinal.
                                return MetadataRecord.builder()
                                        .standardName(standardName)
                                        .standardVersion(standardVersion)
                                        .productName(productName)
                                        .productLabel(productLabel)
                                        .productDescription(productDescription)
                                        .productSource(productSource)
                                        .productEffectiveDate(productEffectiveDate)
                                        .productRegistrationStatus(productRegistrationStatus)
                                        .productVersion(productVersion)
                                        // ======================================
                                        // datastructure properties
                                        .dataStructureOrdinal(dsOrdinal)
                                        .dataStructureName(dsName)
                                        .dataStructureLabel(dsLabel)
                                        .dataStructureDescription("")
                                        .dataStructureClass("")
                                        .dataStructureSubClass("")
                                        .dataStructureStatus(dsStatus)
                                        // ======================================
                                        // variable/dataset properties
                                        .ordinal(variable.ordinal().orElse(""))
                                        .name(variable.name().orElse(""))
                                        .label(variable.label().orElse(""))
                                        .description("")
                                        .role("")
                                        .roleDescription("")
                                        .simpleDatatype(variable.simpleDatatype().orElse(""))
                                        .core(variable.core().orElse(""))
                                        .usageRestrictions("")
                                        .notes("")
                                        .examples("")
                                        .describedValueDomain("")
                                        .codelist(cdlName)
                                        .valueList(valListStr)
                                        .questionText(variable.questionText().orElse(""))
                                        .prompt(variable.prompt().orElse(""))
                                        .implementationNotes(variable.implementationNotes().orElse(""))
                                        .completionInstructions(variable.completionInstructions().orElse(""))
                                        .mappingInstructions(variable.mappingInstructions().orElse(""))
                                        .domainSpecific(variable.domainSpecific().orElse(null))
                                        .dataStructure("")
                                        .variableSet("")
                                        .definition(variable.definition().orElse(""))
                                        .build();
                            });

                });
        // -------------------------
        return Stream.concat(classScopedStream, bareDomainStream);
    }

    /**
     * Shared by the ADaM, SDTM and codelist mappers for value lists and synonyms; the cell format
     * comes from ListCellEncoding, and the parser stores the result as plain text.
     */
    private String listToString(final @Nullable List<String> aList)
    {
        // return an empty string for null, the encoded joined list otherwise
        return aList == null ? "" : ListCellEncoding.join(aList);
    }


    /*
     * ==========================================================================
     */

    /**
     * Return list of codelist consistent data records for a given product, a product version.
     * @param aClient - the source
     * @param aProductLink - product ref + id + version
     * @return the codelist records of the package
     * @throws IOException if the link is malformed or loading fails
     */
    protected Stream<CodelistRecord> getCodelistsInProductImpl(CdiscLibraryClient aClient, Link aProductLink) throws IOException
    {
        // The trailing component is the package id sent to getCtPackage and also written as
        // productVersion on every term row.
        final var id = aProductLink.id()              // unstructured product inner id (id#)
                .orElseThrow(() -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));

        // Only the presence of this component is required here; calls that come through
        // getCodelistsInProduct have already matched it against "packages".
        if (aProductLink.id(-1).isEmpty()) {                // The index -1 is the CT name in a product id chain
            throw new IOException("Unexpected CDISC Library response shape: missing path component at index -1 for "
                    + aProductLink.href().orElse(""));
        }

        // We do not have a product definition (SDTM-X,Y, ADAM-X,Y etc...), so take it empty
        final var productName = "";
        final var productVers = id;

        CtPackage pkg;
        try {
            // One fetch returns the whole package with its codelists and terms before any row is
            // built, so a failure here ends the call before the stream exists.
            pkg = aClient.getCtPackage(id);
        } catch (final IOException ex) {
            throw explainCdiscApiException(ex, "while loading codelist package " + id);
        }

        final String pkgName = pkg.name().orElse("");
        final String pkgLabel = pkg.label().orElse("");
        final String pkgDescription = pkg.description().orElse("");
        final String pkgSource = pkg.source().orElse("");
        final String pkgEffectiveDate = pkg.effectiveDate().orElse("");
        final String pkgRegistrationStatus = pkg.registrationStatus().orElse("");
        final String pkgVersion = pkg.version().orElse("");


        // One row per term; a codelist without terms adds no rows, so its codelist-level values do
        // not appear in the table at all.
        return pkg.codelists().stream()
                .flatMap(cdl -> {
                    final String cdlConceptId = cdl.conceptId().orElse("");
                    // Kept as a nullable Boolean so an absent flag reaches the parser as null and
                    // is stored as missing, not false.
                    final Boolean cdlExtensible = cdl.extensible().orElse(null);
                    final String cdlName = cdl.name().orElse("");
                    final String cdlSubmissionValue = cdl.submissionValue().orElse("");
                    final String cdlDefinition = cdl.definition().orElse("");
                    final String cdlPreferredTerm = cdl.preferredTerm().orElse("");
                    // Codelist values are computed once per codelist and repeated on each of its
                    // term rows.
                    final String cdlSynonyms = listToString(cdl.synonyms());
                    return cdl.terms().stream()
                            .map(term -> CodelistRecord.builder()
                                    .productName(productName)
                                    .productVersion(productVers)
                                    .packageName(pkgName)
                                    .packageLabel(pkgLabel)
                                    .packageDescription(pkgDescription)
                                    .packageSource(pkgSource)
                                    .packageEffectiveDate(pkgEffectiveDate)
                                    .packageRegistrationStatus(pkgRegistrationStatus)
                                    .packageVersion(pkgVersion)
                                    .codelistConceptId(cdlConceptId)
                                    .codelistExtensible(cdlExtensible)
                                    .codelistName(cdlName)
                                    .codelistSubmissionValue(cdlSubmissionValue)
                                    .codelistDefinition(cdlDefinition)
                                    .codelistPreferredTerm(cdlPreferredTerm)
                                    .codelistSynonyms(cdlSynonyms)
                                    .termConceptId(term.conceptId().orElse(""))
                                    .termSubmissionValue(term.submissionValue().orElse(""))
                                    .termDefinition(term.definition().orElse(""))
                                    .termPreferredTerm(term.preferredTerm().orElse(""))
                                    .termSynonyms(listToString(term.synonyms()))
                                    .build());
                });
    }

    /**
     * Internal class used for the splitting of data in rows, slices and cells
     */
    private static class MetadataRecordTableParser extends AbstractTableDataParser<MetadataRecord> {
        /**
         * Passes provider, finished meta and the optional listener to AbstractTableDataParser,
         * which calls addData2Column for each column.
         */
        MetadataRecordTableParser(@NonNull final IDataTableProvider aProvider, @NonNull final DataTableMeta aMeta, @Nullable final ILoadingProgressListener aListener)
        {
            super(aProvider, aMeta, aListener);
        }

        /**
         * Converts textual ordinals for LONG columns: "12" stores 12, "" or null stores MIS, and
         * "1.5" or "x" fails parseLong and stores MIS_ERROR, so a bad ordinal marks one cell
         * instead of failing the table.
         */
        private void addStringAsLong(final String aString, final CachedDataTableColumn aDataColumn)
        {
            if (CDT.isBlankOrNull(aString)) {
                aDataColumn.addElement(MissingValue.MIS);
            } else {
                try {
                    long val = Long.parseLong(aString);
                    aDataColumn.addElement(val);
                } catch (NumberFormatException e) {
                    aDataColumn.addElement(MissingValue.MIS_ERROR);
                }
            }
        }

        /**
         * Null becomes "" before CDT.intern, so no text cell ever holds null.
         */
        private void addString(final String aString, final CachedDataTableColumn aDataColumn)
        {
            aDataColumn.addElement(CDT.intern(aString != null ? aString : ""));
        }

        /**
         * Null Booleans become MIS, so true, false and absent stay distinct in the column.
         */
        private void addBoolean(final @Nullable Boolean aValue, final CachedDataTableColumn aDataColumn)
        {
            aDataColumn.addElement(aValue != null ? aValue : MissingValue.MIS);
        }

        /**
         * Maps a column name to a consumer that reads one field of a record and appends it to the
         * given column; it must cover every name declared in provideForMetaData, and because the
         * consumer captures aDataColumn, each one serves a single column.
         */
        @Nullable Consumer<MetadataRecord> getConsumerFor(final DataTableColumnMeta aMetaColumn, final CachedDataTableColumn aDataColumn)
        {
            // Ordinal columns use the LONG conversion, domainSpecific uses the Boolean one and all
            // others the string one; the adder chosen must agree with the DataValueType declared
            // for that column.
            final Consumer<MetadataRecord> c = switch (aMetaColumn.getName()) {
                case "standardName" -> m -> addString(m.getStandardName(), aDataColumn);
                case "standardVersion" -> m -> addString(m.getStandardVersion(), aDataColumn);

                case "productName" -> m -> addString(m.getProductName(), aDataColumn);
                case "productLabel" -> m -> addString(m.getProductLabel(), aDataColumn);
                case "productDescription" -> m -> addString(m.getProductDescription(), aDataColumn);
                case "productSource" -> m -> addString(m.getProductSource(), aDataColumn);
                case "productEffectiveDate" -> m -> addString(m.getProductEffectiveDate(), aDataColumn);
                case "productRegistrationStatus" -> m -> addString(m.getProductRegistrationStatus(), aDataColumn);
                case "productVersion" -> m -> addString(m.getProductVersion(), aDataColumn);

                case "classOrdinal" -> m -> addStringAsLong(m.getClassOrdinal(), aDataColumn);
                case "className" -> m -> addString(m.getClassName(), aDataColumn);
                case "classLabel" -> m -> addString(m.getClassLabel(), aDataColumn);
                case "classDescription" -> m -> addString(m.getClassDescription(), aDataColumn);
                case "dataStructureOrdinal" -> m -> addStringAsLong(m.getDataStructureOrdinal(), aDataColumn);
                case "dataStructureName" -> m -> addString(m.getDataStructureName(), aDataColumn);
                case "dataStructureLabel" -> m -> addString(m.getDataStructureLabel(), aDataColumn);
                case "dataStructureDescription" -> m -> addString(m.getDataStructureDescription(), aDataColumn);
                case "dataStructureClass" -> m -> addString(m.getDataStructureClass(), aDataColumn);
                case "dataStructureSubClass" -> m -> addString(m.getDataStructureSubClass(), aDataColumn);
                case "dataStructureStatus" -> m -> addString(m.getDataStructureStatus(), aDataColumn);

                case "varSetOrdinal" -> m -> addStringAsLong(m.getVarSetOrdinal(), aDataColumn);
                case "varSetName" -> m -> addString(m.getVarSetName(), aDataColumn);
                case "varSetLabel" -> m -> addString(m.getVarSetLabel(), aDataColumn);

                case "ordinal" -> m -> addStringAsLong(m.getOrdinal(), aDataColumn);
                case "name" -> m -> addString(m.getName(), aDataColumn);
                case "label" -> m -> addString(m.getLabel(), aDataColumn);
                case "description" -> m -> addString(m.getDescription(), aDataColumn);
                case "role" -> m -> addString(m.getRole(), aDataColumn);
                case "roleDescription" -> m -> addString(m.getRoleDescription(), aDataColumn);
                case "core" -> m -> addString(m.getCore(), aDataColumn);
                case "simpleDatatype" -> m -> addString(m.getSimpleDatatype(), aDataColumn);
                case "usageRestrictions" -> m -> addString(m.getUsageRestrictions(), aDataColumn);
                case "notes" -> m -> addString(m.getNotes(), aDataColumn);
                case "examples" -> m -> addString(m.getExamples(), aDataColumn);
                case "describedValueDomain" -> m -> addString(m.getDescribedValueDomain(), aDataColumn);
                case "valueList" -> m -> addString(m.getValueList(), aDataColumn);
                case "codelist" -> m -> addString(m.getCodelist(), aDataColumn);

                case "definition" -> m -> addString(m.getDefinition(), aDataColumn);
                case "questionText" -> m -> addString(m.getQuestionText(), aDataColumn);
                case "prompt" -> m -> addString(m.getPrompt(), aDataColumn);
                case "implementationNotes" -> m -> addString(m.getImplementationNotes(), aDataColumn);
                case "completionInstructions" -> m -> addString(m.getCompletionInstructions(), aDataColumn);
                case "mappingInstructions" -> m -> addString(m.getMappingInstructions(), aDataColumn);
                case "domainSpecific" -> m -> addBoolean(m.getDomainSpecific(), aDataColumn);
                case "dataStructure" -> m -> addString(m.getDataStructure(), aDataColumn);
                case "variableSet" -> m -> addString(m.getVariableSet(), aDataColumn);

                // An unknown name gives null, which addData2Column turns into an
                // IllegalStateException naming the column, so a column added to the layout without
                // a case here makes every metadata table fail.
                default -> null;
            };
            return c;
        }

        /**
         * Add the values of the current column for all records of the slice.
         *
         * @param aRowSlice a slice of data from the current context
         * @param aColumnIndex index of the current column
         * @param aMetaColumn current meta information
         * @param aData current data column
         */
        @Override
        protected void addData2Column(final List<MetadataRecord> aRowSlice, final int aColumnIndex, final DataTableColumnMeta aMetaColumn, final CachedDataTableColumn aData)
        {
            // A consumer is looked up per call and then applied to every record of the slice in
            // order, so this column's cells are appended in row order.
            final var cs = getConsumerFor(aMetaColumn, aData);
            if (cs == null) {
                throw new IllegalStateException("no consumer for metadata column " + aMetaColumn.getName()); // should never happen
            }
            for (final MetadataRecord row : aRowSlice) {
                cs.accept(row);
            }
        }
    }

    /**
     * Internal class used for the splitting of data in rows, slices and cells
     */
    private static class CodelistRecordTableParser extends AbstractTableDataParser<CodelistRecord> {
        CodelistRecordTableParser(@NonNull final IDataTableProvider aProvider, @NonNull final DataTableMeta aMeta, @Nullable final ILoadingProgressListener aListener)
        {
            super(aProvider, aMeta, aListener);
        }

        /**
         * Same null-to-empty rule as in the metadata parser; every codelist column except
         * codelistExtensible goes through it.
         */
        private void addString(final String aValue, final CachedDataTableColumn aDataColumn)
        {
            aDataColumn.addElement(CDT.intern(aValue != null ? aValue : ""));
        }

        private void addBoolean(final @Nullable Boolean aValue, final CachedDataTableColumn aDataColumn)
        {
            aDataColumn.addElement(aValue != null ? aValue : MissingValue.MIS);
        }

        /**
         * Covers every column declared in provideForCodelists; the first two cases use the same
         * COL_ constants as the column declarations.
         */
        @Nullable Consumer<CodelistRecord> getConsumerFor(final DataTableColumnMeta aMetaColumn, final CachedDataTableColumn aDataColumn)
        {
            final Consumer<CodelistRecord>  c = switch (aMetaColumn.getName()) {
                case COL_PRODUCT_NAME -> m -> addString(m.getProductName(), aDataColumn);
                case COL_PRODUCT_VERSION -> m -> addString(m.getProductVersion(), aDataColumn);
                case "packageName" -> m -> addString(m.getPackageName(), aDataColumn);
                case "packageLabel" -> m -> addString(m.getPackageLabel(), aDataColumn);
                case "packageDescription" -> m -> addString(m.getPackageDescription(), aDataColumn);
                case "packageSource" -> m -> addString(m.getPackageSource(), aDataColumn);
                case "packageEffectiveDate" -> m -> addString(m.getPackageEffectiveDate(), aDataColumn);
                case "packageRegistrationStatus" -> m -> addString(m.getPackageRegistrationStatus(), aDataColumn);
                case "packageVersion" -> m -> addString(m.getPackageVersion(), aDataColumn);

                case "codelistConceptId" -> m -> addString(m.getCodelistConceptId(), aDataColumn);
                // The only Boolean column in the codelist table.
                case "codelistExtensible" -> m -> addBoolean(m.getCodelistExtensible(), aDataColumn);
                case "codelistName" -> m -> addString(m.getCodelistName(), aDataColumn);
                case "codelistSubmissionValue" -> m -> addString(m.getCodelistSubmissionValue(), aDataColumn);
                case "codelistDefinition" -> m -> addString(m.getCodelistDefinition(), aDataColumn);
                case "codelistPreferredTerm" -> m -> addString(m.getCodelistPreferredTerm(), aDataColumn);
                case "codelistSynonyms" -> m -> addString(m.getCodelistSynonyms(), aDataColumn);

                case "termConceptId" -> m -> addString(m.getTermConceptId(), aDataColumn);
                case "termSubmissionValue" -> m -> addString(m.getTermSubmissionValue(), aDataColumn);
                case "termDefinition" -> m -> addString(m.getTermDefinition(), aDataColumn);
                case "termPreferredTerm" -> m -> addString(m.getTermPreferredTerm(), aDataColumn);
                case "termSynonyms" -> m -> addString(m.getTermSynonyms(), aDataColumn);
                // As in the metadata parser, a null here ends in an IllegalStateException in
                // addData2Column.
                default -> null;
            };
            return c;
        }

        @Override
        protected void addData2Column(final List<CodelistRecord> aRowSlice, final int aColumnIndex, final DataTableColumnMeta aMetaColumn, final CachedDataTableColumn aData)
        {
            final var cs = getConsumerFor(aMetaColumn, aData);
            if (cs == null) {
                throw new IllegalStateException("no consumer for codelist column " + aMetaColumn.getName()); // should never happen
            }
            // Each record of the slice adds exactly one cell, keeping this column's length in step
            // with the other columns.
            for (final CodelistRecord row : aRowSlice) {
                cs.accept(row);
            }
        }
    }
}
