package net.ralsania.datatable.impl.view;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.view.IDataTableView;

/** IDataTableView based on a IDataBufferNumeric.
 *
 * The buffer is supposed to contain only values [0..bufferLength-1] integers or longs.
 * */

@Builder(toBuilder = true)
@AllArgsConstructor
@Getter
public class DataTableViewBuffer implements IDataTableView {

    @NonNull private final IDataBufferNumeric buffer;

    @Override
    public long getRowCount(IDataTable aTable) {
        return buffer.size();
    }

    @Override
    public long getRealRow(IDataTable aTable, long aRow) throws IndexOutOfBoundsException {
        long rc = buffer.size();
        if (aRow < 0 || aRow >= rc)
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("row", aRow, 0L, rc));
        // aRow was just checked against the buffer size, so narrowing it to the buffer's int index
        // cannot change its value.
        return buffer.getValueAsLong((int) aRow);
    }

    /** Computes the presented index of a given real row.
     * This implementation performs a linear scan of the buffer.
     *
     * @param aTable  the related table
     * @param aRealRow the real row value to look for in the buffer.
     * @return The index in the presented table of expected row, or -1 if not found.
     */
    @Override
    public long getDisplayRow(IDataTable aTable, long aRealRow) {
        // Linear scan, O(n) per call. If the buffer holds a value twice, the first position wins.
        // An empty buffer or an absent value gives -1.
        for (int i = 0; i < buffer.size(); i++) {
            if (buffer.getValueAsLong(i) == aRealRow)
                return i;
        }
        return -1;
    }

}
