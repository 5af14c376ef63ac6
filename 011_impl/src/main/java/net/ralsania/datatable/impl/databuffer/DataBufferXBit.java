package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;
import java.util.Objects;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * DataBufferXBit stores values with only x bit of information per value. Means for example that for
 * x = 3 only values from 0 to 7 could be stored.
 */
public class DataBufferXBit extends AbstractNumericDataBuffer {
  private static final int BITS_PER_LONG = 64;

  protected static final long MIN_VALUE = 0l;

  protected long[] values;
  @Getter
  protected final int bitsPerValue;
  protected final long valueMask;
  @Getter
  protected final long maxValue;

  /**
   * Creates DataBufferXBit instance for specific given number of bits per value.
   *
   * @param aBitsPerValue Bits per value that must be at least 1 and less than 64 bit.
   * @return The instantiated DataBufferXBit instance.
   * @throws IllegalArgumentException Thrown when bits per value value is not in the valid range.
   */
  public static DataBufferXBit createForBitsPerValue(final int aBitsPerValue) {
    // At 64 bits the mask (1L << 64) - 1 would become 0, so only 1..63 are accepted.
    if (aBitsPerValue < 1 || aBitsPerValue >= BITS_PER_LONG) {
      throw new IllegalArgumentException(
          "Can not create a buffer for %d bits per value.".formatted(aBitsPerValue));
    }

    return new DataBufferXBit(aBitsPerValue, 512);
  }

  public static DataBufferXBit createForNextSize(final DataBufferXBit aPrevious) {

    if (aPrevious == null) {
      // Without a previous buffer a 1-bit buffer with room for 512 values is created.
      return new DataBufferXBit(1, 512);
    }

    final int oldBitCount = aPrevious.getBitsPerValue();
    final int newBitCount = (oldBitCount + 1);
    if (newBitCount >= BITS_PER_LONG) {
      throw new IllegalArgumentException(
          "Can not create a buffer for more than %d bits per value.".formatted(oldBitCount));
    }

    // One bit wider, with room for as many values as the previous buffer held.
    return new DataBufferXBit(newBitCount, aPrevious.size());
  }

  /**
   * Helper that creates a new {@link DataBufferXBit} instance necessary to store aValueCount unique
   * values. E.g if the parameter is 8, a {@link DataBufferXBit} with three bit per value is created
   * and thus the total capacity (i.e. the number of unique values) is 8 (refer to the returned
   * DataBufferXBit's "bitsPerValue" member for details).
   *
   * @param aValueCount Expected number of values to fit in the buffer.
   * @return The instantiated DataBufferXBit instance.
   * @throws IllegalArgumentException Thrown when the value count can not be handled.
   */
  public static DataBufferXBit createForValueCount(final long aValueCount)
      throws IllegalArgumentException {
    if (aValueCount < 1) {
      throw new IllegalArgumentException(
          "Not possible to create a data buffer for %d different values!".formatted(aValueCount));
    }

    // When there can be only two values.
    if (aValueCount <= 2) {
      return new DataBufferXBit(1, 512);
    }
    // Bits needed to index 0..count-1, e.g. count 8 -> 7 needs 3 bits; count 9 -> 8 needs 4.
    final int bits = DataBufferXBit.BITS_PER_LONG - Long.numberOfLeadingZeros(aValueCount - 1);

    if (bits < 1 || bits >= BITS_PER_LONG) {
      throw new IllegalArgumentException(
          "Not possible to create a data buffer for %d different values!".formatted(aValueCount));
    }

    return new DataBufferXBit(bits, 512);
  }

  public static long getNumberOfValues(final int aBitsPerValue) {
    return 1L << aBitsPerValue;
  }

  public DataBufferXBit(final int aBitsPerValue) {
    this(aBitsPerValue, 512);
  }

  public DataBufferXBit(final int aBitsPerValue, final int aValueCount) {
    super();
    this.bitsPerValue = aBitsPerValue;
    // Mask with the lowest bitsPerValue bits set.
    this.valueMask = (1L << aBitsPerValue) - 1;
    // Largest storable value equals the mask, e.g. 7 for 3 bits.
    this.maxValue = this.valueMask;
    this.values = new long[getArrayLenFor(aValueCount)];
  }

  public long getNumberOfValidValues() {
    // E.g. 8 distinct values for 3 bits.
    return this.maxValue + 1l;
  }

  public void initializeFrom(final DataBufferXBit aOther) {
    // Copying from a wider buffer could lose high bits, so only equal or narrower sources are
    // accepted.
    if (aOther.getBitsPerValue() > getBitsPerValue()) {
      throw new IllegalArgumentException("Not supported to copy from buffer with more bits!");
    }

    setExpectedSize(aOther.size);
    for (int i = 0; i < aOther.size; i++) {
      // setValueImpl skips range checks and size tracking, hence size is assigned after the loop.
      setValueImpl(i, aOther.getValueAsLong(i));
    }
    this.size = aOther.size;
  }

  public int getArrayLength() {
    return this.values.length;
  }

  @Override
  public long getEstimatedMemoryBytes() {
    return this.values.length * 8L;
  }

  protected final int getArrayLenFor(final int aValueCount) {
    // Rounds up to whole longs, e.g. 512 values * 3 bits = 1536 bits = 24 longs; 10 * 3 = 30 bits
    // = 1 long. The long product avoids int overflow.
    final long totalBits = (long) aValueCount * this.bitsPerValue;
    return (int) ((totalBits + DataBufferXBit.BITS_PER_LONG - 1) / DataBufferXBit.BITS_PER_LONG);
  }

  protected void ensureCapacity(final int aValueCount) {
    int len = getArrayLenFor(aValueCount);
    int oldLen = this.values.length;
    if (oldLen >= len) {
      return;
    }
    int newCapacity = newLength(oldLen, len - oldLen, oldLen >> 1);
    this.values = Arrays.copyOf(this.values, newCapacity);
  }

  @Override
  public void setExpectedSize(final int aLength) {
    final int len = getArrayLenFor(aLength);
    if (this.values.length < len) {
      this.values = Arrays.copyOf(this.values, len);
    }
  }

  @Override
  public void trimToSize() {
    final int arrLen = getArrayLenFor(this.size);
    if (this.values.length != arrLen) {
      this.values = Arrays.copyOf(this.values, arrLen);
    }
  }

  @Override
  public boolean canStoreLong(final long aValue) {
    return aValue >= DataBufferXBit.MIN_VALUE && aValue <= this.maxValue;
  }

  @Override
  public boolean canStore(final @Nullable Object aValue) {
    if (aValue instanceof final Number num) {
      final double dblVal = num.doubleValue();
      final long longVal = num.longValue();
      // Rejects fractional values and NaN, whose long form differs from the double.
      return ((dblVal == longVal) && canStoreLong(longVal));
    }
    return false;
  }

  @Override
  public boolean canStoreDouble(final double aValue) {
    final long val = (long) aValue;
    // The cast saturates and turns NaN into 0, so the equality check is what rejects those.
    return ((val == aValue) && canStoreLong(val));
  }

  protected void setValueImpl(final int aIndex, final long aValue) {
    final long bitOffset = (long) aIndex * this.bitsPerValue;
    // Divides by 64 to find the long and takes the remainder as the bit position inside it.
    final int longIndex = (int) (bitOffset >>> 6);
    final int bitPos = (int) (bitOffset & 0x3FL);
    // Clear the bits, then set the new value.
    this.values[longIndex] =
        (this.values[longIndex] & ~(this.valueMask << bitPos))
            | ((aValue & this.valueMask) << bitPos);

    // Handle overflow to next long.
    if (bitPos + this.bitsPerValue > DataBufferXBit.BITS_PER_LONG) {
      // E.g. 3 bits at bitPos 62 leave 2 bits in this long and 1 in the next; the left shift above
      // already dropped the upper bits.
      final int bitsInFirst = DataBufferXBit.BITS_PER_LONG - bitPos;
      final int bitsInSecond = this.bitsPerValue - bitsInFirst;
      final long secondMask = (1L << bitsInSecond) - 1;
      this.values[longIndex + 1] =
          (this.values[longIndex + 1] & ~secondMask)
              | ((aValue >>> bitsInFirst) & secondMask);
    }
  }

  @Override
  public void setValue(final int aIndex, final @Nullable Object aValue)
      throws IllegalArgumentException {
    if (aValue instanceof final Number num) {
      final double dblVal = num.doubleValue();
      final long longVal = num.longValue();
      if (dblVal != longVal) {
        throw new IllegalArgumentException("Invalid value: " + aValue);
      }
      setLongValue(aIndex, longVal);
      return;
    }

    throw new IllegalArgumentException("Given value is not a number!");
  }

  @Override
  public void setValue(final int aIndex, final long aValue) throws IllegalArgumentException {
    setLongValue(aIndex, aValue);
  }

  @Override
  public void setValue(final int aIndex, final double aValue) throws IllegalArgumentException {
    final long longVal = (long) aValue;
    if (aValue != longVal) {
      throw new IllegalArgumentException("Invalid value: " + aValue);
    }
    setLongValue(aIndex, longVal);
  }

  @Override
  public void setDoubleValue(final int aIndex, final double aValue) {
    if (canStoreDouble(aValue)) {
      setLongValue(aIndex, (long) aValue);
    } else {
      throw new IllegalArgumentException("Invalid value: " + aValue);
    }
  }

  @Override
  public void setLongValue(final int aIndex, final long aValue) throws IllegalArgumentException {
    if (canStoreLong(aValue)) {
      final int newSize = aIndex + 1;
      // Capacity is ensured before writing; skipped indexes below the new size read as 0.
      ensureCapacity(newSize);
      setValueImpl(aIndex, aValue);

      this.size = Math.max(this.size, newSize);
    } else {
      throw new IllegalArgumentException("Invalid value: " + aValue);
    }
  }

  @Override
  public long getValueAsLong(final int aIndex) {
    // Reads past size throw even where the backing array has room.
    Objects.checkIndex(aIndex, this.size);
    final long bitOffset = (long) aIndex * this.bitsPerValue;
    final int longIndex = (int) (bitOffset >>> 6);
    final int bitPos = (int) (bitOffset & 0x3FL);

    if (bitPos + this.bitsPerValue <= DataBufferXBit.BITS_PER_LONG) {
      // Fits within a single long.
      return (this.values[longIndex] >>> bitPos) & this.valueMask;
    }

    // Spans two longs.
    final int bitsInFirst = DataBufferXBit.BITS_PER_LONG - bitPos;
    final long firstPart = this.values[longIndex] >>> bitPos;
    // Only the remaining bitsPerValue - bitsInFirst low bits of the next long belong to this
    // value.
    final long secondPart = this.values[longIndex + 1] & ((1L << (this.bitsPerValue - bitsInFirst)) - 1);
    return firstPart | (secondPart << bitsInFirst);
  }

  @Override
  public Object getValue(final int aIndex) {
    return getValueAsLong(aIndex);
  }

  @Override
  public int hashCodeAt(final int aIndex) {
    return Long.hashCode(getValueAsLong(aIndex));
  }

  @Override
  public double getValueAsDouble(final int aIndex) {
    return getValueAsLong(aIndex);
  }

}
