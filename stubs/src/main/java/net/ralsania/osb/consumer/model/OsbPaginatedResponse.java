// Stand-in replacement of the maker's library net.ralsania.osb for this project (only what the project calls).
package net.ralsania.osb.consumer.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/** A page of the OpenStudyBuilder consumer API: {@code {"self": url, "prev": url, "next": url, "items": [...]}}. */
public class OsbPaginatedResponse extends ApiResource
{
  public <T> List<T> items(Class<T> aType) { return list("items", aType); }
  public Optional<String> next() { return getString("next"); }
  public Optional<String> self() { return getString("self"); }
}
