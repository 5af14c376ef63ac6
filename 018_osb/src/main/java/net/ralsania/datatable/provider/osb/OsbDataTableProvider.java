package net.ralsania.datatable.provider.osb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.URIBuilder;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.ListCellEncoding;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.osb.consumer.model.OsbPaginatedResponse;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.web.api.ApiArrayResource;
import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.http.JdkHttpTransport;
import net.ralsania.web.api.json.JsonApiClient;

import org.jspecify.annotations.Nullable;

/**
 * Exposes an OSB endpoint URI as a data table. Templated per-study paths, library codelist queries
 * and plain list endpoints each have their own fetch path. The column schema and types come only
 * from the first 1000 rows; all later rows are streamed into the parser as the table is built.
 */
public class OsbDataTableProvider extends AbstractDataTableProvider {

    private static final Logger LOGGER = System.getLogger(OsbDataTableProvider.class.getName());

    /**
     * Default number of rows fetched per OSB page request for every endpoint.
     * Tune via {@link #PAGE_SIZE}.
     */
    public static final long DEFAULT_PAGE_SIZE = 1_000L;

    /**
     * User-tunable fetch page size. Bounded by a maximum of 1000;
     * larger requests are clamped (see {@link #resolvePageSize}).
     */
    public static final Property PAGE_SIZE = Property.forInteger(
            "Page Size",
            "Records per HTTP page (max 1000).",
            DEFAULT_PAGE_SIZE);

    private static final List<Property> PROPERTIES = List.of(PAGE_SIZE);

    private final @Nullable OsbLibrary library;

    /**
     * Without a library, every request builds its own JSON client from the scheme and authority of
     * the URI it is given.
     */
    public OsbDataTableProvider() {
        super();
        library = null;

        setName("OsbDataTableProvider");
        setDescription("Provides an OSB server endpoint as a data table.");
    }

    /**
     * With a library, all requests go through the library's client, whatever host the URI names.
     */
    public OsbDataTableProvider(OsbLibrary aLibrary) {
        super();
        library = aLibrary;

        setName("OsbDataTableProvider");
        setDescription("Provides an OSB server endpoint as a data table.");
    }

    public List<FileInfo> getSupportedFileInfos() {
        return Collections.emptyList();
    }

    /**
     * The same immutable list is returned for every URI, so callers cannot change it.
     */
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        return PROPERTIES;
    }

    public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException {
        // The int cast cannot truncate, because resolvePageSize never returns more than
        // DEFAULT_PAGE_SIZE.
        return doProvide(aUri, aFileInfo, (int) resolvePageSize(aProperties));
    }

    /**
     * Resolves and clamps the requested page size for one provide call.
     * Bounds the result to {@code [1, DEFAULT_PAGE_SIZE]}; missing, blank,
     * unparseable or non-positive values yield {@link #DEFAULT_PAGE_SIZE}.
     */
    static long resolvePageSize(Map<Property, String> aProperties) {
        if (aProperties == null) {
            return DEFAULT_PAGE_SIZE;
        }
        String raw = aProperties.get(PAGE_SIZE);
        if (raw == null || raw.isBlank()) {
            return DEFAULT_PAGE_SIZE;
        }
        try {
            // The value is trimmed before parsing. For example " 250 " gives 250, "5000" is
            // clamped to 1000, and "0", "-3" or "abc" all give 1000.
            long v = Long.parseLong(raw.trim());
            if (v <= 0L) {
                return DEFAULT_PAGE_SIZE;
            }
            return Math.min(v, DEFAULT_PAGE_SIZE);
        } catch (NumberFormatException e) {
            return DEFAULT_PAGE_SIZE;
        }
    }

    /**
     * Cache of URI-template patterns keyed by endpoint, used by
     * {@link #getTableNameFor} to match templated endpoints (those with
     * {@code {study_uid}} or similar placeholders in the path). Avoids
     * rebuilding regex patterns on every call to {@code getTableNameFor}.
     * Thread-safe via {@link ConcurrentHashMap}.
     */
    private static final Map<String, Pattern> ENDPOINT_PATTERN_CACHE = new ConcurrentHashMap<>();

    /**
     * Test-only seam: clears the cached regex matchers used by
     * {@link #getTableNameFor}.
     */
    static void clearEndpointPatternCacheForTesting() {
        ENDPOINT_PATTERN_CACHE.clear();
    }

    public DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // This loads the whole table, every page included, only to return its metadata.
        return provide(aUri, aFileInfo).getMetaData();
    }

    @Override
    public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // Calls without properties always page at DEFAULT_PAGE_SIZE.
        return doProvide(aUri, aFileInfo, (int) DEFAULT_PAGE_SIZE);
    }

    private IDataTable doProvide(URI aUri, @Nullable FileInfo aFileInfo, int aPageSize) throws IOException {
        String tableName = getTableNameFor(aUri);

        final Stream<ApiResource> rowStream;
        final String uriPath = aUri.getPath();
        // getPath() is the decoded path, so a placeholder sent as %7Bstudy_uid%7D is still
        // detected here. Only this branch fans out over studies.
        if (uriPath != null && uriPath.contains("{study_uid}")) {
            rowStream = providePerStudy(aUri, aFileInfo, aPageSize);
        } else if (aUri.toString().contains("api/dictionaries/codelists?library_name=")) {
            URI updatedUri = updateForCodelistFromLib(aUri);
            rowStream = providePerPage(updatedUri, aPageSize);
        } else {
            rowStream = providePerPage(aUri, aPageSize);
        }

        try {
            // First pass: collect the first 1000 rows so we can infer the
            // column schema. The remaining rows are read lazily from the
            // stream afterwards.
            List<ApiResource> firstRows = new ArrayList<>();

            // The stream is lazy. Later pages, and later studies, are only requested while this
            // iterator is drained, so a failed request can surface in either loop below.
            Iterator<ApiResource> rowIter = rowStream.iterator();

            List<String>  colNames   = new ArrayList<>();
            Set<String>   colNameSet = new HashSet<>();
            // Nested object columns encountered during the schema scan. These
            // keys are dropped from `colNames`/`colNameSet` at the end of the
            // pass; the column data comes from the dotted children instead.
            Set<String> objectKeys = new HashSet<>();
            while (rowIter.hasNext() && firstRows.size() < 1000) {
                ApiResource row = rowIter.next();
                firstRows.add(row);

                for (String rawKey : row.getFieldNames()) {
                    String key = rawKey;
                    if (key == null) {
                        // Fallback name for a field without a name.
                        key = "V" + (colNames.size() + 1);
                        LOGGER.log(Level.WARNING,
                                "OSB column %d has no name; using fallback '%s' (uri=%s)"
                                        .formatted(colNames.size(), key, redactUri(aUri)));
                    }
                    if (row.isObject(key)) {
                        objectKeys.add(key);
                        // Add each sub-field separately (dot-separated name);
                        // a sub-field without a name gets a fallback name.
                        final String parentKey = key;
                        ApiResource child = row.getObject(key)
                                .orElseThrow(() -> new IllegalStateException("Object field " + parentKey
                                        + " missing despite isObject() == true"));
                        for (String rawSubKey : child.getFieldNames()) {
                            final String subKey;
                            if (rawSubKey != null) {
                                subKey = rawSubKey;
                            } else {
                                subKey = "V" + (colNames.size() + 1);
                                LOGGER.log(Level.WARNING,
                                        "OSB nested column %d under '%s' has no name; using fallback '%s' (uri=%s)"
                                                .formatted(colNames.size(), key, subKey, redactUri(aUri)));
                            }
                            // Only one level is flattened. Names are later split at the first '.',
                            // so a name like "a.b.c" reads field "b.c" from object "a".
                            String childKey = key + "." + subKey;
                            if (colNameSet.add(childKey)) {
                                colNames.add(childKey);
                            }
                        }
                    } else if (colNameSet.add(key)) {
                        colNames.add(key);
                    }
                }
            }
            // Remove the parent-only column names: their data lives in the
            // dotted sub-columns appended above.
            colNames.removeIf(objectKeys::contains);
            colNameSet.removeAll(objectKeys);

            if (firstRows.isEmpty()) {
                LOGGER.log(Level.INFO,
                        "OSB query returned no rows; producing an empty table (uri={0}).",
                        redactUri(aUri));
                // Produce a zero-row table with a single STRING "no_data"
                // column, so a query that matches nothing loads as an empty
                // table rather than as a failure.
                DataTableMetaSupport emptyDtms = new DataTableMetaSupport(null);
                emptyDtms.setTable(aUri, tableName);
                emptyDtms.setEncoding(StandardCharsets.UTF_8.name(), "FORMAT");
                emptyDtms.addColumn("no_data", DataValueType.STRING);
                DataTableMeta emptyMeta = emptyDtms.getTableMeta().build();
                // METADATA_LOADED is fired here because this early return skips the firing further
                // down.
                fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.METADATA_LOADED,
                        -1, emptyDtms.getTableColumnCount());
                OsbTableDataParser emptyParser = new OsbTableDataParser(this, emptyMeta);
                emptyParser.setLoadingProgressListener(getLoadingProgressListener());
                return emptyParser.completeTable();
            }

            DataTableMetaSupport dtms = new DataTableMetaSupport(null);
            dtms.setTable(aUri, tableName);
            dtms.setEncoding(StandardCharsets.UTF_8.name(), "FORMAT");

            for (String name : colNames) {
                DataValueType type = getType(name, firstRows);
                dtms.addColumn(name, type);
            }

            DataTableMeta meta = dtms.getTableMeta().build();
            fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.METADATA_LOADED,
                    -1, dtms.getTableColumnCount());

            // METADATA_LOADED has already fired for this metadata, so this branch does not fire it
            // again.
            if (meta.getColumnCount() == 0) {
                // Treat a columnless response the same as an empty row set:
                // surface a single STRING "no_data" column.
                LOGGER.log(Level.INFO,
                        "OSB query returned rows without any usable columns; producing an empty table (uri={0}).",
                        redactUri(aUri));
                DataTableMetaSupport emptyDtms = new DataTableMetaSupport(null);
                emptyDtms.setTable(aUri, tableName);
                emptyDtms.setEncoding(StandardCharsets.UTF_8.name(), "FORMAT");
                emptyDtms.addColumn("no_data", DataValueType.STRING);
                DataTableMeta emptyMeta = emptyDtms.getTableMeta().build();
                OsbTableDataParser emptyParser = new OsbTableDataParser(this, emptyMeta);
                emptyParser.setLoadingProgressListener(getLoadingProgressListener());
                return emptyParser.completeTable();
            }

            OsbTableDataParser tableParser = new OsbTableDataParser(this, meta);
            tableParser.setLoadingProgressListener(getLoadingProgressListener());
            // Rows are handed to addData2Column in slices of this size.
            tableParser.setRowSliceSize(1000);
            for (ApiResource row : firstRows) {
                tableParser.addDataRow(row);
            }

            // Drain the remaining rows from the stream into the parser.
            //
            // Only the first 1000 rows are scanned to discover columns and
            // infer types (see `getType`). A field that first appears later
            // has its values dropped.
            //
            // Detection: while draining, any field present in a row that
            // wasn't part of the schema discovered above gets recorded, and
            // a single summary log line is emitted after the drain.
            Set<String> unexpectedColumns = new HashSet<>();
            while (rowIter.hasNext()) {
                ApiResource row = rowIter.next();
                // A key that was an object in the sample but holds a scalar in a later row is
                // reported here, because the parent name was removed from the schema.
                collectUnexpectedColumns(row, colNameSet, unexpectedColumns);
                tableParser.addDataRow(row);
            }
            if (!unexpectedColumns.isEmpty()) {
                logUnexpectedColumns(aUri, firstRows.size(), unexpectedColumns);
            }
            return tableParser.completeTable();
        } catch (UncheckedIOException uioe) {
            // Surface the IOException that originated inside the row-iterator
            // pipeline (paginator / study loop) to callers, and record this
            // rethrow site via addSuppressed(uioe).
            IOException cause = Objects.requireNonNull(uioe.getCause());
            // The original IOException is rethrown unchanged. The wrapper is attached to it only
            // to keep this rethrow site in its trace.
            cause.addSuppressed(uioe);
            throw cause;
        }
    }

    /**
     * Walk a single OSB row and add any field absent from {@code aKnownSchema}
     * to {@code aOutUnexpected}. Object values are themselves walked
     * one level deep, matching the dotted-name flattening done during the
     * sampling pass, so nested forms of known columns are not flagged.
     */
    private static void collectUnexpectedColumns(ApiResource aRow,
            Set<String> aKnownSchema, Set<String> aOutUnexpected) {
        for (String rawKey : aRow.getFieldNames()) {
            // Fields without a name are skipped.
            if (rawKey == null) {
                continue;
            }
            if (aRow.isObject(rawKey)) {
                // Recurse one level deep to match the flattening of the
                // sampling pass (`parent.child`-style keys).
                final String parentKey = rawKey;
                aRow.getObject(rawKey).ifPresent(child -> {
                    for (String rawSubKey : child.getFieldNames()) {
                        if (rawSubKey == null) {
                            continue;
                        }
                        String childKey = parentKey + "." + rawSubKey;
                        if (!aKnownSchema.contains(childKey)) {
                            aOutUnexpected.add(childKey);
                        }
                    }
                });
            } else if (!aKnownSchema.contains(rawKey)) {
                aOutUnexpected.add(rawKey);
            }
        }
    }

    /**
     * Emit a single WARNING line summarizing unexpected column names. Truncated
     * to keep the message bounded if an OSB response suddenly adds many
     * fields.
     */
    private static void logUnexpectedColumns(URI aUri, int aSampleSize,
            Set<String> aUnexpectedColumns) {
        // Sorting makes the preview deterministic regardless of HashSet order.
        List<String> sorted = new ArrayList<>(aUnexpectedColumns);
        Collections.sort(sorted);
        final String preview;
        // With 25 unexpected names, the preview holds the first 20 sorted names followed by "and 5
        // more".
        if (sorted.size() <= 20) {
            preview = sorted.toString();
        } else {
            preview = sorted.subList(0, 20).toString() + " and "
                    + (sorted.size() - 20) + " more";
        }
        // This overload formats with MessageFormat. The {1} and {2} counts are therefore
        // locale-formatted, so a sample of 1000 may print as "1,000". The log calls that use
        // formatted() do so because the two-argument log overload does no substitution.
        LOGGER.log(Level.WARNING,
                "OSB response (uri={0}) contained {1} field(s) not seen in "
                        + "the first {2} rows; their values were dropped. "
                        + "Re-load with a larger sample if needed. Fields: {3}",
                new Object[]{redactUri(aUri), aUnexpectedColumns.size(),
                        aSampleSize, preview});
    }

    /**
     * Resolves a display name for the table: a plain endpoint suffix first, then templated
     * endpoints, then the fixed fallback "OSB Table".
     */
    protected String getTableNameFor(URI aUri) {
        String uriStr = aUri.toString();

        // Pass 1 (fast): URI ends with one of the well-known endpoint strings.
        for (OsbMember m : OsbMember.values()) {
            // The first member in values() order whose endpoint is a suffix wins, so one endpoint
            // that ends another must come earlier.
            if (uriStr.endsWith(m.getEndpoint())) {
                return m.getName();
            }
        }

        // Pass 2 (slow, cached): match templated endpoints like
        // `/studies/{study_uid}/domains/vs`. The matcher is built once per
        // endpoint via `ENDPOINT_PATTERN_CACHE`.
        for (OsbMember m : OsbMember.values()) {
            String endpoint = m.getEndpoint();
            if (endpoint.indexOf('{') < 0) {
                continue; // not a template — pass 1 covers it
            }
            // The cache is static and keyed by the endpoint string, so every provider instance
            // shares the compiled patterns.
            Pattern p = ENDPOINT_PATTERN_CACHE.computeIfAbsent(endpoint, ep -> {
                // Build a ".*<quoted-static-part>.*<quoted-static-part>..." matcher
                // by replacing each {<name>} placeholder with ".*". Literal
                // path segments are quoted to defeat regex metacharacters.
                String[] parts = ep.split("\\{[^\\}]+\\}");
                StringBuilder sb = new StringBuilder();
                for (String part : parts) {
                    sb.append(".*").append(Pattern.quote(part));
                }
                return Pattern.compile(sb.toString());
            });
            // matches() must cover the whole URI string and the pattern ends with the last static
            // part. A URI with a query or any other text after that part therefore does not match.
            if (p.matcher(uriStr).matches()) {
                return m.getName();
            }
        }
        return "OSB Table";
    }

    /**
     * Infer a {@link DataValueType} for a (possibly dotted) column name by
     * scanning the sampled rows.
     *
     * <p>The result is {@link DataValueType#DOUBLE} only when at least one
     * non-null value was seen and every non-null value seen in the sampled
     * rows is a JSON number. Any single non-numeric value, or no non-null
     * value at all, yields {@link DataValueType#STRING}.</p>
     */
    protected DataValueType getType(String aName, List<ApiResource> aRows) {
        // The split at the first '.' must stay in step with addData2Column, which splits column
        // names the same way.
        int sepIdx = aName.indexOf('.');
        final String n1, n2;
        if (sepIdx >= 0) {
            n1 = aName.substring(0, sepIdx);
            n2 = aName.substring(sepIdx + 1);
        } else {
            n1 = aName;
            n2 = null;
        }

        boolean nonNull = false;
        for (ApiResource row : aRows) {
            ApiResource target = row;
            if (n2 != null) {
                // Rows where the parent object is absent contribute nothing to the type decision.
                Optional<ApiResource> child = row.getObject(n1);
                if (child.isEmpty()) {
                    continue;
                }
                target = child.get();
            }
            String fieldName = n2 != null ? n2 : n1;
            if (!target.containsFieldName(fieldName) || target.isNull(fieldName)) {
                continue;
            }
            // Booleans and arrays count as non-numeric here. For example, values 1, 2.5 and null
            // give DOUBLE, while 1 and "2" give STRING.
            if (!target.isNumber(fieldName)) {
                return DataValueType.STRING;
            }
            nonNull = true;
        }
        return nonNull ? DataValueType.DOUBLE : DataValueType.STRING;
    }

    protected Stream<ApiResource> providePerStudy(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        return providePerStudy(aUri, aFileInfo, (int) DEFAULT_PAGE_SIZE);
    }

    protected Stream<ApiResource> providePerStudy(URI aUri, @Nullable FileInfo aFileInfo, int aPageSize) throws IOException {
        String uriPath = aUri.getPath();
        if (uriPath == null) {
            throw new IOException("URI path is null: " + aUri);
        }
        final List<String> studyUids;
        // Consumer API URIs take their study list from the paged studies endpoint. All other URIs
        // use the legacy studies list call.
        if (isConsumerApi(aUri)) {
            studyUids = consumerStudyUids(aUri, uriPath, aPageSize);
        } else {
            studyUids = studyUids(aUri, uriPath);
        }

        // The study uid list is fetched before returning. The per-study pages are fetched lazily,
        // one study at a time and in list order.
        return studyUids.stream()
                .flatMap(studyUid -> {
                    LOGGER.log(Level.DEBUG, "Will download for study {0}.", studyUid);
                    String studyPath = uriPath.replace("{study_uid}", studyUid);
                    // Query and fragment are cleared, so any query on the templated URI is not
                    // sent with the per-study requests.
                    URI studyQuery = new URIBuilder(aUri).path(studyPath).query(null).fragment(null).buildSilent();
                    try {
                        return providePerPage(studyQuery, aPageSize);
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                });
    }

    /**
     * Whether {@code aUri} goes through the Consumer API (a raw path
     * containing {@code /consumer-api/}) rather than the legacy
     * {@code /api/...} endpoints.
     */
    static boolean isConsumerApi(URI aUri) {
        String path = aUri.getRawPath();
        return path != null && path.contains("/consumer-api/");
    }

    /**
     * Resolve the study uids for a Consumer API URI by paging the
     * {@code .../studies} endpoint in front of the {@code /studies/{study_uid}}
     * segment and reading each study object's {@code uid} field.
     */
    private List<String> consumerStudyUids(URI aUri, String aUriPath, int aPageSize) throws IOException {
        // The search runs on the decoded path, so an encoded placeholder is found as well.
        int idx = aUriPath.indexOf("/studies/{study_uid}");
        if (idx < 0) {
            throw new IOException("URI does not contain a '/studies/{study_uid}' segment: " + aUri);
        }
        // For example, "/consumer-api/v1/studies/{study_uid}/x" becomes
        // "/consumer-api/v1/studies".
        String studiesPath = aUriPath.substring(0, idx) + "/studies";
        URI studiesUri = new URIBuilder(aUri).path(studiesPath).query(null).fragment(null).buildSilent();

        List<String> uids = new ArrayList<>();
        try (Stream<ApiResource> studies = provideConsumerPages(studiesUri, aPageSize)) {
            // Only studies for which getString("uid") is present contribute a uid. Others are
            // skipped without a log line.
            studies.forEach(study -> study.getString("uid").ifPresent(uids::add));
        } catch (UncheckedIOException e) {
            // provideConsumerPages throws IOException from later pages
            // through an UncheckedIOException wrapper. Unwrap so callers
            // see the IOException; addSuppressed(e) preserves the
            // rethrow frame for debugging.
            IOException cause = Objects.requireNonNull(e.getCause());
            cause.addSuppressed(e);
            throw cause;
        }

        if (uids.isEmpty()) {
            // A library with no studies is legitimate rather than a hard
            // failure: callers then get no per-study downloads, not an
            // exception.
            LOGGER.log(Level.INFO,
                    "OSB studies endpoint returned no study (uri={0}); no per-study downloads will run.",
                    redactUri(studiesUri));
        }
        return uids;
    }

    private List<String> studyUids(URI aUri, String aUriPath) throws IOException {
        String uriPath = aUriPath;
        // Convert the content URI to the list-of-all-study-uids URI:
        // /api/anything... (content uri) --> /api/studies/list (list uri)
        int idx = uriPath.indexOf("/api/");
        if (idx < 0) {
            throw new IOException("URI does not contain '/api/' path segment: " + aUri);
        }
        // idx + 4 keeps "/api" without its trailing slash. For example,
        // "/base/api/studies/{study_uid}/x" becomes "/base/api/studies/list".
        String studiesPath = uriPath.substring(0, idx + 4) + "/studies/list";
        URI studiesUri = new URIBuilder(aUri).path(studiesPath).query(null).fragment(null).buildSilent();
        JsonApiClient client = getClientFor(aUri);
        String studiesRequestPath = getRequestPath(studiesUri);
        JsonNode studiesNode = client.getRawJson(studiesRequestPath);

        List<String> studyUids = new ArrayList<>();
        // The endpoint MUST produce an array of study descriptors. Anything
        // else (object, string, number, …) is treated as "no studies" so the
        // caller's per-study download loop is skipped, and a WARNING is
        // logged with the offending node kind.
        if (studiesNode.isArray()) {
            if (studiesNode.isEmpty()) {
                // An empty library is legitimate (not an error) — but log it
                // so the user understands why no per-study downloads happen.
                LOGGER.log(Level.INFO,
                        "OSB studies endpoint returned an empty list (uri={0}); no per-study downloads will run.",
                        redactUri(studiesUri));
            }
            for (JsonNode node : studiesNode) {
                JsonNode uidNode = node.get("uid");
                // Entries without a textual uid are skipped silently.
                if (uidNode != null && uidNode.isTextual()) {
                    studyUids.add(uidNode.asText());
                }
            }
        } else {
            LOGGER.log(Level.WARNING,
                    "OSB studies endpoint returned a non-array JSON node (kind={0}, uri={1}); expected an array "
                            + "of study descriptors. Treating as no studies — per-study download will be skipped.",
                    studiesNode.getNodeType(), redactUri(studiesUri));
        }
        return studyUids;
    }

    protected Stream<ApiResource> providePerPage(URI aUri) throws IOException {
        return providePerPage(aUri, (int) DEFAULT_PAGE_SIZE);
    }

    protected Stream<ApiResource> providePerPage(URI aUri, int aPageSize) throws IOException {
        if (isConsumerApi(aUri)) {
            return provideConsumerPages(aUri, aPageSize);
        }
        int effectivePageSize = aPageSize;
        String orgQuery = aUri.getRawQuery();
        // The paging parameters are appended after any existing query parameters; the raw forms keep
        // the caller's percent-encoding intact, and its '%' is doubled for formatted().
        String queryPattern = orgQuery != null
                ? orgQuery.replace("%", "%%") + "&page_number=%d&page_size=%d&total_count=true"
                : "page_number=%d&page_size=%d&total_count=true";

        JsonApiClient client = getClientFor(aUri);
        String basePath = aUri.getRawPath();

        String firstQuery = queryPattern.formatted(1, effectivePageSize);
        String firstRequestPath = basePath + "?" + firstQuery;
        CustomPage p1 = (CustomPage) client.get(firstRequestPath, CustomPage.class);
        // If the server omits total, the first page's item count is used instead, which always
        // leads to the single-page return below.
        int total = p1.total().orElse(p1.items().size());
        // The server may cap or round the page size in the response, so the
        // page count is based on the size it reports.
        //
        // Fall-back ordering for a missing or non-positive size: server
        // value > our `effectivePageSize` > `DEFAULT_PAGE_SIZE`.
        int reportedSize = p1.size().orElse(effectivePageSize);
        int size = reportedSize > 0 ? reportedSize
                : (effectivePageSize > 0 ? effectivePageSize
                   : (int) DEFAULT_PAGE_SIZE);

        // If the server delivered fewer items than the page size, trust the
        // actual delivered count as the page size.
        int delivered = p1.items().size();
        // For example, a requested and reported size of 1000 with 500 items delivered and a total
        // of 1200 gives size 500 and three pages.
        if (delivered > 0) {
            size = Math.min(size, delivered);
        }

        // Short-circuit: a single page already covers everything.
        if (total <= size) {
            // This also covers a total of zero, where the first page's items, if any, are returned
            // as they are.
            return p1.items().stream();
        }

        // For example, a total of 2500 with size 1000 gives three pages, and pages 2 and 3 are
        // fetched later.
        int totalPages = (int) Math.ceil((double) total / size);
        final int requestSize = size;

        // IntStream is lazy, so each page request runs only when the consumer reaches that page. A
        // failing request surfaces as an UncheckedIOException at that point.
        Stream<ApiResource> remaining = IntStream
                .rangeClosed(2, totalPages)
                .mapToObj(page -> {
                    // Later pages are requested with the same size that decides how many pages
                    // are requested, so page offsets line up with the page count.
                    String pageQuery = queryPattern.formatted(page, requestSize);
                    String requestPath = basePath + "?" + pageQuery;
                    try {
                        CustomPage p = (CustomPage) client.get(requestPath, CustomPage.class);
                        return p.items();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .flatMap(Collection::stream);
        return Stream.concat(p1.items().stream(), remaining);
    }

    /**
     * Page a Consumer API list endpoint. Pages are requested by
     * {@code page_size}/{@code page_number}; paging ends on a short page
     * (fewer than {@code page_size} items), a blank {@code next} link or a
     * self-linking {@code next}. Pages after the first are fetched lazily.
     */
    protected Stream<ApiResource> provideConsumerPages(URI aUri, int aPageSize) throws IOException {
        // Zero or negative sizes fall back to DEFAULT_PAGE_SIZE.
        int size = aPageSize > 0 ? aPageSize : (int) DEFAULT_PAGE_SIZE;
        JsonApiClient client = getClientFor(aUri);
        String query = aUri.getRawQuery();
        // page_number is placed last so that each request only appends its number. The raw query
        // keeps the caller's percent-encoding intact.
        String requestPrefix = aUri.getRawPath() + "?"
                + (query != null && !query.isEmpty() ? query + "&" : "")
                + "page_size=" + size + "&page_number=";

        Iterator<List<ApiResource>> pages = new Iterator<>() {
            // The first page is fetched while the iterator is being constructed. Its IOException
            // therefore leaves this method as a checked exception, not wrapped.
            private @Nullable OsbPaginatedResponse current
                    = client.get(requestPrefix + "1", OsbPaginatedResponse.class);
            private int page = 1;

            @Override
            public boolean hasNext() {
                // next() fetches the following page before returning the current one, so the
                // iterator always runs one page ahead of the consumer.
                return current != null;
            }

            @Override
            public List<ApiResource> next() {
                OsbPaginatedResponse p = current;
                if (p == null) {
                    throw new NoSuchElementException();
                }
                List<ApiResource> items = p.items(ApiResource.class);
                // The `next` link is only used to detect the last page.
                String nextLink = p.next().orElse("");
                // For example, with size 1000, a page of 1000 items whose next link equals its
                // self link ends paging. A full page with a different next link causes one more
                // request, which may return an empty last page.
                boolean last = items.size() < size
                        || nextLink.isBlank()
                        || nextLink.equals(p.self().orElse(null));
                if (last) {
                    current = null;
                } else {
                    // `requestPrefix` is built from the raw (encoded) query,
                    // so only the page number is appended.
                    page++;
                    try {
                        current = (OsbPaginatedResponse) client.get(
                                requestPrefix + page, OsbPaginatedResponse.class);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                return items;
            }
        };
        // The spliterator is sequential and ordered, so pages and the rows within them keep server
        // order.
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(pages, Spliterator.ORDERED),
                false)
                .flatMap(Collection::stream);
    }

    /**
     * Uses the codelist_uid of the first returned item only, and requests that codelist's terms
     * instead of the library listing.
     */
    protected URI updateForCodelistFromLib(URI aUri) throws IOException {
        // we need to append to the URI to also include the actual codelist from the library
        JsonApiClient client = getClientFor(aUri);
        String requestPath = getRequestPath(aUri);
        CustomPage p = (CustomPage) client.get(requestPath, CustomPage.class);
        List<ApiResource> items = p.items();
        if (items == null || items.isEmpty()) {
            throw new IOException("No codelist items returned from: " + aUri);
        }
        Optional<String> codelistUid = items.get(0).getString("codelist_uid");
        if (codelistUid.isEmpty()) {
            throw new IOException("codelist_uid not found in response from: " + aUri);
        }

        String uid = codelistUid.get();
        String path = aUri.getRawPath();
        int idx = path.indexOf("/api/");
        if (idx < 0) {
            throw new IOException("URI does not contain '/api/' path segment: " + aUri);
        }
        // For example, "/base/api/dictionaries/codelists?library_name=X" becomes
        // "/base/api/dictionaries/terms?codelist_uid=<uid>".
        path = path.substring(0, idx) + "/api/dictionaries/terms?codelist_uid="
                + URLEncoder.encode(uid, StandardCharsets.UTF_8);
        // Resolving an absolute path keeps the scheme and authority of aUri but replaces its path
        // and query.
        return aUri.resolve(path);
    }

    private JsonApiClient getClientFor(URI aUri) {
        if (library != null) {
            // Use the library's configured client.
            return library.getApiClient();
        }

        // No library: build a plain JSON client against the URI's scheme
        // and authority.
        String baseUrl = aUri.getScheme() + "://" + aUri.getAuthority();
        JdkHttpTransport transport = new JdkHttpTransport();
        return JsonApiClient.builder()
                .transport(transport)
                .baseUrl(baseUrl)
                .defaultHeader("Accept", "application/json")
                .build();
    }

    /**
     * Reconstruct the request path-with-query for handing to the
     * {@link JsonApiClient} (which is bound to a base URL by the builder
     * and takes a path-and-query string per call). The scheme/host/port
     * are intentionally dropped — the client always targets its base URL.
     */
    private static String getRequestPath(URI aUri) {
        String path = aUri.getRawPath();
        String query = aUri.getRawQuery();
        if (query != null && !query.isEmpty()) {
            return path + "?" + query;
        }
        return path;
    }

    /**
     * Return a log-safe form of {@code aUri}: scheme, host and raw path only.
     * The query string (which may carry credentials) is never included.
     */
    static String redactUri(URI aUri) {
        if (aUri == null) {
            return "";
        }
        String scheme = aUri.getScheme();
        String host = aUri.getHost();
        String path = aUri.getRawPath();
        StringBuilder sb = new StringBuilder();
        if (scheme != null && !scheme.isEmpty()) {
            sb.append(scheme).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        if (path != null) {
            sb.append(path);
        }
        return sb.toString();
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Join the text of each element of an array-valued OSB cell into one
     * list cell via {@link ListCellEncoding#join}. Element text comes from
     * {@link #elementText}; a {@code null} array element becomes the empty
     * element.
     */
    static String arrayCell(ApiArrayResource aArray) {
        int n = aArray.getLength();
        List<String> texts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            texts.add(elementText(aArray, i));
        }
        return ListCellEncoding.join(texts);
    }

    /**
     * Stringify one array element for {@link #arrayCell}. Scalars use their
     * plain text; nested objects and arrays are rendered as JSON. A JSON
     * {@code null} element becomes the empty element, so it keeps its
     * position in the list without being turned into the text "null".
     */
    private static String elementText(ApiArrayResource aArray, int aIndex) {
        if (aArray.isString(aIndex)) {
            return aArray.getString(aIndex).orElse("");
        }
        if (aArray.isNumber(aIndex)) {
            return aArray.getNumber(aIndex).map(Object::toString).orElse("");
        }
        if (aArray.isBoolean(aIndex)) {
            return aArray.getBoolean(aIndex).map(Object::toString).orElse("");
        }
        if (aArray.isObject(aIndex)) {
            return aArray.getObject(aIndex, ApiResource.class)
                    .map(o -> toJson(o).toString()).orElse("");
        }
        if (aArray.isArray(aIndex)) {
            return aArray.getArray(aIndex, ApiArrayResource.class)
                    .map(a -> toJson(a).toString()).orElse("");
        }
        // Null or unrecognised element: empty text rather than 'null'.
        return "";
    }

    /**
     * Marker-type cell carrying a finished list cell; see
     * {@link OsbTableDataParser#getValue}.
     */
    private record ListCell(String text) {

        @Override
        public String toString() {
            return text;
        }
    }

    private static ArrayNode toJson(ApiArrayResource aArray) {
        ArrayNode out = JsonNodeFactory.instance.arrayNode();
        int n = aArray.getLength();
        for (int i = 0; i < n; i++) {
            if (aArray.isString(i)) {
                out.add(aArray.getString(i).orElse(""));
            } else if (aArray.isNumber(i)) {
                // An empty optional for a number becomes 0. For an object or array it becomes JSON
                // null here, unlike the object version below.
                out.add(numberNode(aArray.getNumber(i).orElse(0)));
            } else if (aArray.isBoolean(i)) {
                out.add(aArray.getBoolean(i).orElse(Boolean.FALSE));
            } else if (aArray.isObject(i)) {
                out.add(aArray.getObject(i, ApiResource.class)
                        .<JsonNode>map(OsbDataTableProvider::toJson)
                        .orElseGet(JsonNodeFactory.instance::nullNode));
            } else if (aArray.isArray(i)) {
                out.add(aArray.getArray(i, ApiArrayResource.class)
                        .<JsonNode>map(OsbDataTableProvider::toJson)
                        .orElseGet(JsonNodeFactory.instance::nullNode));
            } else {
                // Null or unrecognised elements are stored as JSON null.
                out.addNull();
            }
        }
        return out;
    }

    private static ObjectNode toJson(ApiResource aObject) {
        ObjectNode out = JsonNodeFactory.instance.objectNode();
        for (String f : aObject.getFieldNames()) {
            if (aObject.isString(f)) {
                out.put(f, aObject.getString(f).orElse(""));
            } else if (aObject.isNumber(f)) {
                out.set(f, numberNode(aObject.getNumber(f).orElse(0)));
            } else if (aObject.isBoolean(f)) {
                out.put(f, aObject.getBoolean(f).orElse(Boolean.FALSE));
            } else if (aObject.isObject(f)) {
                // A missing child becomes an empty object or empty array here, whereas the array
                // version stores JSON null.
                out.set(f, aObject.getObject(f)
                        .map(OsbDataTableProvider::toJson)
                        .orElseGet(JsonNodeFactory.instance::objectNode));
            } else if (aObject.isArray(f)) {
                out.set(f, aObject.getArray(f, ApiArrayResource.class)
                        .map(OsbDataTableProvider::toJson)
                        .orElseGet(JsonNodeFactory.instance::arrayNode));
            } else {
                // Null or unrecognised fields are stored as JSON null.
                out.putNull(f);
            }
        }
        return out;
    }

    private static JsonNode numberNode(Number aNumber) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        // Doubles and floats keep their double value; any other number goes
        // through BigDecimal so its exact textual form is preserved.
        return (aNumber instanceof Double || aNumber instanceof Float)
                ? (JsonNode) f.numberNode(aNumber.doubleValue())
                : f.numberNode(new BigDecimal(aNumber.toString()));
    }

    // --------------------------------------------------------------------------------------------

    private static class OsbTableDataParser extends AbstractTableDataParser<ApiResource> {

        OsbTableDataParser(@NonNull IDataTableProvider aProvider, @NonNull DataTableMeta aMeta) {
            super(aProvider, aMeta);
        }

        /**
         * Returns null when the field is absent or empty. A non-null aSubName reads exactly one
         * level down, from the child object.
         */
        @Nullable Object getValue(ApiResource aRow, String aColumnName, @Nullable String aSubName) {
            if (aSubName == null) {
                // Check the JSON node kind by field name first so
                // `getString(name)` is only used for the remaining kinds.
                Optional<?> res;
                // The order matters, because getString is reached only after numbers, booleans and
                // arrays have been ruled out.
                if (aRow.isNumber(aColumnName)) {
                    res = aRow.getNumber(aColumnName);
                } else if (aRow.isBoolean(aColumnName)) {
                    res = aRow.getBoolean(aColumnName);
                } else if (aRow.isArray(aColumnName)) {
                    // Array values are wrapped in the ListCell marker type.
                    res = aRow.getArray(aColumnName, ApiArrayResource.class)
                            .map(a -> new ListCell(arrayCell(a)));
                } else {
                    res = aRow.getString(aColumnName);
                }
                return res.orElse(null);
            }
            ApiResource child = aRow.getObject(aColumnName).orElse(null);
            if (null != child) {
                return getValue(child, aSubName, null);
            }
            return null;
        }

        protected void addData2Column(List<ApiResource> aRowSlice, int aColumnIndex, DataTableColumnMeta aMetaColumn, CachedDataTableColumn aDataColumn) {
            int rowCount = aRowSlice.size();

            String colName = aMetaColumn.getName();

            // Extract a dot-separated column name e.g. parentColumn->subColumn
            String n1, n2;
            // This split must match getType and the dotted names built during schema discovery.
            int sepIdx = colName.indexOf('.');
            if (sepIdx < 0) {
                n1 = colName;
                n2 = null;
            } else {
                n1 = colName.substring(0, sepIdx);
                n2 = colName.substring(sepIdx + 1);
            }

            DataValueType colType = aDataColumn.getType();

            for (int ridx = 0; ridx < rowCount; ridx++) {
                ApiResource row = aRowSlice.get(ridx);

                Object val = getValue(row, n1, n2);

                // Keep the column type and the value type in line: values
                // that can't be stored as a double in a DOUBLE column become
                // missing values.
                switch (colType) {
                    case DOUBLE: {
                        if (val == null) {
                            aDataColumn.addElement(MissingValue.MIS);
                            break;
                        }
                        if (val instanceof ListCell) {
                            // Array value in a numeric column: an empty list
                            // is missing, anything else an error-grade cell.
                            aDataColumn.addElement(((ListCell) val).text().isEmpty()
                                    ? MissingValue.MIS : MissingValue.MIS_ERROR);
                            break;
                        }
                        // A Number NaN keeps its NaN tagging through MissingValue.forNaN, whereas
                        // an infinite value becomes MIS_ERROR.
                        if (val instanceof Number) {
                            double dbl = ((Number) val).doubleValue();
                            // NaN and infinite values are tagged as missing
                            // values instead of being stored.
                            if (Double.isNaN(dbl)) {
                                aDataColumn.addElement(MissingValue.forNaN(dbl));
                            } else if (Double.isInfinite(dbl)) {
                                aDataColumn.addElement(MissingValue.MIS_ERROR);
                            } else {
                                aDataColumn.addElement(dbl);
                            }
                            break;
                        }
                        // Re-parse the string form to a finite double; a
                        // value that can't be parsed becomes MIS_ERROR.
                        try {
                            // A boolean that appears after the sample arrives as "true" and
                            // becomes MIS_ERROR, while the string "2.5" becomes 2.5. The strings
                            // "NaN" and "Infinity" parse to non-finite values and become
                            // MIS_ERROR, not forNaN.
                            double parsed = Double.parseDouble(val.toString());
                            if (!Double.isFinite(parsed)) {
                                aDataColumn.addElement(MissingValue.MIS_ERROR);
                            } else {
                                aDataColumn.addElement(parsed);
                            }
                        } catch (NumberFormatException nfe) {
                            aDataColumn.addElement(MissingValue.MIS_ERROR);
                        }
                        break;
                    }
                    case STRING:
                    default: {
                        if (val == null) {
                            aDataColumn.addElement(MissingValue.MIS);
                            break;
                        }
                        aDataColumn.addElement(tri(val.toString()));
                        break;
                    }
                }
            }
        }

    }

}
