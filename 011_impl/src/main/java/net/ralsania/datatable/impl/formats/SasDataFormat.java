/*
 * Presents a SAS formatter as a data format. The name and the formatting are delegated to the
 * wrapped formatter, and getFormatted turns an absent or null value into an empty string.
 */
package net.ralsania.datatable.impl.formats;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

public class SasDataFormat implements IDataFormat
{
  private static final System.Logger LOGGER = System.getLogger(SasDataFormat.class.getName());

  private final SASFormatFactory.SASFormatter formatter;

  public SasDataFormat(final SASFormatFactory.SASFormatter aFormatter)
  {
    super();
    this.formatter = aFormatter;
  }

  @Override
  public String getName()
  {
    return this.formatter.getName();
  }

  @Override
  public String getFormatted(final IDataValue aValue) throws IllegalArgumentException
  {
    // Cleaning runs first, so both null checks test the cleaned value and not the raw input.
    final IDataValue cleaned = DataValueSupport.getCleanedValue(aValue);
    if (cleaned == null)
      return "";

    final Object value = cleaned.getValue();
    if (value == null)
      return "";

    try
    {
      return this.formatter.format(value);
    }
    catch (final Exception ex)
    {
      // Any formatter exception is logged as a warning and swallowed, so the caller gets an empty
      // string.
      LOGGER.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
      return "";
    }
  }

  public boolean isCategorical()
  {
    return false;
  }

}
