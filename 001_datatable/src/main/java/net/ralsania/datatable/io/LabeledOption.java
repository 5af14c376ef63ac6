package net.ralsania.datatable.io;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/// A selectable option with a persisted `value` and an optional user-facing `label`.
///
/// The `value` is what the operation receives, while the `label` is a purely cosmetic display string. `label`
/// is `@Nullable`; absent or blank falls back to `value`.
@JsonDeserialize( builder = LabeledOption.LabeledOptionBuilder.class )
@Builder
public record LabeledOption ( String value, @Nullable String label ) {

  /// Creates an option without a label; the value is displayed.
  public static LabeledOption of( final String aValue ) {
    return new LabeledOption( aValue, null );
  }

  /// Creates an option with a distinct display label.
  public static LabeledOption of( final String aValue, final String aLabel ) {
    return new LabeledOption( aValue, aLabel );
  }

  /// The string to show to the user: the label, or the value when the label is absent/blank.
  public String displayLabel() {
    // A whitespace-only label counts as absent, so the value is shown instead.
    return (label != null && ! label.isBlank()) ? label : value;
  }

  /**
   * Lombok fills this class. An empty prefix lets Jackson call its `value(..)` and `label(..)`
   * methods, so JSON fields map straight onto the record components.
   */
  @JsonPOJOBuilder( withPrefix = "", buildMethodName = "build" )
  public static class LabeledOptionBuilder {
  }

}
