package net.ralsania.datatable.dictionary;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Resolution of the dictionary root store. {@code COREJ_DICTIONARIES_DIR} /
 * {@code -Dcorej.dictionariesDir} configure the store of a run; otherwise the
 * local {@code ~/.ralsaniaDataBrowser/dictionaries/} applies.
 *
 * <p>Unusable values — a user home that cannot become a path, and unparsable
 * tier values — are ignored with a warning in the log, never fatal; an unusable
 * home falls back to the working directory.</p>
 */
public final class DictionaryStoreLocator {

  private static final System.Logger LOGGER =
      System.getLogger(DictionaryStoreLocator.class.getName());

  /** Environment variable naming the dictionary store. */
  public static final String ENV_DICTIONARIES_DIR = "COREJ_DICTIONARIES_DIR";

  /** System property naming the dictionary store. */
  public static final String SP_DICTIONARIES_DIR = "corej.dictionariesDir";

  /** Manifest of the selected versions of an installed store. */
  public static final String MANIFEST = "selected-versions.json";

  private static final String APP_DIR_NAME = ".ralsaniaDataBrowser";

  private static final String STORE_DIR_NAME = "dictionaries";

  /** Owner-only mode for a newly created store on POSIX file systems. */
  private static final Set<PosixFilePermission> OWNER_ONLY =
      PosixFilePermissions.fromString("rwx------");

  private DictionaryStoreLocator() {
  }

  /** The default store, without an install location. */
  public static Path defaultStore() {
    return defaultStore(null);
  }

  /**
   * The default store: the local {@code ~/.ralsaniaDataBrowser/dictionaries/},
   * unless it does not exist and the install location holds an installed
   * store — then that store is used.
   *
   * @param aInstallDir directory of the running installation (its
   *        {@code dictionaries} child is checked), or {@code null} when not known
   */
  public static Path defaultStore(@Nullable Path aInstallDir) {
    Path userStore = userStore();
    // An existing user store wins even if it is empty; the shipped store applies only when no user
    // directory exists.
    if (Files.isDirectory(userStore)) {
      return userStore;
    }
    if (aInstallDir != null) {
      Path shipped = aInstallDir.resolve(STORE_DIR_NAME);
      if (holdsInstalledStore(shipped)) {
        return shipped;
      }
    }
    // The user store is returned even when it does not exist; createPrivateDirectories can create
    // it.
    return userStore;
  }

  /** The local root store {@code ~/.ralsaniaDataBrowser/dictionaries}. */
  public static Path userStore() {
    return userHome().resolve(APP_DIR_NAME).resolve(STORE_DIR_NAME);
  }

  /**
   * The configured root store:
   * {@code COREJ_DICTIONARIES_DIR}, then {@code -Dcorej.dictionariesDir}.
   * Unparsable values are ignored with a warning.
   *
   * @return the configured root, or {@code null} when neither is set
   */
  public static @Nullable Path configuredStore() {
    return configuredStore(System::getenv);
  }

  /** Tier resolution against injected env access; env tier first, then the property tier. */
  static @Nullable Path configuredStore(UnaryOperator<String> aEnv) {
    // The environment tier takes precedence; the property is read only when the variable is unset,
    // blank or unparsable.
    Path env = parseTier(aEnv.apply(ENV_DICTIONARIES_DIR), ENV_DICTIONARIES_DIR);
    if (env != null) {
      return env;
    }
    return parseTier(System.getProperty(SP_DICTIONARIES_DIR), SP_DICTIONARIES_DIR);
  }

  /**
   * The user home as a path; an unusable home is logged and falls back to the
   * working directory.
   */
  private static Path userHome() {
    // When user.home is missing, "." is used, which is the working directory.
    String home = System.getProperty("user.home", ".");
    try {
      return Path.of(home);
    }
    catch (InvalidPathException ex) {
      LOGGER.log(System.Logger.Level.WARNING,
          "Ignoring unusable user.home \"" + home + "\": " + ex.getMessage()
          + " Falling back to the working directory.");
      return Path.of(".");
    }
  }

  /**
   * One raw tier value as a path; blank counts as unset, an unparsable one is
   * logged and ignored.
   */
  private static @Nullable Path parseTier(@Nullable String aValue, String aTierName) {
    // A blank value counts as unset, so the next tier is still consulted.
    if (aValue == null || aValue.isBlank()) {
      return null;
    }
    try {
      return Path.of(aValue);
    }
    catch (InvalidPathException ex) {
      LOGGER.log(System.Logger.Level.WARNING,
          "Ignoring unusable dictionary store \"" + aValue + "\" from " + aTierName + ": " + ex.getMessage());
      return null;
    }
  }

  /**
   * Creates the store directory with {@code mkdir -p} semantics; the store
   * itself gets owner-only permissions on POSIX file systems, the parents are
   * created with default permissions.
   *
   * @throws IOException when the directories cannot be created
   */
  public static void createPrivateDirectories(Path aStore) throws IOException {
    // An existing store returns early and keeps whatever permissions it already has.
    if (Files.isDirectory(aStore)) {
      return;
    }
    Path parent = aStore.getParent();
    // getParent is null for a single-element relative path; then only the store itself is created.
    if (parent != null) {
      Files.createDirectories(parent);
    }
    try {
      // The check is needed because asFileAttribute with POSIX permissions throws
      // UnsupportedOperationException on file systems without POSIX support.
      if (aStore.getFileSystem().supportedFileAttributeViews().contains("posix")) {
        Files.createDirectory(aStore, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
      }
      else {
        Files.createDirectory(aStore);
      }
    }
    catch (FileAlreadyExistsException ex) {
      // Created concurrently in the meantime: fine as long as it is a directory.
      if (!Files.isDirectory(aStore)) {
        // A regular file in place of the store is still an error.
        throw ex;
      }
    }
  }

  /**
   * Whether the directory holds an installed store: the manifest, or at least
   * one subdirectory. Non-existent or unreadable directories count as not
   * installed.
   */
  private static boolean holdsInstalledStore(Path aDir) {
    if (!Files.isDirectory(aDir)) {
      return false;
    }
    // The manifest alone is enough; without it, any subdirectory marks the store as installed.
    if (Files.isRegularFile(aDir.resolve(MANIFEST))) {
      return true;
    }
    try (Stream<Path> entries = Files.list(aDir)) {
      return entries.anyMatch(entry -> Files.isDirectory(entry));
    }
    catch (IOException e) {
      // A directory that cannot be listed counts as not installed, so the caller falls back to the
      // user store.
      return false;
    }
  }
}
