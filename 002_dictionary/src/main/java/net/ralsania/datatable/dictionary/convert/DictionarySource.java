package net.ralsania.datatable.dictionary.convert;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Where the raw distribution files come from, resolved onto a local directory
 * the converters then read through, and which artefacts the local files
 * correspond to.
 */
public interface DictionarySource extends AutoCloseable {

	/** A raw file under its upstream name, the URL it was acquired from, its digest. */
	record Artefact(String name, String url, String sha256) {
	}

	/** Makes the files available on a local directory. */
	Path resolve() throws IOException;

	/** A human-readable description of this source. */
	String provenance();

	/**
	 * The artefacts the resolved files correspond to. Empty for a source that
	 * records no provenance.
	 */
	default List<Artefact> artefacts() {
		return List.of();
	}

	/**
	 * Narrows AutoCloseable's throws Exception to IOException, so try-with-resources over a source
	 * only has to handle IOException.
	 */
	@Override
	void close() throws IOException;

}
