package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/// Token source for the simulator: OIDC login against an IdP (with
/// `openid email profile`), then a token exchange of the IdP's id_token at the
/// catalog.
///
/// The exchanged token becomes `accessToken`, and its expiry governs renewal.
/// The IdP refresh token is kept for renewal; the `idToken` is not carried forward.
public final class OidcExchangeTokenSource extends AbstractOAuthTokenSource {
  /// OIDC scopes that make the IdP return an `id_token`.
  public static final String SCOPES = "openid email profile";

  /// The catalog's token-exchange endpoint.
  static final String EXCHANGE_PATH = "/api/1.0/unity-control/auth/tokens";

  private final URI exchangeEndpoint;

  /// Creates the source for the given catalog base and IdP issuer.
  ///
  /// @param aCatalogBase the simulator's catalog base
  /// @param aIssuer the IdP's issuer URI
  /// @param aOptions configurable parts of the login
  public OidcExchangeTokenSource(URI aCatalogBase, URI aIssuer, OAuthLoginOptions aOptions) {
    // Uses the system UTC clock and a fresh client from `HttpSupport` for each request for one.
    this(aCatalogBase, aIssuer, aOptions, HttpSupport::newHttpClient, Clock.systemUTC());
  }

  /// @param aCatalogBase the simulator's catalog base
  /// @param aIssuer the IdP's issuer URI
  /// @param aOptions configurable parts of the login
  /// @param aHttpClients supplier of the HttpClient
  /// @param aClock time source
  public OidcExchangeTokenSource(URI aCatalogBase, URI aIssuer, OAuthLoginOptions aOptions,
                                 Supplier<HttpClient> aHttpClients, Clock aClock) {
    // The IdP endpoints are the issuer, less any trailing '/', with the fixed OIDC paths appended.
    String issuer = aIssuer.toString().replaceAll("/+$", "");
    super(DatabricksSession.authorityOf(aCatalogBase),
            URI.create(issuer + "/protocol/openid-connect/auth"),
            URI.create(issuer + "/protocol/openid-connect/token"),
            SCOPES, aOptions, aHttpClients, aClock);

    // `EXCHANGE_PATH` starts with "/", so `resolve` replaces any path of the catalog base instead
    // of appending to it.
    exchangeEndpoint = aCatalogBase.resolve(EXCHANGE_PATH);
  }

  /// @param aIdpTokens the token set of the IdP's token endpoint
  /// @return the catalog's token set (`accessToken`, `expiresAt`)
  ///         plus IdP refresh token, without the id_token
  /// @throws IOException if there is no id_token or the exchange fails
  @Override
  protected OAuthTokens toSessionTokens(OAuthTokens aIdpTokens) throws IOException {
    String idToken = aIdpTokens.idToken();
    // Without an id_token there is nothing to exchange. This happens when the IdP was asked
    // without the `openid` scope.
    if (idToken == null) {
      throw new IOException("The IdP returned no id_token to exchange (scope 'openid'?).");
    }

    Map<String, String> form = new LinkedHashMap<>();
    form.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
    form.put("requested_token_type", "urn:ietf:params:oauth:token-type:access_token");
    form.put("subject_token_type", "urn:ietf:params:oauth:token-type:id_token");
    form.put("subject_token", idToken);
    JsonNode json = HttpSupport.postForm(getHttpClient(), exchangeEndpoint, form);
    // Expiry is counted from the time the exchange answered, not from the IdP login.
    OAuthTokens uc = OAuthTokens.parse(json, getClock().instant(), "token exchange");
    Instant expires = uc.expiresAt();

    // The catalog token and its expiry drive renewal. The IdP refresh token is kept so a renewal
    // can repeat the exchange, and the id_token is dropped.
    return new OAuthTokens(uc.accessToken(), aIdpTokens.refreshToken(), null, expires);
  }

  /// @return a human-readable label
  @Override
  public String getDescription() { return "Simulator sign-in (OIDC + token exchange)"; }
}
