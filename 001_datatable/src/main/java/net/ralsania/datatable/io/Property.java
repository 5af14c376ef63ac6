package net.ralsania.datatable.io;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.List;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/// An option a provider, exporter or check takes, with its type, default value and choices.
///
/// Values are held as strings in `Map<Property,String>` option maps. Properties read from json are
/// equal to the declared ones when all components are equal; lookups by name use [#name()].
///
/// `maxLength` is null when undeclared and 0 for no limit. `editable` allows values beside the
/// `allowedValues`. `dynamicResolverKey` names a resolver supplying the choices at run time,
/// `dependsOn` the property whose value enables this one when it matches `enabledWhenPattern`, and
/// `ordered` means the order of the chosen values matters.
@With
@Builder( toBuilder = true )
@JsonDeserialize( builder = Property.PropertyBuilder.class )
public record Property ( String name, String description, PropertyType type, @Nullable String defaultValue,
    List<String> allowedValues, boolean editable, @Nullable Integer maxLength, @Nullable String section,
    @Nullable String dynamicResolverKey, @Nullable String dependsOn, @Nullable String enabledWhenPattern,
    boolean ordered, @Nullable Long minValue, @Nullable Long maxValue ) {

  public Property {
    allowedValues = allowedValues != null ? List.copyOf( allowedValues ) : List.of();
  }

  private static Property of( String aName, String aDescription, PropertyType aType, @Nullable String aDefault,
      List<String> aAllowed, boolean aEditable ) {
    return new Property( aName, aDescription, aType, aDefault, aAllowed, aEditable, null, null, null, null, null, false,
        null, null );
  }

  public static Property forString( String aName, String aDescription, @Nullable String aDefault ) {
    return of( aName, aDescription, PropertyType.STRING, aDefault, List.of(), true );
  }

  public static Property forPassword( String aName, String aDescription, @Nullable String aDefault ) {
    return of( aName, aDescription, PropertyType.PASSWORD, aDefault, List.of(), true );
  }

  public static Property forBoolean( String aName, String aDescription, boolean aDefault ) {
    return of( aName, aDescription, PropertyType.BOOLEAN, String.valueOf( aDefault ), List.of(), true );
  }

  public static Property forInteger( String aName, String aDescription, long aDefault ) {
    return of( aName, aDescription, PropertyType.INTEGER, String.valueOf( aDefault ), List.of(), true );
  }

  public static Property forInteger( String aName, String aDescription, long aDefault, long aMin, long aMax ) {
    return forInteger( aName, aDescription, aDefault ).toBuilder().minValue( aMin ).maxValue( aMax ).build();
  }

  /// One of the given values, and no other.
  public static Property forOneOf( String aName, String aDescription, @Nullable String aDefault, String[] aValues ) {
    return forOneOf( aName, aDescription, aDefault, Arrays.asList( aValues ) );
  }

  public static Property forOneOf( String aName, String aDescription, @Nullable String aDefault, List<String> aValues ) {
    return of( aName, aDescription, PropertyType.ONE_OF, aDefault, aValues, false );
  }

  /// One of the given values, or a value typed by the user.
  public static Property forOneOfOrCustom( String aName, String aDescription, @Nullable String aDefault,
      String[] aValues ) {
    return of( aName, aDescription, PropertyType.ONE_OF, aDefault, Arrays.asList( aValues ), true );
  }

  public static Property forAnyOf( String aName, String aDescription, @Nullable String aDefault, List<String> aValues ) {
    return of( aName, aDescription, PropertyType.ANY_OF, aDefault, aValues, false );
  }

  /// Some or all of the values a resolver supplies at run time under the given key.
  public static Property forSomeOrAllOff( String aName, String aDescription, @Nullable String aDefault,
      String aResolverKey ) {
    return of( aName, aDescription, PropertyType.SOME_OR_ALL_OF, aDefault, List.of(), false )
        .withDynamicResolverKey( aResolverKey );
  }

  public static Property forFile( String aName, String aDescription, @Nullable String aDefault ) {
    return of( aName, aDescription, PropertyType.FILE, aDefault, List.of(), true );
  }

  public static Property forFiles( String aName, String aDescription, @Nullable String aDefault ) {
    return of( aName, aDescription, PropertyType.FILES, aDefault, List.of(), true );
  }

  public static Property forDirectory( String aName, String aDescription, @Nullable String aDefault ) {
    return of( aName, aDescription, PropertyType.DIRECTORY, aDefault, List.of(), true );
  }

  /// Lombok fills this class; the empty prefix lets Jackson map json fields onto the components.
  @JsonPOJOBuilder( withPrefix = "", buildMethodName = "build" )
  public static class PropertyBuilder {
  }

}
