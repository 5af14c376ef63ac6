// Stand-in replacement of the maker's library net.ralsania.cdisc.library.api for this project (only what the project calls).
package net.ralsania.cdisc.library.api.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/** The fields every part of a standard (class, dataset, domain, variable, field) has. */
public abstract class Item extends ApiResource
{
  public Optional<String> ordinal() { return getString("ordinal"); }
  public Optional<String> name() { return getString("name"); }
  public Optional<String> label() { return getString("label"); }
}
