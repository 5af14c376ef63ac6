// Stand-in server for tests (not the real service): the CDISC Library REST API on 127.0.0.1.
package net.ralsania.standin.cdisc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

/**
 * Answers {@code GET /api/<path>} with the JSON file {@code <root>/<path>.json} (so {@code /api/mdr/products} is
 * {@code mdr/products.json} and {@code /api/mdr/adam/adamig-1-3} is {@code mdr/adam/adamig-1-3.json}), when the
 * {@code api-key} header carries the key it was made with; else 401 with an error object, as the real API does.
 * A path without a file is 404. Point the client at it with {@code -Dcdisc.library.api.url=}{@link #apiUrl()}.
 */
public final class CdiscLibraryStandIn implements AutoCloseable {

  private final HttpServer server;
  private final Path root;
  private final String apiKey;

  public CdiscLibraryStandIn(Path aRoot, String aApiKey) throws IOException {
    root = aRoot.toAbsolutePath().normalize();
    apiKey = aApiKey;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> { try (ex) { answer(ex); } });
    server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    server.start();
  }

  /** The API's base URL, {@code http://127.0.0.1:<port>/api}. */
  public String apiUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api"; }

  private void answer(HttpExchange aEx) throws IOException {
    String p = aEx.getRequestURI().getPath();
    if (!apiKey.equals(aEx.getRequestHeaders().getFirst("api-key"))) {
      send(aEx, 401, "{\"statusCode\":401,\"message\":\"Access denied due to invalid subscription key.\"}");
      return;
    }
    if (!"GET".equals(aEx.getRequestMethod())) {
      send(aEx, 405, "{\"statusCode\":405,\"message\":\"Method not allowed\"}");
      return;
    }
    Path f = p.startsWith("/api/") ? root.resolve(p.substring(5) + ".json").normalize() : null;
    if (f == null || !f.startsWith(root) || !Files.isRegularFile(f)) {
      send(aEx, 404, "{\"statusCode\":404,\"message\":\"Resource not found\"}");
      return;
    }
    send(aEx, 200, Files.readString(f));
  }

  private static void send(HttpExchange aEx, int aStatus, String aJson) throws IOException {
    byte[] b = aJson.getBytes(StandardCharsets.UTF_8);
    aEx.getResponseHeaders().set("Content-Type", "application/json");
    aEx.sendResponseHeaders(aStatus, b.length == 0 ? -1 : b.length);
    aEx.getResponseBody().write(b);
  }

  @Override
  public void close() { server.stop(0); }
}
