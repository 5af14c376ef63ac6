package net.ralsania.datatable.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Registry of properties that belong to the I/O framework as a whole rather than to an individual table format.
///
/// Global properties are stored exactly like other [Property] options.
public final class GlobalProperties {

  /// Property name of the global render-order flag; `"true"` sorts the table by its proposed order.
  public static final String APPLY_PROPOSED_ORDER = "applyProposedOrder";

  /// The global itself, defaulting to `true`.
  private static final Property APPLY_PROPOSED_ORDER_PROPERTY = Property.forBoolean( APPLY_PROPOSED_ORDER,
      "Sort the table by its proposed order when opening it for display.", true );


  private GlobalProperties() {
  }

  /// `true` if the given format-property name is a framework-level global rather than a format option.
  public static boolean isGlobal( final String aName ) {
    // Exact, case-sensitive match against the single known global; a null name gives `false`.
    return APPLY_PROPOSED_ORDER.equals( aName );
  }

  /// `true` if the given property is a framework-level global rather than a format option.
  public static boolean isGlobal( final Property aProperty ) {
    return aProperty != null && isGlobal( aProperty.name() );
  }

  /// `aBase` plus the global render-order property, unless the base already declares a global.
  public static List<Property> withGlobals( final List<Property> aBase ) {
    // Always returns a new mutable list; a null base counts as empty and the caller's list is
    // never modified.
    List<Property> out = new ArrayList<>( aBase != null ? aBase : List.of() );
    // Any global already present suppresses the default, so a base-supplied applyProposedOrder
    // keeps its own default and description and is never duplicated.
    if (out.stream().noneMatch( p -> isGlobal( p.name() ) ))
      out.add( APPLY_PROPOSED_ORDER_PROPERTY );
    return out;
  }

  /// The given options without their framework-level globals.
  public static Map<Property, String> strip( final Map<Property, String> aProperties ) {
    // LinkedHashMap keeps the input's iteration order; a null input yields an empty map.
    Map<Property, String> out = new LinkedHashMap<>();
    if (aProperties != null)
      for (Map.Entry<Property, String> e : aProperties.entrySet())
        if (! isGlobal( e.getKey() ))
          out.put( e.getKey(), e.getValue() );
    return out;
  }

  /// `true` if the options carry the global render-order flag set to `true`; absent means `false`.
  public static boolean isApplyProposedOrder( final Map<Property, String> aProperties ) {
    if (aProperties == null)
      return false;
    // The first matching entry decides. parseBoolean yields `false` for anything but
    // case-insensitive "true", including null, unlike the property's declared default of `true`.
    for (Map.Entry<Property, String> e : aProperties.entrySet())
      if (APPLY_PROPOSED_ORDER.equals( e.getKey().name() ))
        return Boolean.parseBoolean( e.getValue() );
    return false;
  }

}
