/*
 * Copies the parts of a URI, lets path, query and fragment be replaced, and builds a new URI from
 * them.
 */
package net.ralsania.datatable.help;

import java.net.URI;
import java.net.URISyntaxException;

import org.jspecify.annotations.Nullable;

/// Builds a URI from another one by replacing its parts.
public class URIBuilder {
	private final String scheme;
	private final @Nullable String authority;
	private final @Nullable String schemeSpecificPart;
	private @Nullable String path;
	private @Nullable String query;
	private @Nullable String fragment;

	public URIBuilder(URI aUri) {
		this.scheme = aUri.getScheme();
		this.authority = aUri.getAuthority();
		// Kept only for opaque URIs, such as `mailto:`, which have no authority or path.
		this.schemeSpecificPart = aUri.isOpaque() ? aUri.getSchemeSpecificPart() : null;
		this.path = aUri.getPath();
		this.query = aUri.getQuery();
		this.fragment = aUri.getFragment();
	}

	public URIBuilder path(@Nullable String aPath) {
		this.path = aPath;
		return this;
	}

	public URIBuilder query(@Nullable String aQuery) {
		this.query = aQuery;
		return this;
	}

	public URIBuilder fragment(@Nullable String aFragment) {
		this.fragment = aFragment;
		return this;
	}

	/// @return the URI; a malformed one gives an unchecked IllegalArgumentException.
	public URI buildSilent() {
		try {
			if (schemeSpecificPart != null) {
				// For an opaque URI only the fragment set here takes effect; any replaced path or
				// query is not used.
				return new URI(scheme, schemeSpecificPart, fragment);
			}
			return new URI(scheme, authority, path, query, fragment);
		} catch (URISyntaxException ex) {
			// Wrapped as unchecked so that callers need no try block.
			throw new IllegalArgumentException(ex);
		}
	}
}
