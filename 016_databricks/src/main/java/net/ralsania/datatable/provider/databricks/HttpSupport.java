package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

import org.jspecify.annotations.Nullable;

/** The JSON and HTTP helpers the catalog client and the OAuth sign-in share. */
final class HttpSupport {

	static final ObjectMapper JSON = new ObjectMapper();

	/** How long one request may take, answer included. */
	static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

	private static final int ABBREVIATE_AT = 200;

	private HttpSupport() { /* static helpers */ }

	/** A non-2xx answer of a form post; carries the OAuth {@code error} code when the body has one. */
	static final class HttpStatusException extends IOException {

		private static final long serialVersionUID = 1L;

		private final int status;
		private final @Nullable String oAuthError;

		HttpStatusException(int aStatus, @Nullable String aOAuthError, String aMessage) {
			super(aMessage);
			status = aStatus;
			oAuthError = aOAuthError;
		}

		int getStatus() {
			return status;
		}

		@Nullable String getOAuthError() {
			return oAuthError;
		}
	}

	/** A client for http and https with the JVM's proxy settings; redirects are followed, never to http from https. */
	static HttpClient newHttpClient() {
		return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).proxy(ProxySelector.getDefault())
				.followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	/** The text of a scalar field; {@code null} for an absent node, field, JSON null or a container. */
	static @Nullable String text(@Nullable JsonNode aNode, String aField) {
		JsonNode v = aNode == null ? null : aNode.get(aField);
		return v == null || v.isNull() || v.isContainerNode() ? null : v.asText();
	}

	/** The text of a field that must be there and not be empty. */
	static String requiredText(JsonNode aNode, String aField, String aWhat) throws IOException {
		String v = text(aNode, aField);
		if (v == null || v.isEmpty()) {
			throw new IOException(aWhat + ": the response has no '" + aField + "'.");
		}
		return v;
	}

	/** {@code application/x-www-form-urlencoded} text of the entries, in iteration order. */
	static String formBody(Map<String, String> aForm) {
		StringJoiner sj = new StringJoiner("&");
		aForm.forEach((k, v) -> sj.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(v, StandardCharsets.UTF_8)));
		return sj.toString();
	}

	/** Sends a request and reads the answer as text; an interrupt becomes an {@link InterruptedIOException}. */
	static HttpResponse<String> send(HttpClient aClient, HttpRequest aRequest) throws IOException {
		try {
			return aClient.send(aRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			InterruptedIOException iioe = new InterruptedIOException(aRequest.method() + " " + aRequest.uri() + " interrupted.");
			iioe.initCause(ie);
			throw iioe;
		}
	}

	/** The text cut to a length fit for a message. */
	static String abbreviate(@Nullable String aText) {
		if (aText == null) {
			return "";
		}
		String t = aText.strip();
		return t.length() <= ABBREVIATE_AT ? t : t.substring(0, ABBREVIATE_AT) + "...";
	}

	/** Posts a form and reads the JSON answer; a non-2xx answer is an {@link HttpStatusException}. */
	static JsonNode postForm(HttpClient aClient, URI aUri, Map<String, String> aForm) throws IOException {
		HttpRequest req = HttpRequest.newBuilder(aUri).timeout(REQUEST_TIMEOUT)
				.header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(formBody(aForm))).build();
		HttpResponse<String> resp = send(aClient, req);
		String body = resp.body();
		if (resp.statusCode() / 100 != 2) {
			JsonNode err = null;
			try {
				err = body == null || body.isBlank() ? null : JSON.readTree(body);
			} catch (IOException | RuntimeException notJson) {
				// the status is what counts; a body that is no JSON only loses the OAuth error code
			}
			String error = text(err, "error");
			String descr = text(err, "error_description");
			throw new HttpStatusException(resp.statusCode(), error, "POST %s refused (HTTP %d%s): %s".formatted(aUri,
					resp.statusCode(), error == null ? "" : ", " + error, descr != null ? descr : abbreviate(body)));
		}
		return body == null || body.isBlank() ? JSON.createObjectNode() : JSON.readTree(body);
	}
}
