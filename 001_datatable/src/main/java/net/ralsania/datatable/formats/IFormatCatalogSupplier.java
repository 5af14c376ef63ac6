package net.ralsania.datatable.formats;

import net.ralsania.datatable.io.IGenericSupplier;

/// Supplier of [IFormatCatalogProvider] implementations.
public interface IFormatCatalogSupplier extends IGenericSupplier<IFormatCatalogProvider> {

}
