package net.ralsania.datatable.dictionary.house;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Resolves one installed version of one terminology dictionary from a dictionary store.
 */
public final class DictionaryStoreReader {

  /** The manifest's file name; never taken for a dictionary file. */
  public static final String MANIFEST = "selected-versions.json";

  private static final System.Logger LOGGER = System.getLogger(DictionaryStoreReader.class
      .getName());

  /**
   * The shape of a store-usable version token: letters, digits, and '.', '_', '-',
   * 64 at most; {@code .} and {@code ..} alone are refused as well.
   */
  public static final String VERSION_TOKEN_SHAPE = "[A-Za-z0-9._-]{1,64}";

  /**
   * matches() is used below, so the whole token must fit the shape, not just part of it.
   */
  private static final Pattern VERSION_TOKEN = Pattern.compile(VERSION_TOKEN_SHAPE);

  private final Path store;

  /** How {@link #resolve resolving} one request ended. */
  public enum Outcome {
    /** The dictionary loaded; {@link Resolution#dictionary()} holds it. */
    RESOLVED,
    /** The requested dictionary or version is not installed. */
    NOT_INSTALLED,
    /** The requested version is not a usable store token. */
    INVALID_TOKEN,
    /** The installed location carries no dictionary file of the type. */
    NO_FILE,
    /** The dictionary file is present but could not be read. */
    UNREADABLE,
    /** The file loaded but holds no usable terms (empty or malformed). */
    NO_CONTENT
  }

  /**
   * One resolution: the outcome, plus the loaded dictionary on {@link Outcome#RESOLVED}
   * or the reason on any other.
   *
   * @param outcome       how resolution ended
   * @param dictionary    the loaded dictionary, else {@code null}
   * @param version       the version that was resolved, else {@code null}
   * @param mostRecent    true when nothing was pinned and the most recent observed
   *                      version was resolved
   * @param installed     the dictionary's installed versions, most recent first, else
   *                      empty
   * @param detail        a human-readable reason, else {@code null}
   */
  public record Resolution(Outcome outcome, @Nullable ValueMapDictionary dictionary,
      @Nullable String version, boolean mostRecent, List<String> installed,
      @Nullable String detail) {

    public Resolution {
      // Copies the list so later changes to the caller's list do not show through the record.
      installed = List.copyOf(installed);
    }

    /** True when a dictionary was resolved. */
    public boolean isResolved() {
      return outcome == Outcome.RESOLVED;
    }
  }

  /**
   * @param aStore the store root — versioned
   *               {@code <root>/<type>/<version>/<type>.json[.gz]}, or legacy flat
   *               {@code <root>/<type>.json[.gz]}
   */
  public DictionaryStoreReader(Path aStore) {
    store = aStore;
  }

  public Path getStore() {
    return store;
  }

  /**
   * Whether {@code aVersion} is a usable store token of the shape
   * {@link #VERSION_TOKEN_SHAPE}.
   */
  public static boolean isValidVersionToken(String aVersion) {
    // "." and ".." fit the character class but would resolve to the type directory or its parent.
    // Refusing them keeps a pinned version a child of the type directory.
    return VERSION_TOKEN.matcher(aVersion).matches()
        && !".".equals(aVersion) && !"..".equals(aVersion);
  }

  /** A dictionary's installed versions, most recent first, else empty. */
  public List<String> installedVersions(String aType) {
    String type = aType.toLowerCase(Locale.ROOT);
    // A versioned store lists directories. A flat store reports at most the one version its file's
    // header declares, and nothing if the header cannot be read.
    if (isVersioned()) {
      return DictionaryVersions.order(type, installed(type));
    }
    Path flat = flatFile(store, type);
    if (flat == null) {
      return List.of();
    }
    try {
      String declared = DictionaryFileCache.header(flat).version();
      return declared != null ? List.of(declared) : List.of();
    } catch (IOException e) {
      return List.of();
    }
  }

  /**
   * Whether the store installs {@code aType} in {@code aVersion} (or in any usable
   * version, when {@code aVersion} is blank). Reads directories and file headers only.
   */
  public boolean isInstalled(String aType, @Nullable String aVersion) {
    String type = aType.toLowerCase(Locale.ROOT);
    // A blank version counts as unpinned, the same as null.
    String requested = aVersion != null && !aVersion.isBlank() ? aVersion : null;
    // An unusable token answers false rather than throwing. It is checked before any path is built
    // from it.
    if (!Files.isDirectory(store) || (requested != null && !isValidVersionToken(requested))) {
      return false;
    }
    if (isVersioned()) {
      if (requested == null) {
        // Any version directory counts here, even one without a dictionary file.
        return !installed(type).isEmpty();
      }
      return versionedFile(store.resolve(type).resolve(requested), type) != null;
    }
    Path flat = flatFile(store, type);
    if (flat == null) {
      return false;
    }
    if (requested == null) {
      // Unpinned, the presence of the flat file is enough; its header is not read.
      return true;
    }
    try {
      return requested.equals(DictionaryFileCache.header(flat).version());
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Resolves {@code aType} to one installed version's dictionary. Blank
   * {@code aVersion} resolves the most recent installed version; a pinned version
   * must be installed.
   */
  public Resolution resolve(String aType, @Nullable String aVersion) {
    String type = aType.toLowerCase(Locale.ROOT);
    String requested = aVersion != null && !aVersion.isBlank() ? aVersion : null;
    if (!Files.isDirectory(store)) {
      return new Resolution(Outcome.NOT_INSTALLED, null, requested, false, List.of(),
          "no dictionary store at " + store);
    }
    if (requested != null && !isValidVersionToken(requested)) {
      return new Resolution(Outcome.INVALID_TOKEN, null, requested, false, List.of(),
          "'" + requested + "' is not a usable store version token");
    }
    // The layout is decided afresh on every call by listing the store root.
    return isVersioned() ? resolveVersioned(type, requested) : resolveFlat(type, requested);
  }

  private Resolution resolveVersioned(String aType, @Nullable String aRequested) {
    Path typeDir = store.resolve(aType);
    List<String> installed = Files.isDirectory(typeDir)
        ? DictionaryVersions.order(aType, installed(aType))
        : List.of();
    if (installed.isEmpty()) {
      return new Resolution(Outcome.NOT_INSTALLED, null, aRequested, false, installed,
          "no version of " + aType + " is installed");
    }
    String version = aRequested;
    boolean mostRecent = false;
    if (version == null) {
      // The list is ordered most recent first, so index 0 is the most recent version.
      version = installed.get(0);
      mostRecent = true;
    }
    Path versionDir = typeDir.resolve(version);
    if (!Files.isDirectory(versionDir)) {
      return new Resolution(Outcome.NOT_INSTALLED, null, version, false, installed,
          "version " + version + " of " + aType + " is not installed");
    }
    Path file = versionedFile(versionDir, aType);
    if (file == null) {
      return new Resolution(Outcome.NO_FILE, null, version, mostRecent, installed,
          "version " + version + " of " + aType + " carries no " + aType + ".json file");
    }
    return load(file, aType, version, mostRecent, installed);
  }

  private Resolution resolveFlat(String aType, @Nullable String aRequested) {
    Path file = flatFile(store, aType);
    if (file == null) {
      return new Resolution(Outcome.NOT_INSTALLED, null, aRequested, false, List.of(),
          aType + " is not installed (flat store)");
    }
    // The flat store keeps no version directories: whatever version the single file
    // declares is what it holds.
    ValueMapDictionary dict;
    try {
      dict = DictionaryFileCache.load(file, ValueMapDictionary.Profile.FORMAT);
    } catch (IOException e) {
      return new Resolution(Outcome.UNREADABLE, null, aRequested, false, List.of(),
          "the " + aType + " file could not be read (" + e.getMessage() + ")");
    }
    String declared = dict.getVersion();
    List<String> installed = declared != null ? List.of(declared) : List.of();
    // A pin matches the flat file only on exact, case-sensitive equality with its declared
    // version. A file declaring no version never matches a pin.
    if (aRequested != null && !aRequested.equals(declared)) {
      return new Resolution(Outcome.NOT_INSTALLED, null, aRequested, false, installed,
          "version " + aRequested + " of " + aType + " is not installed — the flat "
              + "store holds " + (declared != null ? declared : "a file declaring no version"));
    }
    // A dump that names another vocabulary is not this one's payload, however readable.
    if (!dict.getType().isEmpty() && !dict.getType().equalsIgnoreCase(aType)) {
      return new Resolution(Outcome.NO_FILE, null, aRequested, false, List.of(),
          "the " + aType + " file declares type " + dict.getType());
    }
    if (!dict.hasContent()) {
      return new Resolution(Outcome.NO_CONTENT, null, declared, false, installed,
          "the " + aType + " file carries no usable terms (empty or malformed)");
    }
    // mostRecent is reported only when nothing was pinned and the file declares a version.
    return new Resolution(Outcome.RESOLVED, dict, declared,
        aRequested == null && declared != null, installed, null);
  }

  private static Resolution load(Path aFile, String aType, String aVersion,
      boolean aMostRecent, List<String> aInstalled) {
    ValueMapDictionary dict;
    try {
      dict = DictionaryFileCache.load(aFile, ValueMapDictionary.Profile.FORMAT);
    } catch (IOException e) {
      return new Resolution(Outcome.UNREADABLE, null, aVersion, aMostRecent, aInstalled,
          "version " + aVersion + " of " + aType + " could not be read (" + e.getMessage()
              + ")");
    }
    // A dump that names another vocabulary is not this one's payload, whatever its
    // shape.
    if (!dict.getType().isEmpty() && !dict.getType().equalsIgnoreCase(aType)) {
      return new Resolution(Outcome.NO_FILE, null, aVersion, aMostRecent, aInstalled,
          "version " + aVersion + " of " + aType + " holds a file declaring type "
              + dict.getType());
    }
    if (!dict.hasContent()) {
      return new Resolution(Outcome.NO_CONTENT, null, aVersion, aMostRecent, aInstalled,
          "version " + aVersion + " of " + aType + " carries no usable terms (empty or "
              + "malformed)");
    }
    return new Resolution(Outcome.RESOLVED, dict, aVersion, aMostRecent, aInstalled, null);
  }

  /** The versioned layout is recognised by any subdirectory; a legacy flat store carries none. */
  boolean isVersioned() {
    // Any subdirectory, whatever its name, makes the whole store versioned, and flat files at the
    // root are then ignored. A listing failure counts as flat.
    try (Stream<Path> entries = Files.list(store)) {
      return entries.anyMatch(Files::isDirectory);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Reads the installed versions of {@code aType} and when each was installed: the
   * {@code retrieved} date recorded on the version's dictionary file, falling back
   * to the directory's modification time, and to no date when both are unreadable.
   */
  private List<DictionaryVersions.Installed> installed(String aType) {
    Path typeDir = store.resolve(aType);
    List<DictionaryVersions.Installed> out = new ArrayList<>();
    if (!Files.isDirectory(typeDir)) {
      return out;
    }
    try (Stream<Path> entries = Files.list(typeDir)) {
      // Sorted so the input order is repeatable. The date is passed as a function, so a header is
      // read only if that function is called.
      for (Path dir : entries.filter(Files::isDirectory).sorted().toList()) {
        Path name = dir.getFileName();
        if (name != null) {
          out.add(new DictionaryVersions.Installed(name.toString(),
              s -> installDate(dir, aType)));
        }
      }
    } catch (IOException e) {
      // A listing failure is logged at DEBUG only. The caller sees an empty or partial list, which
      // resolves to NOT_INSTALLED.
      LOGGER.log(System.Logger.Level.DEBUG,
          "Dictionary store {0}: type directory {1} could not be listed ({2})",
          store, typeDir, e.getMessage());
    }
    return out;
  }

  /** A version directory's installation date: the recorded retrieval, else the directory's mtime. */
  private static @Nullable LocalDate installDate(Path aVersionDir, String aType) {
    Path file = versionedFile(aVersionDir, aType);
    if (file != null) {
      try {
        String retrieved = DictionaryFileCache.header(file).retrieved();
        if (retrieved != null) {
          // Expects an ISO-8601 date with no time part. Anything else throws, is logged, and falls
          // back to the directory time.
          return LocalDate.parse(retrieved);
        }
      } catch (IOException | DateTimeParseException e) {
        LOGGER.log(System.Logger.Level.DEBUG,
            "Dictionary {0}: no usable retrieved date in {1} ({2}); the directory time "
                + "orders it", aType, aVersionDir, e.getMessage());
      }
    }
    try {
      BasicFileAttributes attrs = Files.readAttributes(aVersionDir, BasicFileAttributes.class);
      // The modification time is read in UTC, so the day does not depend on the host's zone.
      return LocalDate.ofInstant(attrs.lastModifiedTime().toInstant(), ZoneOffset.UTC);
    } catch (IOException e) {
      return null;
    }
  }

  /** A directory's dictionary file, plain preferred, else gzipped, else null. */
  private static @Nullable Path versionedFile(Path aDir, String aType) {
    // When both files exist, the plain one wins.
    Path plain = aDir.resolve(aType + ".json");
    if (Files.isRegularFile(plain)) {
      return plain;
    }
    Path gz = aDir.resolve(aType + ".json.gz");
    return Files.isRegularFile(gz) ? gz : null;
  }

  /** A legacy flat store's dictionary file (plain preferred), else null — the manifest is no dictionary. */
  private static @Nullable Path flatFile(Path aStore, String aType) {
    Path file = versionedFile(aStore, aType);
    if (file == null) {
      return null;
    }
    Path name = file.getFileName();
    // This only triggers for a type named "selected-versions", so that type can never be found in
    // a flat store.
    return name != null && MANIFEST.equals(name.toString()) ? null : file;
  }
}
