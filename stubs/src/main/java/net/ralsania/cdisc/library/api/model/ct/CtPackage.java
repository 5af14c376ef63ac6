// Stand-in replacement of the maker's library net.ralsania.cdisc.library.api for this project (only what the project calls).
package net.ralsania.cdisc.library.api.model.ct;

import java.util.List;
import java.util.Optional;

import net.ralsania.cdisc.library.api.model.Product;
import net.ralsania.web.api.ApiResource;

/** A controlled terminology package ({@code /mdr/ct/packages/<id>}): codelists with their terms. */
public class CtPackage extends Product
{
  public List<Codelist> codelists() { return list("codelists", Codelist.class); }

  public static class Term extends ApiResource
  {
    public Optional<String> conceptId() { return getString("conceptId"); }
    public Optional<String> submissionValue() { return getString("submissionValue"); }
    public Optional<String> definition() { return getString("definition"); }
    public Optional<String> preferredTerm() { return getString("preferredTerm"); }
    public List<String> synonyms() { return strings("synonyms"); }
  }

  public static class Codelist extends Term
  {
    public Optional<String> name() { return getString("name"); }
    /** The API sends the flag as the text "true" or "false". */
    public Optional<Boolean> extensible() { return getBoolean("extensible"); }
    public List<Term> terms() { return list("terms", Term.class); }
  }
}
