// Stand-in replacement of the maker's library net.ralsania.cdisc.library.api for this project (only what the project calls).
package net.ralsania.cdisc.library.api.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

/** The fields every CDISC Library product (standard version, CT package) has. */
public abstract class Product extends ApiResource
{
  public Optional<String> name() { return getString("name"); }
  public Optional<String> label() { return getString("label"); }
  public Optional<String> description() { return getString("description"); }
  public Optional<String> source() { return getString("source"); }
  public Optional<String> effectiveDate() { return getString("effectiveDate"); }
  public Optional<String> registrationStatus() { return getString("registrationStatus"); }
  public Optional<String> version() { return getString("version"); }
}
