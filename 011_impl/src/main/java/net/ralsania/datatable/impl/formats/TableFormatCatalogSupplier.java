/*
 * Supplies format catalog providers for the file types listed by the data table provider factory.
 * getProvider returns a new provider bound to this supplier when canProvideFor accepts the URI and
 * file info, and null otherwise.
 */
package net.ralsania.datatable.impl.formats;

import java.net.URI;

import net.ralsania.datatable.formats.IFormatCatalogProvider;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

public class TableFormatCatalogSupplier extends AbstractFormatCatalogSupplier
{

  public TableFormatCatalogSupplier()
  {
    super(DataTableProviderFactory.getFactory().getFileInfos());
  }

  @Override
  public @Nullable IFormatCatalogProvider getProvider(final URI aUri, final @Nullable FileInfo aFileInfo)
  {
    if (this.canProvideFor(aUri, aFileInfo))
      return new TableFormatCatalogProvider(this);
    else
      return null;
  }

}
