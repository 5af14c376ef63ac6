// Stand-in replacement of the maker's library net.ralsania.osb for this project (only what the project calls).
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/** A page of the OpenStudyBuilder API: {@code {"items": [...], "total": n, "page": p, "size": s}}. */
public class CustomPage extends ApiResource
{
  public List<ApiResource> items() { return list("items", ApiResource.class); }
  public Optional<Integer> total() { return getNumber("total").map(Number::intValue); }
  public Optional<Integer> size() { return getNumber("size").map(Number::intValue); }
}
