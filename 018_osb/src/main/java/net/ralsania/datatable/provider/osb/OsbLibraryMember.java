package net.ralsania.datatable.provider.osb;

import java.net.URI;

import lombok.Builder;

import net.ralsania.datatable.impl.library.AbstractLibraryMember;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * An endpoint of an OSB server ({@link OsbMember}) as a member of an {@link OsbLibrary}; its URI is the endpoint's
 * URI on that server.
 */
public class OsbLibraryMember extends AbstractLibraryMember {

	@Builder
	private OsbLibraryMember(OsbLibrary library, String name, @Nullable String label, URI uri,
			@Nullable FileInfo fileInfo) {
		super(library, name, label, uri, fileInfo);
	}
}
