// Stand-in server for tests (not the real service): shared HTTP helpers of the Databricks stand-ins on 127.0.0.1.
package net.ralsania.standin.databricks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/** Starting a loopback server, reading queries and forms, and writing answers. */
final class StandInHttp {

  static final ObjectMapper JSON = new ObjectMapper();

  private StandInHttp() { }

  /** A started server on 127.0.0.1 and a free port, serving {@code aHandler} at {@code /}. */
  static HttpServer start(HttpHandler aHandler) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    s.createContext("/", aHandler);
    s.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    s.start();
    return s;
  }

  /** Decoded {@code application/x-www-form-urlencoded} pairs; the last of repeated keys wins. */
  static Map<String, String> form(String aRaw) {
    Map<String, String> m = new HashMap<>();
    if (aRaw == null) { return m; }
    for (String p : aRaw.split("&")) {
      if (p.isEmpty()) { continue; }
      int eq = p.indexOf('=');
      m.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  static Map<String, String> query(HttpExchange aEx) { return form(aEx.getRequestURI().getRawQuery()); }

  static String body(HttpExchange aEx) throws IOException {
    return new String(aEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  static void send(HttpExchange aEx, int aStatus, String aContentType, byte[] aBody) throws IOException {
    aEx.getResponseHeaders().set("Content-Type", aContentType);
    aEx.sendResponseHeaders(aStatus, aBody.length == 0 ? -1 : aBody.length);
    aEx.getResponseBody().write(aBody);
    aEx.close();
  }

  static void json(HttpExchange aEx, int aStatus, JsonNode aBody) throws IOException {
    send(aEx, aStatus, "application/json", JSON.writeValueAsBytes(aBody));
  }

  /** A Databricks-style error answer {@code {"error_code","message"}}. */
  static void error(HttpExchange aEx, int aStatus, String aCode, String aMessage) throws IOException {
    json(aEx, aStatus, JSON.createObjectNode().put("error_code", aCode).put("message", aMessage));
  }
}
