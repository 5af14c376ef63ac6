// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj;

import java.util.Locale;

/** The logical data type of a Dataset-JSON 1.1 column, its {@code dataType} attribute. */
public enum ColumnDataType
{
  STRING, INTEGER, DOUBLE, FLOAT, DECIMAL, BOOLEAN, DATE, DATETIME, TIME;

  /** @return the token Dataset-JSON writes, e.g. {@code "datetime"} */
  public String toDsjString()
  {
    return name().toLowerCase(Locale.ROOT);
  }
}
