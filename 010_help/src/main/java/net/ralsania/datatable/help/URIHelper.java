package net.ralsania.datatable.help;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.jspecify.annotations.Nullable;

/// Helpers for the URIs that name tables and libraries.
public final class URIHelper {
	private URIHelper() {
	}

	/// Opens the resource behind the URI: a file, an http(s) address or a `jar:` entry.
	public static InputStream openStream(URI aUri) throws IOException {
		File f = asFile(aUri);
		if (f != null) {
			return new java.io.FileInputStream(f);
		}
		return aUri.toURL().openStream();
	}

	/// @return the last path segment, or `null` when the URI has none.
	public static @Nullable String getFileName(URI aUri) {
		String path = "jar".equalsIgnoreCase(aUri.getScheme()) ? aUri.getSchemeSpecificPart() : aUri.getPath();
		if (path == null || path.isEmpty() || path.endsWith("/")) {
			return null;
		}
		return CDT.getAfterLast(path, '/');
	}

	/// @return the local file of a `file:` URI, else `null`.
	public static @Nullable File asFile(URI aUri) {
		if (!"file".equalsIgnoreCase(aUri.getScheme())) {
			return null;
		}
		return new File(aUri.getPath());
	}

	/// @return the URI with its fragment replaced.
	public static URI replaceFragment(URI aUri, @Nullable String aFragment) {
		try {
			return new URI(aUri.getScheme(), aUri.getSchemeSpecificPart(), aFragment);
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
