package net.ralsania.datatable.provider.databricks;

import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;

/**
 * A Databricks library: the URI names a Unity Catalog schema,
 * {@code databricks://<auth>/<catalog>/<schema>}
 *
 * @see #getRef()
 */
public class DatabricksLibrary extends AbstractDataTableLibrary {

	public static final String TYPE = "Databricks";

	/** The parsed Databricks URI. */
	private final DatabricksUri ref;

	public DatabricksLibrary(String aName, String aLabel, DatabricksUri aRef) {
		// The base class gets the URI as rendered by aRef.toUri(), not the URI the caller passed
		// to the provider.
		super(aName, aLabel, aRef.toUri(),
				DatabricksLibrarySupplier.FI_LIBRARY);
		ref = aRef;
	}

	public DatabricksUri getRef() {
		return ref;
	}

	public String getType() {
		return TYPE;
	}
}
