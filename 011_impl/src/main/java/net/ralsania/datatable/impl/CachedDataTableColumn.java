package net.ralsania.datatable.impl;

import lombok.Getter;

import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.formats.ToStringFormat;
import net.ralsania.datatable.impl.databuffer.DataBufferFactor;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBuffer;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A column whose values are held in memory, in an {@link IDataBuffer} chosen for the column type. The column is
 * filled by appending values ({@code addElement}) and then {@linkplain #complete() completed}, which compresses the
 * buffer; after that it is read only.
 */
public class CachedDataTableColumn extends AbstractDataTableColumn {

    @Getter
    private final DataValueType type;

    @Getter
    private IDataBuffer dataBuffer;

    public CachedDataTableColumn(int aIndex, DataValueType aType) {
        super(aIndex);
        type = aType;
        dataBuffer = DataBufferFactory.get().createForType(aType);
    }

    /** Reserves room for the given number of values. */
    public void setExpectedSize(int aSize) {
        dataBuffer.setExpectedSize(aSize);
    }

    /**
     * Appends a value. A value the buffer cannot hold (e.g. text in a DOUBLE column) moves the column to a buffer
     * that holds any value.
     */
    public void addElement(@Nullable Object aValue) {
        if (!dataBuffer.canStore(aValue)) {
            DataBufferFactor any = new DataBufferFactor();
            any.setExpectedSize(dataBuffer.size());
            for (int i = 0; i < dataBuffer.size(); i++) {
                any.setValue(i, dataBuffer.getValue(i));
            }
            dataBuffer = any;
        }
        dataBuffer.setValue(dataBuffer.size(), aValue);
    }

    public void addElement(long aValue) {
        if (!dataBuffer.canStore(aValue)) {
            addElement((Object) aValue);
            return;
        }
        dataBuffer.setValue(dataBuffer.size(), aValue);
    }

    public void addElement(double aValue) {
        if (!dataBuffer.canStore(aValue)) {
            addElement((Object) aValue);
            return;
        }
        dataBuffer.setValue(dataBuffer.size(), aValue);
    }

    /** Ends filling: the buffer is compressed and becomes read only. */
    public void complete() {
        IDataBuffer compressed = dataBuffer.getCompressed();
        compressed.complete();
        dataBuffer = compressed;
    }

    /**
     * Ends filling with the given number of rows; missing rows at the end are filled with the default of the column
     * type ({@link DataValueSupport#defaultForType}).
     */
    public void complete(long aRowCount) {
        Object fill = DataValueSupport.defaultForType(type).getValue();
        while (dataBuffer.size() < aRowCount) {
            addElement(fill);
        }
        complete();
    }

    @Override
    public long getRowCount() {
        return dataBuffer.size();
    }

    private int position(long aRow) throws IndexOutOfBoundsException {
        int size = dataBuffer.size();
        if (aRow < 0 || aRow >= size) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("row", aRow, 0L, size));
        }
        return (int) aRow;
    }

    @Override
    public @Nullable Object getValue(long aRow) throws IndexOutOfBoundsException {
        return dataBuffer.getValue(position(aRow));
    }

    @Override
    public IDataValue getDataValue(long aRow) throws IndexOutOfBoundsException {
        return dataBuffer.getDataValue(position(aRow), type);
    }

    @Override
    public boolean isMissingOrNull(long aRow) throws IndexOutOfBoundsException {
        return dataBuffer.isMissing(position(aRow));
    }

    /** The value with its plain text; a column alone knows no format. */
    @Override
    public DataValueFormatted getFormattedDataValue(long aRow) throws IndexOutOfBoundsException {
        IDataValue dv = getDataValue(aRow);
        return new DataValueFormatted(dv, ToStringFormat.INSTANCE.getFormatted(dv));
    }
}
