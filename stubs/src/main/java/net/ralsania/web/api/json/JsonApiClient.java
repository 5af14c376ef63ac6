// Stand-in replacement of the maker's library net.ralsania.web.api for this project (only what the project calls).
package net.ralsania.web.api.json;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Builder;
import lombok.Singular;

import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.http.JdkHttpTransport;

/** A JSON client bound to a base URL: each call GETs base URL + path-and-query with the default headers. */
@Builder
public class JsonApiClient
{
  private static final ObjectMapper JSON = new ObjectMapper();

  private final JdkHttpTransport transport;
  private final String baseUrl;
  @Singular
  private final Map<String, String> defaultHeaders;

  /** The answer as a view of aType (an ApiResource or ApiArrayResource type). */
  public <T> T get(String aPathAndQuery, Class<T> aType) throws IOException
  {
    return ApiResource.view(getRawJson(aPathAndQuery), aType);
  }

  public JsonNode getRawJson(String aPathAndQuery) throws IOException
  {
    URI uri;
    try {
      uri = URI.create(baseUrl + aPathAndQuery);
    } catch (IllegalArgumentException ex) {
      throw new IOException("Not a valid request path: " + aPathAndQuery, ex);
    }
    return JSON.readTree(transport.get(uri, defaultHeaders));
  }
}
