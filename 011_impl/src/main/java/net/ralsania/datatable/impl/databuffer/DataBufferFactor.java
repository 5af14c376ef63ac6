package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;

import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * An {@link IDataBuffer} implementation that stores (repetetive) data using a list of shared values
 * and index values pointing to them using an internal {@link DataBufferXBit} instance.
 */
public class DataBufferFactor extends AbstractDataBuffer {
    private static final System.Logger LOGGER = System.getLogger(DataBufferFactor.class.getName());

    /** Default maximum distinct values count where still using space-saving factor mechanism */
    public static final int MAX_FACTOR_SIZE = 500_000;

    @Getter
    private DataBufferXBit valueBuffer;

    /**
     * Entries 0 to valueCount-1 hold the distinct values in insertion order; valueBuffer holds
     * each row's index into this array.
     */
    private @Nullable Object[] values;
    private int valueCount = 0;

    /**
     * Used to detect existing values using hash-based structure.
     * Entries are alive as long as map is alive (not completed).
     */
    private @Nullable Map<@Nullable Object, Integer> valueMap = new HashMap<>();

    public DataBufferFactor() {
        valueBuffer = new DataBufferXBit(1); // size to be expanded
        values = new Object[2];
    }

    /** Get number of unique values in {@link #values} */
    public int getUniqueValuesCount() {
        return valueCount;
    }

    /** Get the unique value held with a certain index */
    public @Nullable Object getUniqueValueAt(int aIndex) {
        return values[aIndex];
    }

    /** Get internal unique value list */
    public Stream<@Nullable Object> getUniqueValues() {
        return Arrays.stream(values, 0, valueCount);
    }

    @Override
    public void setExpectedSize(int aLength) {
        valueBuffer.setExpectedSize(aLength);
    }

    /**
     * Define expected number of values in advance if this information is known
     * to improve performance significantly when not estimating correctly
     */
    public void setExpectedValueCount(int aExpectedValueCount) {
        // The index buffer only ever widens here; a smaller expected count leaves it unchanged.
        if (valueBuffer.getNumberOfValidValues() < aExpectedValueCount) {
            var nextBuffer = DataBufferXBit.createForValueCount(aExpectedValueCount);
            nextBuffer.initializeFrom(valueBuffer);
            valueBuffer = nextBuffer;
        }
    }

    @Override
    public boolean canStore(@Nullable Object aValue) {
        return true; // accepts ALL values
    }

    @Override
    public void setValue(int aIndex, @Nullable Object aValue) throws IllegalArgumentException {
        // complete() clears valueMap, so any later setValue fails with NullPointerException.
        var dict = Objects.requireNonNull(valueMap, "setValue called after complete()");
        // NaN values with different bit patterns must not collide in the dictionary under value equals():
        // a duplicate cell would collapse to the FIRST occurrence, losing that row's own missing value
        var key = dictionaryKey(aValue);
        var idx = dict.get(key);
        if (idx == null) {
            if (values.length == valueCount) {
                // Capacity doubles with a minimum of 2: 2, 4, 8, 16.
                int newSize = Math.max(2, valueCount * 2);
                LOGGER.log(System.Logger.Level.TRACE, "Will expand internal value array to size=" + newSize);
                values = Arrays.copyOf(values, newSize);
            }
            values[valueCount] = aValue;
            // The index is taken before valueCount is incremented, so it points at the entry just
            // written.
            idx = valueCount; // temporary autobox overhead
            dict.put(key, idx);
            valueCount += 1;
        }
        // The index buffer must be widened before it is given an index above its maximum value;
        // widening copies every existing index.
        if (valueBuffer.getMaxValue() < idx.intValue()) {
            enlargeDataBuffer(); // copies index values to a buffer with larger bit size
        }
        valueBuffer.setValue(aIndex, idx);
        // Size is the highest written row plus one; rows that were skipped still count.
        size = Math.max(size, aIndex + 1);
    }

    /** Dictionary key used only while building the value list; preserves NaN identity */
    private static @Nullable Object dictionaryKey(@Nullable Object aValue) {
        if (aValue instanceof Double d && d.isNaN()) {
            // NaNs are keyed by raw bits plus operand type, so a float NaN and a double NaN with
            // equal bits stay separate. Any other value is keyed by its own equals.
            return new NaNKey(Double.doubleToRawLongBits(d), false);
        }
        if (aValue instanceof Float f && f.isNaN()) {
            return new NaNKey(Float.floatToRawIntBits(f), true);
        }
        return aValue;
    }

    /** Dictionary identity for a NaN value; raw bits keep NaN payloads apart and equals/hashCode distinct per operand type */
    private record NaNKey(
            long rawBits,
            boolean isFloat) {}

    /**
     * Create a new data buffer with increased bit size and copy current values to it.
     */
    protected void enlargeDataBuffer() {
        var nextBuffer = DataBufferXBit.createForNextSize(valueBuffer);
        nextBuffer.initializeFrom(valueBuffer);
        valueBuffer = nextBuffer;
    }

    @Override
    public @Nullable Object getValue(int aIndex) {
        int idx = valueBuffer.getValueAsInt(aIndex);
        return values[idx];
    }

    @Override
    public int hashCodeAt(int aIndex) {
        @Nullable Object v = values[valueBuffer.getValueAsInt(aIndex)];
        // This uses the same hash rule as DataBuffer0Bit, so both buffers hash an equal value the
        // same way.
        return v instanceof MissingValue mv ? mv.hashCodeStable() : (v != null ? v.hashCode() : 0);
    }

    @Override
    public void trimToSize() {
        if (values.length > valueCount) {
            values = Arrays.copyOf(values, valueCount);
        }
        valueBuffer.trimToSize();
    }

    @Override
    public void complete() {
        // Dropping the dictionary frees its memory; after this point the buffer can only be read.
        valueMap = null;
        if (values.length > valueCount) {
            values = Arrays.copyOf(values, valueCount);
        }
        valueBuffer.trimToSize();
    }

    /**
     * This method creates an {@link DataBufferObject} using
     * internal (shared) data (hard copy), so {@link #values} values can be unlinked.
     */
    public DataBufferObject toArrayBuffer() {
        var res = new DataBufferObject();
        res.setExpectedSize(size);
        for (int i = 0; i < size; i++) {
            int idx = valueBuffer.getValueAsInt(i);
            // Row values are copied by reference, and the result does not depend on values or
            // valueBuffer.
            res.setValueImpl(i, values[idx]);
        }
        res.size = size;
        return res;
    }

    @Override
    public long getEstimatedMemoryBytes() {
        // Each entry costs 8 bytes for its reference. A String adds its length plus 48, so "abc"
        // adds 51; other types add nothing beyond what is listed.
        long total = valueCount * 8L; // value array references
        for (int i = 0; i < valueCount; i++) {
            @Nullable Object v = values[i];
            if (v instanceof String str) {
                total += str.length() + 8L + 40L;
            }
            else if (v instanceof Double || v instanceof Long) {
                total += 24L; // boxed object
            }
            else if (v instanceof MissingValue) {
                total += 24L;
            }
        }
        total += valueBuffer.getEstimatedMemoryBytes();
        return total;
    }

    @Override
    public IDataBuffer getCompressed() {
        if (size == 0) {
            return this;
        }
        // A single distinct value collapses to a constant buffer of the same size.
        if (getUniqueValuesCount() == 1) {
            @Nullable Object val = getValue(0);
            return new DataBuffer0Bit(val, size());
        }
        // The factor form is kept while there are fewer than size/2 distinct values: 100 rows with
        // 40 values stay factored, while 60 values become an array buffer.
        if ((size / 2) > valueCount) {
            return this;
        }
        return toArrayBuffer();
    }

}
