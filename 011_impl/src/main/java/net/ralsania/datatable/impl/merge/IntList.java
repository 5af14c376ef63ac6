package net.ralsania.datatable.impl.merge;

import java.util.Arrays;

/**
 * A growable primitive int sequence.
 *
 * <p>The element container of the merge matcher. The boxed alternative - a
 * {@code List<Integer>} - spends a box per element. The buffer is reusable -
 * cleared before each reuse.
 */
final class IntList {
    private int[] values;
    private int size;

    IntList() {
        this(4);
    }

    IntList(final int aCapacity) {
        // At least 1, so doubling in add always grows. A capacity of 0 would stay 0 and overflow
        // on the first add.
        values = new int[Math.max(1, aCapacity)];
    }

    /** Empties the sequence, keeping the capacity. */
    void clear() {
        // Stale values stay in the buffer but cannot be read, because get checks against size.
        size = 0;
    }

    /** Appends an element, growing the capacity as needed. */
    void add(final int aValue) {
        if (size == values.length) {
            // Doubling keeps appends amortized constant time, for example 4, 8, 16.
            values = Arrays.copyOf(values, values.length * 2);
        }
        values[size++] = aValue;
    }

    /**
     * A positional read of the elements {@link #add appended}.
     *
     * @param aIndex The position of the element.
     * @return The element at {@code aIndex}.
     * @throws IndexOutOfBoundsException A position outside of {@code [0, size)}.
     */
    int get(final int aIndex) {
        if (aIndex < 0 || aIndex >= size) {
            throw new IndexOutOfBoundsException(
                "index " + aIndex + " not in [0, " + size + ")");
        }
        return values[aIndex];
    }

    /**
     * Read of the current fill level.
     *
     * @return The current size, i.e. the amount of filled elements.
     */
    int size() {
        return size;
    }

    /**
     * Shrinks the sequence to at most {@code aSize} elements, keeping the capacity.
     *
     * @param aSize The maximal size to keep.
     * @throws IndexOutOfBoundsException A negative size.
     */
    void truncate(final int aSize) {
        if (aSize < 0) {
            throw new IndexOutOfBoundsException("size " + aSize);
        }
        // A size at or above the current size leaves the sequence unchanged.
        size = Math.min(size, aSize);
    }

    /**
     * Checks if this is empty - no elements added.
     *
     * @return Boolean, if sequence is empty, i.e. the {@link #size} is zero.
     */
    boolean isEmpty() {
        return size == 0;
    }

    /**
     * Whether the slice starting at {@code aThis} equals the slice starting at
     * {@code aOther}, both of {@code aWidth} elements.
     *
     * @param aThis The offset of the first slice within this sequence.
     * @param aOther The offset of the second slice within this sequence.
     * @param aWidth The width of both slices.
     * @return Boolean, whether both slices store the same integer values.
     */
    boolean sliceEquals(
        final int aThis, final int aOther, final int aWidth) {
        return Arrays.equals(
            values, aThis, aThis + aWidth, values, aOther, aOther + aWidth);
    }

    /**
     * The hash of the slice starting at {@code aFrom} over {@code aWidth} elements
     * - consistent with {@link #sliceEquals}.
     *
     * @param aFrom The offset of the slice within this sequence.
     * @param aWidth The width of the slice.
     * @return Hash of the slice.
     */
    int sliceHash(final int aFrom, final int aWidth) {
        // Same formula as Arrays.hashCode over the range, so equal slices hash alike. For example,
        // slice [2, 3] gives 31 * (31 * 1 + 2) + 3 = 1026.
        int h = 1;
        for (int i = aFrom; i < aFrom + aWidth; i++) {
            h = 31 * h + values[i];
        }
        return h;
    }
}
