package net.ralsania.datatable.impl.compare;

import net.ralsania.datatable.values.IDataValue;

/**
 * Describes a difference in a single cell between two rows that correspond to each other.
 *
 * @param columnName the logical name of the column where the difference was found (in tableA)
 * @param valueA     the value from tableA
 * @param valueB     the value from tableB
 * @see RowDifference
 * @see CompareResult
 */
public record CellDifference(
    String columnName,
    IDataValue valueA,
    IDataValue valueB
) {
}
