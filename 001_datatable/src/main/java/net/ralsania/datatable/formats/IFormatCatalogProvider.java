package net.ralsania.datatable.formats;

import net.ralsania.datatable.io.IGenericProvider;

/**
 * Provider of {@link IFormatCatalog}s.
 */
public interface IFormatCatalogProvider extends IGenericProvider<IFormatCatalog> {}
