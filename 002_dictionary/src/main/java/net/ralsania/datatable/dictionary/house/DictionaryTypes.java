package net.ralsania.datatable.dictionary.house;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The terminology dictionary types this suite recognises, and the normalisation of a
 * dictionary's free-text name to one of their ids.
 */
public final class DictionaryTypes {

  /** The recognised dictionary type ids. */
  public static final List<String> IDS = List.of("meddra", "whodrug", "loinc", "unii",
      "snomed", "medrt", "neoplasm");

  /**
   * A set, for membership tests. IDS keeps the public order.
   */
  private static final Set<String> ID_SET = Set.copyOf(IDS);

  private DictionaryTypes() {
  }

  /**
   * Maps a dictionary's free-text name to its type id (letters and digits only,
   * lower-cased), or {@code null} for a type the suite does not recognise, including
   * a {@code null} input.
   */
  public static @Nullable String typeOf(@Nullable String aDictionary) {
    if (aDictionary == null) {
      return null;
    }
    // Everything but ASCII letters and digits is dropped before matching, so "WHO Drug" gives
    // whodrug and "Med-RT" gives medrt.
    String key = aDictionary.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    return ID_SET.contains(key) ? key : null;
  }

  /** The default classification level of {@code aType}'s dictionary, or {@code null}. */
  public static @Nullable String singleLevelOf(String aType) {
    // This is only the default row. A type with suffix or name rules but no default row gives
    // null.
    return DictionaryLevels.defaultLevelOf(aType);
  }

}
