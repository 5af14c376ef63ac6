// Stand-in server for tests (not the real service): a Databricks workspace's Unity Catalog REST API on 127.0.0.1.
package net.ralsania.standin.databricks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A workspace at {@link #base()}: the Unity Catalog paths under {@code /api/2.1/unity-catalog/} (catalogs, schemas,
 * tables, one table, temporary table credentials) behind bearer tokens, and the OAuth endpoints of
 * {@link OAuthStandIn} under {@code /oidc/v1/}. Catalogs and schemas are those of the added tables. Vended S3
 * credentials are remembered, so an {@link S3StandIn} can accept only live ones ({@link #isValidAccessKey}).
 */
public final class UnityCatalogStandIn implements AutoCloseable {

  static final String API = "/api/2.1/unity-catalog/";

  private final HttpServer server;
  private final OAuthStandIn oauth = new OAuthStandIn(this);
  /** full name to table, sorted */
  private final Map<String, ObjectNode> tables = new TreeMap<>();
  /** access token (PAT or issued) to its expiry */
  private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
  /** vended access key id to its expiry */
  private final Map<String, Instant> accessKeys = new ConcurrentHashMap<>();
  private volatile Duration tokenLifetime = Duration.ofHours(1);
  private final Duration credentialLifetime = Duration.ofHours(1);

  public UnityCatalogStandIn() throws IOException {
    server = StandInHttp.start(ex -> {
      try (ex) {
        String p = ex.getRequestURI().getPath();
        if (p.startsWith(OAuthStandIn.PATH)) { oauth.handle(ex); }
        else if (p.startsWith(API)) { catalog(ex, p.substring(API.length())); }
        else { StandInHttp.error(ex, 404, "ENDPOINT_NOT_FOUND", "No API at " + p); }
      }
    });
  }

  /** The workspace base, {@code http://127.0.0.1:<port>}. */
  public URI base() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort()); }

  /** Accepts a personal access token, which never expires. */
  public void addPersonalAccessToken(String aToken) { tokens.put(aToken, Instant.MAX); }

  /** The lifetime of the access tokens the token endpoint issues from now on. */
  public void setTokenLifetime(Duration aLifetime) { tokenLifetime = aLifetime; }

  /** Lets every access token issued over OAuth expire now (personal access tokens stay). */
  public void expireIssuedTokens() { tokens.replaceAll((t, exp) -> exp.equals(Instant.MAX) ? exp : Instant.EPOCH); }

  /** Whether the access key id was vended here and has not expired. */
  public boolean isValidAccessKey(String aAccessKeyId) {
    Instant exp = accessKeys.get(aAccessKeyId);
    return exp != null && Instant.now().isBefore(exp);
  }

  /**
   * Adds an external Delta table at an {@code s3://bucket/path} location, with a fresh {@code table_id} and no
   * columns; the returned node can be changed further ({@code columns[{name,type_name,type_text,comment,position,
   * mask:{function_name}}]}, {@code row_filter:{function_name}}, {@code comment}, ...).
   */
  public synchronized ObjectNode addTable(String aCatalog, String aSchema, String aName, String aStorageLocation) {
    ObjectNode t = StandInHttp.JSON.createObjectNode().put("name", aName).put("catalog_name", aCatalog)
        .put("schema_name", aSchema).put("full_name", aCatalog + "." + aSchema + "." + aName)
        .put("table_type", "EXTERNAL").put("data_source_format", "DELTA").put("storage_location", aStorageLocation)
        .put("table_id", UUID.randomUUID().toString());
    t.putArray("columns");
    tables.put(t.get("full_name").asText(), t);
    return t;
  }

  /** Adds a column to a table of {@link #addTable}. */
  public static ObjectNode addColumn(ObjectNode aTable, String aName, String aTypeName, String aTypeText) {
    ArrayNode cols = (ArrayNode) aTable.get("columns");
    return cols.addObject().put("name", aName).put("type_name", aTypeName).put("type_text", aTypeText)
        .put("position", cols.size() - 1).put("nullable", true);
  }

  /** A new access token valid for {@link #setTokenLifetime the token lifetime}. */
  String issueAccessToken() {
    String t = "dapi" + UUID.randomUUID().toString().replace("-", "");
    tokens.put(t, Instant.now().plus(tokenLifetime));
    return t;
  }

  Duration tokenLifetime() { return tokenLifetime; }

  private void catalog(HttpExchange aEx, String aPath) throws IOException {
    String auth = Objects.requireNonNullElse(aEx.getRequestHeaders().getFirst("Authorization"), "");
    Instant exp = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    if (exp == null || !Instant.now().isBefore(exp)) {
      StandInHttp.error(aEx, 401, "UNAUTHENTICATED", exp == null ? "Invalid access token" : "Access token expired");
      return;
    }
    Map<String, String> q = StandInHttp.query(aEx);
    String cat = q.get("catalog_name"), sch = q.get("schema_name");
    boolean get = "GET".equals(aEx.getRequestMethod());
    synchronized (this) {
      if (get && aPath.equals("catalogs")) {
        page(aEx, q, "catalogs", names(null));
      } else if (get && aPath.equals("schemas") && cat != null) {
        if (names(cat).isEmpty()) { StandInHttp.error(aEx, 404, "CATALOG_DOES_NOT_EXIST", "Catalog '" + cat + "' does not exist"); return; }
        page(aEx, q, "schemas", names(cat));
      } else if (get && aPath.equals("tables") && cat != null && sch != null) {
        List<JsonNode> in = tables.values().stream().filter(t -> t.get("catalog_name").asText().equals(cat)
            && t.get("schema_name").asText().equals(sch)).map(JsonNode.class::cast).toList();
        if (in.isEmpty()) { StandInHttp.error(aEx, 404, "SCHEMA_DOES_NOT_EXIST", "Schema '" + cat + "." + sch + "' does not exist"); return; }
        page(aEx, q, "tables", in);
      } else if (get && aPath.startsWith("tables/")) {
        ObjectNode t = tables.get(aPath.substring(7));
        if (t == null) { StandInHttp.error(aEx, 404, "TABLE_DOES_NOT_EXIST", "Table '" + aPath.substring(7) + "' does not exist"); }
        else { StandInHttp.json(aEx, 200, t); }
      } else if ("POST".equals(aEx.getRequestMethod()) && aPath.equals("temporary-table-credentials")) {
        credentials(aEx, StandInHttp.JSON.readTree(StandInHttp.body(aEx)));
      } else {
        StandInHttp.error(aEx, 404, "ENDPOINT_NOT_FOUND", "No API " + aEx.getRequestMethod() + " " + aPath);
      }
    }
  }

  /** The distinct catalog names (no catalog given) or the schema names of a catalog, as {@code {"name"}} nodes. */
  private List<JsonNode> names(String aCatalog) {
    TreeSet<String> n = new TreeSet<>();
    for (ObjectNode t : tables.values()) {
      if (aCatalog == null) { n.add(t.get("catalog_name").asText()); }
      else if (t.get("catalog_name").asText().equals(aCatalog)) { n.add(t.get("schema_name").asText()); }
    }
    List<JsonNode> res = new ArrayList<>();
    for (String s : n) {
      ObjectNode o = StandInHttp.JSON.createObjectNode().put("name", s);
      if (aCatalog != null) { o.put("catalog_name", aCatalog).put("full_name", aCatalog + "." + s); }
      res.add(o);
    }
    return res;
  }

  /** One page of a listing; {@code page_token} is the index of the first entry, {@code max_results} 0 means all. */
  private static void page(HttpExchange aEx, Map<String, String> aQuery, String aField, List<JsonNode> aAll) throws IOException {
    int from = Integer.parseInt(aQuery.getOrDefault("page_token", "0"));
    int max = Integer.parseInt(aQuery.getOrDefault("max_results", "0"));
    int to = max <= 0 ? aAll.size() : Math.min(aAll.size(), from + max);
    ObjectNode res = StandInHttp.JSON.createObjectNode();
    res.putArray(aField).addAll(aAll.subList(Math.min(from, to), to));
    if (to < aAll.size()) { res.put("next_page_token", Integer.toString(to)); }
    StandInHttp.json(aEx, 200, res);
  }

  private void credentials(HttpExchange aEx, JsonNode aBody) throws IOException {
    String id = aBody.path("table_id").asText();
    ObjectNode t = tables.values().stream().filter(x -> x.get("table_id").asText().equals(id)).findFirst().orElse(null);
    if (t == null) { StandInHttp.error(aEx, 404, "TABLE_DOES_NOT_EXIST", "No table with id " + id); return; }
    if (!"READ".equals(aBody.path("operation").asText())) {
      StandInHttp.error(aEx, 400, "INVALID_PARAMETER_VALUE", "Only READ credentials are vended"); return;
    }
    boolean masked = false;
    for (JsonNode c : t.get("columns")) { masked |= c.hasNonNull("mask"); }
    if (masked || t.hasNonNull("row_filter")) {
      StandInHttp.error(aEx, 403, "PERMISSION_DENIED", "Table " + t.get("full_name").asText()
          + " has a row filter or column mask; its files cannot be read directly"); return;
    }
    String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    Instant exp = Instant.now().plus(credentialLifetime);
    accessKeys.put(key, exp);
    ObjectNode res = StandInHttp.JSON.createObjectNode().put("expiration_time", exp.toEpochMilli())
        .put("url", t.get("storage_location").asText());
    res.putObject("aws_temp_credentials").put("access_key_id", key)
        .put("secret_access_key", UUID.randomUUID().toString()).put("session_token", UUID.randomUUID().toString());
    StandInHttp.json(aEx, 200, res);
  }

  @Override
  public void close() { server.stop(0); }
}
