package net.ralsania.datatable.formats;

import java.util.List;
import java.util.Map;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/// A stub format that knows nothing about the column's values but still surfaces its recorded metadata.
/// Formatting is delegated to [ToStringFormat]; [#isCategorical] is `false`.
///
/// @see ValueFormat the format holding a value mapping together with its metadata
/// @see ToStringFormat the value formatting delegate
public final class MetadataOnlyFormat implements IDataFormat {

  private final String _name;
  private final @Nullable String _label;
  private final String @Nullable [] _metaTable;


  public MetadataOnlyFormat( final String aName, final @Nullable String aLabel, final @Nullable Map<String, String> aMetaData ) {
    _name = aName;
    _label = aLabel;
    // A null metadata map is passed straight to FormatMetaTable.of; getMetaData and
    // getMetaDataKeys read only the table built here, never the map.
    _metaTable = FormatMetaTable.of( aMetaData );
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public @Nullable String getLabel() {
    return _label;
  }

  @Override
  public String getFormatted( final IDataValue aValue ) throws IllegalArgumentException {
    // Name, label and metadata play no part in formatting, so output always matches
    // ToStringFormat, including its "null" text.
    return ToStringFormat.INSTANCE.getFormatted( aValue );
  }

  /// Always `false`: this format has no value mapping.
  @Override
  public boolean isCategorical() {
    return false;
  }

  @Override
  public @Nullable String getMetaData( final String aKey ) {
    return FormatMetaTable.get( _metaTable, aKey );
  }

  @Override
  public List<String> getMetaDataKeys() {
    return FormatMetaTable.keys( _metaTable );
  }

  @Override
  public String toString() {
    return "MetadataOnlyFormat(" + _name + ")";
  }


}
