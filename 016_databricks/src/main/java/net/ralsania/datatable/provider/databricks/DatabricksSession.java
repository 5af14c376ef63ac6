package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Clock;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import javax.net.ssl.X509ExtendedTrustManager;

import org.jspecify.annotations.Nullable;

/**
 * The session of one Databricks workspace: a token source, the workspace URL, the S3
 * configuration, and the three components derived from them - the {@link UnityCatalogClient}
 * (REST), the {@link DeltaTableReader} (snapshots), and the {@link DefaultS3ClientFactory}
 * (per-bucket clients).
 *
 * <p>
 * The HTTP client is recreated by {@link #forgetTlsSessions()}: a client keeps its cached TLS
 * sessions, so a changed certificate acceptance needs a fresh client.
 * </p>
 */
public final class DatabricksSession implements AutoCloseable {

	/** Default safety margin before S3 credential expiry at which they are refreshed. */
	public static final Duration DEFAULT_CREDENTIAL_RENEWAL_MARGIN = Duration.ofMinutes(5);

	/** Default S3 region. */
	public static final String DEFAULT_S3_REGION = "us-east-1";

	private final String authority;

	private final URI workspaceBase;

	private final TokenSource tokenSource;

	private final @Nullable URI s3EndpointOverride;

	private final String s3Region;

	private final @Nullable X509ExtendedTrustManager s3TrustManager;

	private final Duration credentialRenewalMargin;

	private final int pageSize;

	private final Supplier<HttpClient> httpClients;

	private HttpClient httpClient;

	private @Nullable UnityCatalogClient catalogClient;

	private @Nullable DeltaTableReader tableReader;

	private @Nullable DefaultS3ClientFactory s3Clients;

	private DatabricksSession(
		Builder aBuilder
	) {
		workspaceBase = aBuilder.workspaceBase;
		// Computed once here; this lower-case host[:port] is the key under which
		// DatabricksSessions stores the session.
		authority = authorityOf(workspaceBase);
		tokenSource = aBuilder.tokenSource;
		s3EndpointOverride = aBuilder.s3EndpointOverride;
		s3Region = aBuilder.s3Region;
		s3TrustManager = aBuilder.s3TrustManager;
		credentialRenewalMargin = aBuilder.credentialRenewalMargin;
		pageSize = aBuilder.pageSize;
		httpClients = aBuilder.httpClients;
		// The first client is fetched eagerly, so a supplier that returns null makes build() fail
		// with a NullPointerException.
		httpClient = Objects.requireNonNull(httpClients.get(), "httpClient");
	}

	public static Builder builder(
		URI aWorkspaceBase,
		TokenSource aTokenSource
	) {
		return new Builder(aWorkspaceBase, aTokenSource);
	}

	/**
	 * The registry key of a workspace URI: the scheme-less, lower-case authority, '<code>host
	 * [:port]</code>'.
	 */
	public static String authorityOf(
		URI aUri
	) {
		// The raw authority keeps percent-escapes and any user-info as written. Locale.ROOT keeps
		// the lower-casing independent of the default locale, e.g. "WS.Host:8443" becomes
		// "ws.host:8443".
		var a = aUri.getRawAuthority();
		if (a == null || a.isBlank()) {
			throw new IllegalArgumentException("URI has no host: " + aUri);
		}
		return a.toLowerCase(Locale.ROOT);
	}

	public String getAuthority() {
		return authority;
	}

	public URI getWorkspaceBase() {
		return workspaceBase;
	}

	public TokenSource getTokenSource() {
		return tokenSource;
	}

	public @Nullable URI getS3EndpointOverride() {
		return s3EndpointOverride;
	}

	/** The lazily created REST client. */
	public synchronized UnityCatalogClient getCatalogClient() {
		if (catalogClient == null) {
			// The client gets a method reference rather than the current HTTP client, so it picks
			// up the replacement made by forgetTlsSessions() without being rebuilt.
			catalogClient = new UnityCatalogClient(workspaceBase, tokenSource, this::httpClient,
				pageSize);
		}
		return catalogClient;
	}

	/** The lazily created Delta reader; creates the catalog client and the S3 factory first. */
	public synchronized DeltaTableReader getTableReader() {
		if (tableReader == null) {
			var uc = getCatalogClient();
			// The S3 factory is created only together with the reader. It is kept in a field so
			// that forgetTlsSessions() and s3Clients() can reach it.
			var clients = new DefaultS3ClientFactory(s3EndpointOverride, s3Region, s3TrustManager);
			s3Clients = clients;
			tableReader = new DeltaTableReader(uc::temporaryTableCredentials, clients,
				credentialRenewalMargin, Clock.systemUTC());
		}
		return tableReader;
	}

	synchronized HttpClient httpClient() {
		return httpClient;
	}

	/**
	 * Recreates the HTTP client and lets the S3 clients and the token source forget their TLS
	 * sessions. The catalog client fetches the new HTTP client on its next request.
	 */
	public synchronized void forgetTlsSessions() {
		// The factory stays null until getTableReader() has run; before that there are no S3
		// sessions to forget.
		if (s3Clients != null) {
			s3Clients.forgetTlsSessions();
		}
		// The previous client is only dropped, not closed by this method. Requests already running
		// on it finish on the old client.
		httpClient = Objects.requireNonNull(httpClients.get(), "httpClient");
		tokenSource.forgetTlsSessions();
	}

	/** The created S3 factory, or <code>null</code>. */
	synchronized @Nullable DefaultS3ClientFactory s3Clients() {
		return s3Clients;
	}

	@Override
	public synchronized void close() {
		// Only the reader is closed; the factory and catalog client are just dropped. The fields
		// go back to null, so a later getter call recreates the components lazily.
		if (tableReader != null) {
			tableReader.close();
			tableReader = null;
		}
		s3Clients = null;
		catalogClient = null;
	}

	@Override
	public String toString() {
		return "DatabricksSession[" + authority + ", " + tokenSource.getDescription() + "]";
	}

	/** Builder for {@link DatabricksSession}. */
	public static final class Builder {

		private final URI workspaceBase;

		private final TokenSource tokenSource;

		private @Nullable URI s3EndpointOverride;

		private String s3Region = DEFAULT_S3_REGION;

		private @Nullable X509ExtendedTrustManager s3TrustManager;

		private Duration credentialRenewalMargin = DEFAULT_CREDENTIAL_RENEWAL_MARGIN;

		private int pageSize = UnityCatalogClient.DEFAULT_PAGE_SIZE;

		private Supplier<HttpClient> httpClients = HttpSupport::newHttpClient;

		private Builder(
			URI aWorkspaceBase,
			TokenSource aTokenSource
		) {
			workspaceBase = Objects.requireNonNull(aWorkspaceBase, "workspaceBase");
			tokenSource = Objects.requireNonNull(aTokenSource, "tokenSource");
			// The URI is checked here so an unusable one fails at builder(), not later at build().
			authorityOf(aWorkspaceBase); // fail fast on an unusable URI
		}

		/** Forces the S3 traffic to one endpoint; <code>null</code> = AWS endpoints. */
		public Builder s3EndpointOverride(
			@Nullable URI aEndpoint
		) {
			s3EndpointOverride = aEndpoint;
			return this;
		}

		public Builder s3Region(
			String aRegion
		) {
			s3Region = Objects.requireNonNull(aRegion, "region");
			return this;
		}

		public Builder credentialRenewalMargin(
			Duration aMargin
		) {
			credentialRenewalMargin = Objects.requireNonNull(aMargin, "margin");
			return this;
		}

		public Builder pageSize(
			int aPageSize
		) {
			// Zero and negative page sizes are rejected; the default is 50.
			if (aPageSize < 1) {
				throw new IllegalArgumentException("pageSize must be >= 1: " + aPageSize);
			}
			pageSize = aPageSize;
			return this;
		}

		public Builder httpClients(
			Supplier<HttpClient> aClients
		) {
			httpClients = Objects.requireNonNull(aClients, "httpClients");
			return this;
		}

		public Builder s3TrustManager(
			@Nullable X509ExtendedTrustManager aTrustManager
		) {
			s3TrustManager = aTrustManager;
			return this;
		}

		public DatabricksSession build() {
			return new DatabricksSession(this);
		}
	}
}
