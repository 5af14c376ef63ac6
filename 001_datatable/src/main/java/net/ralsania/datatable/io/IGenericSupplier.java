package net.ralsania.datatable.io;

import java.net.URI;
import java.util.List;

import org.jspecify.annotations.Nullable;

/// Supplies providers of type [P]; found through java.util.ServiceLoader by a [GenericProviderFactory].
///
/// @param <P> the type of provider supplied
public interface IGenericSupplier<P extends IGenericProvider<?>> {

  /// Returns the [FileInfo] instances the supplied providers handle.
  List<FileInfo> getSupportedFileInfos();

  /// Whether a provider for the URI can be supplied; a given file info decides, else the URI.
  boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo);

  /// Returns a provider for the URI, or null if none can be supplied.
  @Nullable
  P getProvider(URI aUri, @Nullable FileInfo aFileInfo);
}
