/*
 * Binds the generic supplier base to IFormatCatalogProvider, so format catalog suppliers only need
 * to name the file formats they support.
 */
package net.ralsania.datatable.impl.formats;

import java.util.List;

import net.ralsania.datatable.formats.IFormatCatalogProvider;
import net.ralsania.datatable.formats.IFormatCatalogSupplier;
import net.ralsania.datatable.io.AbstractGenericSupplier;
import net.ralsania.datatable.io.FileInfo;

/**
 * Common base for {@link IFormatCatalogSupplier} implementations covering
 * the supplier-creation lifecycle.
 */
public abstract class AbstractFormatCatalogSupplier extends AbstractGenericSupplier<IFormatCatalogProvider>
    implements IFormatCatalogSupplier
{
    /**
     * A subclass passes its list of supported file formats, and the constructor hands that list
     * straight to the generic supplier base.
     */
    protected AbstractFormatCatalogSupplier(List<FileInfo> aSupportedFiles)
    {
        super(aSupportedFiles);
    }
}
