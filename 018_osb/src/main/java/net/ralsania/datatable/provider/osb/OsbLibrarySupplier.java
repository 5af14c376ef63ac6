/*
 * Supplies the OSB library provider: a request is accepted only when its file info equals FI_OSB
 * and its URI scheme is http or https as checked by CDT.containsIgnoreCase. Each accepted
 * getProvider call returns a new OsbLibraryProvider, and a rejected one returns null.
 */
package net.ralsania.datatable.provider.osb;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the library provider for the OSB (Open Study Builder) API.
 */
public class OsbLibrarySupplier extends AbstractLibrarySupplier {
	/**
	 * This ID differs from the one in OsbProviderSupplier, so the library and table file infos
	 * carry separate IDs.
	 */
	private static final String ID_FI_OSB = "5db64680-7871-4bdc-afe6-0622dab359d3";
	public static final FileInfo FI_OSB =
			FileInfo.createFor("", "Open Study Builder API", ID_FI_OSB);
	public static final List<FileInfo> FIS =
			Collections.unmodifiableList(Arrays.asList(FI_OSB));

	/**
	 * Constructs this object.
	 */
	public OsbLibrarySupplier() {
		super(FIS);
	}

	@Override
	public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
		// Objects.equals lets a null file info simply fail the check instead of throwing.
		return Objects.equals(aFileInfo, FI_OSB) 
				&& CDT.containsIgnoreCase(aUri.getScheme(), "http", "https");
	}

	@Override
	public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		if (canProvideFor(aUri, aFileInfo)) {
			return new OsbLibraryProvider();
		}
		return null;
	}
}
