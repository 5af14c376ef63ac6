/*
 * Presents an integral numeric buffer as a double buffer: reads turn the inner long into a double,
 * and writes accept only values that survive a round trip between long and double and fit the
 * inner buffer's range. Size, capacity and memory calls pass straight to the inner buffer, and no
 * row is ever reported missing.
 */
package net.ralsania.datatable.impl.databuffer;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Double buffer around a simple integral buffer (like {@code DataBufferByte}).
 * <p>
 * It can only store whole double values that convert exactly to long and back.
 */
public final class DataBufferIntegralDouble extends AbstractNumericDataBuffer {
  private final IDataBufferNumeric inner;

  DataBufferIntegralDouble(final IDataBufferNumeric aInner) {
    this.inner = aInner;
  }

  /**
   * Package private getter for the inner buffer.
   *
   * @return The inner buffer.
   */
  IDataBufferNumeric inner() {
    return this.inner;
  }

  @Override
  public int size() {
    return this.inner.size();
  }

  @Override
  public void setExpectedSize(final int aLength) {
    this.inner.setExpectedSize(aLength);
  }

  @Override
  public void trimToSize() {
    this.inner.trimToSize();
  }

  @Override
  public long getEstimatedMemoryBytes() {
    return this.inner.getEstimatedMemoryBytes();
  }

  @Override
  public double getValueAsDouble(final int aIndex) {
    // Widening a long to double is exact only up to 2^53 in magnitude, which canStoreLong enforces
    // for every written value.
    return this.inner.getValueAsLong(aIndex);
  }

  @Override
  public long getValueAsLong(final int aIndex) {
    return this.inner.getValueAsLong(aIndex);
  }

  @Override
  public Object getValue(final int aIndex) {
    return getValueAsDouble(aIndex);
  }

  @Override
  public int hashCodeAt(final int aIndex) {
    return Double.hashCode(getValueAsDouble(aIndex));
  }

  @Override
  public boolean isMissing(final int aIndex) {
    // Throws IndexOutOfBoundsException for a row outside the inner size; otherwise no row counts
    // as missing.
    Objects.checkIndex(aIndex, this.inner.size());
    return false;
  }

  @Override
  public boolean canStoreDouble(final double aValue) {
    // Round trip through long: 3.5 becomes 3 then 3.0 and is rejected; -0.0 becomes 0.0 with
    // different raw bits and is rejected; NaN becomes 0 and is rejected.
    final long l = (long) aValue;
    final double back = l;
    return Double.doubleToRawLongBits(back) == Double.doubleToRawLongBits(aValue)
        && this.inner.canStoreLong(l);
  }

  @Override
  public boolean canStoreLong(final long aValue) {
    final double asDouble = aValue;
    // Rejects longs that lose precision as double: 2^53 + 1 rounds to 2^53, so the cast back
    // differs.
    return ((long) asDouble) == aValue && this.inner.canStoreLong(aValue);
  }

  @Override
  public boolean canStore(final @Nullable Object aValue) {
    // Long is tested first so large longs are checked exactly instead of through a lossy
    // doubleValue.
    if (aValue instanceof final Long l) {
      return canStoreLong(l);
    }

    return (aValue instanceof final Number n) && canStoreDouble(n.doubleValue());
  }

  @Override
  public void setValue(final int aIndex, final @Nullable Object aValue)
      throws IllegalArgumentException {
    if (aValue instanceof final Long l) {
      setLongValue(aIndex, l);
    } else if (aValue instanceof final Number n) {
      setDoubleValue(aIndex, n.doubleValue());
    } else {
      throw new IllegalArgumentException("Invalid value: " + aValue);
    }
  }

  @Override
  public void setDoubleValue(final int aIndex, final double aValue) throws IllegalArgumentException {
    // Once canStoreDouble passes the value is whole, so the cast below loses nothing.
    if (canStoreDouble(aValue)) {
      // Java casting will just throw away non-integer digits.
      this.inner.setLongValue(aIndex, (long) aValue);
    } else {
      throw new IllegalArgumentException("Invalid value: " + aValue);
    }
  }

  @Override
  public void setLongValue(final int aIndex, final long aValue) throws IllegalArgumentException {
    if (canStoreLong(aValue)) {
      this.inner.setLongValue(aIndex, aValue);
    } else {
      throw new IllegalArgumentException("Invalid value: " + aValue);
    }
  }
}
