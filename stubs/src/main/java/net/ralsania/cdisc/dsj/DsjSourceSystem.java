// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj;

import lombok.Builder;
import lombok.Value;

/** The {@code sourceSystem} object of a Dataset-JSON 1.1 file. */
@Value
@Builder
public class DsjSourceSystem
{
  String name;
  String version;
}
