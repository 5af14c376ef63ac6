// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed define.xml documents by URI, shared. A local file is parsed again when its modification time or size
 * changed; the least recently used of more than {@value #MAX} documents is dropped.
 */
public final class DefineCache {

	private static final int MAX = 16;
	private static final DefineCache SHARED = new DefineCache();

	private final Map<URI, Loaded> cache = new LinkedHashMap<>(MAX, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<URI, Loaded> aEldest) {
			return size() > MAX;
		}
	};

	private record Loaded(List<Long> stamp, DefineSupport define) {
	}

	public static DefineCache sharedInstance() {
		return SHARED;
	}

	/** @return the parsed define.xml at the URI, read now or earlier */
	public DefineSupport getOrLoad(URI aUri) throws IOException {
		List<Long> stamp = List.of();
		if ("file".equalsIgnoreCase(aUri.getScheme())) {
			Path p = Path.of(aUri);
			stamp = List.of(Files.getLastModifiedTime(p).toMillis(), Files.size(p));
		}
		synchronized (cache) {
			Loaded e = cache.get(aUri);
			if (e != null && e.stamp().equals(stamp)) {
				return e.define();
			}
		}
		DefineSupport define;
		try (InputStream in = aUri.toURL().openStream()) {
			define = new DefineSupport(DefineXmlReader.read(in));
		}
		synchronized (cache) {
			cache.put(aUri, new Loaded(stamp, define));
		}
		return define;
	}
}
