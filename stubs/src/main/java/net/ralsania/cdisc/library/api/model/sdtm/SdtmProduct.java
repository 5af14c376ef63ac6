// Stand-in replacement of the maker's library net.ralsania.cdisc.library.api for this project (only what the project calls).
package net.ralsania.cdisc.library.api.model.sdtm;

import java.util.List;
import java.util.Optional;

import net.ralsania.cdisc.library.api.model.Item;
import net.ralsania.cdisc.library.api.model.Product;
import net.ralsania.web.api.Link;

/** An SDTM, SDTMIG or SENDIG product: classes with their datasets' variables and their own class variables. */
public class SdtmProduct extends Product
{
  public List<ModelClass> classes() { return list("classes", ModelClass.class); }

  public static class ModelClass extends Item
  {
    public Optional<String> description() { return getString("description"); }
    public List<Dataset> datasets() { return list("datasets", Dataset.class); }
    public List<Variable> classVariables() { return list("classVariables", Variable.class); }
  }

  public static class Dataset extends Item
  {
    public Optional<String> description() { return getString("description"); }
    public List<Variable> datasetVariables() { return list("datasetVariables", Variable.class); }
  }

  public static class Variable extends Item
  {
    public Optional<String> description() { return getString("description"); }
    public Optional<String> role() { return getString("role"); }
    public Optional<String> roleDescription() { return getString("roleDescription"); }
    public Optional<String> simpleDatatype() { return getString("simpleDatatype"); }
    public Optional<String> core() { return getString("core"); }
    public Optional<String> usageRestrictions() { return getString("usageRestrictions"); }
    public Optional<String> notes() { return getString("notes"); }
    public Optional<String> examples() { return getString("examples"); }
    public Optional<String> describedValueDomain() { return getString("describedValueDomain"); }
    public List<String> valueList() { return strings("valueList"); }
    public Optional<Link> codelistLink() { return link("codelist"); }
  }
}
