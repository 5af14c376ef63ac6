/*
 * Base class for suppliers of data table providers: it fixes the generic supplier's type to
 * IDataTableProvider and hands the supported file list to it.
 */
package net.ralsania.datatable.impl.provider;

import java.util.List;

import lombok.NonNull;

import net.ralsania.datatable.io.AbstractGenericSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.IProviderSupplier;

public abstract class AbstractProviderSupplier extends AbstractGenericSupplier<IDataTableProvider> implements IProviderSupplier {

  /**
   * Lombok adds a null check that throws NullPointerException for a null list.
   */
  protected AbstractProviderSupplier(@NonNull List<FileInfo> aSupportedFiles) {
    super(aSupportedFiles);
  }
}
