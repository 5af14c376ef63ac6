package net.ralsania.datatable.impl.formats;

import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.IFormatCatalogProvider;
import net.ralsania.datatable.formats.IFormatCatalogSupplier;
import net.ralsania.datatable.io.GenericProviderFactory;

import org.jspecify.annotations.Nullable;

/**
 * Service factory for {@link IFormatCatalogProvider} implementations; singleton.
 *
 * @see IFormatCatalog
 * @see IFormatCatalogSupplier
 * @see IFormatCatalogProvider
 */
public final class FormatCatalogProviderFactory extends GenericProviderFactory<IFormatCatalogSupplier, IFormatCatalogProvider, IFormatCatalog> {

  /**
   * The singleton instance - lazily initialized via double-checked locking on the {@code volatile} field.
   */
  private static volatile @Nullable FormatCatalogProviderFactory instance;

  /**
   * Returns the singleton instance of this factory.
   *
   * @return The singleton instance; never null
   */
  public static FormatCatalogProviderFactory getInstance() {
    // A single volatile read on the fast path once the instance exists.
    FormatCatalogProviderFactory res = instance;
    if (res == null) {
      synchronized (FormatCatalogProviderFactory.class) {
        // Re-read under the lock, because another thread may have created the instance meanwhile.
        res = instance;
        if (res == null) {
          // The volatile write publishes the fully constructed instance to threads taking the fast
          // path.
          res = instance = new FormatCatalogProviderFactory();
        }
      }
    }
    return res;
  }

  /**
   * Private default constructor.
   */
  private FormatCatalogProviderFactory() {
    super(IFormatCatalogSupplier.class);
  }

}
