// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj;

import org.jspecify.annotations.Nullable;

/** Converts column values between their form in a Dataset-JSON file and the column's target type. */
public interface IDataTypeMapper
{
  /** Maps a value as it stands in the file (e.g. ISO 8601 text) to the target type (e.g. a SAS day count). */
  @Nullable Object mapValueToTargetType(@Nullable Object aValue);

  /** Maps a value of the target type (e.g. a SAS day count) to the form written to the file (e.g. ISO 8601 text). */
  @Nullable Object mapValueFromTargetType(Object aValue);
}
