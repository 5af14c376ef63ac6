// Stand-in replacement of the maker's library net.ralsania.cdisc.library.api for this project (only what the project calls).
package net.ralsania.cdisc.library.api.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.Link;

/** The answer of {@code /mdr/products}: product groups, each with its product links under {@code _links}. */
public class ProductList extends ApiResource
{
  /** Every product link at any depth of {@code _links}, without the {@code self} links. */
  public List<Link> allLinks()
  {
    var out = new ArrayList<Link>();
    collect(node.path("_links"), out);
    return out;
  }

  private static void collect(JsonNode aLinks, List<Link> aOut)
  {
    for (var e : aLinks.properties()) {
      if (!"self".equals(e.getKey())) {
        Iterable<JsonNode> items = e.getValue().isArray() ? e.getValue() : List.of(e.getValue());
        for (var l : items) {
          if (l.has("href")) {
            aOut.add(view(l, Link.class));
          } else {
            collect(l.path("_links"), aOut);
          }
        }
      }
    }
  }
}
