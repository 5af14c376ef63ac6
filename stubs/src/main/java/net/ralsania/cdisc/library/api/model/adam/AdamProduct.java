// Stand-in replacement of the maker's library net.ralsania.cdisc.library.api for this project (only what the project calls).
package net.ralsania.cdisc.library.api.model.adam;

import java.util.List;
import java.util.Optional;

import net.ralsania.cdisc.library.api.model.Item;
import net.ralsania.cdisc.library.api.model.Product;
import net.ralsania.web.api.Link;

/** An ADaM product ({@code /mdr/adam/<id>}): data structures, their variable sets and variables. */
public class AdamProduct extends Product
{
  public List<DataStructure> dataStructures() { return list("dataStructures", DataStructure.class); }

  public static class DataStructure extends Item
  {
    public Optional<String> description() { return getString("description"); }
    /** The JSON field {@code class}. */
    public Optional<String> className() { return getString("class"); }
    public Optional<String> subClass() { return getString("subClass"); }
    public Optional<String> status() { return getString("status"); }
    public List<VariableSet> analysisVariableSets() { return list("analysisVariableSets", VariableSet.class); }
  }

  public static class VariableSet extends Item
  {
    public List<Variable> analysisVariables() { return list("analysisVariables", Variable.class); }
  }

  public static class Variable extends Item
  {
    public Optional<String> description() { return getString("description"); }
    public Optional<String> core() { return getString("core"); }
    public Optional<String> simpleDatatype() { return getString("simpleDatatype"); }
    public List<String> valueList() { return strings("valueList"); }
    public Optional<Link> codelistLink() { return link("codelist"); }
    public Optional<Link> valuelistLink() { return link("valuelist"); }
  }
}
