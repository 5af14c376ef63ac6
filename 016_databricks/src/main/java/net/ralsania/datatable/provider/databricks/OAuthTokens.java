package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/// Internal OAuth token set.
///
/// @param accessToken the current access token
/// @param refreshToken for silent renewal, or `null`
/// @param idToken the OIDC id token, or `null`
/// @param expiresAt until when the `accessToken` can be used (may point into the past → renewal)
record OAuthTokens(String accessToken, @Nullable String refreshToken, @Nullable String idToken, Instant expiresAt) {
  /// Fallback lifetime if the response omits `expires_in` or gives a non-positive value — 1 hour.
  static final long DEFAULT_EXPIRES_IN_SECONDS = 3_600L;

  /// Parses a token response into a [OAuthTokens].
  ///
  /// @param aJson the token endpoint's response
  /// @param aNow the clock time to calculate `expiresAt` from `expires_in`
  /// @param aWhat endpoint for error messages (e.g. "token request")
  /// @return the token set
  /// @throws IOException if `access_token` is missing
  static OAuthTokens parse(JsonNode aJson, Instant aNow, String aWhat) throws IOException {
    String access = HttpSupport.requiredText(aJson, "access_token", aWhat);
    // A missing `expires_in` yields the default lifetime.
    long expiresIn = aJson.path("expires_in").asLong(DEFAULT_EXPIRES_IN_SECONDS);
    // A zero or negative lifetime would make the token expired as soon as it is issued, so it is
    // replaced by one hour as well.
    if (expiresIn <= 0L) {
      expiresIn = DEFAULT_EXPIRES_IN_SECONDS;
    }

    return new OAuthTokens(
            access,
            HttpSupport.text(aJson, "refresh_token"),
            HttpSupport.text(aJson, "id_token"),
            aNow.plusSeconds(expiresIn));
  }

  /// Copy with the same tokens whose expiry lies in the past, forcing a renewal.
  ///
  /// @return this token set as expired
  OAuthTokens expired() { return new OAuthTokens(accessToken, refreshToken, idToken, Instant.EPOCH); }

  /// @return a rendition that never discloses the token values
  @Override
  public String toString() {
    // A missing optional token shows as "none" and a present one as "***", so its presence is
    // visible without its value.
    return "OAuthTokens[accessToken=***, refreshToken=%s, idToken=%s, expiresAt=%s]"
            .formatted(refreshToken == null ? "none" : "***",
                    idToken == null ? "none" : "***", expiresAt);
  }
}
