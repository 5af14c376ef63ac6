package net.ralsania.datatable.impl.formats;

import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.IFormatCatalogProvider;
import net.ralsania.datatable.formats.IFormatCatalogSupplier;
import net.ralsania.datatable.impl.io.AbstractGenericProvider;
import net.ralsania.datatable.io.IGenericSupplier;

/**
 * Abstract base class for {@link IFormatCatalogProvider} implementations. It pins the {@link IFormatCatalog} type variable
 * of {@link AbstractGenericProvider} and makes {@link #setName(String)} / {@link #setDescription(String)} final.
 */
public abstract class AbstractFormatCatalogProvider extends AbstractGenericProvider<IFormatCatalog> implements IFormatCatalogProvider {

  /**
   * Constructor for subclasses that do not have an {@link IFormatCatalogSupplier} at hand.
   */
  protected AbstractFormatCatalogProvider() {
    // Creates the provider without a supplier to configure it from.
    super();
  }

  /**
   * A new format-catalog provider, which configures the instance from its supplier.
   *
   * @param aSupplier The {@link IFormatCatalogSupplier} to configure the new instance.
   */
  protected AbstractFormatCatalogProvider(IFormatCatalogSupplier aSupplier) {
    // The supplier is passed as the raw IGenericSupplier type the superclass constructor takes.
    super((IGenericSupplier) aSupplier);
  }

  /**
   * Sets the name of this instance; final, so subclasses cannot change its behaviour.
   *
   * @param aName The name of this instance.
   */
  @Override
  protected final void setName(String aName) {
    // Only delegates. Being final, no subclass can change how the name is stored.
    super.setName(aName);
  }

  /**
   * Sets the description of this instance; final, for the same reason as {@link #setName(String)}.
   *
   * @param aDescription The description.
   */
  @Override
  protected final void setDescription(String aDescription) {
    // Delegates unchanged; final for the same reason as setName.
    super.setDescription(aDescription);
  }
}
