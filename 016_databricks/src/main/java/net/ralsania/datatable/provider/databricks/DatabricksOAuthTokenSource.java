package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Clock;
import java.util.function.Supplier;

/**
 * The {@link AbstractOAuthTokenSource OAuth TokenSource} against a Databricks workspace, with both
 * endpoints under the workspace itself ({@code /oidc/v1/authorize} and {@code /oidc/v1/token}).
 * The IdP tokens are used as they are.
 */
public final class DatabricksOAuthTokenSource extends AbstractOAuthTokenSource {

	/** All APIs, plus the grant that yields a refresh token. */
	public static final String SCOPES = "all-apis offline_access";

	public static final String DEFAULT_CLIENT_ID = "databricks-cli";

	/** Default port of the loopback redirect. */
	public static final int DEFAULT_REDIRECT_PORT = 8020;

	public DatabricksOAuthTokenSource(URI aWorkspaceBase, OAuthLoginOptions aOptions) {
		// By default, clients come from HttpSupport and time from the UTC system clock.
		this(aWorkspaceBase, aOptions, HttpSupport::newHttpClient, Clock.systemUTC());
	}

	public DatabricksOAuthTokenSource(URI aWorkspaceBase, OAuthLoginOptions aOptions, Supplier<HttpClient> aHttpClients, Clock aClock) {
		super(DatabricksSession.authorityOf(aWorkspaceBase),
				aWorkspaceBase.resolve("/oidc/v1/authorize"), aWorkspaceBase.resolve("/oidc/v1/token"),
				SCOPES, aOptions, aHttpClients, aClock);
	}

	@Override
	protected OAuthTokens toSessionTokens(OAuthTokens aIdpTokens) {
		// Identity mapping: sign-in and refresh both cache the IdP tokens unchanged.
		return aIdpTokens;
	}

	@Override
	public String getDescription() {
		return "Databricks sign-in (OAuth)";
	}
}
