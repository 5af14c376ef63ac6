// Stand-in server for tests (not the real service): a workspace's OAuth endpoints (authorization code + PKCE, refresh).
package net.ralsania.standin.databricks;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code GET /oidc/v1/authorize} signs the user in at once and redirects (302) to the {@code redirect_uri} with a
 * one-time {@code code} and the {@code state}; {@code POST /oidc/v1/token} exchanges the code (checking client,
 * redirect URI and the S256 {@code code_verifier}) or a refresh token for an access token of the
 * {@link UnityCatalogStandIn}. Refusals are {@code 400 {"error":"invalid_grant"}} and the like.
 */
final class OAuthStandIn {

  static final String PATH = "/oidc/v1/";

  private record Grant(String clientId, String redirectUri, String challenge) { }

  private final UnityCatalogStandIn workspace;
  private final Map<String, Grant> codes = new ConcurrentHashMap<>();
  /** refresh token to client id */
  private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

  OAuthStandIn(UnityCatalogStandIn aWorkspace) { workspace = aWorkspace; }

  void handle(HttpExchange aEx) throws IOException {
    String op = aEx.getRequestURI().getPath().substring(PATH.length());
    if (op.equals("authorize") && "GET".equals(aEx.getRequestMethod())) { authorize(aEx, StandInHttp.query(aEx)); }
    else if (op.equals("token") && "POST".equals(aEx.getRequestMethod())) { token(aEx, StandInHttp.form(StandInHttp.body(aEx))); }
    else { StandInHttp.error(aEx, 404, "ENDPOINT_NOT_FOUND", "No OAuth endpoint " + op); }
  }

  private void authorize(HttpExchange aEx, Map<String, String> aQ) throws IOException {
    String redirect = aQ.get("redirect_uri"), client = aQ.get("client_id"), challenge = aQ.get("code_challenge");
    if (redirect == null || client == null || challenge == null || !"code".equals(aQ.get("response_type"))
        || !"S256".equals(aQ.get("code_challenge_method"))) {
      StandInHttp.send(aEx, 400, "text/plain", "invalid_request".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String code = UUID.randomUUID().toString();
    codes.put(code, new Grant(client, redirect, challenge));
    String state = aQ.get("state");
    aEx.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
        + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
    aEx.sendResponseHeaders(302, -1);
  }

  private void token(HttpExchange aEx, Map<String, String> aF) throws IOException {
    String client = aF.get("client_id");
    String grant = String.valueOf(aF.get("grant_type"));
    boolean ok;
    if (grant.equals("authorization_code")) {
      Grant g = codes.remove(String.valueOf(aF.get("code")));
      ok = g != null && g.clientId().equals(client) && g.redirectUri().equals(aF.get("redirect_uri"))
          && g.challenge().equals(s256(String.valueOf(aF.get("code_verifier"))));
    } else if (grant.equals("refresh_token")) {
      String owner = refreshTokens.get(String.valueOf(aF.get("refresh_token")));
      ok = owner != null && owner.equals(client);
    } else {
      StandInHttp.json(aEx, 400, StandInHttp.JSON.createObjectNode().put("error", "unsupported_grant_type"));
      return;
    }
    if (!ok) {
      StandInHttp.json(aEx, 400, StandInHttp.JSON.createObjectNode().put("error", "invalid_grant"));
      return;
    }
    String refresh = grant.equals("refresh_token") ? aF.get("refresh_token") : UUID.randomUUID().toString();
    refreshTokens.put(refresh, client);
    ObjectNode res = StandInHttp.JSON.createObjectNode().put("access_token", workspace.issueAccessToken())
        .put("token_type", "Bearer").put("expires_in", workspace.tokenLifetime().toSeconds())
        .put("refresh_token", refresh).put("scope", "all-apis offline_access");
    StandInHttp.json(aEx, 200, res);
  }

  /** Unpadded base64url of SHA-256, the PKCE S256 challenge. */
  private static String s256(String aVerifier) {
    try {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(
          MessageDigest.getInstance("SHA-256").digest(aVerifier.getBytes(StandardCharsets.US_ASCII)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
