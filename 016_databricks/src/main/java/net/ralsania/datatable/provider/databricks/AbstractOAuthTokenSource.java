package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The OAuth 2.0 / PKCE {@link TokenSource}. It runs the login (a loopback-redirect
 * authorization-code round trip via {@link OAuthPkceLogin}) and stores the resulting tokens; how
 * an IdP-minted token set becomes the one that is used is left to the subclass, via
 * {@link #toSessionTokens(OAuthTokens)}.
 */
public abstract class AbstractOAuthTokenSource implements TokenSource {

	/** Minimum remaining lifetime required before the cached access token is reused. */
	static final Duration RENEWAL_MARGIN = Duration.ofSeconds(60);

	/**
	 * With a 400, these OAuth error codes mean the refresh token or client is refused for good.
	 * Any other code under a 400 is still treated as retryable.
	 */
	private static final Set<String> REFUSING_ERRORS =
			Set.of("invalid_grant", "invalid_client", "unauthorized_client");

	/** The workspace this source signs in to, as named in the thrown exceptions. */
	private final String workspace;
	private final URI authorizeEndpoint;
	private final URI tokenEndpoint;
	private final String scope;
	private final OAuthLoginOptions options;
	private final Supplier<HttpClient> httpClients;

	/** Mutable: rebuilt by {@link #forgetTlsSessions()}. */
	private volatile HttpClient httpClient;

	private final Clock clock;

	/** Guarded by {@code this}. {@code null} while signed out. */
	private volatile @Nullable OAuthTokens tokens;

	/**
	 * The supplier is called once here for the first client, and again on every
	 * forgetTlsSessions().
	 */
	protected AbstractOAuthTokenSource(String aWorkspace, URI aAuthorizeEndpoint,
			URI aTokenEndpoint, String aScope, OAuthLoginOptions aOptions,
			Supplier<HttpClient> aHttpClients, Clock aClock) {
		workspace = Objects.requireNonNull(aWorkspace, "workspace");
		authorizeEndpoint = Objects.requireNonNull(aAuthorizeEndpoint, "authorizeEndpoint");
		tokenEndpoint = Objects.requireNonNull(aTokenEndpoint, "tokenEndpoint");
		scope = Objects.requireNonNull(aScope, "scope");
		options = Objects.requireNonNull(aOptions, "options");
		httpClients = Objects.requireNonNull(aHttpClients, "httpClients");
		httpClient = Objects.requireNonNull(httpClients.get(), "httpClient");
		clock = Objects.requireNonNull(aClock, "clock");
	}

	/**
	 * Runs the interactive authorization-code round trip and stores the resulting session.
	 */
	public void signIn() throws IOException {
		// The browser round trip runs without holding the lock, so a slow login does not block
		// getAccessToken() or signOut(). Only the final store is synchronized.
		OAuthPkceLogin.Result res = OAuthPkceLogin.authorize(authorizeEndpoint, scope, options);
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "authorization_code");
		form.put("client_id", options.clientId());
		form.put("code", res.code());
		form.put("redirect_uri", res.redirectUri().toString());
		form.put("code_verifier", res.verifier());
		OAuthTokens idp = OAuthTokens.parse(HttpSupport.postForm(httpClient, tokenEndpoint, form),
				clock.instant(), "token endpoint");
		// Mapping runs before the store, so a failing toSessionTokens leaves any previous session
		// in place.
		OAuthTokens session = toSessionTokens(idp);
		synchronized (this) {
			tokens = session;
		}
	}

	/** Whether a session is stored. */
	public boolean isSignedIn() {
		return tokens != null;
	}

	/**
	 * Drops the stored session.
	 */
	public synchronized void signOut() {
		tokens = null;
	}

	/**
	 * Returns a token valid for the request about to be made, renewing with the refresh token close
	 * to expiry.
	 * <p>
	 * A rejected or absent refresh token is a {@link NotSignedInException} that drops the stored
	 * session, so a dead refresh token is not retried.
	 *
	 * @throws IOException if contacting the token endpoint fails; its message is shown to the user
	 */
	@Override
	public synchronized String getAccessToken() throws IOException {
		OAuthTokens cur = tokens;
		if (cur == null) {
			throw new NotSignedInException(workspace, "Not signed in to Databricks workspace " + workspace + ".");
		}
		// The cached token is reused only while more than RENEWAL_MARGIN remains. A token expiring
		// in 90 s is reused; one expiring in 60 s or less is renewed.
		if (clock.instant().plus(RENEWAL_MARGIN).isBefore(cur.expiresAt())) {
			return cur.accessToken();
		}
		String refresh = cur.refreshToken();
		if (refresh == null) {
			// The session is dropped so isSignedIn() reports false and no later call tries to
			// renew it.
			tokens = null;
			throw new NotSignedInException(workspace, "The Databricks session for " + workspace + " expired and cannot be renewed without signing in again.");
		}
		try {
			// Any other IOException (outage, throttling) propagates and leaves the stored tokens
			// unchanged, so the next call retries the refresh.
			tokens = refresh(refresh);
			return tokens.accessToken();
		} catch (NotSignedInException nsie) {
			// The refresh token is definitively dead; later requests must not retry it.
			tokens = null;
			throw nsie;
		}
	}

	/**
	 * Forces the next {@link #getAccessToken()} to renew by recording the current access token as
	 * already expired. The refresh token stays in place for that renewal.
	 */
	@Override
	public synchronized void invalidate() {
		OAuthTokens cur = tokens;
		if (cur != null) {
			tokens = cur.expired();
		}
	}

	/**
	 * Rebuilds {@link #httpClient} from the supplier so its next connection starts a fresh TLS
	 * session.
	 */
	@Override
	public void forgetTlsSessions() {
		// The field is volatile, so the swap needs no lock. A post already under way finishes on
		// the client it read.
		httpClient = Objects.requireNonNull(httpClients.get(), "httpClient");
	}

	/**
	 * Maps a token set freshly minted by the identity provider to a usable session set.
	 *
	 * @param aIdpTokens the tokens as exchanged against the identity provider
	 * @return the tokens cached for requests; mapping may perform IO
	 * @throws IOException if mapping fails; the message is shown to the user
	 */
	protected abstract OAuthTokens toSessionTokens(OAuthTokens aIdpTokens) throws IOException;

	/**
	 * The client requests go through. Mutable: rebuilt by {@link #forgetTlsSessions()}.
	 */
	protected HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * The clock liveness is measured against, so a test can age the session deterministically.
	 */
	protected Clock getClock() {
		return clock;
	}

	/**
	 * The access-token expiry of the cached session, {@code null} while signed out.
	 */
	public @Nullable Instant getExpiresAt() {
		OAuthTokens cur = tokens;
		return cur == null ? null : cur.expiresAt();
	}

	@Override
	public String toString() {
		// The token values are masked so that logging a source never prints them.
		return getClass().getSimpleName() + "[workspace=" + workspace + ", tokens=***]";
	}

	private OAuthTokens refresh(String aRefreshToken) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("client_id", options.clientId());
		form.put("refresh_token", aRefreshToken);
		JsonNode json;
		try {
			json = HttpSupport.postForm(httpClient, tokenEndpoint, form);
		} catch (HttpSupport.HttpStatusException hse) {
			// A 401, or a 400 with a refusing or absent OAuth error code, ends the session.
			// Anything else is rethrown unchanged.
			if (!isDefinitiveRefusal(hse.getStatus(), hse.getOAuthError())) {
				// Outage, throttling, server error: keep the session so a later attempt can renew.
				throw hse;
			}
			throw new NotSignedInException(workspace, "The Databricks session for " + workspace + " could not be renewed; sign in again.", hse);
		}
		OAuthTokens idp = OAuthTokens.parse(json, clock.instant(), "token refresh");
		if (idp.refreshToken() == null) {
			// Rotation is optional: reuse the presented refresh token if the IdP does not issue a new one.
			idp = new OAuthTokens(idp.accessToken(), aRefreshToken, idp.idToken(), idp.expiresAt());
		}
		// Refreshed tokens go through the same mapping as at sign-in.
		return toSessionTokens(idp);
	}

	/** A refusal that no retry can cure, as opposed to outages, throttling, and server errors. */
	static boolean isDefinitiveRefusal(int aStatus, @Nullable String aOAuthError) {
		// && binds tighter than ||. For example, 400 with "invalid_request" is retryable, a bare
		// 400 is a refusal, and 403 is retryable.
		return aStatus == 401
				|| aStatus == 400 && (aOAuthError == null || REFUSING_ERRORS.contains(aOAuthError));
	}
}
