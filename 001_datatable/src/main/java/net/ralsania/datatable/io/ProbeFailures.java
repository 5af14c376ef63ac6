package net.ralsania.datatable.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.net.ssl.SSLException;

import org.jspecify.annotations.Nullable;

/// Decides which probe failures happened on a remote URI - those abort the operation - and formats them into one
/// user-facing message. Failures on local URIs stay non-fatal.
public final class ProbeFailures {

  /**
   * Used only when the URI spells no explicit port.
   */
  private static final int HTTP_DEFAULT_PORT  = 80;
  private static final int HTTPS_DEFAULT_PORT = 443;


  private ProbeFailures() {
  }


  /// @param  aUri a table URI.
  /// @return `true` if the URI points at a network location (`http`/`https`, directly or nested in `jar`).
  public static boolean isRemote( final @Nullable URI aUri ) {
    return networkUri( aUri ) != null;
  }


  /// The network URI behind a remote-capable scheme - directly for `http`/`https`, the nested http(s) URI for `jar`.
  ///
  /// @return the http(s) URI, or `null` when the scheme is local or none.
  private static @Nullable URI networkUri( final @Nullable URI aUri ) {
    if (aUri == null)
      return null;
    final String scheme = aUri.getScheme();
    if (scheme == null)
      return null;
    // Schemes are case-insensitive, so "HTTP" or "Https" also count as remote. ASCII folding
    // avoids locale-dependent case rules.
    if (asciiEqualsIgnoreCase( scheme, "http" ) || asciiEqualsIgnoreCase( scheme, "https" ))
      return aUri;
    if (asciiEqualsIgnoreCase( scheme, "jar" )) {
      // Nested URI syntax: "http://host/file!/entry" - everything before the first "!/" is the carrier URI.
      String inner = aUri.getRawSchemeSpecificPart();
      // Only the first "!/" ends the carrier URI. Without one, the whole scheme-specific part is
      // parsed as the carrier.
      int    separator = inner.indexOf( "!/" );
      if (separator >= 0)
        inner = inner.substring( 0, separator );
      try {
        // The raw form keeps percent-escapes encoded, so the carrier re-parses as written.
        final URI innerUri = new URI( inner );
        final String innerScheme = innerUri.getScheme();
        if (innerScheme != null && (asciiEqualsIgnoreCase( innerScheme, "http" ) || asciiEqualsIgnoreCase( innerScheme, "https" )))
          return innerUri;
      } catch (URISyntaxException ignored) {
        // Unparsable nested URI - not treated as remote.
      }
    }
    return null;
  }

  /// Aborts a probe when `aFailure` hit a remote URI; returns quietly for local URIs. The thrown
  /// [UncheckedIOException] carries the one-liner `Opening aborted: host:port could not be read (reason).` and wraps
  /// the original [IOException] as its cause.
  ///
  /// @param  aUri     the table URI being probed; its host:port form the attribution.
  /// @param  aFailure the probe failure: the [UncheckedIOException] wrapper or the raw exception itself.
  /// @throws UncheckedIOException when the failure happened on a remote URI.
  public static void rethrowIfRemote( final URI aUri, final Throwable aFailure ) {
    final URI network = networkUri( aUri );
    // Failures on local or unrecognised URIs are swallowed here; the caller carries on.
    if (network == null)
      return;
    final String reason = reasonOf( aFailure );
    // Reuse the source IOException when caught raw; otherwise wrap the failure with the short reason.
    final IOException cause = (aFailure instanceof IOException ioe)
        ? ioe
        : (aFailure instanceof UncheckedIOException uioe)
          ? Objects.requireNonNullElse( uioe.getCause(), new IOException( reason, uioe ) )
          : new IOException( reason, aFailure );
    throw new UncheckedIOException(
        "Opening aborted: " + hostAndPort( network ) + " could not be read (" + reason + ").", cause );
  }

  /// The `host:port` attribution of a (network) URI.
  ///
  /// @param  aRemote a remote-capable URI (directly or as the nested carrier of a `jar:` URI).
  /// @return `host:port`; the scheme's default port when the URI spells none.
  static String hostAndPort( final URI aRemote ) {
    // Also accepts a `jar:` URI and re-extracts its carrier; a URI that is not remote is used as
    // given.
    final URI uri = Objects.requireNonNullElse( networkUri( aRemote ), aRemote );
    final String host = uri.getHost();
    if (host == null)  // Opaque or host-less URI - fall back to the authority text.
      return Objects.requireNonNullElse( uri.getAuthority(), uri.toString() );
    int port = uri.getPort();
    if (port < 0) {
      final String scheme = uri.getScheme();
      port = (scheme != null && asciiEqualsIgnoreCase( scheme, "https" )) ? HTTPS_DEFAULT_PORT : HTTP_DEFAULT_PORT;
    }
    return host + ":" + port;
  }

  /// The short reason behind a probe [Throwable] - a certificate error in the cause chain wins over any generic TLS
  /// message; otherwise the first SSL message, then fixed wordings for not-found and unknown-host failures.
  ///
  /// @param  aFailure the probe failure to inspect - the [UncheckedIOException] wrapper or the raw exception itself.
  /// @return a one-liner, or the failure's simple class name as last resort when it carries no message.
  static String reasonOf( final Throwable aFailure ) {
    CertificateException certificate = null;
    SSLException ssl = null;
    int depth = 0;
    // The depth cap of 32 stops looping on cyclic cause chains. The deepest certificate error with
    // a message is kept, but only the outermost SSL error with one.
    for (Throwable t = aFailure; t != null && depth < 32; t = t.getCause(), depth++)
      if (t instanceof CertificateException ce) {
        if (! isBlank( ce.getMessage() ))
          certificate = ce;
      } else if (ssl == null && t instanceof SSLException se && ! isBlank( se.getMessage() ))
        ssl = se;
    if (certificate != null)
      return String.valueOf( certificate.getMessage() );
    if (ssl != null)
      return String.valueOf( ssl.getMessage() );
    // Fixed wordings for not-found and unknown-host failures ...
    final Throwable failure = (aFailure instanceof UncheckedIOException uioe)
        ? Objects.requireNonNullElse( uioe.getCause(), aFailure )
        : aFailure;
    if (failure instanceof FileNotFoundException)
      return "not found";
    if (failure instanceof UnknownHostException)
      return "unknown host";
    // ... and anything else defers to its own message, or the simple class name when blank.
    final String message = failure.getMessage();
    // A blank message is replaced by the class name, so the reason is never empty.
    return isBlank( message ) ? failure.getClass().getSimpleName() : String.valueOf( message );
  }


  private static boolean isBlank( final @Nullable String aText ) {
    return aText == null || aText.isBlank();
  }

  /**
   * aLowerAscii must already be lowercase; only 'A'-'Z' in aText are folded, so other characters
   * must match exactly.
   */
  private static boolean asciiEqualsIgnoreCase( final String aText, final String aLowerAscii ) {
    if ( aText.length() != aLowerAscii.length() )
      return false;
    for ( int i = 0; i < aText.length(); i++ ) {
      char c = aText.charAt( i );
      if ( c >= 'A' && c <= 'Z' )
        c = Character.toLowerCase( c );
      if ( c != aLowerAscii.charAt( i ) )
        return false;
    }
    return true;
  }


}
