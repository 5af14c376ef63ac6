// Stand-in replacement of the maker's library net.ralsania.web.api for this project (only what the project calls).
package net.ralsania.web.api;

import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

/** A read-only view of a JSON array; made by {@link ApiResource#view(JsonNode, Class)}. */
public class ApiArrayResource
{
  JsonNode node = MissingNode.getInstance();

  public int getLength() { return node.size(); }
  public boolean isString(int aIndex) { return node.path(aIndex).isTextual(); }
  public boolean isNumber(int aIndex) { return node.path(aIndex).isNumber(); }
  public boolean isBoolean(int aIndex) { return node.path(aIndex).isBoolean(); }
  public boolean isObject(int aIndex) { return node.path(aIndex).isObject(); }
  public boolean isArray(int aIndex) { return node.path(aIndex).isArray(); }
  public Optional<String> getString(int aIndex) { return ApiResource.string(node.get(aIndex)); }
  public Optional<Number> getNumber(int aIndex) { return ApiResource.number(node.get(aIndex)); }
  public Optional<Boolean> getBoolean(int aIndex) { return ApiResource.bool(node.get(aIndex)); }
  public <T> Optional<T> getObject(int aIndex, Class<T> aType) { return ApiResource.object(node.get(aIndex), aType); }
  public <T> Optional<T> getArray(int aIndex, Class<T> aType) { return ApiResource.array(node.get(aIndex), aType); }
}
