// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.util.List;

/** A CT package: its codelists. */
public record StoredCtPackage(List<StoredCodelist> codelists) {

	public StoredCtPackage {
		codelists = codelists == null ? List.of() : List.copyOf(codelists);
	}
}
