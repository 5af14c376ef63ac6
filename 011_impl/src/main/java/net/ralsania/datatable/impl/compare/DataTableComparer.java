package net.ralsania.datatable.impl.compare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.compare.CellEquality;
import net.ralsania.datatable.compare.ColumnDifference;
import net.ralsania.datatable.compare.ColumnStatus;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.compare.RowStatus;
import net.ralsania.datatable.impl.view.HashLookup;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Engine that compares two data tables and produces a structured
 * {@link CompareResult}.
 * <p>
 * Behaviour is fine‑tuned by a {@link CompareConfig}.
 * <p>
 * Unresolvable key columns when key matching is enabled cause all rows to be
 * reported as {@link RowStatus#ONLY_IN_A} / {@link RowStatus#ONLY_IN_B}.
 *
 * @see CompareConfig
 * @see CompareResult
 */
public class DataTableComparer {

   // -----------------------------------------------------------------------
   // Fields
   // -----------------------------------------------------------------------

   private final IDataTable tableA;
   private final IDataTable tableB;
   private final CompareConfig config;
   /**
    * The same instance is used for cell equality and key matching, so both follow one value
    * comparison.
    */
   private final DataValueSupport valueSupport = new DataValueSupport();
   private final CellEquality cellEquality;

   // -----------------------------------------------------------------------
   // Construction
   // -----------------------------------------------------------------------

   /**
    * Creates a new comparer.
    *
    * @param aTableA
    *           first (left) table; must not be {@code null}
    * @param aTableB
    *           second (right) table; must not be {@code null}
    * @param aConfig
    *           configuration; must not be {@code null}
    */
   public DataTableComparer(IDataTable aTableA, IDataTable aTableB, CompareConfig aConfig) {
      this.tableA = Objects.requireNonNull(aTableA, "tableA must not be null");
      this.tableB = Objects.requireNonNull(aTableB, "tableB must not be null");
      this.config = Objects.requireNonNull(aConfig, "config must not be null");
      // Built after config is assigned and checked, because it reads the configuration.
      cellEquality = new CellEquality(config, valueSupport);
   }

   // -----------------------------------------------------------------------
   // Public API
   // -----------------------------------------------------------------------

   /**
    * Executes the comparison and returns the aggregated result.
    *
    * @return the non‑{@code null} {@link CompareResult}
    */
   public CompareResult compare() {
      DataTableMeta metaA = tableA.getMetaData();
      DataTableMeta metaB = tableB.getMetaData();

      // --- Phase 1: Schema comparison -------------------------------------
      List<ColumnDifference> columnDiffs = compareSchema(metaA, metaB);

      // List of columns that are common to both tables (by normalized name).
      List<String> commonColumns = columnDiffs.stream().filter(cd -> cd.status() == ColumnStatus.COMMON)
         .map(ColumnDifference::columnName).toList();

      // --- Phase 2: Row comparison ----------------------------------------
      List<RowDifference> rowDiffs;
      if (config.isKeyBasedMatching()) {
         rowDiffs = compareByKey(commonColumns);
      }
      else {
         rowDiffs = comparePositional(commonColumns);
      }

      // --- Phase 3: Summary counters --------------------------------------
      long equalCount = 0;
      long modifiedCount = 0;
      long onlyInACount = 0;
      long onlyInBCount = 0;
      long totalCellDiffs = 0;

      // Only MODIFIED rows add to totalCellDiffs; EQUAL rows have no cell differences and
      // one-sided rows are built with an empty list.
      for (RowDifference rd : rowDiffs) {
         switch (rd.status()) {
         case EQUAL -> equalCount++;
         case MODIFIED -> {
            modifiedCount++;
            totalCellDiffs += rd.cellDifferences().size();
         }
         case ONLY_IN_A -> onlyInACount++;
         case ONLY_IN_B -> onlyInBCount++;
         // Any other status is left out of every counter.
         default -> {
         }
         }
      }

      return CompareResult.builder().columnDifferences(columnDiffs).rowDifferences(rowDiffs)
         .comparedColumns(commonColumns).equalRowCount(equalCount).modifiedRowCount(modifiedCount)
         .onlyInACount(onlyInACount).onlyInBCount(onlyInBCount).totalCellDifferences(totalCellDiffs).build();
   }

   // -----------------------------------------------------------------------
   // Schema comparison
   // -----------------------------------------------------------------------

   /**
    * Compares the column layouts of both tables.
    *
    * @param aMetaA
    *           metadata of table A
    * @param aMetaB
    *           metadata of table B
    *
    * @return a list with one {@link ColumnDifference} per distinct column
    * @implNote The implementation builds two {@link Map} instances whose keys are
    * normalized column names (lower‑cased unless
    * {@link CompareConfig#isColumnNameCaseSensitive()} is set).
    * @see CompareConfig#isColumnNameCaseSensitive()
    */
   private List<ColumnDifference> compareSchema(DataTableMeta aMetaA, DataTableMeta aMetaB) {
      // Build maps keyed by normalized column name.
      Map<String, DataTableColumnMeta> colsA = new LinkedHashMap<>();
      // Two columns that normalize to the same key collapse: with case-insensitive names, "Id"
      // followed by "ID" keeps only "ID"'s metadata, at "Id"'s position in insertion order.
      aMetaA.getAllColumns().forEach(c -> colsA.put(normalizeColName(c.getName()), c));

      Map<String, DataTableColumnMeta> colsB = new LinkedHashMap<>();
      aMetaB.getAllColumns().forEach(c -> colsB.put(normalizeColName(c.getName()), c));

      List<ColumnDifference> result = new ArrayList<>();

      // Columns present in A – either only in A or part of COMMON.
      for (Map.Entry<String, DataTableColumnMeta> entry : colsA.entrySet()) {
         String key = entry.getKey();
         DataTableColumnMeta cmA = entry.getValue();
         DataTableColumnMeta cmB = colsB.get(key);

         if (cmB == null) {
            // Column exists only in table A.
            result.add(ColumnDifference.onlyIn(cmA.getName(), ColumnStatus.ONLY_IN_A));
         }
         else {
            // Column exists in both tables – check for type/label/length changes.
            boolean typeChanged = cmA.getType() != cmB.getType();
            boolean labelChanged = !Objects.equals(cmA.getLabel(), cmB.getLabel());
            boolean lengthChanged = cmA.getLength() != cmB.getLength();
            // The A-side spelling is recorded even when B spells the name in a different case.
            result.add(new ColumnDifference(cmA.getName(), ColumnStatus.COMMON, typeChanged, labelChanged,
               lengthChanged));
         }
      }

      // Columns present only in B.
      for (Map.Entry<String, DataTableColumnMeta> entry : colsB.entrySet()) {
         // B-only columns come after all A columns, in B's column order.
         if (!colsA.containsKey(entry.getKey())) {
            result.add(ColumnDifference.onlyIn(entry.getValue().getName(), ColumnStatus.ONLY_IN_B));
         }
      }

      return result;
   }

   // -----------------------------------------------------------------------
   // Row comparison: positional
   // -----------------------------------------------------------------------

   /**
    * Compares two tables by their row index.
    *
    * @param aCommonColumns
    *           list of columns which both tables have
    *
    * @return list of {@link RowDifference}; one per row index
    */
   private List<RowDifference> comparePositional(List<String> aCommonColumns) {
      long rowsA = tableA.getRowCount();
      long rowsB = tableB.getRowCount();
      // Rows past the shorter table are one-sided: with 3 rows in A and 5 in B, rows 3 and 4 are
      // ONLY_IN_B.
      long maxRows = Math.max(rowsA, rowsB);

      // Resolved once for all rows; compareRow skips negative entries.
      int[] colIndicesA = resolveColumnIndices(tableA, aCommonColumns);
      int[] colIndicesB = resolveColumnIndices(tableB, aCommonColumns);

      List<RowDifference> result = new ArrayList<>();
      for (long r = 0; r < maxRows; r++) {
         if (r >= rowsA) {
            result.add(new RowDifference(-1, r, RowStatus.ONLY_IN_B, List.of()));
         }
         else if (r >= rowsB) {
            result.add(new RowDifference(r, -1, RowStatus.ONLY_IN_A, List.of()));
         }
         else {
            result.add(compareRow(r, r, aCommonColumns, colIndicesA, colIndicesB));
         }
      }
      return result;
   }

   // -----------------------------------------------------------------------
   // Row comparison: key‑based
   // -----------------------------------------------------------------------

   /**
    * Compares two tables using keys.
    *
    * @param aCommonColumns
    *           list of columns which both tables have
    *
    * @return list of {@link RowDifference}
    * @implNote Key rows are identified by a {@code int} hash that is the result of
    * combining each key value’s hash code. Rows of A with equal keys are kept
    * in a linked list per group, so duplicate keys are matched in row order.
    * <p>
    * The result list contains one entry per row of table B in the order of their
    * original index, followed by the unmatched A rows in order of their
    * original index.
    */
   private List<RowDifference> compareByKey(List<String> aCommonColumns) {
      String[] keyColumns = config.getKeyColumns();
      // List.of rejects null, so the key column array and its names must not be null.
      int[] keyIndicesA = resolveColumnIndices(tableA, List.of(keyColumns));
      int[] keyIndicesB = resolveColumnIndices(tableB, List.of(keyColumns));
      int[] colIndicesA = resolveColumnIndices(tableA, aCommonColumns);
      int[] colIndicesB = resolveColumnIndices(tableB, aCommonColumns);

      // The group arrays are int-indexed, so A is capped at Integer.MAX_VALUE rows; B only needs a
      // loop counter and stays long.
      int rowsA = (int) Math.min(tableA.getRowCount(), Integer.MAX_VALUE);
      long rowsB = tableB.getRowCount();

      // Fallback: if keys are invalid, report everything as orphaned.
      if (hasUnresolved(keyIndicesA) || hasUnresolved(keyIndicesB)) {
         List<RowDifference> unmatched = new ArrayList<>();
         for (long rB = 0; rB < rowsB; rB++) {
            unmatched.add(new RowDifference(-1, rB, RowStatus.ONLY_IN_B, List.of()));
         }
         for (int rA = 0; rA < rowsA; rA++) {
            unmatched.add(new RowDifference(rA, -1, RowStatus.ONLY_IN_A, List.of()));
         }
         return unmatched;
      }

      // Build hash lookup of key hash → head row index.
      HashLookup lookup = new HashLookup(rowsA, 0.75f);

      // Linked list structure: nextInGroup[] gives the next row in the
      // same group; tailOrCursor[] tracks the tail of each group during
      // the build phase, and the current cursor during the lookup phase.
      int[] nextInGroup = new int[rowsA];
      int[] tailOrCursor = new int[rowsA];
      Arrays.fill(nextInGroup, -1);

      for (int r = 0; r < rowsA; r++) {
         int hash = computeKeyHash(tableA, r, keyIndicesA);
         // The effectively final copies let the lambdas capture the loop index.
         int row = r;
         // The predicate checks full key values, so a hash hit alone does not put a row into a
         // group. A negative result means no group with this key exists yet.
         int head = lookup.get(hash, idx -> keysMatchA(idx, row, keyIndicesA));
         if (head < 0) {
            // New group – this row is the head.
            lookup.put(hash, r);
            // tailOrCursor is only read at head indices; entries for other rows are never used.
            tailOrCursor[r] = r;
         }
         else {
            // Append to existing group.
            nextInGroup[tailOrCursor[head]] = r;
            tailOrCursor[head] = r;
         }
      }

      // Reset cursors: each head's cursor points to itself (first
      // unmatched row to examine).
      for (int r = 0; r < rowsA; r++) {
         tailOrCursor[r] = r;
      }

      // Match each row of B against A.
      boolean[] matchedA = new boolean[rowsA];
      List<RowDifference> result = new ArrayList<>();

      for (long rB = 0; rB < rowsB; rB++) {
         int hash = computeKeyHash(tableB, rB, keyIndicesB);
         long rowB = rB;
         int head = lookup.get(hash, idx -> keysMatch(idx, rowB, keyIndicesA, keyIndicesB));
         // The cursor becomes -1 once the group is used up. If a key appears twice in A and three
         // times in B, the third B row is ONLY_IN_B.
         int matchedRowA = (head < 0) ? -1 : tailOrCursor[head];

         if (matchedRowA >= 0) {
            // Advance cursor within the group.
            tailOrCursor[head] = nextInGroup[matchedRowA];
            matchedA[matchedRowA] = true;
            result.add(compareRow(matchedRowA, rB, aCommonColumns, colIndicesA, colIndicesB));
         }
         else {
            result.add(new RowDifference(-1, rB, RowStatus.ONLY_IN_B, List.of()));
         }
      }

      // Remaining unmatched rows of A.
      for (int rA = 0; rA < rowsA; rA++) {
         if (!matchedA[rA]) {
            result.add(new RowDifference(rA, -1, RowStatus.ONLY_IN_A, List.of()));
         }
      }

      return result;
   }

   // -----------------------------------------------------------------------
   // Row‑level cell comparison
   // -----------------------------------------------------------------------

   /**
    * Compares a single row from A against a single row from B.
    *
    * @param aRowA
    *           row index in table A
    * @param aRowB
    *           row index in table B
    * @param aCommonColumns
    *           list of columns which both tables have
    * @param aColIndicesA
    *           pre‑resolved column indices in A
    * @param aColIndicesB
    *           pre‑resolved column indices in B
    *
    * @return a {@link RowDifference} with status {@code EQUAL} or {@code MODIFIED}
    */
   private RowDifference compareRow(long aRowA, long aRowB, List<String> aCommonColumns, int[] aColIndicesA,
      int[] aColIndicesB) {
      List<CellDifference> cellDiffs = new ArrayList<>();

      for (int i = 0; i < aCommonColumns.size(); i++) {
         int colA = aColIndicesA[i];
         int colB = aColIndicesB[i];
         // A negative index means the name did not resolve in that table; such a column is never
         // compared and cannot make a row MODIFIED.
         if (colA < 0 || colB < 0) {
            // Column not resolvable in one of the tables – skip.
            continue;
         }
         IDataValue valA = tableA.getDataValue(aRowA, colA);
         IDataValue valB = tableB.getDataValue(aRowB, colB);
         if (!cellEquality.equal(valA, valB)) {
            cellDiffs.add(new CellDifference(aCommonColumns.get(i), valA, valB));
         }
      }

      RowStatus status = cellDiffs.isEmpty() ? RowStatus.EQUAL : RowStatus.MODIFIED;
      return new RowDifference(aRowA, aRowB, status, cellDiffs);
   }

   // -----------------------------------------------------------------------
   // Key hashing & matching
   // -----------------------------------------------------------------------

   /**
    * Computes a hash from the key column values of a row.
    * <p>
    * The hash combines the hashes of all key‑column values using the same
    * formula as {@link List#hashCode()}.
    *
    * @param aTable
    *           the table to read values from
    * @param aRow
    *           the row index
    * @param aKeyIndices
    *           column indices of the key columns
    *
    * @return an integer hash
    */
   private int computeKeyHash(IDataTable aTable, long aRow, int[] aKeyIndices) {
      // This is the List.hashCode formula over the key values: one key gives 31 +
      // hashKeyValue(value).
      int hash = 1;
      for (int keyIdx : aKeyIndices) {
         // compareByKey has already rejected negative indices; here they are just skipped.
         if (keyIdx >= 0) {
            // Use getValue() (the raw native value) for hashing so both
            // numeric tables and text tables produce identical hashes for
            // semantically equal values.
            Object val = aTable.getValue(aRow, keyIdx);
            // Rows are only matched inside a hash bucket, so any two values that
            // valueSupport.compare treats as equal must hash equally here, or they will never be
            // paired.
            hash = 31 * hash + hashKeyValue(val);
         }
      }
      return hash;
   }

   /**
    * Computes a deterministic, type‑independent hash for a single key value.
    * <p>
    * Numbers are normalised via {@link DataValueSupport#getAsDoubleCleaned(double)}
    * so that an integer 42, a double 42.0 and the parsed string
    * {@code "42"} all produce the same hash. Non‑numeric values fall back
    * to their string representation.
    */
   private static int hashKeyValue(@Nullable Object aVal) {
      if (aVal instanceof Number num) {
         double clean = DataValueSupport.getAsDoubleCleaned(num.doubleValue());
         return Double.hashCode(clean);
      }
      // Every null key hashes like the missing value's string form.
      String s = (aVal == null) ? MissingValue.MIS.toString() : aVal.toString();
      // Try to parse as number for consistent cross-type hashing.
      Double parsed = looksNumeric(s) ? parseOrNull(s) : null;
      if (parsed != null) {
         return Double.hashCode(DataValueSupport.getAsDoubleCleaned(parsed));
      }
      return s.hashCode();
   }

   private static @Nullable Double parseOrNull(String aText) {
      try {
         return Double.valueOf(aText);
      }
      catch (NumberFormatException ignore) {
         return null;
      }
   }

   private static boolean looksNumeric(String aText) {
      if (aText.isEmpty()) {
         return false;
      }
      char c = aText.charAt(0);
      // Only a sign, a dot or a digit in the first position counts.
      return c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9');
   }

   private static boolean hasUnresolved(int[] aIndices) {
      for (int idx : aIndices) {
         if (idx < 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns {@code true} if two rows of table A have equal keys.
    *
    * @param aRowA1
    *           first row in A (the row already stored in the hash lookup)
    * @param aRowA2
    *           second row in A
    * @param aKeyIndicesA
    *           column indices of the key columns in table A
    */
   private boolean keysMatchA(int aRowA1, int aRowA2, int[] aKeyIndicesA) {
      for (int colA : aKeyIndicesA) {
         IDataValue valA1 = tableA.getDataValue(aRowA1, colA);
         IDataValue valA2 = tableA.getDataValue(aRowA2, colA);
         // Equality here means compare() returning 0, the same test keysMatch uses for A against
         // B.
         if (valueSupport.compare(valA1, valA2) != 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns {@code true} if the key values of row {@code aRowA} in table A match
    * the key values of row {@code aRowB} in table B.
    *
    * @param aRowA
    *           row index in table A
    * @param aRowB
    *           row index in table B
    * @param aKeyIndicesA
    *           column indices of the key columns in table A
    * @param aKeyIndicesB
    *           column indices of the key columns in table B
    */
   private boolean keysMatch(int aRowA, long aRowB, int[] aKeyIndicesA, int[] aKeyIndicesB) {
      // Both index arrays come from the same key column list, so they have equal length and pair
      // up by position.
      for (int k = 0; k < aKeyIndicesA.length; k++) {
         int colA = aKeyIndicesA[k];
         int colB = aKeyIndicesB[k];
         IDataValue valA = tableA.getDataValue(aRowA, colA);
         IDataValue valB = tableB.getDataValue(aRowB, colB);
         if (valueSupport.compare(valA, valB) != 0) {
            return false;
         }
      }
      return true;
   }

   // -----------------------------------------------------------------------
   // Column utilities
   // -----------------------------------------------------------------------

   /**
    * Resolves the column indices for the given column names.
    *
    * @param aTable
    *           table to look up columns in
    * @param aColumnNames
    *           list of names; may be empty
    *
    * @return an array of the same length; a negative entry marks an unknown name
    */
   private int[] resolveColumnIndices(IDataTable aTable, List<String> aColumnNames) {
      int[] indices = new int[aColumnNames.size()];
      for (int i = 0; i < aColumnNames.size(); i++) {
         indices[i] = aTable.getColumnIndex(aColumnNames.get(i));
      }
      return indices;
   }

   /**
    * Normalises a column name according to the configured case sensitivity.
    *
    * @param aName
    *           raw column name
    *
    * @return the lower‑cased name if name matching is case‑insensitive, otherwise
    * the name unchanged; {@code null} for a {@code null} name
    */
   private @Nullable String normalizeColName(@Nullable String aName) {
      // A null name passes through unchanged; LinkedHashMap accepts it as a key.
      if (config.isColumnNameCaseSensitive()) {
         return aName;
      }
      return aName != null ? aName.toLowerCase(Locale.ROOT) : null;
   }
}
