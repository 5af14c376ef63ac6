// Stand-in replacement of the maker's library net.ralsania.cdisc.library.api for this project (only what the project calls).
package net.ralsania.cdisc.library.api.model.cdash;

import java.util.List;
import java.util.Optional;

import net.ralsania.cdisc.library.api.model.Item;
import net.ralsania.cdisc.library.api.model.Product;
import net.ralsania.web.api.Link;

/** A CDASH or CDASHIG product: classes with domains and model fields, and domains outside any class. */
public class CdashProduct extends Product
{
  public List<ModelClass> classes() { return list("classes", ModelClass.class); }
  public List<Domain> domains() { return list("domains", Domain.class); }

  public static class ModelClass extends Item
  {
    public Optional<String> description() { return getString("description"); }
    public List<Domain> domains() { return list("domains", Domain.class); }
    public List<Field> cdashModelFields() { return list("cdashModelFields", Field.class); }
  }

  public static class Domain extends Item
  {
    public Optional<String> status() { return getString("status"); }
    public List<Field> fields() { return list("fields", Field.class); }
  }

  public static class Field extends Item
  {
    public Optional<String> simpleDatatype() { return getString("simpleDatatype"); }
    public Optional<String> core() { return getString("core"); }
    public Optional<String> questionText() { return getString("questionText"); }
    public Optional<String> prompt() { return getString("prompt"); }
    public Optional<String> implementationNotes() { return getString("implementationNotes"); }
    public Optional<String> completionInstructions() { return getString("completionInstructions"); }
    public Optional<String> mappingInstructions() { return getString("mappingInstructions"); }
    public Optional<String> definition() { return getString("definition"); }
    public Optional<Boolean> domainSpecific() { return getBoolean("domainSpecific"); }
    public Optional<Link> codelistLink() { return link("codelist"); }
    public Optional<Link> valuelistLink() { return link("valuelist"); }
  }
}
