package net.ralsania.datatable.io;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.Nullable;

/// Sibling-table naming for merge tables: a merge table sits next to the base table, named after the dataset
/// with the base table's extension.
public final class MergeTableNaming {

  private MergeTableNaming() {
  }

  /// Resolves the sibling URI used as merge table for the given base URI.
  ///
  /// Name-part rules: uppercase first letter => uppercase table name; otherwise lowercase;
  /// the extension is taken over from the base name unchanged.
  ///
  /// @param  aBaseUri    URI of the base table; must not be `null`.
  /// @param  aDatasetName table name.
  /// @return the sibling URI (same directory, merge-table name).
  /// @throws IOException when the base URI is `null`, carries no file name, or the merge-table name cannot form a URI.
  public static URI sibling( final @Nullable URI aBaseUri, final String aDatasetName ) throws IOException {
    if (aBaseUri == null)
      throw new IOException( "Table URI is null, cannot resolve merge table!" );

    final String path = aBaseUri.toString();
    // Everything after the last '/' of the whole URI text; a trailing slash leaves an empty name
    // and triggers the exception below.
    final String name = CDT.getAfterLast( path, '/' );
    // The base name's extension with its dot; a name without one gives none.
    final String ext  = name.indexOf( '.' ) < 0 ? "" : "." + CDT.getAfterLast( name, '.' );
    if (name.isEmpty())
      throw new IOException( "Cannot determine file name from URI: %s".formatted( aBaseUri ) );

    // Apply naming rules based on the first letter of the name part.
    final String siblingName;
    // Only the base name's first character decides the case of the whole dataset name. Locale.ROOT
    // keeps the result independent of the default locale.
    if (Character.isUpperCase( name.charAt( 0 ) ))
      siblingName = aDatasetName.toUpperCase( Locale.ROOT ) + ext;
    else
      siblingName = aDatasetName.toLowerCase( Locale.ROOT ) + ext;

    // resolve swaps the last path segment, so the sibling stays in the base table's directory.
    try {
      return aBaseUri.resolve( new URI( null, null, siblingName, null ) );
    } catch (final URISyntaxException e) {
      throw new IOException( "Cannot resolve merge table name: %s".formatted( siblingName ), e );
    }
  }
}
