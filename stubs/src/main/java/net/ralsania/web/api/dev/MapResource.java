// Stand-in replacement of the maker's library net.ralsania.web.api for this project (only what the project calls).
package net.ralsania.web.api.dev;

import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.web.api.ApiResource;

/** Resource views over plain maps, for resources made in code rather than fetched. */
public final class MapResource
{
  private static final ObjectMapper JSON = new ObjectMapper();

  private MapResource() {}

  /** A view of type aType over the JSON form of aMap. */
  public static <T> T of(Map<String, ?> aMap, Class<T> aType) { return ApiResource.view(JSON.valueToTree(aMap), aType); }
}
