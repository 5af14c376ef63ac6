package net.ralsania.datatable.condition;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Prepares and evaluates {@link ConditionIn}-based filtering of one column.
 *
 * <p>The selection conditions of the column are split off the table's current
 * condition; their reduced values are offered as pre-selection. The column's
 * frequency table (distinct values with counts) is computed from the table
 * filtered by the remaining base condition. {@link #buildCondition} combines a
 * new IN/NOT IN selection with that base condition.</p>
 */
public class FilterByInSupport {

  private final String columnName;

  /** Base condition (without current IN/NOT IN of this column). */
  @Getter
  private final @Nullable ICondition baseCondition;

  /** Pre-selected values, reduced from the column's selection conditions. */
  @Getter
  private final List<IDataValue> preSelectedValues;

  /** Pre-selected polarity, reduced from the column's selection conditions. */
  @Getter
  private final boolean preSelectedNegated;

  /** Frequency table of the column values (based on baseCondition). */
  @Getter
  private final IDataTable frequencyTable;

  /** Total number of rows in the base-filtered table (before the column frequency). */
  @Getter
  private final long sourceRowCount;

  /**
   * Prepares the filter: removes the current selection conditions of the column
   * from the condition and computes the frequency table of the column based on
   * the remaining condition.
   *
   * <p>The reduced values (and polarity) of the removed selection conditions are
   * available in {@link #preSelectedValues}/{@link #preSelectedNegated} to
   * pre-set the selection. If the column has selection conditions that reduce to
   * no values, the existing condition is kept unchanged and nothing is
   * pre-selected.</p>
   *
   * @param aTableRef  the current data table
   * @param aColumnName the column whose values are to be listed
   */
  public FilterByInSupport(IDataTableRef aTableRef, String aColumnName) throws IOException {
    columnName = aColumnName;

    DataTableMeta meta = aTableRef.getMetaData();
    ICondition oldCondition = meta.getCondition();

    // Only a real condition is split; otherwise the old condition stays as the base and nothing is
    // pre-selected.
    if (oldCondition != null && ConditionSupport.isRealCondition(oldCondition)) {
      ConditionSupport cSup = new ConditionSupport(meta);
      ConditionStacked selConds = cSup.getSelectionConditions(oldCondition, aColumnName);
      ConditionSupport.ReducedSelection reduced = cSup.reduceSelection(selConds);

      // Selection conditions on the column that reduce to an empty, non-negated
      // selection: keep the existing condition untouched.
      boolean selectionsPresent = selConds != null
          && selConds.getConditions() != null && selConds.getConditions().length > 0;

      // This branch keeps the same instance, so the frequency table below is computed with this
      // column's own filter still applied.
      if (selectionsPresent && reduced.values().isEmpty() && !reduced.negated()) {
        baseCondition = oldCondition;
        preSelectedValues = Collections.emptyList();
        preSelectedNegated = false;
      }
      else {
        // The reduced values and polarity are offered as pre-selection, so the user sees the
        // removed filter as the starting choice.
        baseCondition = cSup.removeSelectionConditions(oldCondition, selConds);
        preSelectedValues = reduced.values();
        preSelectedNegated = reduced.negated();
      }
    }
    else {
      baseCondition = oldCondition;
      preSelectedValues = Collections.emptyList();
      preSelectedNegated = false;
    }

    // Build filtered table to get the base data
    IDataTableManager dtm = aTableRef.getManager();
    IDataTableRef baseFiltered;
    // This compares instances: only a base condition that differs from the table's current one
    // causes a re-filtered table; otherwise the current table is reused.
    if (baseCondition != oldCondition) {
      baseFiltered = dtm.updateDataTable(aTableRef, baseCondition, null);
    }
    else {
      baseFiltered = aTableRef;
    }

    // Generate frequency table of the column
    IDataTableRef freqRef = dtm.frequencyTable(baseFiltered, null, aColumnName);
    frequencyTable = dtm.getDataTable(freqRef);

    // The row count comes from the base-filtered table, not the frequency table, so it counts rows
    // rather than distinct values.
    sourceRowCount = baseFiltered.getMetaData().getRowCount();
  }

  /**
   * Constructor for repeated use:
   * The base condition (without this column) is pre-computed and reused;
   * the table's old condition is not split again.
   */
  public FilterByInSupport(IDataTableRef aTableRef, String aColumnName, @Nullable ICondition aBaseCondition,
      @Nullable List<IDataValue> aPreSelectedValues, boolean aPreSelectedNegated) throws IOException {
    columnName = aColumnName;
    // Null becomes an empty list, and the copy is immutable; List.copyOf throws on null elements.
    preSelectedValues = aPreSelectedValues != null
        ? List.copyOf(aPreSelectedValues) : Collections.emptyList();
    preSelectedNegated = aPreSelectedNegated;

    IDataTableManager dtm = aTableRef.getManager();
    IDataTableRef baseFiltered;
    // A base condition that is not a real condition is dropped to null rather than applied.
    if (aBaseCondition != null && ConditionSupport.isRealCondition(aBaseCondition)) {
      baseCondition = aBaseCondition;
      baseFiltered = dtm.updateDataTable(aTableRef, aBaseCondition, null);
    }
    else {
      // The pre-calculated base condition is not relevant -> no base condition.
      baseCondition = null;
      ICondition existing = aTableRef.getMetaData().getCondition();
      // The table still carries a real condition of its own, so it is re-derived with a null
      // condition to match the missing base.
      if (existing != null && ConditionSupport.isRealCondition(existing)) {
        baseFiltered = dtm.updateDataTable(aTableRef, null, null);
      }
      else {
        baseFiltered = aTableRef;
      }
    }

    IDataTableRef freqRef = dtm.frequencyTable(baseFiltered, null, aColumnName);
    frequencyTable = dtm.getDataTable(freqRef);

    sourceRowCount = baseFiltered.getMetaData().getRowCount();
  }

  public String getColumnName() {
    return columnName;
  }

  /**
   * Creates the new condition from user selection of the IN values.
   * The ConditionIn condition is combined with the base condition
   * (but not with the old filter of this column).
   *
   * @param aSelectedValues selected values
   * @param aNegated true = NOT IN (exclude values), false = IN (keep values)
   * @return the new condition
   */
  public @Nullable ICondition buildCondition(IDataValue @Nullable [] aSelectedValues, boolean aNegated) {
    // With nothing selected, this column's filter is removed entirely; the result may be null when
    // there is no base condition.
    if (aSelectedValues == null || aSelectedValues.length == 0) {
      // No selected values: remove old condition, use base condition only
      return baseCondition;
    }

    ICondition inCondition = ConditionIn.builder()
        .column(columnName)
        .values(aSelectedValues)
        .negated(aNegated)
        .build();

    // Combine with base condition
    if (baseCondition != null && ConditionSupport.isRealCondition(baseCondition)) {
      // The base condition and the new IN/NOT IN are joined with AND, so both must hold.
      return new ConditionBuilder(baseCondition).andConditions(inCondition).build();
    }
    // There is no usable base condition, so the IN/NOT IN condition stands alone.
    return inCondition;
  }

  /**
   * Name of the first column of the frequency table.
   */
  public String getFrequencyColumnName() {
    return frequencyTable.getMetaData().getColumn(0).getName();
  }
}
