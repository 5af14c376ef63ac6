// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/** The metadata of a Dataset-JSON 1.1 dataset: every top-level attribute except {@code rows}. */
@Value
@Builder
public class DsjTable
{
  Instant datasetJSONCreationDateTime;
  String datasetJSONVersion;
  @Nullable String fileOID;
  @Nullable String dbLastModifiedDateTime;
  @Nullable String originator;
  @Nullable DsjSourceSystem sourceSystem;
  @Nullable String studyOID;
  @Nullable String metaDataVersionOID;
  @Nullable String metaDataRef;
  String itemGroupOID;
  long records;
  String name;
  String label;
  List<DsjTableColumn> columns;

  public DsjTableColumn getColumn(int aIndex)
  {
    return columns.get(aIndex);
  }

  public int getColumnCount()
  {
    return columns.size();
  }

  public static class DsjTableBuilder
  {
    public DsjTableBuilder setDatasetJSONCreationDateTime(Instant aTime)
    {
      datasetJSONCreationDateTime = aTime;
      return this;
    }

    /** Appends the columns after those added before. */
    public DsjTableBuilder addColumns(List<DsjTableColumn> aColumns)
    {
      if (columns == null)
      {
        columns = new ArrayList<>();
      }
      columns.addAll(aColumns);
      return this;
    }
  }
}
