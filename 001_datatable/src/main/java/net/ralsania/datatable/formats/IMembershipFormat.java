package net.ralsania.datatable.formats;

/// A format that declares a vocabulary of admissible stored values, e.g. an explicit enumeration (a [ValueFormat]'s
/// `valueMap`). A formatted string *outside* that vocabulary is not one of the format's values.
///
/// Membership is queried through this interface rather than an `instanceof`, so a new vocabulary-bearing format simply
/// implements [IMembershipFormat]. `ValueFormat` realises it as `valueMap.containsKey(value)`. Only `isMapped` is
/// declared here; companion methods such as `getValues`/`getEntries` keep their per-format concrete shape.
public interface IMembershipFormat extends IDataFormat {

  /// Whether a formatted string `aKey` is one of this format's declared values.
  boolean isMapped( String aKey );

}
