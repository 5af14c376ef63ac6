// Stand-in replacement of the maker's library net.ralsania.web.api for this project (only what the project calls).
package net.ralsania.web.api;

import java.util.Optional;

/**
 * A hypermedia link ({@code {"href": "/mdr/ct/packages/x", ...}}). Its path segments are counted on the href split
 * at '/', so for "/mdr/ct/packages/x" {@code id(1)} is "mdr", {@code id(2)} "ct", {@code id(-1)} "packages" (the one
 * before the last) and {@code id()} "x" (the last).
 */
public class Link extends ApiResource
{
  public Optional<String> href() { return getString("href"); }

  /** The last path segment of the href. */
  public Optional<String> id() { return href().flatMap(h -> id(h.split("/").length - 1)); }

  /** The path segment at aIndex (from the start; a negative index counts back from the last segment). */
  public Optional<String> id(int aIndex)
  {
    var s = href().map(h -> h.split("/")).orElse(new String[0]);
    int i = aIndex >= 0 ? aIndex : s.length - 1 + aIndex;
    return i >= 0 && i < s.length && !s[i].isEmpty() ? Optional.of(s[i]) : Optional.empty();
  }
}
