package net.ralsania.datatable.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.jspecify.annotations.Nullable;

/// Finds the suppliers of a service through java.util.ServiceLoader (`META-INF/services/<interface>`).
///
/// The suppliers are loaded once, on first use, in the order the services files list them; that
/// order is the priority when several suppliers can serve. A supplier that fails to load is
/// logged and left out.
///
/// @param <S> the supplier (service) type
/// @param <V> the type of value the suppliers finally serve
public class GenericServiceFactory<S, V> {

  private static final System.Logger LOGGER = System.getLogger( GenericServiceFactory.class.getName() );

  private final Class<S> serviceClass;

  private volatile @Nullable List<S> suppliers;

  public GenericServiceFactory( Class<S> aServiceClass ) {
    serviceClass = aServiceClass;
  }

  /// Returns the suppliers in priority order.
  public List<S> getSuppliers() {
    List<S> res = suppliers;
    if (res == null) {
      synchronized (this) {
        res = suppliers;
        if (res == null)
          res = suppliers = load();
      }
    }
    return res;
  }

  private List<S> load() {
    // The class loader of the service interface first, then the thread context class loader,
    // which can see suppliers the interface's own loader cannot.
    List<S> res = load( ServiceLoader.load( serviceClass, serviceClass.getClassLoader() ) );
    if (res.isEmpty())
      res = load( ServiceLoader.load( serviceClass ) );
    return Collections.unmodifiableList( res );
  }

  private List<S> load( ServiceLoader<S> aLoader ) {
    List<S> res = new ArrayList<>();
    var it = aLoader.iterator();
    while (true) {
      try {
        if (! it.hasNext())
          return res;
        res.add( it.next() );
      } catch (ServiceConfigurationError ex) {
        LOGGER.log( System.Logger.Level.WARNING, "Supplier of " + serviceClass.getName() + " not loaded", ex ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }
}
