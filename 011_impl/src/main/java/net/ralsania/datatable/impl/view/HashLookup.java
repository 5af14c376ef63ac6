package net.ralsania.datatable.impl.view;

import java.util.Arrays;
import java.util.function.IntPredicate;

import net.ralsania.datatable.impl.KeyHashSupport;

/**
 * A hash table from int hash codes to int rows. Several rows may share a hash; a lookup hands each candidate row of
 * the hash to a predicate that checks the full key and returns the first accepted one.
 */
public class HashLookup {
    private final float loadFactor;
    /** First entry per bucket, or -1. */
    private int[] buckets;
    private int[] hashes;
    private int[] rows;
    /** Next entry in the same bucket, or -1. */
    private int[] next;
    private int count;
    private int threshold;

    /**
     * @param aCapacity the number of entries expected
     * @param aLoadFactor the entries per bucket at which the table grows
     */
    public HashLookup(int aCapacity, float aLoadFactor) {
        loadFactor = aLoadFactor;
        int cap = Math.max(16, aCapacity);
        hashes = new int[cap];
        rows = new int[cap];
        next = new int[cap];
        initBuckets(Integer.highestOneBit(Math.max(16, (int) Math.min(1 << 30, cap / aLoadFactor)) - 1) << 1);
    }

    private void initBuckets(int aSize) {
        buckets = new int[aSize];
        Arrays.fill(buckets, -1);
        threshold = (int) (aSize * loadFactor);
    }

    private int bucketOf(int aHash) {
        // spread the high bits like HashMap does
        return (aHash ^ (aHash >>> 16)) & (buckets.length - 1);
    }

    /**
     * @param aHash the hash of the probe's key
     * @param aRowMatches tells whether a candidate row has the probe's key
     * @return a row with the hash that the predicate accepts (the latest added, if several), or {@code -1}
     */
    public int get(int aHash, IntPredicate aRowMatches) {
        for (int e = buckets[bucketOf(aHash)]; e >= 0; e = next[e]) {
            if (hashes[e] == aHash && aRowMatches.test(rows[e])) {
                return rows[e];
            }
        }
        return -1;
    }

    /**
     * {@link #get(int, IntPredicate)} with a matcher that compares the key of {@code aBaseRow} with a candidate.
     */
    public int get(int aBaseRow, int aHash, KeyHashSupport.KeyColumnMatcher aMatcher) {
        return get(aHash, r -> aMatcher.matches(aBaseRow, r));
    }

    /** Adds a row under a hash. */
    public void put(int aHash, int aRow) {
        if (count == hashes.length) {
            int cap = count + Math.max(16, count >> 1);
            hashes = Arrays.copyOf(hashes, cap);
            rows = Arrays.copyOf(rows, cap);
            next = Arrays.copyOf(next, cap);
        }
        hashes[count] = aHash;
        rows[count] = aRow;
        count++;
        if (count > threshold && buckets.length < (1 << 30)) {
            initBuckets(buckets.length << 1);
            for (int e = 0; e < count; e++) {
                link(e);
            }
        } else {
            link(count - 1);
        }
    }

    private void link(int aEntry) {
        int b = bucketOf(hashes[aEntry]);
        next[aEntry] = buckets[b];
        buckets[b] = aEntry;
    }
}
