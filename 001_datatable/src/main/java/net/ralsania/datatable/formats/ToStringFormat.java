package net.ralsania.datatable.formats;

import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

/// Format that uses the value as-is (no formatting).
public class ToStringFormat implements IDataFormat {
  
  /// Singleton instance - format is stateless
  public static final ToStringFormat INSTANCE = new ToStringFormat();
  
  @Override
  public String getName() {
    return "ToString";
  }
  
  /// Always `false`: this format declares no categories.
  @Override
  public boolean isCategorical() {
    return false;
  }
  
  @Override
  public String getFormatted(IDataValue aValue) throws IllegalArgumentException {
    aValue = DataValueSupport.getCleanedValue( aValue );
    // When cleaning leaves no value, the literal text "null" is returned instead of throwing or
    // returning null.
    return aValue != null ? aValue.getValueAsString() : "null";
  }

  @Override
  public String toString() {
    return getName();
  }
}
