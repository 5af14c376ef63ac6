/*
 * Stores doubles as a dictionary: each distinct value, after normalizeForStore and keyed by its
 * raw bit pattern, gets one slot in the values array in first-seen order, and a DataBufferXBit
 * holds that slot index for every row. Writes look up or append the value, widen the index buffer
 * by one bit whenever the new index exceeds its maximum, then store the index; reads go from row
 * to index to value. The lookup map lives only until complete(), which drops it and trims both
 * arrays, so every setValue must come before complete(). getCompressed then picks a cheaper
 * representation based on the distinct-value count.
 */
package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import lombok.Getter;

import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * DataBufferFactor stores the data involving other buffer type. This buffer does not differentiate
 * between values and is only a layer around an {@link DataBufferXBit} buffer to store indices. All
 * unique values are stored in an array.
 */
public class DataBufferFactorDouble extends AbstractDataBuffer {
  private static final System.Logger LOGGER =
      System.getLogger(DataBufferFactorDouble.class.getName());

  // TODO Should be dependent on the enclosing DataSet.
  public static final int MAX_FACTOR_SIZE = 500000;

  /**
   * Per-row slot index into values; its bit width limits how many distinct values can be
   * addressed.
   */
  @Getter
  private DataBufferXBit valueBuffer;
  /**
   * Distinct values in first-seen order; entries from valueCount onward are spare capacity.
   */
  private double[] values;
  private int valueCount = 0;
  /**
   * Keys are raw bit patterns, so doubles whose bits differ after normalization, such as different
   * NaN payloads, get separate slots; null after complete().
   */
  private @Nullable Map<Long, Integer> valueMap = new HashMap<>();

  /**
   * Starts with a 1-bit index buffer (two indices) and room for two values, so both sides begin at
   * the same capacity.
   */
  public DataBufferFactorDouble() {
    super();
    this.valueBuffer = new DataBufferXBit(1);
    this.values = new double[2];
  }

  public int getUniqueValuesCount() {
    return this.valueCount;
  }

  public Object getUniqueValueAt(final int aIndex) {
    return this.values[aIndex];
  }

  public double getUniqueDoubleValueAt(final int aIndex) {
    return this.values[aIndex];
  }

  public Stream<Double> getUniqueValues() {
    return getUniqueDoubleValues().mapToObj(Double::valueOf);
  }

  public DoubleStream getUniqueDoubleValues() {
    return Arrays.stream(this.values, 0, this.valueCount);
  }

  @Override
  public void setExpectedSize(final int aLength) {
    this.valueBuffer.setExpectedSize(aLength);
  }

  /**
   * Only ever widens: with a 1-bit buffer holding 2 indices and 8 expected values, a 3-bit buffer
   * is created and the existing rows are copied into it.
   */
  public void setExpectedValueCount(final int aExpectedValueCount) {
    if (this.valueBuffer.getNumberOfValidValues() < aExpectedValueCount) {
      final DataBufferXBit nextBuffer =
          DataBufferXBit.createForValueCount(aExpectedValueCount);
      nextBuffer.initializeFrom(this.valueBuffer);
      this.valueBuffer = nextBuffer;
    }
  }

  @Override
  public boolean canStore(final @Nullable Object aValue) {
    // FIXME This is valid only before the content is compressed by getCompressed()
    return aValue == null || aValue instanceof Number || aValue instanceof MissingValue;
  }

  /**
   * Null is stored as the double of MIS_UNKNOWN; any non-number, non-MissingValue object throws.
   */
  protected double toValidValue(final @Nullable Object aValue) {
    if (aValue == null) {
      return MissingValue.MIS_UNKNOWN.asDouble();
    }
    if (aValue instanceof Number num) {
      return num.doubleValue();
    }
    if (aValue instanceof MissingValue mis) {
      return mis.asDouble();
    }

    throw new IllegalArgumentException(
        "Can not store value of class %s in this buffer!".formatted(aValue.getClass()));
  }

  @Override
  public void setValue(final int aIndex, final @Nullable Object aValue)
      throws IllegalArgumentException {
    setValue(aIndex, toValidValue(aValue));
  }

  @Override
  public void setValue(final int aIndex, final long aValue) throws IllegalArgumentException {
    setValue(aIndex, (double) aValue);
  }

  @Override
  public void setValue(final int aIndex, final double aValue) throws IllegalArgumentException {
    // FIXME NaN, INF and -INF are allowed.
    final double stored = DataValueDouble.normalizeForStore(aValue);
    final long lv = Double.doubleToRawLongBits(stored);
    final Map<Long, Integer> dict =
        Objects.requireNonNull(this.valueMap, "setValue called after complete()");
    Integer idx = dict.get(lv);
    if (idx == null) {
      // Doubles the array when full; Math.max(2, …) matters after trimToSize on an empty buffer,
      // where the length is 0 and doubling alone would stay 0.
      if (this.values.length == this.valueCount) {
        final int newSize = Math.max(2, this.valueCount * 2);
        LOGGER.log(System.Logger.Level.TRACE, "Will expand internal value array to size=" + newSize);
        this.values = Arrays.copyOf(this.values, newSize);
      }
      this.values[this.valueCount] = stored;
      idx = this.valueCount;
      dict.put(lv, idx);
      this.valueCount++;
    }
    // Check bit buffer capacity.
    if (this.valueBuffer.getMaxValue() < idx) {
      // A new index is at most valueCount - 1, which is exactly maxValue + 1 when it overflows, so
      // adding one bit (maxValue 1 to 3, 3 to 7) is always enough.
      enlargeDataBuffer();
    }
    this.valueBuffer.setValue(aIndex, idx);
    // Size is the highest written row plus one; rows skipped below it read index 0, the first
    // distinct value.
    this.size = Math.max(this.size, aIndex + 1);
  }

  /**
   * createForNextSize gives a buffer one bit wider sized for the current row count, and the old
   * indices are copied over unchanged.
   */
  protected void enlargeDataBuffer() {
    final DataBufferXBit nextBuffer = DataBufferXBit.createForNextSize(this.valueBuffer);
    nextBuffer.initializeFrom(this.valueBuffer);
    this.valueBuffer = nextBuffer;
  }

  @Override
  public Object getValue(final int aIndex) {
    double dblVal = getValueAsDouble(aIndex);
    if (Double.isNaN(dblVal)) {
      // NaN slots hold missing markers, so they are returned as the matching MissingValue instead
      // of a raw NaN.
      return MissingValue.forNaN(dblVal);
    }
    return dblVal;
  }

  public double getValueAsDouble(final int aIndex) {
    return this.values[this.valueBuffer.getValueAsInt(aIndex)];
  }

  @Override
  public boolean isMissing(final int aIndex) {
    final int idx = this.valueBuffer.getValueAsInt(aIndex);
    return Double.isNaN(this.values[idx]);
  }

  @Override
  public int hashCodeAt(final int aIndex) {
    final double v = this.values[this.valueBuffer.getValueAsInt(aIndex)];
    if (Double.isNaN(v)) {
      final int h = MissingValue.hashCodeForNan(v);
      // A zero result means no precomputed hash for this NaN, so the hash is derived from the
      // MissingValue object instead.
      if (h != 0) {
        return h;
      }
      return MissingValue.forNaN(v).hashCodeStable();
    }
    return Double.hashCode(v);
  }

  @Override
  public void trimToSize() {
    if (this.values.length > this.valueCount) {
      this.values = Arrays.copyOf(this.values, this.valueCount);
    }
    this.valueBuffer.trimToSize();
  }

  @Override
  public void complete() {
    // Dropping the map frees the dictionary; any later setValue fails in requireNonNull with the
    // message above.
    this.valueMap = null;
    if (this.values.length > this.valueCount) {
      this.values = Arrays.copyOf(this.values, this.valueCount);
    }
    this.valueBuffer.trimToSize();
  }

  public DataBufferDouble toArrayBuffer() {
    final DataBufferDouble res = new DataBufferDouble();
    res.setExpectedSize(this.size);
    for (int i = 0; i < this.size; i++) {
      final int idx = this.valueBuffer.getValueAsInt(i);
      res.setDoubleValue(i, this.values[idx]);
    }
    return res;
  }

  @Override
  public long getEstimatedMemoryBytes() {
    // Counts only used value slots at 8 bytes each plus the index buffer, not spare array capacity
    // or the map.
    return this.valueCount * 8L + this.valueBuffer.getEstimatedMemoryBytes();
  }

  @Override
  public IDataBuffer getCompressed() {
    if (this.size == 0) {
      return this;
    }

    // Check for single value.
    if (getUniqueValuesCount() == 1) {
      // One distinct value means every row is the same, so a buffer holding the value and row
      // count suffices.
      final Object val = getValue(0);
      return new DataBuffer0Bit(val, size());
    }

    // Check factor criteria.
    if ((this.size / 2) > this.valueCount) {
      // Stays a factor when distinct values are fewer than half the rows: 10 rows with 4 values
      // gives 5 > 4 and keeps this buffer; 5 values falls through.
      return this;
    }

    // Check the whole value range to be in float range.
    boolean isFloat = true;
    // Checks only the distinct values, not every row, to decide whether float precision is exact
    // for the whole column.
    for (int i = 0; i < this.valueCount; i++) {
      if (!DataValueDouble.isFloatExact(this.values[i])) {
        isFloat = false;
        break;
      }
    }

    if (isFloat) {
      // Create float buffer.
      // TODO If setting the value is very slow here, this implementation could be improved by
      // accessing res.values array directly.
      final DataBufferFloat res = new DataBufferFloat();
      res.setExpectedSize(this.size);
      for (int i = 0; i < this.size; i++) {
        final int idx = this.valueBuffer.getValueAsInt(i);
        res.setDoubleValueImpl(i, this.values[idx]);
      }
      res.size = this.size;
      return res;
    }

    // REVISIT Do complicated value compression analysis here.
    // TODO Implement additional compression criteria and compressed implementation of type
    // branches.
    return toArrayBuffer();
  }
}
