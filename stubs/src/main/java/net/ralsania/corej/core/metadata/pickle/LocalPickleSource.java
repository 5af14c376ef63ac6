// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.pickle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Optional;

/** Pickles in a local directory. */
public final class LocalPickleSource implements PickleSource {

	private final Path dir;

	public LocalPickleSource(Path aDir) {
		dir = aDir;
	}

	@Override
	public Path resolve() throws IOException {
		if (!Files.isDirectory(dir)) {
			throw new NoSuchFileException(dir.toString(), null, "not a directory of metadata pickles");
		}
		return dir;
	}

	@Override
	public Optional<String> provenance() {
		return Optional.of(dir.toAbsolutePath().toUri().toString());
	}

	@Override
	public void close() {
		// the directory is the user's
	}
}
