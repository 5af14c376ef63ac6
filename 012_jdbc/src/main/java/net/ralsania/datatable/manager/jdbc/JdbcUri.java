package net.ralsania.datatable.manager.jdbc;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Identity for a table hosted by a {@link JdbcDataTableManager}.
 *
 * <pre>jdbc-db://&lt;profile-id&gt;/&lt;schema&gt;                 (library)
 * jdbc-db://&lt;profile-id&gt;/&lt;schema&gt;/&lt;table&gt;        (member)</pre>
 *
 * The authority is <b>not</b> a host:port — it is a profile id.
 */
public record JdbcUri(
	/* profile-id */
	String profileId,
	/* schema name (the table library) */
	String schema,
	/* table name - null for library-level URIs */
	@Nullable String table) {

	/**
	 * The URI scheme handled by this manager.
	 */
	public static final String SCHEME = "jdbc-db";

	/**
	 * Creates a library handle for {@code <schema>} in the given profile.
	 *
	 * @param aProfileId profile id
	 * @param aSchema schema name
	 */
	public static JdbcUri library(final String aProfileId, final String aSchema) {
		return new JdbcUri(aProfileId, aSchema, null);
	}

	/**
	 * Creates a member handle for {@code <schema>/<table>} in the given profile.
	 *
	 * @param aProfileId profile id
	 * @param aSchema    schema name (the table-library name)
	 * @param aTable     table name (a library element)
	 */
	public static JdbcUri member(final String aProfileId, final String aSchema,
		final String aTable) {
		return new JdbcUri(aProfileId, aSchema, aTable);
	}

	/**
	 * Tells whether the given URI targets this manager.
	 */
	public static boolean isJdbcUri(final @Nullable URI aUri) {
		// Scheme matching ignores case, as URI schemes do. A null URI gives false instead of
		// throwing, so parse(null) fails with IllegalArgumentException.
		return aUri != null && SCHEME.equalsIgnoreCase(aUri.getScheme());
	}

	/**
	 * Parses {@code jdbc-db://<profile-id>/<schema>[/<table>]};
	 * the library form is detected by the absence of a table segment.
	 *
	 * @throws IllegalArgumentException if the URI is not a well-formed jdbc URI
	 */
	public static JdbcUri parse(final URI aUri) {
		if (!isJdbcUri(aUri)) {
			throw new IllegalArgumentException("Not a " + SCHEME + " URI: " + aUri);
		}
		/* raw components, so percent-escapes survive untouched until the segment is decoded once */
		String authority = aUri.getRawAuthority();
		String path = aUri.getRawPath();
		if (authority == null || path == null || !path.startsWith("/") || path.length() < 2) {
			throw new IllegalArgumentException(
				"Expected " + SCHEME + "://<profile-id>/<schema>[/<table>], got: " + aUri);
		}
		// The leading slash is dropped. Limit -1 keeps trailing empty segments, so "/s/" splits to
		// ["s", ""] and is refused below instead of being read as a library.
		String[] segments = path.substring(1).split("/", -1);
		// One segment is a library and two are a member; "/s/t/x" and an empty schema as in "//t"
		// are refused.
		if (segments.length > 2 || segments[0].isEmpty() || (segments.length == 2 && segments[1].isEmpty())) {
			throw new IllegalArgumentException(
				"Expected " + SCHEME + "://<profile-id>/<schema>[/<table>], got: " + aUri);
		}
		String schema = decode(segments[0]);
		String table = (segments.length == 2) ? decode(segments[1]) : null;
		// The raw authority becomes the profile id unchanged; the constructor rejects anything
		// outside its character set, such as user info or a port.
		return new JdbcUri(authority, schema, table);
	}

	/**
	 * Parses a textual jdbc URI.
	 *
	 * @throws IllegalArgumentException if the string is not a well-formed jdbc URI
	 */
	public static JdbcUri parse(final String aUri) {
		try {
			return parse(new URI(aUri));
		} catch (java.net.URISyntaxException e) {
			// Wrapped so that both parse overloads throw only IllegalArgumentException.
			throw new IllegalArgumentException("Not a valid URI: " + aUri, e);
		}
	}

	/**
	 * Creates a new jdbc uri.
	 *
	 * @throws IllegalArgumentException if the profile-id is blank or contains unsafe characters,
	 *                                  or the schema or the table is empty
	 */
	public JdbcUri {
		Objects.requireNonNull(profileId, "profileId");
		Objects.requireNonNull(schema, "schema");
		// Checked here so every instance, parsed or built directly, can be printed by toString
		// without escaping the profile id.
		if (profileId.isBlank() || !isAuthoritySafe(profileId)) {
			throw new IllegalArgumentException("Invalid profile id: " + profileId);
		}
		if (schema.isEmpty()) {
			throw new IllegalArgumentException("The schema must not be empty.");
		}
		if (table != null && table.isEmpty()) {
			throw new IllegalArgumentException("The table must not be empty.");
		}
	}

	/**
	 * Tells whether this URI designates a table (a member of its schema).
	 */
	public boolean isMember() {
		return table != null;
	}

	/**
	 * Drops the table part of this URI.
	 *
	 * @return the corresponding library uri
	 */
	public JdbcUri toLibrary() {
		return library(profileId, schema);
	}

	/**
	 * The {@link URI} representation.
	 */
	public URI toUri() {
		return URI.create(toString());
	}

	@Override
	public String toString() {
		// Schema and table are escaped, so "a b/c" becomes "a%20b%2Fc" and parse gives back the
		// original name.
		var sb = new StringBuilder(SCHEME).append("://").append(profileId).append('/').append(encode(schema));
		if (table != null) {
			sb.append('/').append(encode(table));
		}
		return sb.toString();
	}

	/**
	 * The profile-id is placed in the URI authority unescaped; keep it to unreserved characters.
	 * Deliberately <b>stricter</b> than RFC 3986 {@code unreserved}: {@code ~} is excluded.
	 */
	private static boolean isAuthoritySafe(final String aId) {
		for (var i = 0; i < aId.length(); i++) {
			var c = aId.charAt(i);
			// '~' passes isUnreserved but is refused here.
			if (!isUnreserved(c) || c == '~') {
				return false;
			}
		}
		return true;
	}

	/**
	 * RFC 3986 {@code unreserved} characters; everything else is percent-encoded in path segments.
	 */
	private static boolean isUnreserved(final int aChar) {
		return (aChar >= 'a' && aChar <= 'z') || (aChar >= 'A' && aChar <= 'Z')
			|| (aChar >= '0' && aChar <= '9') || aChar == '-' || aChar == '_'
			|| aChar == '.' || aChar == '~';
	}

	/**
	 * Percent-encodes a path segment so that '/' (and reserved characters) survive URI parsing.
	 */
	static String encode(final String aSegment) {
		var sb = new StringBuilder();
		// Works on UTF-8 bytes, not chars, so every byte of 0x80 or above is escaped: "é" becomes
		// "%C3%A9".
		for (var b : aSegment.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (isUnreserved(c)) {
				sb.append((char) c);
			} else {
				sb.append('%').append(String.format(Locale.ROOT, "%02X", c));
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes a percent-encoded path segment (UTF-8) <b>exactly once</b>, so {@code %25} decodes to
	 * {@code %}; a truncated or malformed escape is rejected.
	 */
	static String decode(final String aSegment) {
		var out = new java.io.ByteArrayOutputStream(aSegment.length());
		for (var i = 0; i < aSegment.length(); ) {
			var c = aSegment.charAt(i);
			if (c == '%') {
				// An escape needs two characters after the percent sign, so "a%4" fails here.
				// Non-hex digits fail in parseInt with NumberFormatException, which is an
				// IllegalArgumentException.
				if (i + 2 >= aSegment.length()) {
					throw new IllegalArgumentException("Bad percent escape in: " + aSegment);
				}
				out.write(Integer.parseInt(aSegment.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				int end = aSegment.indexOf('%', i);
				if (end < 0) {
					end = aSegment.length();
				}
				// Unescaped runs may hold non-ASCII characters from the raw path; they are added
				// as UTF-8 bytes so they join correctly with decoded escapes.
				var bytes = aSegment.substring(i, end).getBytes(StandardCharsets.UTF_8);
				out.write(bytes, 0, bytes.length);
				i = end;
			}
		}
		// Byte sequences that are not valid UTF-8 are replaced, not rejected.
		return out.toString(StandardCharsets.UTF_8);
	}
}
