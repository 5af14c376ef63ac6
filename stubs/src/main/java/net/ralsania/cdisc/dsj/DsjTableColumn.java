// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/** One entry of the {@code columns} array of a Dataset-JSON 1.1 file; {@code index} is its position and is not written. */
@Value
@Builder
public class DsjTableColumn
{
  int index;
  String itemOID;
  String name;
  String label;
  String dataType;
  @Nullable String targetDataType;
  @Nullable String displayFormat;
}
