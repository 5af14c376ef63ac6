package net.ralsania.datatable.index;

import java.util.ServiceLoader;

import net.ralsania.datatable.IDataTable;

/// Creates [IDataTableIndex]es, which group the rows of a table into blocks of equal values in the
/// index columns.
///
/// The implementation is found through java.util.ServiceLoader: a subclass registered in
/// `META-INF/services/net.ralsania.datatable.index.DataTableIndexFactory`; the first one wins.
public abstract class DataTableIndexFactory {

  /// Holder idiom: the implementation is looked up once, on first use.
  private static final class Holder {
    static final ServiceLoader.Provider<DataTableIndexFactory> PROVIDER = find();

    private static ServiceLoader.Provider<DataTableIndexFactory> find() {
      // The class loader of this class first, then the thread context class loader.
      return ServiceLoader.load( DataTableIndexFactory.class, DataTableIndexFactory.class.getClassLoader() ).stream()
          .findFirst()
          .or( () -> ServiceLoader.load( DataTableIndexFactory.class ).stream().findFirst() )
          .orElse( null );
    }
  }

  /// Returns a new instance of the registered implementation.
  ///
  /// @throws IllegalStateException when no implementation is registered
  public static DataTableIndexFactory createInstance() {
    ServiceLoader.Provider<DataTableIndexFactory> provider = Holder.PROVIDER;
    if ( provider == null ) {
      throw new IllegalStateException( "No " + DataTableIndexFactory.class.getName() + " registered" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return provider.get();
  }

  /// Indexes the table by the given columns.
  ///
  /// @param aTable        the table to index
  /// @param aKeepRowOrder `true`: blocks in the order of their first rows; `false`: blocks sorted
  ///                      ascending by their values in the index columns
  /// @param aColumnNames  the index columns
  /// @return the index; each block is a view of the rows sharing one combination of values
  public abstract IDataTableIndex createIndex( IDataTable aTable, boolean aKeepRowOrder, String... aColumnNames );
}
