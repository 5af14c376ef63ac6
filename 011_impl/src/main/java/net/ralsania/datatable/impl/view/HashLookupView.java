package net.ralsania.datatable.impl.view;

import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.KeyHashSupport;
import net.ralsania.datatable.view.IDataTableView;

/**
 * A view of a base {@link IDataTable} that maps rows through the base table's key columns. The view delegates to a
 * {@link HashLookup} to create it's view mappings. It uses a simple caching mechanism to speed up multiple access of
 * the same row. Access of the same row sequentially, e.g. {@code 8, 8, 5, 5, 2, 2}, only computes the mapping once per
 * row. In contrast, access in the order {@code 8, 5, 2, 8, 5, 2} computes the mapping on every access.
 */
public class HashLookupView implements IDataTableView {
    
    /**
     * Indicates the cache is empty.
     */
    private static final long EMPTY_CACHE = -1L;

	private final IDataTable baseTable;
	
	/**
	 * The IDs of the key columns in the base table.
	 */
	private final int[] baseKeyColIds;
	
	/**
	 * Stores the hash table of the of the key columns in the base table, and maps hash values to row indices.
	 */
	private final HashLookup lookup;
	
	/**
	 * Helper that compares keys from the base table.
	 */
	private final KeyHashSupport.KeyColumnMatcher matcher;

	/**
	 * A one-element cache in the form of a long combining the requested row index (upper 32 bits) and the mapped row
	 * index (lower 32 bits).
	 * 
	 * @see #getRealRow(IDataTable, long) 
	 */
	private volatile long cache = EMPTY_CACHE;
	
    /**
     * Creates a view.
     * 
     * @param baseTable A base table. Must support random access to it's rows.
     * @param baseKeyColIds Column indices of this table's key column.
     * @param lookup A hash lookup data structure of {@code baseTable}'s key column.
     * @param matcher A helper matching rows (by index) against keys.
     */
	public HashLookupView(
			IDataTable baseTable,
			int[] baseKeyColIds,
			HashLookup lookup,
			KeyHashSupport.KeyColumnMatcher matcher) {
		
		this.baseTable = baseTable;
		this.baseKeyColIds = baseKeyColIds;
		this.lookup = lookup;
		this.matcher = matcher;
	}

	@Override
	public long getRowCount(IDataTable table) {
		// The view has as many rows as the base table.
		return baseTable.getRowCount();
	}

	@Override
	public long getRealRow(IDataTable table, long row) throws IndexOutOfBoundsException {
		long rowCount = baseTable.getRowCount();
        if (row < 0 || row >= rowCount) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("row", row, 0L, rowCount));
        }
        int baseRow = (int) row;
        
        // The volatile field is read once, so the check and the returned value come from the same
        // packed pair even if another thread updates it in between.
        long localCache = cache;
        // A requested row is never negative, so -1 in the upper half never matches. Row 8 mapped
        // to row 5 is stored as 0x0000000800000005.
        if (localCache != EMPTY_CACHE && (int) (localCache >> 32) == baseRow) {
        	// The cast keeps the lower 32 bits, which hold the mapped row.
        	return (int) localCache;
        }
		// The hash is computed from the requested row's key columns and then resolved by the
		// lookup.
		int hash = KeyHashSupport.computeKeyHash(baseTable, row, baseKeyColIds);
		int keyRow = lookup.get(baseRow, hash, matcher);
		
        // Both values are written in a single volatile long, so other threads always see a consistent pair.
        cache = ((long) baseRow << 32) | (keyRow & 0xffffffffL);
		
		return keyRow;
	}
}
