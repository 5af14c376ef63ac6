package net.ralsania.datatable.impl.compare;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.compare.ColumnDifference;
import net.ralsania.datatable.compare.ColumnStatus;

/**
 * The result of comparing two {@code IDataTable} instances.
 *
 * <p>Contains column-level differences, row-level differences, and summary statistics.
 * Instances are created by {@link DataTableComparer#compare()}.</p>
 *
 * @see DataTableComparer
 * @see ColumnDifference
 * @see RowDifference
 */
@Getter
@Builder
public class CompareResult {

    /** Differences in column structure (columns only in A, only in B, common). */
    private final List<ColumnDifference> columnDifferences;

    /** Row-level comparison results. */
    private final List<RowDifference> rowDifferences;

    /** Names of columns that were compared (present in both tables with matching names). */
    private final List<String> comparedColumns;

    /** Number of rows that are equal in both tables. */
    private final long equalRowCount;

    /** Number of rows that exist in both tables but have differences. */
    private final long modifiedRowCount;

    /** Number of rows only in table A. */
    private final long onlyInACount;

    /** Number of rows only in table B. */
    private final long onlyInBCount;

    /** Total number of cell-level differences across all modified rows. */
    private final long totalCellDifferences;

    /**
     * Returns true if the two tables are completely identical (same schema, same rows, same values).
     */
    public boolean isEqual() {
        // EQUAL rows are not counted; only the absence of other row statuses is checked. Every
        // column must be COMMON with no type, label or length change. With no columns and no rows,
        // the result is true.
        return modifiedRowCount == 0 && onlyInACount == 0 && onlyInBCount == 0
            && columnDifferences.stream().allMatch(cd ->
                cd.status() == ColumnStatus.COMMON
                    && !cd.typeChanged() && !cd.labelChanged() && !cd.lengthChanged());
    }
}
