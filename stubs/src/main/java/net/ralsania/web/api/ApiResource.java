// Stand-in replacement of the maker's library net.ralsania.web.api for this project (only what the project calls).
package net.ralsania.web.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import org.jspecify.annotations.Nullable;

/**
 * A read-only view of a JSON object. Subclasses add typed accessors; every view is made by
 * {@link #view(JsonNode, Class)}, so a subclass needs a public no-argument constructor.
 */
public class ApiResource
{
  protected JsonNode node = MissingNode.getInstance();

  /** A view of type aType (an ApiResource or ApiArrayResource type) over aNode. */
  public static <T> T view(JsonNode aNode, Class<T> aType)
  {
    try {
      T v = aType.getDeclaredConstructor().newInstance();
      if (v instanceof ApiResource r) {
        r.node = aNode;
      } else if (v instanceof ApiArrayResource a) {
        a.node = aNode;
      } else {
        throw new IllegalArgumentException("Not a resource type: " + aType.getName());
      }
      return v;
    } catch (ReflectiveOperationException ex) {
      throw new IllegalArgumentException("Can not create a view " + aType.getName(), ex);
    }
  }

  public Iterable<String> getFieldNames() { return node::fieldNames; }
  public boolean containsFieldName(String aName) { return node.has(aName); }
  /** A missing field reads as null, too. */
  public boolean isNull(String aName) { return node.path(aName).isNull() || !node.has(aName); }
  public boolean isNumber(String aName) { return node.path(aName).isNumber(); }
  public boolean isString(String aName) { return node.path(aName).isTextual(); }
  public boolean isBoolean(String aName) { return node.path(aName).isBoolean(); }
  public boolean isObject(String aName) { return node.path(aName).isObject(); }
  public boolean isArray(String aName) { return node.path(aName).isArray(); }
  public Optional<String> getString(String aName) { return string(node.get(aName)); }
  public Optional<Number> getNumber(String aName) { return number(node.get(aName)); }
  public Optional<Boolean> getBoolean(String aName) { return bool(node.get(aName)); }
  public Optional<ApiResource> getObject(String aName) { return object(node.get(aName), ApiResource.class); }
  public <T> Optional<T> getArray(String aName, Class<T> aType) { return array(node.get(aName), aType); }

  /** The elements of the array field aName as views of aType; empty when there is no such array. */
  protected <T> List<T> list(String aName, Class<T> aType)
  {
    var out = new ArrayList<T>();
    var a = node.path(aName);
    if (a.isArray()) {
      a.forEach(e -> out.add(view(e, aType)));
    }
    return out;
  }

  /** The texts of the array field aName; empty when there is no such array. */
  protected List<String> strings(String aName)
  {
    var out = new ArrayList<String>();
    var a = node.path(aName);
    if (a.isArray()) {
      a.forEach(e -> string(e).ifPresent(out::add));
    }
    return out;
  }

  /** The (first) link of relation aRel in the HAL {@code _links} object; a relation may hold one link or an array. */
  protected Optional<Link> link(String aRel)
  {
    var l = node.path("_links").path(aRel);
    if (l.isArray()) {
      l = l.path(0);
    }
    return object(l, Link.class);
  }

  static Optional<String> string(@Nullable JsonNode aValue)
  {
    return aValue != null && aValue.isValueNode() && !aValue.isNull() ? Optional.of(aValue.asText()) : Optional.empty();
  }

  static Optional<Number> number(@Nullable JsonNode aValue)
  {
    return aValue != null && aValue.isNumber() ? Optional.of(aValue.numberValue()) : Optional.empty();
  }

  /** A JSON boolean, or the text "true"/"false" in any case (as the CDISC Library sends its flags). */
  static Optional<Boolean> bool(@Nullable JsonNode aValue)
  {
    if (aValue != null && aValue.isBoolean()) {
      return Optional.of(aValue.booleanValue());
    }
    var s = string(aValue).orElse("");
    return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) ? Optional.of(Boolean.parseBoolean(s)) : Optional.empty();
  }

  static <T> Optional<T> object(@Nullable JsonNode aValue, Class<T> aType)
  {
    return aValue != null && aValue.isObject() ? Optional.of(view(aValue, aType)) : Optional.empty();
  }

  static <T> Optional<T> array(@Nullable JsonNode aValue, Class<T> aType)
  {
    return aValue != null && aValue.isArray() ? Optional.of(view(aValue, aType)) : Optional.empty();
  }
}
