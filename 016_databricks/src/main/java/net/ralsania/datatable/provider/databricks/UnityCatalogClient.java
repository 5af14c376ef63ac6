package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The minimal Databricks Unity Catalog REST client this provider needs, built on {@link HttpClient} and Jackson's
 * {@link JsonNode}, without an SDK:
 *
 * <ul>
 * <li>list catalogs, schemas and tables;</li>
 * <li>read a table's description (file format, storage location, columns in order);</li>
 * <li>vend short-lived AWS credentials for a table's files ({@code temporary-table-credentials}, which needs the
 * {@code EXTERNAL USE SCHEMA} privilege on the table's schema).</li>
 * </ul>
 */
public final class UnityCatalogClient {

    /** The default catalog page size. */
    public static final int DEFAULT_PAGE_SIZE = 50;

    /** The Unity Catalog REST root, resolved against the workspace authority. */
    static final String API = "/api/2.1/unity-catalog/";

    /**
     * Only the scheme and raw authority of this URL are used when building request URIs; any path
     * it carries is dropped.
     */
    private final URI base;
    private final TokenSource tokenSource;
    /**
     * The workspace {@link HttpClient}, resolved on every call.
     */
    private final Supplier<HttpClient> httpClient;
    /**
     * Sent as max_results on every page and not checked here, so zero or a negative value goes to
     * the catalog as given.
     */
    private final int pageSize;
    /** The workspace this client serves, named in sign-in messages. */
    private final String workspace;

    /**
     * Creates a Unity Catalog client with a {@link HttpClient} that is kept for the client's lifetime.
     *
     * @param aBase
     *            the workspace base URL, as parsed out of the warehouse URL
     * @param aTokenSource
     *            where the bearer tokens come from
     * @param aHttpClient
     *            the {@code HttpClient} for the requests
     * @param aPageSize
     *            how many entries to ask for per catalog page
     */
    public UnityCatalogClient(final URI aBase, final TokenSource aTokenSource, final HttpClient aHttpClient,
            final int aPageSize) {
        // Checked here rather than in the delegate, which only sees the wrapping supplier; a null
        // client would otherwise surface only on the first request.
        this(aBase, aTokenSource, constant(Objects.requireNonNull(aHttpClient, "httpClient")), aPageSize);
    }

    /**
     * Creates a Unity Catalog client that resolves its {@link HttpClient} afresh on every call.
     *
     * @param aBase
     *            the workspace base URL, as parsed out of the warehouse URL
     * @param aTokenSource
     *            where the bearer tokens come from
     * @param aHttpClient
     *            the {@code HttpClient} for the requests
     * @param aPageSize
     *            how many entries to ask for per catalog page
     */
    UnityCatalogClient(final URI aBase, final TokenSource aTokenSource, final Supplier<HttpClient> aHttpClient,
            final int aPageSize) {
        base = Objects.requireNonNull(aBase, "base");
        tokenSource = Objects.requireNonNull(aTokenSource, "tokenSource");
        httpClient = Objects.requireNonNull(aHttpClient, "httpClient");
        pageSize = aPageSize;
        workspace = DatabricksSession.authorityOf(aBase);
    }

    /**
     * Wraps a fixed {@link HttpClient} as a constant supplier.
     *
     * @param aClient
     *            the client to return
     * @return a supplier of {@code aClient}
     */
    private static Supplier<HttpClient> constant(final HttpClient aClient) {
        return () -> aClient;
    }

    /**
     * Lists the names of the catalogs in the metastore, paging through the catalog.
     *
     * @return the catalog names, sorted
     * @throws IOException
     *             on communication problem, an HTTP error answer, or a sign-in refusal
     */
    public List<String> listCatalogs() throws IOException {
        // Entries for which the parser yields null are dropped by listAll rather than listed.
        final List<String> res = listAll("catalogs", Map.of(), "catalogs", n -> HttpSupport.text(n, "name"));
        // Natural String order compares UTF-16 code units, so it is case-sensitive: "Zeta" sorts
        // before "alpha".
        res.sort(Comparator.naturalOrder());
        return res;
    }

    /**
     * Lists the names of a catalog's schemas, paging through the catalog.
     *
     * @param aCatalog
     *            the catalog
     * @return the schema names, sorted
     * @throws IOException
     *             on communication problem, an HTTP error answer, or a sign-in refusal
     */
    public List<String> listSchemas(final String aCatalog) throws IOException {
        final List<String> res = listAll("schemas", Map.of("catalog_name", aCatalog), "schemas",
                n -> HttpSupport.text(n, "name"));
        res.sort(Comparator.naturalOrder());
        return res;
    }

    /**
     * Lists the tables of a schema, paging through the catalog.
     *
     * @param aCatalog
     *            the catalog
     * @param aSchema
     *            the schema
     * @return the tables, sorted by name
     * @throws IOException
     *             on communication problem, an HTTP error answer, or a sign-in refusal
     */
    public List<TableInfo> listTables(final String aCatalog, final String aSchema) throws IOException {
        // An ordered map so catalog_name is always encoded before schema_name; Map.of gives no
        // iteration order.
        final Map<String, String> q = new LinkedHashMap<>();
        q.put("catalog_name", aCatalog);
        q.put("schema_name", aSchema);
        final List<TableInfo> res = listAll("tables", q, "tables", UnityCatalogClient::parseTable);
        // Safe to compare by name because parseTable never returns a table without one.
        res.sort(Comparator.comparing(TableInfo::name));
        return res;
    }

    /**
     * Reads the description of one table.
     *
     * @param aCatalog
     *            the catalog
     * @param aSchema
     *            the schema
     * @param aTable
     *            the table
     * @return the description
     * @throws IOException
     *             on communication problem, an HTTP error answer, or a sign-in refusal
     */
    public TableInfo getTable(final String aCatalog, final String aSchema, final String aTable) throws IOException {
        // Three-part name in the path; for example "main.sales.orders" becomes
        // tables/main.sales.orders.
        final String full = aCatalog + "." + aSchema + "." + aTable;
        final JsonNode json = call("GET", "tables/" + full, Map.of(), null);
        final TableInfo t = parseTable(json);
        // Unlike a listing, which skips such an entry, a single lookup treats a missing name,
        // catalog or schema as an error.
        if (t == null) {
            throw new IOException("The table description of " + full + " carries no name.");
        }
        return t;
    }

    /**
     * Requests temporary AWS credentials for a table's files.
     *
     * <p>
     * A refusal by the catalog surfaces as a {@link UnityCatalogException} classified accordingly.
     *
     * @param aTable
     *            the table, with its id
     * @return the temporary credentials and their validity
     * @throws IOException
     *             on communication problem
     */
    public TemporaryCredentials temporaryTableCredentials(final TableInfo aTable) throws IOException {
        // Credentials are requested by id, so a table without one fails here, before any request
        // is sent.
        final String id = aTable.tableId();
        if (id == null) {
            throw new IOException(aTable.fullName() + " has no table id.");
        }
        final ObjectNode body = HttpSupport.JSON.createObjectNode();
        body.put("table_id", id);
        body.put("operation", "READ");

        final JsonNode json = call("POST", "temporary-table-credentials", Map.of(), body.toString());
        // Both an absent field and an explicit JSON null mean no AWS credentials came back.
        final JsonNode aws = json.get("aws_temp_credentials");
        if (aws == null || aws.isNull()) {
            throw new IOException("No AWS credentials were vended for " + aTable.fullName()
                    + " (is it stored on S3?).");
        }
        final String what = "credentials for " + aTable.fullName();
        // Milliseconds since the epoch. A missing or non-numeric value reads as 0 and is rejected,
        // so the returned expiry is always a real instant.
        final long expMillis = json.path("expiration_time").asLong(0);
        if (expMillis <= 0) {
            throw new IOException(what + ": the response has no 'expiration_time'.");
        }
        final String url = HttpSupport.text(json, "url");
        final String loc = aTable.storageLocation();
        // Location preference: the response's url, then the table's storage location, then an
        // empty string.
        return new TemporaryCredentials(HttpSupport.requiredText(aws, "access_key_id", what),
                HttpSupport.requiredText(aws, "secret_access_key", what),
                HttpSupport.requiredText(aws, "session_token", what), Instant.ofEpochMilli(expMillis),
                url != null ? url : loc != null ? loc : "");
    }

    /**
     * Pages through the named array of one list endpoint.
     *
     * @param <T>
     *            the element type
     * @param aPath
     *            the endpoint path under the Unity Catalog API root
     * @param aQuery
     *            the stable query parameters (the page token is added per page)
     * @param aArrayField
     *            the name of the array holding the entries
     * @param aParser
     *            the entry parser; {@code null} entries are skipped
     * @return all entries, across all pages
     * @throws IOException
     *             on communication problem or an HTTP error answer
     */
    private <T> List<T> listAll(final String aPath, final Map<String, String> aQuery, final String aArrayField,
            final Function<JsonNode, @Nullable T> aParser) throws IOException {
        final List<T> res = new ArrayList<>();
        // Every token handed back so far, so a repeated one is detected even when it is not the
        // immediately preceding token.
        final Set<String> seenTokens = new HashSet<>();
        String token = null;
        do {
            // A fresh copy per page: the caller's map may be immutable (Map.of), and each page
            // needs its own page_token.
            final Map<String, String> q = new LinkedHashMap<>(aQuery);
            // Put after the caller's parameters, so it overrides any max_results they passed.
            q.put("max_results", Integer.toString(pageSize));
            if (token != null) {
                q.put("page_token", token);
            }
            final JsonNode json = call("GET", aPath, q, null);
            final JsonNode arr = json.get(aArrayField);
            // A page without the array, or with a non-array in its place, adds nothing, but paging
            // still follows its token.
            if (arr != null && arr.isArray()) {
                for (final JsonNode n : arr) {
                    final T v = aParser.apply(n);
                    if (v != null) {
                        res.add(v);
                    }
                }
            }
            token = HttpSupport.text(json, "next_page_token");
            // An empty token counts as the last page, like an absent one.
            if (token != null && token.isEmpty()) {
                token = null;
            }
            // a token that returns is a catalog bug: stop rather than loop forever.
            if (token != null && !seenTokens.add(token)) {
                throw new IOException("The catalog repeated page token '" + token + "' while listing " + aPath
                        + "; stopped to avoid an endless loop.");
            }
        } while (token != null);
        return res;
    }

    /**
     * Parses one table object, or skips it.
     *
     * <p>
     * A malformed entry is skipped rather than aborting a whole listing.
     *
     * @param aNode
     *            the table object
     * @return the table description, or {@code null} when required fields are missing
     */
    static @Nullable TableInfo parseTable(final JsonNode aNode) {
        final String name = HttpSupport.text(aNode, "name");
        final String cat = HttpSupport.text(aNode, "catalog_name");
        final String sch = HttpSupport.text(aNode, "schema_name");
        if (name == null || cat == null || sch == null) {
            return null;
        }
        final List<ColumnInfo> cols = new ArrayList<>();
        final JsonNode arr = aNode.get("columns");
        if (arr != null && arr.isArray()) {
            // Counts every array element, including unnamed ones that are skipped, so a column
            // without "position" falls back to its index in the array.
            int i = 0;
            for (final JsonNode c : arr) {
                final String cn = HttpSupport.text(c, "name");
                if (cn != null) {
                    cols.add(new ColumnInfo(cn, HttpSupport.text(c, "type_name"), HttpSupport.text(c, "type_text"),
                            HttpSupport.text(c, "comment"), c.path("position").asInt(i), securityFunction(c.get("mask"))));
                }
                i++;
            }
        }
        // List.sort is stable, so columns with equal positions keep their array order.
        cols.sort(Comparator.comparingInt(ColumnInfo::position));
        return new TableInfo(cat, sch, name, HttpSupport.text(aNode, "table_type"),
                HttpSupport.text(aNode, "data_source_format"), HttpSupport.text(aNode, "storage_location"),
                HttpSupport.text(aNode, "table_id"), HttpSupport.text(aNode, "comment"), cols,
                securityFunction(aNode.get("row_filter")));
    }

    /**
     * The name of the function masking or filtering a column or row, from its Unity Catalog object.
     *
     * @param aNode
     *            the {@code mask} object of a column, the {@code row_filter} object of a table, or an absent node
     * @return the function's name when one is attached, otherwise {@code null}
     */
    static @Nullable String securityFunction(final @Nullable JsonNode aNode) {
        // Absent can mean no field (Java null from get), an explicit JSON null, or a missing node
        // from path().
        if (aNode == null || aNode.isNull() || aNode.isMissingNode()) {
            return null;
        }
        final String fn = HttpSupport.text(aNode, "function_name");
        // An attached mask or filter whose name is missing or blank still yields a non-null
        // placeholder, so its presence is never lost.
        return fn == null || fn.isBlank() ? "unknown function" : fn;
    }

    /**
     * Performs one Unity Catalog call and reads its JSON answer.
     *
     * @param aMethod
     *            the HTTP method
     * @param aPath
     *            the path under the Unity Catalog API root
     * @param aQuery
     *            the query parameters, encoded in listed order
     * @param aJsonBody
     *            the JSON body, {@code null} for a body-less request
     * @return the answer body (an empty object when the catalog answered nothing)
     * @throws IOException
     *             on communication problem, an error answer, or a
     *             {@linkplain NotSignedInException failed sign-in}
     */
    private JsonNode call(final String aMethod, final String aPath, final Map<String, String> aQuery,
            final @Nullable String aJsonBody) throws IOException {
        final URI uri = uri(aPath, aQuery);
        // The token is asked for on every call, so a refreshed token is picked up without
        // rebuilding the client.
        HttpResponse<String> resp = send(aMethod, uri, aJsonBody, tokenSource.getAccessToken());
        if (resp.statusCode() == 401) {
            // the token died mid-session: sign in again rather than fail hard, and retry exactly once.
            tokenSource.invalidate();
            // The same URI and body are re-sent, so the retry repeats the request exactly.
            resp = send(aMethod, uri, aJsonBody, tokenSource.getAccessToken());
            if (resp.statusCode() == 401) {
                throw new NotSignedInException(workspace,
                        "Databricks workspace " + workspace + " refused the sign-in (HTTP 401); sign in again.");
            }
        }
        // Any status outside 200–299 becomes a classified UnityCatalogException; a second 401 is
        // handled above.
        if (resp.statusCode() / 100 != 2) {
            throw refused(aMethod, aPath, resp);
        }
        final String body = resp.body();
        // A blank body becomes an empty object so callers can use get() and path() without null
        // checks. A non-JSON body makes readTree throw, which surfaces as an IOException.
        return body == null || body.isBlank() ? HttpSupport.JSON.createObjectNode() : HttpSupport.JSON.readTree(body);
    }

    /**
     * Sends one request with the given bearer token.
     *
     * @param aMethod
     *            the HTTP method
     * @param aUri
     *            the target URI
     * @param aJsonBody
     *            the JSON body, {@code null} for a body-less request
     * @param aToken
     *            the OAuth access token to authenticate with
     * @return the raw HTTP response
     * @throws IOException
     *             when the request fails
     */
    private HttpResponse<String> send(final String aMethod, final URI aUri, final @Nullable String aJsonBody,
            final String aToken) throws IOException {
        final HttpRequest.Builder b = HttpRequest.newBuilder(aUri).timeout(HttpSupport.REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + aToken).header("Accept", "application/json");
        if (aJsonBody != null) {
            // Content-Type is set only when a body is sent.
            b.header("Content-Type", "application/json").method(aMethod, HttpRequest.BodyPublishers.ofString(aJsonBody));
        } else {
            b.method(aMethod, HttpRequest.BodyPublishers.noBody());
        }
        // The supplier is queried per request, so the constructor taking a Supplier can hand out a
        // different client on each call.
        return HttpSupport.send(httpClient.get(), b.build());
    }

    /**
     * Turns an error answer into a classified {@link UnityCatalogException}.
     *
     * @param aMethod
     *            the HTTP method of the request
     * @param aPath
     *            the path of the request
     * @param aResponse
     *            the error response
     * @return the exception to throw
     */
    private static UnityCatalogException refused(final String aMethod, final String aPath,
            final HttpResponse<String> aResponse) {
        final JsonNode err = parseErrorBody(aResponse.body());
        final String errorCode = HttpSupport.text(err, "error_code");
        String message = HttpSupport.text(err, "message");
        if (message == null) {
            // Without a JSON "message", the raw body is quoted, abbreviated, so the error still
            // says something.
            message = HttpSupport.abbreviate(aResponse.body());
        }
        final int status = aResponse.statusCode();
        final UnityCatalogException.Kind kind = UnityCatalogException.classify(status, errorCode, message);
        final String hint = switch (kind) {
            case PERMISSION_DENIED -> " Ask the data owner for USE CATALOG, USE SCHEMA and SELECT.";
            case EXTERNAL_USE_SCHEMA_MISSING -> " Reading a table's files from outside Databricks needs the EXTERNAL"
                    + " USE SCHEMA privilege on its schema; ask the data owner for it.";
            case EXTERNAL_ACCESS_DISABLED -> " A metastore admin must enable 'External data access' on the metastore.";
            case FINE_GRAINED_SECURITY -> " The table is protected by a row filter / column mask in Unity Catalog;"
                    + " direct file access would bypass it; this table can only be read through a SQL warehouse.";
            case NOT_FOUND, OTHER -> "";
        };
        // For example: "POST temporary-table-credentials refused (HTTP 403, PERMISSION_DENIED):
        // <message>. Ask the data owner for USE CATALOG, USE SCHEMA and SELECT."
        final String code = errorCode == null ? "" : ", " + errorCode;
        return new UnityCatalogException(status, errorCode, kind, "%s %s refused (HTTP %d%s): %s.%s".formatted(aMethod,
                aPath, status, code, message, hint));
    }

    /**
     * Parses an error body into a node, tolerating a body that is not JSON (a proxy saying {@code 502} in HTML).
     *
     * @param aBody
     *            the raw error body
     * @return the parsed node, or {@code null} when the body is absent or not JSON
     */
    private static @Nullable JsonNode parseErrorBody(final @Nullable String aBody) {
        try {
            // RuntimeException is caught as well, so an unparsable error body can never replace
            // the error being reported.
            return aBody == null ? null : HttpSupport.JSON.readTree(aBody);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The URI of an API path with its query parameters.
     *
     * @param aPath
     *            the path under the Unity Catalog API root
     * @param aQuery
     *            the query parameters, encoded in listed order
     * @return the URI
     * @throws IOException
     *             when the workspace base URL cannot be joined with the path
     */
    private URI uri(final String aPath, final Map<String, String> aQuery) throws IOException {
        final String query = aQuery.isEmpty() ? null : HttpSupport.formBody(aQuery);
        try {
            // The multi-argument constructor quotes characters that are illegal in the path. The
            // query is left out here and appended below.
            final URI path = new URI(base.getScheme(), base.getRawAuthority(), API + aPath, null, null);
            // The query is appended as text because it is already encoded; passing it to the
            // constructor would quote its '%' signs a second time.
            return query == null ? path : URI.create(path + "?" + query);
        } catch (final URISyntaxException use) {
            throw new IOException("Cannot build a catalog URL for " + aPath, use);
        }
    }
}
