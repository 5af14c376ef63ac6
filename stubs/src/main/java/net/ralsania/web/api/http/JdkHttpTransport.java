// Stand-in replacement of the maker's library net.ralsania.web.api for this project (only what the project calls).
package net.ralsania.web.api.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import net.ralsania.web.api.ApiException;

/** HTTP GET through java.net.http; one HttpClient per transport, released by {@link #close()}. */
public class JdkHttpTransport
{
  private static final Duration TIMEOUT = Duration.ofSeconds(60);
  private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

  /** GET aUri with aHeaders and return the body; a non-2xx status throws an ApiException with the server's answer. */
  public String get(URI aUri, Map<String, String> aHeaders) throws IOException
  {
    var rb = HttpRequest.newBuilder(aUri).timeout(TIMEOUT).GET();
    aHeaders.forEach(rb::header);
    HttpResponse<String> resp;
    try {
      resp = client.send(rb.build(), HttpResponse.BodyHandlers.ofString());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted: GET " + aUri.getRawPath());
    }
    int s = resp.statusCode();
    if (s < 200 || s > 299) {
      var body = resp.body() == null ? "" : resp.body().strip();
      // The query is left out of the message: it may carry credentials.
      throw new ApiException(s, "HTTP " + s + " for GET " + aUri.getRawPath() + ": "
          + (body.length() > 1000 ? body.substring(0, 1000) + "..." : body));
    }
    return resp.body();
  }

  public void close() { client.close(); }
}
