package net.ralsania.datatable.provider.databricks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

/// One Authorization-Code-+-PKCE login against the configured OAuth client, with
/// a **fixed redirect port**:
///
/// * The PKCE verifier is unpadded URL-safe Base64 of random bytes, and its
///   challenge is the **unpadded URL-safe Base64 of the SHA-256** of the verifier.
/// * The loopback redirect address is taken over **as the client asked for it**:
///   the name `localhost` is listened on for IPv4 and, if present, IPv6; any other
///   host is served on the loopback address. The port is
///   [OAuthLoginOptions#redirectPort]. `ipv6Loopback` checks through
///   `NetworkInterface` whether `::1` exists, without a DNS lookup.
/// * Of all incoming callbacks, only the one carrying **this** login's `state`
///   counts; any other one is answered and counted, and waiting continues.
/// * The servers listen only for the duration of the browser round-trip and are
///   always stopped in a `finally` block, even if opening the browser fails.
final class OAuthPkceLogin {
  /// Source of the PKCE verifier and the `state`.
  private static final SecureRandom RANDOM =  new SecureRandom();

  private static final String DONE_PAGE =
      """
      <!doctype html><html><head><meta charset="utf-8"><title>Signed in</title></head>
      <body><p>Sign-in complete. You can close this window and return to the data browser.</p></body></html>""";

  private static final String FAILED_PAGE =
      """
      <!doctype html><html><head><meta charset="utf-8"><title>Sign-in failed</title></head>
      <body><p>Sign-in failed. Return to the data browser for details.</p></body></html>""";

  /// What the browser round-trip yields. `code` and `verifier` only ever travel
  /// into the token request — they are credential material and must not be logged
  /// or shown anywhere.
  record Result(String code, String verifier, URI redirectUri) {
    /// @return a rendition that never discloses the `code` and `verifier`
    @Override
    public String toString() { return "Result[code=***, verifier=***, redirectUri=%s]".formatted(redirectUri); }
  }

  private OAuthPkceLogin() { }

  /// Runs one browser login: opens the authorization URL and waits for the
  /// callback on the loopback redirect.
  ///
  /// @param aAuthorizeEndpoint the IdP's `authorization_endpoint`
  /// @param aScope the requested `scope`
  /// @param aOptions configurable parts of the login (client, redirect, browser, timeout)
  /// @return authorization code, PKCE verifier and the `redirect_uri` used —
  ///         needed for the token request
  /// @throws IOException if the servers cannot be started, the login is refused, or it times out
  static Result authorize(URI aAuthorizeEndpoint, String aScope, OAuthLoginOptions aOptions) throws IOException {
    // 48 random bytes encode to 64 Base64 characters, within PKCE's 43 to 128 character range for
    // a verifier.
    String verifier = randomToken(48);
    String challenge = challengeFor(verifier);
    // 16 random bytes encode to 22 characters. The callback must echo this value back, which ties
    // it to this login.
    String state = randomToken(16);
    URI redirect = aOptions.redirectUri();

    Map<String, String> q = new LinkedHashMap<>();
    q.put("client_id", aOptions.clientId());
    q.put("response_type", "code");
    q.put("redirect_uri", redirect.toString());
    q.put("scope", aScope);
    q.put("state", state);
    q.put("code_challenge", challenge);
    q.put("code_challenge_method", "S256");
    // Appends with "&" when the endpoint already has a query of its own. Otherwise a second "?"
    // would end up inside the existing query.
    String sep = aAuthorizeEndpoint.getRawQuery() == null ? "?" : "&";
    URI authUrl = URI.create( aAuthorizeEndpoint + sep + HttpSupport.formBody(q));

    CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();
    AtomicInteger ignored = new AtomicInteger();
    // The listeners start before the browser opens, so the redirect cannot arrive while nothing is
    // listening on the port.
    List<HttpServer> servers = startServers(aOptions, ex -> handle(ex, state, callback, ignored));
    try {
      // This sits inside the try, so a browser that fails to open still leads to the listeners
      // being stopped.
      aOptions.browser().open(authUrl);
      Map<String, String> params = await(callback, aOptions, ignored);
      // An `error` from the IdP takes precedence, even if the same callback also carries a `code`.
      String error = params.get("error");
      if (error != null) {
        String descr = params.getOrDefault("error_description", "");
        throw new IOException("The sign-in was refused: " + error
            + (descr.isEmpty() ? "" : " (" + descr + ")"));
      }

      String code = params.get("code");
      if (code == null || code.isEmpty()) {
        throw new IOException("The sign-in callback carried no authorization code.");
      }

      return new Result(code, verifier, redirect);
    }
    finally {
      stopAll(servers);
    }
  }

  private static void stopAll(List<HttpServer> aServers) {
    // The stops run with the interrupt flag cleared, and the flag is restored afterwards. An
    // interrupted caller still gets every listener stopped and keeps its interrupt status.
    boolean interrupted = Thread.interrupted();
    try {
      for (HttpServer s : aServers) { s.stop(0); }
    }
    finally {
      if (interrupted) { Thread.currentThread().interrupt(); }
    }
  }

  /// @param aOptions the fixed [OAuthLoginOptions#redirectPort] and the redirect host
  ///        as the client asked for it — no fallback port
  /// @param aHandler the exchange handler per listener
  /// @return one started [HttpServer] per listening address
  /// @throws IOException if any listener could not be opened (all already started ones are stopped)
  private static List<HttpServer> startServers(OAuthLoginOptions aOptions, HttpHandler aHandler) throws IOException {
    // "localhost" may resolve to either IPv4 or IPv6 in the browser, so both are served
    List<InetAddress> addrs = new ArrayList<>();
    if ("localhost".equalsIgnoreCase(aOptions.redirectHost())) {
      // The fixed bytes plus the name make the address without any DNS lookup.
      addrs.add(InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 }));
      InetAddress v6 = ipv6Loopback();
      if (v6 != null) { addrs.add(v6); }
    }
    else {
      // Any host other than `localhost` gets exactly one listener, on the loopback address.
      addrs.add(InetAddress.getLoopbackAddress());
    }
    List<HttpServer> servers = new ArrayList<>();
    try {
      for (InetAddress a : addrs) {
        HttpServer server = bind(a, aOptions.redirectPort());
        // The server joins the list before `createContext` and `start`, so a failure in either
        // still gets it stopped.
        servers.add(server);
        server.createContext(aOptions.callbackPath(), aHandler);
        server.start();
      }
      return servers;
    }
    catch (IOException | RuntimeException e) {
      stopAll(servers);
      throw e;
    }
  }

  /// @param aAddress where the server listens
  /// @param aPort the loopback port it listens on (fixed)
  /// @return the created (not yet started) server
  /// @throws IOException if the port is occupied: a clear instruction, not a raw
  ///         `BindException`
  private static HttpServer bind(InetAddress aAddress, int aPort) throws IOException {
    try {
      // A backlog of 0 lets the system choose its default queue length.
      return HttpServer.create(new InetSocketAddress(aAddress, aPort), 0);
    }
    catch (BindException be) {
      throw new IOException(("The sign-in needs the local port %d for the browser to return to, but another program is using it. "
              + "Close that program, or configure a different redirect port for this OAuth client.").formatted(aPort), be);
    }
  }

  /// The IPv6 loopback, checked via [NetworkInterface] instead of name resolution.
  ///
  /// @return IPv6 loopback, or `null` if there is none
  static @Nullable InetAddress ipv6Loopback() {
    try {
      byte[] b = new byte[16];
      // Fifteen zero bytes followed by a 1 form `::1`.
      b[15] = 1;
      InetAddress v6 = InetAddress.getByAddress("localhost", b);
      // `getByInetAddress` gives `null` when no interface carries this address. The lookup touches
      // interfaces only, never DNS.
      return NetworkInterface.getByInetAddress(v6) == null ? null : v6;
    }
    catch (IOException e) { return null; }
  }

  /// Processes one request to the callback path.
  ///
  /// @param aExchange the request (closed here)
  /// @param aState this login's `state`
  /// @param aCallback completed only by a callback with the correct `state`
  /// @param aIgnored counts the callbacks with a wrong `state`
  /// @throws IOException if writing the answer fails
  private static void handle(HttpExchange aExchange, String aState, CompletableFuture<Map<String, String>> aCallback,
                             AtomicInteger aIgnored) throws IOException {
    // The exchange is closed even when building or writing the answer throws.
    try (aExchange) {
      Map<String, String> params = parseQuery(aExchange.getRequestURI().getRawQuery());
      // Callbacks with a foreign state are answered, but do not end this login.
      boolean says = params.containsKey("code") || params.containsKey("error");
      // `params.get("state")` may be `null`, which `equals` treats as a mismatch rather than an
      // error.
      boolean ours = says && aState.equals(params.get("state"));
      boolean ok = ours && params.containsKey("code") && !params.containsKey("error");
      byte[] page = (ok ? DONE_PAGE : FAILED_PAGE).getBytes(StandardCharsets.UTF_8);
      aExchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // The page bytes are complete before sending, so their length can be declared exactly.
      aExchange.sendResponseHeaders(200, page.length);
      try (OutputStream os = aExchange.getResponseBody()) { os.write(page); }

      // The future completes only after the browser has its page. A second matching callback
      // leaves the first result in place.
      if (ours) { aCallback.complete(params); }
      else if (says) { aIgnored.incrementAndGet(); }
    }
  }

  /// Waits for this login's callback.
  ///
  /// @param aCallback the future completed by the correct callback
  /// @param aOptions the `timeout`
  /// @param aIgnored the number of ignored callbacks so far
  /// @return the callback parameters
  /// @throws IOException on timeout, interruption or failure
  private static Map<String, String> await(CompletableFuture<Map<String, String>> aCallback,
                                           OAuthLoginOptions aOptions, AtomicInteger aIgnored) throws IOException {
    try {
      // The timeout is passed in milliseconds, so sub-minute timeouts keep their full precision.
      return aCallback.get(aOptions.timeout().toMillis(), TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException te) {
      int n = aIgnored.get();
      // `toMinutes` truncates, so 90 seconds reads as 1 minute and 30 seconds as 0 minutes.
      throw new IOException("The sign-in was not completed in the browser within " + aOptions.timeout().toMinutes()
              + " minute(s)."
              + (n == 0 ? "" : " " + n + " callback(s) with a wrong 'state' were ignored."), te);
    }
    catch (InterruptedException ie) {
      // The interrupt status is restored before the interruption is reported as an
      // `InterruptedIOException`.
      Thread.currentThread().interrupt();
      InterruptedIOException iioe = new InterruptedIOException("Sign-in interrupted.");
      iioe.initCause(ie);
      throw iioe;
    }
    catch (ExecutionException ee) {
      throw new IOException("The sign-in callback failed.", ee);
    }
  }

  /// Parses `application/x-www-form-urlencoded` (`+` stands for the space).
  /// Duplicate keys: last value wins.
  ///
  /// @param aRawQuery raw query string, `null` is the empty map
  /// @return decoded parameters; a `key` without `=` counts as an empty value
  static Map<String, String> parseQuery(@Nullable String aRawQuery) {
    Map<String, String> res = new HashMap<>();
    if (aRawQuery == null || aRawQuery.isEmpty()) { return res; }

    // With limit -1, trailing empty pairs are kept and then skipped below, like empty pairs in
    // "a&&b".
    for (String pair : aRawQuery.split("&", -1)) {
      if (pair.isEmpty()) { continue; }
      int eq = pair.indexOf('=');
      // Only the first "=" splits the pair, so the value may itself contain "=".
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      // Decoding happens after splitting, so an encoded "&" or "=" inside a value does not split
      // it.
      res.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return res;
  }

  /// `aBytes` random bytes as unpadded URL-safe Base64.
  ///
  /// @param aBytes number of random bytes
  /// @return URL-token-safe random string
  static String randomToken(int aBytes) {
    byte[] b = new byte[aBytes];
    RANDOM.nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  /// The PKCE `code_challenge` for `aVerifier` (method S256).
  ///
  /// @param aVerifier PKCE verifier
  /// @return unpadded URL-safe Base64 of its SHA-256
  static String challengeFor(String aVerifier) {
    try {
      // The verifier is Base64url text and therefore pure ASCII, so US-ASCII bytes match its
      // characters exactly.
      byte[] digest = MessageDigest.getInstance("SHA-256")
              .digest(aVerifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new IllegalStateException("SHA-256 is mandatory in every JDK", nsae);
    }
  }
}
