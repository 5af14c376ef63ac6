package net.ralsania.datatable.library;

import net.ralsania.datatable.io.IGenericSupplier;

/**
 * ILibrarySupplier supplies {@link ILibraryProvider}s ready to use.
 */
public interface ILibrarySupplier extends IGenericSupplier<ILibraryProvider>
{
	// empty
}
