package net.ralsania.datatable.io;

import java.net.URI;
import java.util.List;

import lombok.NonNull;

import org.jspecify.annotations.Nullable;

/// Base of suppliers with a fixed list of supported file infos.
///
/// @param <P> the type of provider supplied
public abstract class AbstractGenericSupplier<P extends IGenericProvider<?>> implements IGenericSupplier<P> {

  private final List<FileInfo> supportedFileInfos;

  protected AbstractGenericSupplier( @NonNull List<FileInfo> aSupportedFileInfos ) {
    supportedFileInfos = List.copyOf( aSupportedFileInfos );
  }

  @Override
  public List<FileInfo> getSupportedFileInfos() {
    return supportedFileInfos;
  }

  /// A given file info must be one of the supported ones; without one, the extension of the URI's
  /// path must be that of a supported file info.
  @Override
  public boolean canProvideFor( URI aUri, @Nullable FileInfo aFileInfo ) {
    if (aFileInfo != null)
      return supportedFileInfos.contains( aFileInfo );
    return FileInfo.findByFileName( aUri.getPath(), supportedFileInfos ) != null;
  }
}
