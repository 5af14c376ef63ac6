package net.ralsania.datatable.order;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The order of one column: column name, direction and case sensitivity of text comparison.
 */
@Value
@Jacksonized
@Builder(toBuilder = true)
public class DataTableColumnOrder {

    @NonNull String column;
    @NonNull @Builder.Default OrderDirection direction = OrderDirection.ASCENDING;
    @Builder.Default boolean caseSensitive = true;

    /** @return an ascending, case-sensitive order of the column */
    public static DataTableColumnOrder forColumnName(String aColumn) {
        return builder().column(aColumn).build();
    }

    @Override
    public String toString() {
        return column + (direction == OrderDirection.ASCENDING ? " ASC" : " DESC") + (caseSensitive ? "" : " IC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
