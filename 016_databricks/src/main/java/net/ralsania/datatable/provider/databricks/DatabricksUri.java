package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

import org.jspecify.annotations.Nullable;

/**
 * The two URI shapes (both with host [+ port], credentials-free): a library URI
 * {@code databricks://<workspace>/<catalog>/<schema>} and a member URI
 * {@code databricks://<workspace>/<catalog>/<schema>/<table>}.
 *
 * <p>
 * Options are query parameters: <code>version</code>, <code>limit</code>, <code>cols</code> (comma
 * separated column names). Only <b>member</b> URIs carry options.
 * </p>
 *
 * @param authority the workspace host [+ port], lower-case - the session key
 * @param catalog the catalog name
 * @param schema the schema name
 * @param table the table name - <code>null</code> for a library URI
 * @param version the pinned Delta version - <code>null</code> = none (only for members)
 * @param limit the row limit - <code>null</code> = all rows (only for members)
 * @param columns the selected columns - empty = all columns (only for members)
 */
public record DatabricksUri(
	String authority,
	String catalog,
	String schema,
	@Nullable String table,
	@Nullable Long version,
	@Nullable Long limit,
	List<String> columns
) {

	/** The URI scheme. */
	public static final String SCHEME = "databricks";

	public DatabricksUri {
		Objects.requireNonNull(authority, "authority");
		// Lower-cased here so that authority() equals DatabricksSession.authorityOf of the same
		// URI, the registry key.
		authority = authority.toLowerCase(Locale.ROOT);
		requireName(catalog, "catalog");
		requireName(schema, "schema");
		if (table != null) {
			requireName(table, "table");
		}
		// Version 0 is valid; a limit must be at least 1.
		if (version != null && version < 0) {
			throw new IllegalArgumentException("version must be >= 0: " + version);
		}
		if (limit != null && limit < 1) {
			throw new IllegalArgumentException("limit must be >= 1: " + limit);
		}
		// List.copyOf makes the list immutable and throws on a null list or null elements.
		columns = List.copyOf(columns);
		for (var c : columns) {
			requireName(c, "column");
		}
		// Options only make sense for a table, so a library URI with any of them is invalid.
		if (table == null && (version != null || limit != null || !columns.isEmpty())) {
			throw new IllegalArgumentException("A library URI carries no table options.");
		}
	}

	/** A library URI: {@code databricks://<workspace>/<catalog>/<schema>}. */
	public static DatabricksUri library(
		String aAuthority,
		String aCatalog,
		String aSchema
	) {
		return new DatabricksUri(aAuthority, aCatalog, aSchema, null, null, null, List.of());
	}

	/** The member URI with all options. */
	public static DatabricksUri member(
		String aAuthority,
		String aCatalog,
		String aSchema,
		String aTable,
		@Nullable Long aVersion,
		@Nullable Long aLimit,
		List<String> aColumns
	) {
		return new DatabricksUri(aAuthority, aCatalog, aSchema, aTable, aVersion, aLimit, aColumns);
	}

	/** <code>true</code> if this URI names a table, i.e. is a member URI. */
	public boolean isMember() {
		return table != null;
	}

	/** The three-part name, {@code catalog.schema[.table]}. */
	public String fullName() {
		return catalog + "." + schema + (table == null ? "" : "." + table);
	}

	/** A copy carrying another version. */
	public DatabricksUri withVersion(
		@Nullable Long aVersion
	) {
		return new DatabricksUri(authority, catalog, schema, table, aVersion, limit, columns);
	}

	/** A copy carrying another limit (<code>null</code> = all rows). */
	public DatabricksUri withLimit(
		@Nullable Long aLimit
	) {
		return new DatabricksUri(authority, catalog, schema, table, version, aLimit, columns);
	}

	/** A copy carrying other column selections (empty = all). */
	public DatabricksUri withColumns(
		List<String> aColumns
	) {
		return new DatabricksUri(authority, catalog, schema, table, version, limit, aColumns);
	}

	/** The library URI of this URI, {@code databricks://<workspace>/<catalog>/<schema>}. */
	public DatabricksUri libraryUri() {
		return library(authority, catalog, schema);
	}

	/** The canonical URI form (authority lower-case, segments encoded, options in fixed order). */
	public URI toUri() {
		var path = new StringBuilder();
		path.append('/').append(encode(catalog)).append('/').append(encode(schema));
		if (table != null) {
			path.append('/').append(encode(table));
		}
		var q = new StringJoiner("&");
		if (version != null) {
			q.add("version=" + version);
		}
		if (limit != null) {
			q.add("limit=" + limit);
		}
		if (!columns.isEmpty()) {
			q.add("cols=" + String.join(",", columns.stream().map(DatabricksUri::encode).toList()));
		}
		var s = SCHEME + "://" + authority + path + (q.length() == 0 ? "" : "?" + q);
		return URI.create(s);
	}

	@Override
	public String toString() {
		return toUri().toString();
	}

	/** <code>true</code> if the URI has the databricks scheme. */
	public static boolean isDatabricks(
		@Nullable URI aUri
	) {
		return aUri != null && SCHEME.equalsIgnoreCase(aUri.getScheme());
	}

	/** Parses a member or a library URI - the inverse of {@link #toUri()}. */
	public static DatabricksUri parse(
		URI aUri
	) {
		if (!isDatabricks(aUri)) {
			throw new IllegalArgumentException("Not a " + SCHEME + ":// URI: " + aUri);
		}
		// A fragment is rejected rather than dropped, so parse(toUri()) round-trips exactly.
		if (aUri.getRawFragment() != null) {
			throw new IllegalArgumentException("A " + SCHEME + ":// URI has no fragment: " + aUri);
		}
		var auth = aUri.getRawAuthority();
		if (auth == null || auth.isBlank()) {
			throw new IllegalArgumentException("No workspace host in " + aUri);
		}
		var rawPath = aUri.getRawPath() == null ? "" : aUri.getRawPath();
		List<String> segs = new ArrayList<>();
		// The -1 split limit keeps empty pieces, and they are then skipped: "/c//s/" parses like
		// "/c/s".
		for (var s : rawPath.split("/", -1)) {
			if (!s.isEmpty()) {
				// Each segment is decoded after splitting, so an encoded slash (%2F) stays inside
				// the name.
				segs.add(decode(s));
			}
		}
		if (segs.size() != 2 && segs.size() != 3) {
			throw new IllegalArgumentException("Expected /<catalog>/<schema>[/<table>] in " + aUri);
		}
		Long version = null;
		Long limit = null;
		List<String> cols = List.of();
		var rawQuery = aUri.getRawQuery();
		if (rawQuery != null && !rawQuery.isEmpty()) {
			// Empty pairs are skipped, and a repeated key keeps its last value. Keys are matched
			// raw and case-sensitively; a key without '=' gets "" as its value.
			for (var pair : rawQuery.split("&", -1)) {
				if (pair.isEmpty()) {
					continue;
				}
				var eq = pair.indexOf('=');
				var k = eq < 0 ? pair : pair.substring(0, eq);
				var v = eq < 0 ? "" : pair.substring(eq + 1);
				switch (k) {
					case "version" -> version = parseLong(v, k, aUri);
					case "limit" -> limit = parseLong(v, k, aUri);
					// cols is split on raw commas before decoding, so a comma inside a column name
					// must arrive as %2C, which encode() produces.
					case "cols" -> cols = v.isEmpty() ? List.of() : Arrays.stream(v.split(",",
						-1)).map(DatabricksUri::decode).toList();
					default -> throw new IllegalArgumentException("Unknown option '" + k + "' in " + aUri);
				}
			}
		}
		// A negative version or a limit below 1 fails in the constructor with
		// IllegalArgumentException; parseMember turns that into an IOException.
		return new DatabricksUri(auth, segs.get(0), segs.get(1), segs.size() == 3 ? segs.get(2) : null,
			version, limit, cols);
	}

	private static Long parseLong(
		String aValue,
		String aKey,
		URI aUri
	) {
		try {
			return Long.parseLong(aValue);
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Option " + aKey + " is not a number in " + aUri, nfe);
		}
	}

	private static void requireName(
		@Nullable String aName,
		String aWhat
	) {
		if (aName == null || aName.isBlank()) {
			throw new IllegalArgumentException("The " + aWhat + " name must not be blank.");
		}
	}

	static String encode(
		String aText
	) {
		// URLEncoder writes a space as '+', which here becomes %20, e.g. "my table" becomes
		// "my%20table". A literal '+' is already %2B, so the replace cannot hit it.
		return URLEncoder.encode(aText, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String decode(
		String aText
	) {
		// A literal '+' is protected as %2B so that URLDecoder keeps it instead of turning it into
		// a space, e.g. "a+b" stays "a+b".
		return URLDecoder.decode(aText.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
