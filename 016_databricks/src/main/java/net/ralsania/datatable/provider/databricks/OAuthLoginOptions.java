package net.ralsania.datatable.provider.databricks;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

/**
 * The configurable parts of an OAuth PKCE login: the client, the loopback redirect
 * ({@code http://<redirectHost>:<redirectPort><callbackPath>}), how the browser is opened, and how long to wait.
 *
 * @param clientId the OAuth client id
 * @param redirectHost the host of the redirect URI ({@code localhost} is served on IPv4 and IPv6)
 * @param redirectPort the fixed loopback port
 * @param callbackPath the path of the redirect URI, starting with {@code /}
 * @param browser opens the authorization URL
 * @param timeout how long to wait for the callback
 */
public record OAuthLoginOptions(String clientId, String redirectHost, int redirectPort, String callbackPath,
		Browser browser, Duration timeout) {

	/** Opens a URL for the user, normally in the system browser. */
	@FunctionalInterface
	public interface Browser {

		void open(URI aUri) throws IOException;
	}

	/** The redirect URI registered for the client. */
	public URI redirectUri() {
		return URI.create("http://" + redirectHost + ":" + redirectPort + callbackPath);
	}
}
