package net.ralsania.datatable.io;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/// Service factory of suppliers that hand out providers for URIs.
///
/// @param <S> the supplier type
/// @param <P> the provider type
/// @param <V> the type of value provided
public class GenericProviderFactory<S extends IGenericSupplier<P>, P extends IGenericProvider<V>, V>
    extends GenericServiceFactory<S, V> {

  private static final System.Logger LOGGER = System.getLogger( GenericProviderFactory.class.getName() );

  public GenericProviderFactory( Class<S> aSupplierClass ) {
    super( aSupplierClass );
  }

  /// Returns the file infos of all suppliers, in supplier order.
  public List<FileInfo> getFileInfos() {
    List<FileInfo> res = new ArrayList<>();
    for (S s : getSuppliers())
      for (FileInfo fi : s.getSupportedFileInfos())
        if (! res.contains( fi ))
          res.add( fi );
    return res;
  }

  /// Returns the provider of the first supplier that accepts the URI and hands one out.
  public Optional<P> getFirstProviderFor( URI aUri, @Nullable FileInfo aFileInfo ) {
    for (S s : getSuppliers())
      if (s.canProvideFor( aUri, aFileInfo )) {
        P p = s.getProvider( aUri, aFileInfo );
        if (p != null)
          return Optional.of( p );
      }
    return Optional.empty();
  }

  /// Provides the value for the URI from the first provider that gives a non-null one.
  ///
  /// @return the value, or null if no provider gave one and none failed
  /// @throws IOException the first failure when no provider gave a value (later ones suppressed)
  public @Nullable V provide( URI aUri, @Nullable FileInfo aFileInfo ) throws IOException {
    Throwable t = null;
    for (S s : getSuppliers()) {
      if (! s.canProvideFor( aUri, aFileInfo ))
        continue;
      P p = s.getProvider( aUri, aFileInfo );
      if (p == null)
        continue;
      try {
        V res = p.provide( aUri, aFileInfo );
        if (res != null)
          return res;
      } catch (Exception ex) {
        LOGGER.log( System.Logger.Level.DEBUG, ex.getMessage(), ex );
        if (t == null)
          t = ex;
        else
          t.addSuppressed( ex );
      }
    }
    if (t == null)
      return null;
    if (t instanceof IOException ioe)
      throw ioe;
    if (t instanceof RuntimeException re)
      throw re;
    throw new IOException( t );
  }
}
