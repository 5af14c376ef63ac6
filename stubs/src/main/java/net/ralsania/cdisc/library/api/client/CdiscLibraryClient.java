// Stand-in replacement of the maker's library net.ralsania.cdisc.library.api for this project (only what the project calls).
package net.ralsania.cdisc.library.api.client;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Builder;

import net.ralsania.cdisc.library.api.model.ProductList;
import net.ralsania.cdisc.library.api.model.adam.AdamProduct;
import net.ralsania.cdisc.library.api.model.cdash.CdashProduct;
import net.ralsania.cdisc.library.api.model.ct.CtPackage;
import net.ralsania.cdisc.library.api.model.sdtm.SdtmProduct;
import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.http.JdkHttpTransport;

import org.jspecify.annotations.Nullable;

/**
 * A client of the CDISC Library REST API. Every call GETs {@code <base URL>/mdr/...} with the API key in the
 * {@code api-key} request header; an answer other than 2xx throws an {@link net.ralsania.web.api.ApiException}.
 */
public final class CdiscLibraryClient
{
  private static final String DEFAULT_API_URL = "https://library.cdisc.org/api";
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Cache CACHE = new Cache(8);

  private final JdkHttpTransport transport = new JdkHttpTransport();
  private final String apiKey;
  private final @Nullable Cache cache;
  private final String baseUrl;

  @Builder
  private CdiscLibraryClient(String apiKey, @Nullable Cache cache, String baseUrl)
  {
    this.apiKey = apiKey;
    this.cache = cache;
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
  }

  /** The API's base URL: env CDISC_API_URL, else system property cdisc.library.api.url, else {@value #DEFAULT_API_URL}. */
  public static String getApiUrl() { return Objects.requireNonNullElse(setting("CDISC_API_URL", "cdisc.library.api.url"), DEFAULT_API_URL); }

  /** The API key: env CDISC_API_KEY, else system property cdisc.library.api.key; null if neither is set. */
  public static @Nullable String getApiKey() { return setting("CDISC_API_KEY", "cdisc.library.api.key"); }

  /** The answer cache shared by all clients (a few recent answers, per API key and URL). */
  public static Cache getCache() { return CACHE; }

  private static @Nullable String setting(String aEnv, String aProperty)
  {
    var v = System.getenv(aEnv);
    if (v == null || v.isBlank()) {
      v = System.getProperty(aProperty);
    }
    return v == null || v.isBlank() ? null : v.strip();
  }

  public ProductList getProducts() throws IOException { return get("/mdr/products", ProductList.class); }
  public AdamProduct getAdamProduct(String aId) throws IOException { return get("/mdr/adam/" + aId, AdamProduct.class); }
  /** aName is "sdtm" or "sdtmig". */
  public SdtmProduct getSdtmVersion(String aName, String aVersion) throws IOException { return get("/mdr/" + aName + "/" + aVersion, SdtmProduct.class); }
  public SdtmProduct getSendigVersion(String aVersion) throws IOException { return get("/mdr/sendig/" + aVersion, SdtmProduct.class); }
  public CdashProduct getCdashVersion(String aVersion) throws IOException { return get("/mdr/cdash/" + aVersion, CdashProduct.class); }
  public CdashProduct getCdashigVersion(String aVersion) throws IOException { return get("/mdr/cdashig/" + aVersion, CdashProduct.class); }
  public CdashProduct getIntegratedCdash(String aStandard, String aVersion) throws IOException { return integrated(aStandard, aVersion, "cdash", CdashProduct.class); }
  public SdtmProduct getIntegratedSdtm(String aStandard, String aVersion) throws IOException { return integrated(aStandard, aVersion, "sdtm", SdtmProduct.class); }
  public AdamProduct getIntegratedAdam(String aStandard, String aVersion) throws IOException { return integrated(aStandard, aVersion, "adam", AdamProduct.class); }
  public SdtmProduct getIntegratedSend(String aStandard, String aVersion) throws IOException { return integrated(aStandard, aVersion, "send", SdtmProduct.class); }
  public CtPackage getCtPackage(String aId) throws IOException { return get("/mdr/ct/packages/" + aId, CtPackage.class); }

  private <T> T integrated(String aStandard, String aVersion, String aPart, Class<T> aType) throws IOException
  {
    return get("/mdr/integrated/" + aStandard + "/" + aVersion + "/" + aPart, aType);
  }

  private <T> T get(String aPath, Class<T> aType) throws IOException
  {
    URI uri;
    try {
      uri = URI.create(baseUrl + aPath);
    } catch (IllegalArgumentException ex) {
      throw new IOException("Not a valid CDISC Library path: " + aPath, ex);
    }
    var key = apiKey + ' ' + uri;
    var body = cache != null ? cache.get(key) : null;
    if (body == null) {
      body = transport.get(uri, Map.of("api-key", apiKey, "Accept", "application/json"));
      if (cache != null) {
        cache.put(key, body);
      }
    }
    return ApiResource.view(JSON.readTree(body), aType);
  }

  /** A small least-recently-used cache of answer texts. */
  public static final class Cache
  {
    private final Map<String, String> map;

    Cache(int aSize)
    {
      map = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> aEldest) { return size() > aSize; }
      };
    }

    synchronized @Nullable String get(String aKey) { return map.get(aKey); }
    synchronized void put(String aKey, String aBody) { map.put(aKey, aBody); }
  }
}
