package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;

/** Converts one raw source format into the store JSON for a dictionary family. */
public interface DictionaryConverter {

	/** The dictionary type key the output is filed under, for example {@code SNOMED}. */
	String type();

	/** The version the raw files in the directory declare. */
	String versionOf(Path aRawDir) throws IOException;

	/** Converts the source directory into the store JSON. */
	ObjectNode convert(Path aRawDir) throws IOException;

}
