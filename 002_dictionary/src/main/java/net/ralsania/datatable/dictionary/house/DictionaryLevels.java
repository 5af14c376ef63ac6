package net.ralsania.datatable.dictionary.house;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * The classification levels the terminology dictionaries recognise, and which level a
 * column names, read from {@code dictionary-levels.properties} beside this class (one
 * row per line):
 *
 * <pre>
 * &lt;type&gt;.suffix.&lt;SUF&gt;  = …   levels a column by its SUF suffix
 * &lt;type&gt;.name.&lt;NAME&gt; = …   levels a named column outright
 * &lt;type&gt;.default         = …   levels anything else of the dictionary
 * </pre>
 *
 * The {@code <type>} prefix is the dictionary's type. A column matching no row takes
 * {@code <type>.default}. Unknown type, no rule, no default: no level.
 */
public final class DictionaryLevels {

  /** The data file; resolved against this class. */
  public static final String RESOURCE = "dictionary-levels.properties";
  /**
   * A suffix rule matches only a name exactly this many characters longer than the suffix. For
   * example, suffix TERM (4) matches AETERM (6) but not TERM or XAETERM.
   */
  private static final int DOMAIN_PREFIX_LENGTH = 2;

  private static final class TypeRows {

    final List<Map.Entry<String, String>> suffixes = new ArrayList<>();
    final Map<String, String> names = new HashMap<>();
    @Nullable String defaultLevel;
  }

  /**
   * Loaded once at class initialisation. A missing resource or an unknown row fails
   * initialisation, so every later use of the class fails too.
   */
  private static final Map<String, TypeRows> ROWS = load();

  private DictionaryLevels() {
  }

  private static Map<String, TypeRows> load() {
    Properties props = new Properties();
    try (InputStream in = DictionaryLevels.class.getResourceAsStream(RESOURCE)) {
      if (in == null) {
        throw new IllegalStateException(RESOURCE + " missing beside " + DictionaryLevels.class);
      }
      props.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, TypeRows> rows = new HashMap<>();
    // Properties gives keys in no fixed order, so the suffix sort below is what makes the order
    // repeatable.
    for (String key : props.stringPropertyNames()) {
      // Properties keeps trailing blanks on a value; without this trim they would become part of
      // the level.
      String level = props.getProperty(key).trim();
      // With limit 3, everything after the second dot stays in the suffix or name, so
      // "t.suffix.A.B" keys suffix A.B. A key with no dot, or a third part on default, reaches the
      // error branch.
      String[] parts = key.split("\\.", 3);
      // Types are lower-cased and suffixes and names upper-cased, so lookups ignore case on both
      // sides.
      TypeRows tr = rows.computeIfAbsent(parts[0].toLowerCase(Locale.ROOT), s -> new TypeRows());
      if (parts.length == 2 && "default".equals(parts[1])) {
        tr.defaultLevel = level;
      } else if (parts.length == 3 && "suffix".equals(parts[1])) {
        tr.suffixes.add(Map.entry(parts[2].toUpperCase(Locale.ROOT), level));
      } else if (parts.length == 3 && "name".equals(parts[1])) {
        tr.names.put(parts[2].toUpperCase(Locale.ROOT), level);
      } else {
        throw new IllegalStateException(RESOURCE + ": unknown row " + key);
      }
    }
    for (TypeRows tr : rows.values()) {
      // Longest suffix first; the key breaks only ties.
      tr.suffixes
          .sort(Comparator.<Map.Entry<String, String>>comparingInt(e -> -e.getKey().length())
              .thenComparing(Map.Entry::getKey));
    }
    return Collections.unmodifiableMap(rows);
  }

  /**
   * The level the {@code aColumnName} column names within its {@code aType}
   * dictionary, or {@code null} when the dictionary carries no levels, no rule
   * matches, or the name is absent.
   */
  public static @Nullable String levelOf(String aType, @Nullable String aColumnName) {
    TypeRows tr = ROWS.get(aType.toLowerCase(Locale.ROOT));
    if (tr == null || aColumnName == null) {
      return null;
    }
    // The column name is trimmed and upper-cased to match the keys. An explicit name row wins over
    // any suffix rule.
    String name = aColumnName.trim().toUpperCase(Locale.ROOT);
    String explicit = tr.names.get(name);
    if (explicit != null) {
      return explicit;
    }
    // Because the length must match exactly, every suffix that could match has the same length, so
    // a longer suffix never shadows a shorter one here.
    for (Map.Entry<String, String> row : tr.suffixes) {
      String suffix = row.getKey();
      if (name.length() == DOMAIN_PREFIX_LENGTH + suffix.length() && name.endsWith(suffix)) {
        return row.getValue();
      }
    }
    return tr.defaultLevel;
  }

  /** The {@code aType}'s suffix rules, longest first. */
  public static List<Map.Entry<String, String>> suffixRowsOf(String aType) {
    TypeRows tr = ROWS.get(aType.toLowerCase(Locale.ROOT));
    // A copy, so callers cannot reorder the shared sorted list.
    return tr == null ? List.of() : List.copyOf(tr.suffixes);
  }

  /** The {@code aType}'s default level, or {@code null}. */
  public static @Nullable String defaultLevelOf(String aType) {
    TypeRows tr = ROWS.get(aType.toLowerCase(Locale.ROOT));
    return tr != null ? tr.defaultLevel : null;
  }

  /** The {@code aType}'s distinct levels, empty when it carries none. */
  public static List<String> levelsOf(String aType) {
    TypeRows tr = ROWS.get(aType.toLowerCase(Locale.ROOT));
    if (tr == null) {
      return List.of();
    }
    // Order of the result: suffix levels in suffix order, then name levels in hash order, then the
    // default. Each level appears once.
    List<String> out = new ArrayList<>();
    for (Map.Entry<String, String> row : tr.suffixes) {
      if (!out.contains(row.getValue())) {
        out.add(row.getValue());
      }
    }
    for (String level : tr.names.values()) {
      if (!out.contains(level)) {
        out.add(level);
      }
    }
    if (tr.defaultLevel != null && !out.contains(tr.defaultLevel)) {
      out.add(tr.defaultLevel);
    }
    return out;
  }
}
