// Stand-in server for tests (not the real service): an OpenStudyBuilder (OSB) API server on 127.0.0.1.
package net.ralsania.standin.osb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves GET requests from one JSON object that maps each request path (decoded, with any prefix) to the JSON array
 * of all its rows, e.g. {@code {"/api/studies/list": [{"uid": "S1"}], "/api/dictionaries/terms": [...]}}.
 * <ul>
 * <li>{@code .../api/studies/list} answers its array as it is.</li>
 * <li>Other paths answer one page of the rows that match every query parameter other than the paging ones (field
 * text equal to the value, so {@code ?library_name=SNOMED} or {@code ?codelist_uid=C1} select rows).
 * {@code page_number} counts from 1 (default 1), {@code page_size} defaults to 10 and 0 means all.</li>
 * <li>Paths under {@code /consumer-api/} answer {@code {"self", "prev", "next", "items"}}, with {@code next} equal to
 * {@code self} on the last page; all others answer {@code {"items", "total", "page", "size"}}, with {@code total}
 * only when {@code total_count=true} (else 0).</li>
 * </ul>
 * A path not in the object is 404; {@link #fail} makes a path answer an error status.
 */
public final class OsbStandIn implements AutoCloseable {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Set<String> PAGING = Set.of("page_number", "page_size", "total_count");

  private final HttpServer server;
  private final JsonNode paths;
  private final Map<String, Integer> failures = new ConcurrentHashMap<>();

  public OsbStandIn(JsonNode aPaths) throws IOException {
    paths = aPaths;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> { try (ex) { answer(ex); } });
    server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    server.start();
  }

  /** The server's base, {@code http://127.0.0.1:<port>}. */
  public URI base() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort()); }

  /** From now on, requests of aPath answer aStatus with an OSB error object. */
  public void fail(String aPath, int aStatus) { failures.put(aPath, aStatus); }

  private void answer(HttpExchange aEx) throws IOException {
    String path = aEx.getRequestURI().getPath();
    JsonNode rows = paths.path(path);
    Integer failure = failures.get(path);
    if (failure != null || !rows.isArray() || !"GET".equals(aEx.getRequestMethod())) {
      int status = failure != null ? failure : rows.isArray() ? 405 : 404;
      send(aEx, status, JSON.createObjectNode().put("type", status == 404 ? "NotFoundException" : "Error")
          .put("message", "Stand-in answer " + status + " for " + path).put("path", path));
      return;
    }
    if (path.endsWith("/api/studies/list")) {
      send(aEx, 200, rows);
      return;
    }
    Map<String, String> q = query(aEx.getRequestURI().getRawQuery());
    ArrayNode match = JSON.createArrayNode();
    rows.forEach(r -> {
      if (q.entrySet().stream().allMatch(e -> PAGING.contains(e.getKey()) || e.getValue().equals(r.path(e.getKey()).asText()))) {
        match.add(r);
      }
    });
    int page = Math.max(1, Integer.parseInt(q.getOrDefault("page_number", "1")));
    int size = Integer.parseInt(q.getOrDefault("page_size", "10"));
    int from = size > 0 ? Math.min((page - 1) * size, match.size()) : 0;
    int to = size > 0 ? Math.min(from + size, match.size()) : match.size();
    ArrayNode items = JSON.createArrayNode();
    for (int i = from; i < to; i++) { items.add(match.get(i)); }
    ObjectNode out = JSON.createObjectNode();
    if (path.contains("/consumer-api/")) {
      String self = pageLink(aEx, page);
      out.put("self", self).put("prev", page > 1 ? pageLink(aEx, page - 1) : self)
          .put("next", to < match.size() ? pageLink(aEx, page + 1) : self).set("items", items);
    } else {
      out.set("items", items);
      out.put("total", "true".equals(q.get("total_count")) ? match.size() : 0).put("page", page).put("size", size);
    }
    send(aEx, 200, out);
  }

  /** The request's URL with page_number set to aPage. */
  private String pageLink(HttpExchange aEx, int aPage) {
    StringBuilder sb = new StringBuilder(base() + aEx.getRequestURI().getRawPath()).append('?');
    String raw = aEx.getRequestURI().getRawQuery();
    for (String p : raw == null ? new String[0] : raw.split("&")) {
      if (!p.isEmpty() && !p.startsWith("page_number=")) { sb.append(p).append('&'); }
    }
    return sb.append("page_number=").append(aPage).toString();
  }

  private static Map<String, String> query(String aRaw) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String p : aRaw == null ? new String[0] : aRaw.split("&")) {
      int eq = p.indexOf('=');
      if (!p.isEmpty()) {
        m.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return m;
  }

  private static void send(HttpExchange aEx, int aStatus, JsonNode aBody) throws IOException {
    byte[] b = JSON.writeValueAsBytes(aBody);
    aEx.getResponseHeaders().set("Content-Type", "application/json");
    aEx.sendResponseHeaders(aStatus, b.length);
    aEx.getResponseBody().write(b);
  }

  @Override
  public void close() { server.stop(0); }
}
