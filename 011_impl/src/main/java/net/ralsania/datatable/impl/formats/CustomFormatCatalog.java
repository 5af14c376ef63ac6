package net.ralsania.datatable.impl.formats;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import lombok.Getter;

import net.ralsania.datatable.formats.FormatLookupKeys;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * A user-defined {@link IFormatCatalog}, constructible programmatically ({@link #addFormat(String, IDataFormat)}
 * accepts any {@link IDataFormat}).
 *
 * <p>
 * The catalog is a plain, unsynchronised mutable container. Format keys are stored case-insensitively (upper case);
 * aliases are only consulted if no primary key matches. {@link #getFormats()} yields the formats registered under
 * primary keys, in registration order.
 */
public class CustomFormatCatalog implements IFormatCatalog {

  private static final System.Logger LOGGER = System.getLogger(CustomFormatCatalog.class.getName());

  /** Display name of the catalog (optional). */
  @Getter
  private final @Nullable String name;

  /** Where the catalog came from (optional). */
  @Getter
  private final @Nullable URI uri;

  /** Registration-ordered primary keys &rarr; format; not synchronised. */
  private final Map<String, IDataFormat> formats = new LinkedHashMap<>();

  /** Registered aliases &rarr; format. Looked up only if {@link #formats} has no hit for the key.
   */
  private final Map<String, IDataFormat> aliases = new LinkedHashMap<>();

  /** Creates an empty, unnamed, source-less catalog. */
  public CustomFormatCatalog() {
    this(null, null);
  }

  /**
   * Creates an empty catalog with the given name and source.
   *
   * @param aName The display name, may be null.
   * @param aUri The source location, may be null.
   */
  public CustomFormatCatalog(@Nullable String aName, @Nullable URI aUri) {
    name = aName;
    uri = aUri;
  }

  /**
   * Registers {@code aFormat} under {@code aName} (case-insensitive, stored upper case). Multiple keys may point to
   * the same format; on a key re-registration the previous mapping is overwritten and returned.
   *
   * @param aName The key, may be null.
   * @param aFormat The format, may be null.
   *
   * @return The previously registered format under that key, or null (also for a null name or null format).
   */
  public @Nullable IDataFormat addFormat(@Nullable String aName, @Nullable IDataFormat aFormat) {
    if (aName == null || aFormat == null) {
      // Nothing is stored for a null name or format.
      return null;
    }
    // Locale.ROOT keeps the upper-casing independent of the default locale (e.g. Turkish dotted
    // i). A key already used as an alias stays in aliases, but lookup finds the primary entry
    // first.
    return formats.put(aName.toUpperCase(Locale.ROOT), aFormat);
  }

  /**
   * Registers {@code aFormat} under its own name.
   *
   * @param aFormat The format, may be null.
   *
   * @return The previously registered format under that key, or null.
   */
  public @Nullable IDataFormat addFormat(@Nullable IDataFormat aFormat) {
    if (aFormat == null) {
      return null;
    }
    return addFormat(aFormat.getName(), aFormat);
  }

  /**
   * Registers {@code aKey} as an <em>additional</em> lookup key, resolving to {@code aFormat}.
   *
   * <p>Case-insensitive (stored upper case), <strong>first registration wins</strong>: an alias can never displace a
   * primary format key, and a second registration of the same alias key is ignored. A key already bound to
   * <em>another</em> format is logged at {@code WARNING} level; binding a key to the format it already points to stays
   * silent.
   *
   * @param aKey The alias key, may be null.
   * @param aFormat The format, may be null.
   *
   * @return {@code true} if the alias was registered, {@code false} if the key or format was null or the key was
   *         already taken.
   */
  public boolean addAlias(@Nullable String aKey, @Nullable IDataFormat aFormat) {
    if (aKey == null || aFormat == null) {
      return false;
    }
    String key = aKey.toUpperCase(Locale.ROOT);
    // first registration wins: a key bound to a primary format key or to an existing alias must never be re-bound
    IDataFormat taken = formats.get(key);
    if (taken == null) {
      // putIfAbsent stores only when no alias exists yet, returning the existing one otherwise.
      taken = aliases.putIfAbsent(key, aFormat);
      if (taken == null) {
        return true;
      }
    }
    // Identity comparison: only the same instance stays silent. An equal but distinct format is
    // logged.
    if (taken != aFormat) { // not the idempotent re-registration of the same link -> leave a trace
      LOGGER.log(System.Logger.Level.WARNING, "format key \"{0}\" of \"{1}\" is taken by \"{2}\"; the alias is ignored", key,
          aFormat.getName(), taken.getName());
    }
    return false;
  }

  /**
   * Registers all formats of the given stream under their own {@link IDataFormat#getName() names} — the bulk counterpart
   * of {@link #addFormat(IDataFormat)}: on a key re-registration the previous mapping is overwritten.
   *
   * @param aFormats The formats to register.
   */
  public void addFormats(Stream<? extends IDataFormat> aFormats) {
    // The stream must not contain null elements, since getName() is called before addFormat's null
    // check. A format with a null name is skipped.
    aFormats.forEach(f -> addFormat(f.getName(), f));
  }

  /**
   * aType is not used. Lookup goes by name only.
   */
  @Override
  public @Nullable IDataFormat getFormatFor(@Nullable String aName, DataValueType /*NOSONAR*/ aType) {
    // try each candidate key of the name; primary keys take precedence over aliases
    for (String key : FormatLookupKeys.candidateKeys(aName)) {
      // For each candidate key the primary beats the alias. An earlier candidate's alias still
      // beats a later candidate's primary.
      IDataFormat fmt = formats.get(key);
      if (fmt == null) {
        fmt = aliases.get(key);
      }
      if (fmt != null) {
        return fmt;
      }
    }
    return null;
  }

  @Override
  public List<IDataFormat> getFormats() {
    // Returns a copy, so callers cannot change the catalog through the list.
    return new ArrayList<>(formats.values());
  }

}
