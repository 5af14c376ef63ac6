package net.ralsania.datatable.impl.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Rows of a table grouped by key: each distinct key gets a dense id (in order of first appearance) and a posting
 * list of its rows, in row order, at positions {@link #start(int)} (inclusive) to {@link #end(int)} (exclusive).
 */
public final class KeyMatchIndex {

    /** A key of several parts, equal by content. The array is kept as given. */
    public record CompositeKey(Object[] parts) {
        @Override
        public boolean equals(@Nullable Object aOther) {
            return aOther instanceof CompositeKey o && Arrays.equals(parts, o.parts);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(parts);
        }

        @Override
        public String toString() {
            return Arrays.toString(parts);
        }
    }

    private final Map<Object, Integer> ids;
    private final List<Object> keys;
    /** starts[id] is the first position of the key, starts[keyCount] the end of the last. */
    private final int[] starts;
    private final int[] rows;

    private KeyMatchIndex(Map<Object, Integer> aIds, List<Object> aKeys, int[] aStarts, int[] aRows) {
        ids = aIds;
        keys = aKeys;
        starts = aStarts;
        rows = aRows;
    }

    /**
     * Builds the index over rows 0 to {@code aRows - 1}.
     *
     * @param aKeyOfRow the key of a row; {@code null} leaves the row out, so it never matches
     */
    public static KeyMatchIndex build(int aRows, IntFunction<@Nullable Object> aKeyOfRow) {
        Map<Object, Integer> ids = new HashMap<>();
        List<Object> keys = new ArrayList<>();
        int[] idOfRow = new int[aRows];
        int[] counts = new int[16];
        int indexed = 0;
        for (int r = 0; r < aRows; r++) {
            Object key = aKeyOfRow.apply(r);
            if (key == null) {
                idOfRow[r] = -1;
                continue;
            }
            Integer id = ids.get(key);
            if (id == null) {
                id = keys.size();
                ids.put(key, id);
                keys.add(key);
                if (id == counts.length) {
                    counts = Arrays.copyOf(counts, id * 2);
                }
            }
            idOfRow[r] = id;
            counts[id]++;
            indexed++;
        }
        // counting sort: positions per key follow the row order
        int[] starts = new int[keys.size() + 1];
        for (int id = 0; id < keys.size(); id++) {
            starts[id + 1] = starts[id] + counts[id];
        }
        int[] fill = Arrays.copyOf(starts, keys.size());
        int[] rows = new int[indexed];
        for (int r = 0; r < aRows; r++) {
            if (idOfRow[r] >= 0) {
                rows[fill[idOfRow[r]]++] = r;
            }
        }
        return new KeyMatchIndex(ids, keys, starts, rows);
    }

    /** @return the id of the key, or {@code -1} when no row has it */
    public int find(Object aKey) {
        Integer id = ids.get(aKey);
        return id == null ? -1 : id;
    }

    /** @return the id of the composite key of the given parts (not kept), or {@code -1} */
    public int findComposite(Object[] aParts) {
        return find(new CompositeKey(aParts));
    }

    public int keyCount() {
        return keys.size();
    }

    public Object key(int aId) {
        return keys.get(aId);
    }

    public int start(int aId) {
        return starts[aId];
    }

    public int end(int aId) {
        return starts[aId + 1];
    }

    /** @return the row at a posting position */
    public int row(int aPos) {
        return rows[aPos];
    }
}
