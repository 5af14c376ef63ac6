package net.ralsania.datatable.dictionary.convert;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Raw files already extracted by hand into a local directory. */
public final class LocalDictionarySource implements DictionarySource {

	private final Path dir;

	public LocalDictionarySource(Path aDir) {
		dir = aDir;
	}

	@Override
	public Path resolve() throws IOException {
		if (!Files.isDirectory(dir)) {
			throw new IOException("Not a directory: " + dir);
		}
		return dir;
	}

	@Override
	public String provenance() {
		return dir.toAbsolutePath().toString();
	}

	/*
	 * The entries of RawDictionaryFiles' digest manifest that lie below this
	 * directory, named by their path relative to it and sorted by that name.
	 */
	@Override
	public List<DictionarySource.Artefact> artefacts() {
		var root = dir.toAbsolutePath().normalize();
		Map<Path, String> digests;
		try {
			digests = RawDictionaryFiles.readDigests();
		} catch (IOException e) {
			// artefacts() declares no checked exception, so a failure reading the digest manifest
			// is rethrown unchecked with the same message.
			throw new UncheckedIOException(e.getMessage(), e);
		}
		// The TreeMap gives the returned list its order by relative name; a later entry with the
		// same name replaces an earlier one.
		var byName = new TreeMap<String, DictionarySource.Artefact>();
		for (var e : digests.entrySet()) {
			var file = e.getKey();
			// Path.startsWith compares whole name elements, so /a/bc is not taken as lying below
			// /a/b. The root itself is excluded so no artefact has an empty name.
			if (file.startsWith(root) && !file.equals(root)) {
				// Forward slashes whatever the platform separator.
				var name = root.relativize(file).toString().replace('\\', '/');
				byName.put(name, new DictionarySource.Artefact(name, file.toUri().toString(), e.getValue()));
			}
		}
		return List.copyOf(byName.values());
	}

	/**
	 * resolve() opens nothing, so there is nothing to release.
	 */
	@Override
	public void close() {
	}

}
