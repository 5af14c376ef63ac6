// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.io.IOException;
import java.nio.file.Path;

/** A metadata store of another format version than this build reads. */
public class StoreFormatException extends IOException {

	private static final long serialVersionUID = 1L;

	private final transient Path store;
	private final int foundVersion;
	private final int knownVersion;

	public StoreFormatException(Path aStore, int aFoundVersion, int aKnownVersion) {
		super("The metadata store at " + aStore + " is format " + aFoundVersion + "; this build reads format " + aKnownVersion);
		store = aStore;
		foundVersion = aFoundVersion;
		knownVersion = aKnownVersion;
	}

	public int foundVersion() {
		return foundVersion;
	}

	public int knownVersion() {
		return knownVersion;
	}

	public boolean writtenByNewerBuild() {
		return foundVersion > knownVersion;
	}

	/** The problem in one sentence, without closing period. */
	public String describe() {
		return "The metadata store at " + store + " is format " + foundVersion + " and this build reads format " + knownVersion
				+ (writtenByNewerBuild() ? "; it was written by a newer build" : "");
	}
}
