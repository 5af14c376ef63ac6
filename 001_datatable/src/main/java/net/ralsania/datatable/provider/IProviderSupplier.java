package net.ralsania.datatable.provider;

import net.ralsania.datatable.io.IGenericSupplier;

/**
 * Supplies {@link IDataTableProvider}s ready to use; found through java.util.ServiceLoader.
 */
public interface IProviderSupplier extends IGenericSupplier<IDataTableProvider>
{
	// empty
}
