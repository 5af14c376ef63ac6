package net.ralsania.datatable.impl.compare;

import java.util.List;

import net.ralsania.datatable.compare.RowStatus;

/**
 * Describes the difference status of a single row when comparing two tables.
 *
 * @param rowIndexA the row index in tableA, or -1 if this row only exists in tableB
 * @param rowIndexB the row index in tableB, or -1 if this row only exists in tableA
 * @param status the row's status
 * @param cellDifferences list of cell-level differences (only non-empty when status is MODIFIED)
 * @see DataTableComparer
 * @see CompareResult
 */
public record RowDifference(
    long rowIndexA,
    long rowIndexB,
    RowStatus status,
    List<CellDifference> cellDifferences
) {
}
