package net.ralsania.datatable.formats;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/// Valued format which holds its mapping inside.
/// This is the standard-format used to store the value map inside the format.
@ToString( onlyExplicitlyIncluded = true )
public class ValueFormat implements IMembershipFormat {

  // name of the format
  @NonNull
  @Getter
  @ToString.Include( name = "name" )
  protected final String name;

  // user-facing label
  @Getter
  protected final @Nullable String label;

  /**
   * The map passed in is stored as given, not copied. addValueMapping writes into it, so that call
   * needs a mutable map. Changes made directly through the caller's reference bypass the
   * realMapping cache.
   */
  @NonNull
  @Getter
  protected final Map<String, String> valueMap;

  // cache whether the mapping is a real translation or isomorphic (identical value == format)
  @Getter
  private @Nullable Boolean realMapping;

  private final String @Nullable [] metaTable;


  /// Simple value format without a metatable.
  ///
  /// @param aName     name of the format.
  /// @param aValueMap value map.
  public ValueFormat( final String aName, final Map<String, String> aValueMap ) {
    this( aName, null, aValueMap );
  }


  /// Simple value format without a metatable.
  ///
  /// @param aName     name of the format.
  /// @param aLabel    user-facing label, may be `null`.
  /// @param aValueMap value map.
  public ValueFormat( final String aName, final @Nullable String aLabel, final Map<String, String> aValueMap ) {
    this( aName, aLabel, aValueMap, Map.of() );
  }


  /// @param name     name of the format.
  /// @param label    user-facing label, may be `null`.
  /// @param valueMap value map.
  /// @param metaData additional format metadata.
  @Builder
  public ValueFormat( @NonNull final String name, @Nullable final String label,
                      @NonNull final Map<String, String> valueMap, @Nullable final Map<String, String> metaData) {
    this.name = name;
    this.label = label;
    this.valueMap = valueMap;
    // A null metaData map is accepted. The two shorter constructors pass an empty map.
    metaTable = FormatMetaTable.of( metaData );
  }

  @Override
  public String getFormatted( final IDataValue aValue ) throws IllegalArgumentException {
    final String val = aValue.getValueAsString();
    // Only the lookup key is right-trimmed, so a stored key "A" also matches "A  ". On a miss the
    // original, untrimmed string is returned unchanged.
    final String res = valueMap.get( CDT.trimRight( val ) );
    return res != null ? res : val;
  }


  @Override
  public boolean isCategorical() {
    return true;
  }

  @Override
  public boolean isMapped( final String aKey ) {
    // Unlike getFormatted, the key is looked up exactly as given, with no trimming.
    return valueMap.containsKey( aKey );
  }

  @Override
  public @Nullable String getMetaData( final String aKey ) {
    return FormatMetaTable.get( metaTable, aKey );
  }

  @Override
  public List<String> getMetaDataKeys() {
    return FormatMetaTable.keys( metaTable );
  }


  /// @return `true` if at least one mapping entry differs between source and target, meaning the format's purpose
  ///         is to translate values (not a simple identity mapping).
  public boolean isRealMapping() {
    Boolean real = realMapping;
    if (real == null) {
      // Computed on first call and cached until addValueMapping clears it. An empty map counts as
      // no real mapping (`false`).
      real = getEntries().anyMatch( e -> ! Objects.equals( e.getKey(), e.getValue() ) );
      realMapping = real;
    }
    return real;
  }

  /// Adds a value mapping, to a trimmed values.
  ///
  /// @param aValue     value to be mapped.
  /// @param aFormatted formatted value.
  public void addValueMapping( final String aValue, final String aFormatted ) {
    valueMap.put( CDT.tri( aValue ), CDT.tri( aFormatted ) );
    // The new entry may be the first one that differs, so the cached answer is dropped and
    // recomputed on demand.
    realMapping = null;
  }

  /// @return the stream of value keys.
  public Stream<String> getValues() {
    return valueMap.keySet().stream();
  }


  /// @return the stream of value entries (value and value map entry).
  public Stream<Map.Entry<String, String>> getEntries() {
    return valueMap.entrySet().stream();
  }


}
