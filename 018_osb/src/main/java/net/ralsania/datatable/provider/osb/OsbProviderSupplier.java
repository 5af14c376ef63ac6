/*
 * Supplies the OSB data table provider for the table file info that OsbLibraryProvider attaches to
 * each member. A request is accepted only when its file info equals FI_OSB here and its scheme is
 * http or https per CDT.containsIgnoreCase; each accepted call gets a new OsbDataTableProvider, a
 * rejected one null.
 */
package net.ralsania.datatable.provider.osb;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the provider for the OSB (Open Study Builder) API.
 */
public class OsbProviderSupplier extends AbstractProviderSupplier {
	/**
	 * This ID differs from the library file info's, keeping table and library file infos apart.
	 */
	private static final String ID_FI_OSB = "1e4f7238-b746-4b70-a72a-76700d96c017";
	public static final FileInfo FI_OSB =
			FileInfo.createFor("", "Open Study Builder Table", ID_FI_OSB);
	public static final List<FileInfo> FIS =
			Collections.unmodifiableList(Arrays.asList(FI_OSB));

	/**
	 * Constructs this object.
	 */
	public OsbProviderSupplier() {
		super(FIS);
	}

	@Override
	public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
		return Objects.equals(aFileInfo, FI_OSB)
				&& CDT.containsIgnoreCase(aUri.getScheme(), "http", "https");
	}

	@Override
	public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		if (canProvideFor(aUri, aFileInfo)) {
			return new OsbDataTableProvider();
		}
		return null;
	}
}
