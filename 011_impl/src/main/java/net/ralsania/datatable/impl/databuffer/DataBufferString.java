/*
 * Stores every value as its toString text in a growing array, with null written as the empty
 * string, and reports rows at or beyond size as error missing values. getCompressed counts
 * distinct strings and copies the rows into a DataBufferFactor when there are fewer than
 * DataBufferFactorDouble.MAX_FACTOR_SIZE of them; otherwise it returns this buffer.
 */
package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

public class DataBufferString extends AbstractDataBuffer {

  /**
   * Starts with room for 512 rows; maxLength records the longest string written.
   */
  private String[] values = new String[512];
  private int maxLength = 0;

  protected void ensureCapacity(final int aValueCount) {
    int oldLen = this.values.length;
    if (oldLen >= aValueCount) {
      return;
    }
    // Asks newLength for a capacity given the shortfall, with half the old length as the preferred
    // growth.
    int newCapacity = newLength(oldLen, aValueCount - oldLen, oldLen >> 1);
    this.values = Arrays.copyOf(this.values, newCapacity);
  }

  @Override
  public void setExpectedSize(final int aLength) {
    if (this.values.length < aLength) {
      this.values = Arrays.copyOf(this.values, aLength);
    }
  }

  @Override
  public boolean canStore(@Nullable Object aValue) {
    return true;
  }

  @Override
  public void setValue(final int aIndex, @Nullable Object aElement) {
    // Writing past the current end grows the array and moves size to aIndex + 1; skipped rows stay
    // null.
    final int newSize = aIndex + 1;
    ensureCapacity(newSize);
    // TODO Ignore MissingValue objects!!!
    final String val = aElement != null ? aElement.toString() : "";
    this.values[aIndex] = val;
    this.size = Math.max(this.size, newSize);
    this.maxLength = Math.max(this.maxLength, val.length());
  }

  @Override
  public Object getValue(final int aIndex) {
    if (aIndex >= this.size) {
      return MissingValue.MIS_ERROR;
    }
    return this.values[aIndex];
  }

  @Override
  public IDataValue getDataValue(final int aIndex, final DataValueType aType) {
    if (aIndex >= this.size) {
      return new DataValueMissing(MissingValue.MIS_ERROR);
    }
    final String val = this.values[aIndex];
    // Only skipped rows hold null, because setValue turns null into the empty string; those gaps
    // read as MIS.
    if (val == null) {
      return new DataValueMissing(MissingValue.MIS);
    }
    return new DataValueString(val);
  }

  @Override
  public boolean isMissing(final int aIndex) {
    // Only rows past size count as missing; null gap rows inside size are not reported here.
    return aIndex >= this.size;
  }

  @Override
  public void trimToSize() {
    if (this.values.length != this.size) {
      this.values = Arrays.copyOf(this.values, this.size);
    }
  }

  @Override
  public int hashCodeAt(final int aIndex) {
    if (aIndex >= this.size) {
      return MissingValue.MIS_ERROR.hashCodeStable();
    }
    final String v = this.values[aIndex];
    // Null gap rows hash to 0.
    return v != null ? v.hashCode() : 0;
  }

  @Override
  public long getEstimatedMemoryBytes() {
    // 8 bytes per String reference + String content estimate.
    long total = this.size * 8L;
    // For each non-null string, adds its length plus 48 bytes of overhead; for example, "abc" adds
    // 51 bytes on top of the 8-byte reference.
    for (int i = 0; i < this.size; i++) {
      final String v = this.values[i];
      if (v != null) {
        // Content length plus a fixed per-object overhead.
        total += v.length() + 8L + 40L;
      }
    }
    return total;
  }

  @Override
  public IDataBuffer getCompressed() {
    // TODO Implement compression inside getCompressed method.
    // TODO See: DataSerieFactor(AbstractDataSerie aSource, String aName, int aSize?).
    final Set<String> valueSet = new HashSet<>();
    for (int i = 0; i < this.size; i++) {
      valueSet.add(this.values[i]);
      // Stops counting once the limit is passed; null gap rows count as one more distinct value.
      if (valueSet.size() > DataBufferFactorDouble.MAX_FACTOR_SIZE) {
        return this;
      }
    }
    final int valSetSize = valueSet.size();
    // A set of exactly MAX_FACTOR_SIZE values still skips the factor and returns this buffer.
    if (valSetSize < DataBufferFactorDouble.MAX_FACTOR_SIZE) {

      // Create result array.
      final DataBufferFactor res = new DataBufferFactor();
      res.setExpectedSize(this.size);
      for (int i = 0; i < this.size; i++) {
        res.setValue(i, this.values[i]);
      }
      res.size = this.size;
      return res;
    }

    return this;
  }
}
