package net.ralsania.datatable.provider.databricks;

import java.util.Objects;

/// Static personal access token: sent as a bearer token unchanged,
/// nothing to renew.
public final class PatTokenSource implements TokenSource {
  private final String token;

  /// @param aToken the personal access token
  public PatTokenSource(String aToken) {
    Objects.requireNonNull(aToken, "token");
    // Blank input is rejected before stripping, so the stored token is never empty.
    if (aToken.isBlank()) {
      throw new IllegalArgumentException("A personal access token must not be blank.");
    }

    // Surrounding whitespace, such as a pasted trailing newline, is not sent in the bearer header.
    token = aToken.strip();
  }

  /// @return the token unchanged
  /// @implNote static, never renewed
  @Override
  public String getAccessToken() { return token; }

  /// @return a human-readable label
  @Override
  public String getDescription() { return "Personal access token"; }

  /// @return a representation that never discloses the token
  @Override
  public String toString() { return "PatTokenSource[token=***]"; }
}
