// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.pickle;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/** Where the CDISC engine's metadata pickles come from: a directory holding the {@code *.pkl} files. */
public interface PickleSource extends AutoCloseable {

	/** The directory holding the pickles. */
	Path resolve() throws IOException;

	/** Where the pickles came from, for the store's manifest. */
	Optional<String> provenance();

	@Override
	void close() throws IOException;
}
