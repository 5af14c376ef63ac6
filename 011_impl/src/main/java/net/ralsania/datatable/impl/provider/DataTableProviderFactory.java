package net.ralsania.datatable.impl.provider;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.GenericProviderFactory;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.IProviderSupplier;

/**
 * Service factory of the {@link IProviderSupplier}s ({@code META-INF/services}) that provide data tables; singleton.
 */
public final class DataTableProviderFactory
        extends GenericProviderFactory<IProviderSupplier, IDataTableProvider, IDataTable> {

    /** Holder idiom: the factory is created on first use. */
    private static final class Holder {
        static final DataTableProviderFactory INSTANCE = new DataTableProviderFactory();
    }

    /** @return the singleton instance */
    public static DataTableProviderFactory getFactory() {
        return Holder.INSTANCE;
    }

    private DataTableProviderFactory() {
        super(IProviderSupplier.class);
    }
}
