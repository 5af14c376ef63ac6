package net.ralsania.datatable.metadatacache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Resolution of the unified CDISC metadata store (a single zip). {@code CDISC_METADATA_STORE} /
 * {@code -Dcdisc.metadata.store} configure the store of a run; otherwise the local
 * {@code ~/.ralsaniaDataBrowser/metadata-cache.zip} applies.
 */
public final class MetadataCacheLocator {

  private static final System.Logger LOGGER = System.getLogger(MetadataCacheLocator.class.getName());

  /** Environment variable naming the metadata store. */
  public static final String ENV_METADATA_STORE = "CDISC_METADATA_STORE";

  /** System property naming the metadata store. */
  public static final String SP_METADATA_STORE = "cdisc.metadata.store";

  private MetadataCacheLocator() {
  }

  /**
   * The configured store: {@code CDISC_METADATA_STORE}, then {@code -Dcdisc.metadata.store}. Blank
   * and unparsable values count as unset.
   *
   * @return the configured store, or {@code null} when none is set
   */
  public static @Nullable Path configuredStore() {
    Path env = parse(System.getenv(ENV_METADATA_STORE), ENV_METADATA_STORE);
    return env != null ? env : parse(System.getProperty(SP_METADATA_STORE), SP_METADATA_STORE);
  }

  /** The local store {@code ~/.ralsaniaDataBrowser/metadata-cache.zip}; it need not exist. */
  public static Path defaultStore() {
    return Path.of(System.getProperty("user.home", "."), ".ralsaniaDataBrowser", "metadata-cache.zip");
  }

  /**
   * Creates the directory (with its parents) that holds a store.
   *
   * @throws IOException when the directories cannot be created
   */
  public static void createDirectories(Path aDir) throws IOException {
    Files.createDirectories(aDir);
  }

  private static @Nullable Path parse(@Nullable String aValue, String aSource) {
    if (aValue == null || aValue.isBlank()) {
      return null;
    }
    try {
      return Path.of(aValue.strip());
    }
    catch (InvalidPathException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "Ignoring unusable metadata store \"" + aValue + "\" from " + aSource + ": " + ex.getMessage());
      return null;
    }
  }
}
