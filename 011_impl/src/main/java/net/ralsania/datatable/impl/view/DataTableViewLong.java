/*
 * Maps displayed rows to real table rows through a long array: position i is the displayed row and
 * view[i] its real row, so the table argument is never read. getDisplayRow inverts getRealRow by a
 * linear scan.
 */
package net.ralsania.datatable.impl.view;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.view.IDataTableView;

/** IDataTableView based on a organized internal buffers of longs. */

@Builder(toBuilder = true)
@AllArgsConstructor
@Getter
public class DataTableViewLong implements IDataTableView {

    @NonNull private final long[] view;

    @Override
    public long getRowCount(IDataTable aTable) {
        return view.length;
    }

    @Override
    public long getRealRow(IDataTable aTable, long aRow) throws IndexOutOfBoundsException {
        // The range check runs before the int cast, so a long like 4294967296 cannot truncate to
        // index 0.
        if (aRow < 0 || aRow >= view.length)
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("row", aRow, 0L, view.length));
        return view[(int) aRow];
    }

    @Override
    public long getDisplayRow(IDataTable aTable, long aRealRow) {
        // The first matching position wins, so duplicates hide later slots; -1 means absent.
        for (int i = 0; i < view.length; i++) {
            if (view[i] == aRealRow)
                return i;
        }
        return -1;
    }
}
