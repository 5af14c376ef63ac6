package net.ralsania.datatable.io;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.jspecify.annotations.Nullable;

/// Generic provider interface for IO operations.
///
/// Providers can supply instances of type [V] from external sources
/// identified by URIs.
///
/// @param <V> the type of object this provider creates
public interface IGenericProvider<V> {
  
  /// Returns the unique identifier of this provider.
  String getName();
  
  /// Returns a human-readable description of this provider.
  String getDescription();
  
  /// Returns the [FileInfo] instances this provider handles.
  List<FileInfo> getSupportedFileInfos();
  
  /// Provides an instance for the given URI.
  ///
  /// @param aUri      source location
  /// @param aFileInfo file info (table metadata); may be null
  /// @return created instance, or null if cannot provide
  @Nullable
  V provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;
  
  /// Convenience method for providing without file info.
  @Nullable
  default V provide(URI aUri) throws IOException {
    // Implementations must handle a null file info here; a null result still means the URI cannot
    // be provided.
    return provide(aUri, null);
  }
}
