package net.ralsania.datatable.impl.merge;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * A hash key over an array of key parts, equal by content. The array is kept, not copied: it must not change while
 * the key is held in a map.
 */
final class ObjKey {
    private final @Nullable Object[] parts;
    private final int hash;

    ObjKey(@Nullable Object[] aParts) {
        parts = aParts;
        hash = Arrays.hashCode(aParts);
    }

    @Override
    public boolean equals(@Nullable Object aOther) {
        return aOther instanceof ObjKey o && hash == o.hash && Arrays.equals(parts, o.parts);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return Arrays.toString(parts);
    }
}
