package net.ralsania.datatable.merge;

import java.util.Locale;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Naming of merged output columns.
 *
 * <ul>
 * <li>{@link #QUALIFIED}: prefixes the qualifier, refuses on clash.</li>
 * <li>{@link #BROWSER}: keeps bare names; RELREC clashes are prefixed with the
 * qualifier and then counted {@code _<K>}.</li>
 * </ul>
 *
 * Names are compared case-insensitively via {@link #nameKey(String)}.
 */
public interface MergeNaming {

  /**
   * Qualifier-prefixed names; any clash refuses the merge.
   */
  static final MergeNaming QUALIFIED = new MergeNaming() {

    @Override
    public String columnName(MergeKind aKind, String aQualifier, String aSourceColumn, Predicate<String> aTaken) {
      // Never returns null, so this scheme never skips a column; for example "AE" and "SEQ" give
      // "AE.SEQ".
      return aQualifier + "." + aSourceColumn;
    }

    @Override
    public String suppColumnName(String aQualifier, boolean aPrimaryBase, String aQnam) {
      // Variables of the primary dataset keep their bare QNAM, so they can clash with primary
      // columns.
      return aPrimaryBase ? aQnam : aQualifier + "." + aQnam;
    }

    @Override
    public String onClash(MergeKind aKind, String aQualifier, String aName, Predicate<String> aUsed) {
      // Always throws, so any clash refuses the merge under this scheme.
      throw new MergeColumnClashException(aName, aQualifier);
    }
  };

  /**
   * Bare names; taken names are skipped, RELREC skips the identifier columns and
   * resolves clashes by prefixing and counting, other clashes refuse.
   */
  static final MergeNaming BROWSER = new MergeNaming() {

    @Override
    public @Nullable String columnName(MergeKind aKind, String aQualifier, String aSourceColumn, Predicate<String> aTaken) {
      // RELREC ignores aTaken, so its clashes reach onClash instead of being skipped.
      if (aKind == MergeKind.RELREC) {
        // Compared case-insensitively, so "usubjid" is skipped too.
        boolean reserved = "STUDYID".equalsIgnoreCase(aSourceColumn) || "USUBJID".equalsIgnoreCase(aSourceColumn)
            || "DOMAIN".equalsIgnoreCase(aSourceColumn);
        return reserved ? null : aSourceColumn;
      }
      // A taken name drops the column rather than clashing.
      return aTaken.test(aSourceColumn) ? null : aSourceColumn;
    }

    @Override
    public String suppColumnName(String aQualifier, boolean aPrimaryBase, String aQnam) {
      return aQnam;
    }

    @Override
    public String onClash(MergeKind aKind, String aQualifier, String aName, Predicate<String> aUsed) {
      if (aKind != MergeKind.RELREC) {
        throw new MergeColumnClashException(aName, aQualifier);
      }
      // Example: qualifier "CO" and name "IDVAR" give "CO_IDVAR", then "CO_IDVAR_2", "CO_IDVAR_3".
      String prefixed = aQualifier + "_" + aName;
      if (!aUsed.test(prefixed)) {
        return prefixed;
      }
      // Counting starts at 2, since the bare prefixed name counts as the first.
      int k = 2;
      String candidate = prefixed + "_" + k;
      // Ends only when aUsed rejects a candidate, so it relies on the used set being finite.
      while (aUsed.test(candidate)) {
        k++;
        candidate = prefixed + "_" + k;
      }
      return candidate;
    }
  };

  /**
   * The output name for a source column, or {@code null} when the column is
   * skipped. {@code aTaken} tells whether a name is already in use.
   */
  @Nullable String columnName(MergeKind aKind, String aQualifier, String aSourceColumn, Predicate<String> aTaken);

  /**
   * The output name for a supplemental variable ({@code QNAM}).
   *
   * @param aPrimaryBase {@code true} when the supplemental data belongs to the
   *          primary dataset
   */
  String suppColumnName(String aQualifier, boolean aPrimaryBase, String aQnam);

  /**
   * Turns a clashing name into a free one, or refuses the merge.
   */
  String onClash(MergeKind aKind, String aQualifier, String aName, Predicate<String> aUsed) throws MergeColumnClashException;

  /**
   * The name of a keyed merge's matched-flag column.
   */
  default String matchedFlagName(String aQualifier) {
    return aQualifier + "." + MergeMeta.MATCHED_FLAG;
  }

  /**
   * Canonical form used to compare names case-insensitively.
   */
  static String nameKey(String aName) {
    // Locale.ROOT keeps the key the same under every default locale, so the Turkish dotless i
    // cannot split one name into two.
    return aName.toLowerCase(Locale.ROOT);
  }
}
