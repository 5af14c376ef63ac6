package net.ralsania.datatable.impl.merge;

import java.util.BitSet;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.Cardinality;
import net.ralsania.datatable.merge.CardinalityViolationException;
import net.ralsania.datatable.merge.DegenerateJoinKeyException;
import net.ralsania.datatable.merge.JoinKeyTypeMismatchException;
import net.ralsania.datatable.merge.KeyColumn;
import net.ralsania.datatable.merge.KeyDropWarning;
import net.ralsania.datatable.merge.KeyedMergeSpec;
import net.ralsania.datatable.merge.MalformedSidedKeyException;
import net.ralsania.datatable.merge.UnresolvedQualifiedKeyException;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.GroupKeyPolicy;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Matches one data table against another on the equality of a non-empty set of key columns.
 * <p>
 * Each key names one column on the primary (left) and one on the partner (right) table. Only keys present on both
 * sides take part in the match. A single-component key is keyed by the column's bare identity; a composite key by a
 * {@link KeyMatchIndex.CompositeKey} over its active components. Unless missings are kept, a key carrying a
 * {@linkplain MissingValue missing/blank} component never matches.
 */
public final class KeyedMatcher {
    private static final System.Logger LOGGER = System.getLogger(KeyedMatcher.class.getName());

    private final IDataTable primary;
    private final IDataTable partner;
    private final List<KeyColumn> keys;
    /** Per key, the primary-side column id, or {@code -1} when the key column is absent on the primary side. */
    private final int[] recordColIds;
    /** Per key, whether the key is active, i.e. present on both sides. */
    private final boolean[] active;
    /** The number of active keys. */
    private final int nActive;
    /** The first active component, used when the key is one component deep. */
    private final int singleActive;
    private final boolean keepMissings;
    private final boolean asString;
    private final @Nullable BitSet mask;
    /** The partner-side grouped index over the key cells. */
    private final KeyMatchIndex index;
    /** Readers over the primary's key cells, one per key. */
    private final @Nullable KeyCellReader[] recordReaders;
    /**
     * Shared key scratch of {@link #nActive} components, or {@code null} when the key is one component deep. Not
     * thread-safe.
     */
    private final Object @Nullable [] scratch;

    /**
     * @param aRecordColIds primary-side column per key, or {@code -1} when absent on the primary side
     * @param aPartnerColIds partner-side column per key, or {@code -1} when absent on the partner side
     * @param aActive the per-key presence on both sides
     */
    private KeyedMatcher(IDataTable aPrimary, IDataTable aPartner, KeyedMergeSpec aSpec, int[] aRecordColIds,
            int[] aPartnerColIds, boolean[] aActive) {
        primary = aPrimary;
        partner = aPartner;
        keys = aSpec.getKeys();
        recordColIds = aRecordColIds;
        active = aActive;
        keepMissings = aSpec.isKeepMissings();
        asString = aSpec.isJoinAsString();
        mask = aSpec.getPartnerMask();

        int count = 0;
        int first = -1;
        for (int i = 0; i < aActive.length; i++) {
            if (aActive[i]) {
                count++;
                // Keeps the lowest active index. singleActive is only read when exactly one key is
                // active, so it is then that key.
                first = first < 0 ? i : first;
            }
        }
        nActive = count;
        singleActive = first;
        // buildIndex reads keepMissings, asString, active, nActive and singleActive, so this call
        // must come after those fields are assigned.
        index = buildIndex(aPartner, aPartnerColIds);
        recordReaders = KeyCellReader.of(aPrimary, aRecordColIds);
        // Only composite keys need scratch. A null scratch tells keyIdOf to take the bare-identity
        // path.
        scratch = nActive > 1 ? new Object[nActive] : null;
    }

    /**
     * Resolves the sides' key columns and checks them.
     * @throws MalformedSidedKeyException when no key column is declared
     * @throws UnresolvedQualifiedKeyException when a qualified key names no column of the primary
     * @throws JoinKeyTypeMismatchException when type checking finds an active key whose sides differ in kind
     * @throws DegenerateJoinKeyException when no declared key is present on both sides
     */
    public static KeyedMatcher of(IDataTable aPrimary, IDataTable aPartner, KeyedMergeSpec aSpec) {
        String dataset = aSpec.datasetName();
        List<KeyColumn> keys = aSpec.getKeys();
        if (keys.isEmpty()) {
            throw new MalformedSidedKeyException(dataset, "no key column is declared");
        }

        DataTableMeta pm = aPrimary.getMetaData();
        DataTableMeta cm = aPartner.getMetaData();
        int n = keys.size();
        int[] recordColIds = new int[n];
        int[] partnerColIds = new int[n];
        boolean[] active = new boolean[n];
        int nActive = 0;

        for (int i = 0; i < n; i++) {
            KeyColumn key = keys.get(i);
            recordColIds[i] = pm.getColumnIndex(key.left());
            // Only a qualified key fails here. An unqualified key missing on the primary side just
            // becomes inactive below.
            if (key.leftQualifier() != null && recordColIds[i] < 0) {
                // A chained (qualified) key reads an earlier merged part, a column the primary does not hold;
                // resolving it is the caller's job.
                throw new UnresolvedQualifiedKeyException(dataset, key.left(),
                        "a chained key reads an earlier merged part; the caller composes it");
            }
            partnerColIds[i] = cm.getColumnIndex(key.right());
            boolean inPrimary = recordColIds[i] >= 0;
            boolean inPartner = partnerColIds[i] >= 0;
            active[i] = inPrimary && inPartner;

            if (!active[i]) {
                if (inPrimary || inPartner) {
                    // a key present on one side only is dropped from the match
                    LOGGER.log(System.Logger.Level.DEBUG, "{0}: key column {1} is present on one side only ({2}) and is ignored",
                            dataset, KeyDropWarning.keyText(key.left(), key.right()),
                            inPrimary ? nameOf(aPrimary) : nameOf(aPartner));
                }
            } else {
                nActive++;
                DataValueType primaryType = pm.getColumn(recordColIds[i]).getType();
                DataValueType partnerType = cm.getColumn(partnerColIds[i]).getType();
                // Joining as strings turns both sides into text identities, so differing kinds can
                // still match and are not checked.
                if (aSpec.isTypeChecked() && !aSpec.isJoinAsString()) {
                    ColumnKind primaryKind = ColumnKind.of(primaryType);
                    ColumnKind partnerKind = ColumnKind.of(partnerType);
                    // An unknown kind on either side passes. So does a column whose content is
                    // blank on either side; only two known, different kinds with non-blank content
                    // fail.
                    if (primaryKind != null && partnerKind != null && primaryKind != partnerKind
                            && !aPrimary.getColumnContent(recordColIds[i]).isBlank()
                            && !aPartner.getColumnContent(partnerColIds[i]).isBlank()) {
                        throw new JoinKeyTypeMismatchException(dataset, key.left(), key.right(), primaryKind.text(),
                                partnerKind.text());
                    }
                }
            }
        }

        if (nActive == 0) {
            // No key present on both sides: the match would be an implicit cross product
            throw new DegenerateJoinKeyException(dataset, keys.stream().map(KeyColumn::left).toList());
        }
        return new KeyedMatcher(aPrimary, aPartner, aSpec, recordColIds, partnerColIds, active);
    }

    private KeyMatchIndex buildIndex(IDataTable aPartner, int[] aColIds) {
        // Throws ArithmeticException when the partner has more rows than an int can index.
        int rows = Math.toIntExact(aPartner.getRowCount());
        @Nullable KeyCellReader[] readers = KeyCellReader.of(aPartner, aColIds);
        return KeyMatchIndex.build(rows, row -> {
            if (!keepMissings && anyActiveKeyBlank(aPartner, aColIds, row)) {
                return null; // never joins
            }
            if (nActive == 1) {
                return keyIdentity(readers, singleActive, row); // the bare identity, no per-row array
            }
            // A fresh array per row, because the CompositeKey keeps the array it is given. Reusing
            // scratch here would overwrite earlier keys.
            Object[] parts = new Object[nActive];
            fillKeyIdentities(readers, row, parts);
            return new KeyMatchIndex.CompositeKey(parts);
        });
    }

    /** The partner-side index. */
    public KeyMatchIndex index() {
        return index;
    }

    /** Whether a probe may match the given partner row: always when there is no mask. */
    public boolean partnerAllowed(int aRow) {
        return mask == null || mask.get(aRow);
    }

    /** A caller-owned key scratch sized to this key, or {@code null} when the key is one component deep. */
    public Object @Nullable [] newKey() {
        // Each caller gets its own array, so concurrent probes never share the matcher's scratch.
        return nActive > 1 ? new Object[nActive] : null;
    }

    /**
     * The id of a primary-side probe's key, or {@code -1} when it has none — including, when missings are not kept,
     * a key with a {@linkplain MissingValue missing/blank} active component.
     * <p>
     * Single-threaded: uses the matcher's own key scratch. Callers probing from several threads supply their own
     * scratch through {@link #keyIdOf(int, Object[])}.
     * @param aRow a row of the probing primary table
     */
    public int keyIdOf(int aRow) {
        return keyIdOf(aRow, scratch);
    }

    /**
     * {@link #keyIdOf(int)} against a caller-owned {@code aKey} scratch; {@code null} for a single-component key.
     */
    public int keyIdOf(int aRow, Object @Nullable [] aKey) {
        if (!keepMissings && anyActiveKeyBlank(primary, recordColIds, aRow)) {
            return -1;
        }
        // A null scratch selects the single-component lookup. It must be passed exactly when one
        // key is active, as newKey() returns.
        if (aKey == null) {
            return index.find(keyIdentity(recordReaders, singleActive, aRow));
        }
        // Overwrites aKey, which must hold at least nActive entries.
        fillKeyIdentities(recordReaders, aRow, aKey);
        return index.findComposite(aKey);
    }

    /**
     * The allowed partner rows a primary-side probe matches. Clears and refills {@code aOut}.
     */
    void matchesOf(int aRow, IntList aOut) {
        aOut.clear();
        // Uses the matcher's shared scratch, so this is not for concurrent callers.
        int id = keyIdOf(aRow);
        if (id == -1) {
            return;
        }
        // A key's rows sit at positions [start, end). The mask is applied only after lookup, so
        // masked-out rows stay in the index.
        for (int pos = index.start(id), end = index.end(id); pos < end; pos++) {
            int r = index.row(pos);
            if (partnerAllowed(r)) {
                aOut.add(r);
            }
        }
    }

    /** The first allowed partner row a primary-side probe matches, or {@code -1}. */
    public int firstMatchOf(int aRow) {
        return firstMatchOf(aRow, scratch);
    }

    /** {@link #firstMatchOf(int)} against a caller-owned {@code aKey} scratch ({@link #keyIdOf(int, Object[])}). */
    public int firstMatchOf(int aRow, Object @Nullable [] aKey) {
        int id = keyIdOf(aRow, aKey);
        if (id == -1) {
            return -1;
        }
        for (int pos = index.start(id), end = index.end(id); pos < end; pos++) {
            int r = index.row(pos);
            if (partnerAllowed(r)) {
                return r;
            }
        }
        return -1;
    }

    /** Throws when a side the cardinality declares unique repeats a key value. */
    public void checkCardinality(Cardinality aCardinality) {
        if (aCardinality.rightUnique()) {
            // Only rows the mask allows count. Duplicates among masked-out rows are no violation;
            // the report names the first two allowed rows.
            for (int id = 0; id < index.keyCount(); id++) {
                int first = -1;
                for (int pos = index.start(id), end = index.end(id); pos < end; pos++) {
                    int r = index.row(pos);
                    if (partnerAllowed(r)) {
                        if (first >= 0) {
                            throw new CardinalityViolationException(aCardinality, nameOf(partner), keyText(index.key(id), false),
                                    first, r);
                        }
                        first = r;
                    }
                }
            }
        }
        if (aCardinality.leftUnique()) {
            // the partner-side index only counts partner matches, so the primary side needs its own
            KeyMatchIndex primaryIndex = buildIndex(primary, recordColIds);
            for (int id = 0; id < primaryIndex.keyCount(); id++) {
                // A group of size two or more is a repeat. The report names the group's first two
                // rows in index order.
                if (primaryIndex.end(id) - primaryIndex.start(id) > 1) {
                    int start = primaryIndex.start(id);
                    throw new CardinalityViolationException(aCardinality, nameOf(primary), keyText(primaryIndex.key(id), true),
                            primaryIndex.row(start), primaryIndex.row(start + 1));
                }
            }
        }
    }

    /** The active key values as {@code (name=value, ...)}, naming the side's own column. */
    private String keyText(Object aKey, boolean aLeftNames) {
        // A single-component key is stored bare, so it is wrapped to read like a composite. j
        // follows the active-only order that fillKeyIdentities uses.
        Object[] parts = aKey instanceof KeyMatchIndex.CompositeKey composite ? composite.parts() : new Object[] { aKey };
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0, j = 0; i < keys.size(); i++) {
            if (active[i]) {
                if (j > 0) {
                    sb.append(", ");
                }
                sb.append(aLeftNames ? keys.get(i).left() : keys.get(i).right()).append('=').append(parts[j++]);
            }
        }
        return sb.append(')').toString();
    }

    static String nameOf(IDataTable aTable) {
        String name = aTable.getMetaData().getName();
        // An unnamed table shows as "?" in messages.
        return name == null ? "?" : name;
    }

    /**
     * A key component's identity, turned into its text identity when joining as strings.
     */
    private Object keyIdentity(@Nullable KeyCellReader[] aReaders, int aComponent, long aRow) {
        Object identity = Objects.requireNonNull(aReaders[aComponent]).read(aRow);
        // Index and probe convert the same way, so both sides compare as text when joining as
        // strings.
        return asString ? GroupKeyPolicy.asTextIdentity(identity) : identity;
    }

    /** Fills {@code aOut}, one entry per active key, in key order, from the readers' cells at {@code aRow}. */
    private void fillKeyIdentities(@Nullable KeyCellReader[] aReaders, long aRow, Object[] aOut) {
        for (int i = 0, j = 0; i < aReaders.length; i++) {
            if (active[i]) {
                aOut[j++] = keyIdentity(aReaders, i, aRow);
            }
        }
    }

    /** Whether an active key component at {@code aRow} holds a {@linkplain MissingValue missing/blank} cell. */
    private boolean anyActiveKeyBlank(IDataTable aTable, int[] aColIds, long aRow) {
        // aColIds has one entry per declared key; only active positions decide.
        for (int i = 0; i < aColIds.length; i++) {
            if (active[i] && keyBlankAt(aTable, aColIds[i], aRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null key component: the column is absent, or the cell is missing, blank or a
     * {@linkplain MissingValue missing value}.
     */
    private static boolean keyBlankAt(IDataTable aTable, int aColId, long aRow) {
        // A negative column id counts as blank. For an active key the id is never negative.
        if (aColId < 0 || aTable.isMissingOrNull(aRow, aColId)) {
            return true;
        }
        IDataValue dv = aTable.getColumn(aColId).getDataValue(aRow);
        // KEEP_MISSING_KEYS returns the missing value itself as identity, so it can be recognised
        // here. An empty-text identity also counts as blank.
        Object identity = GroupKeyPolicy.KEEP_MISSING_KEYS.keyIdentity(dv);
        return "".equals(identity) || identity instanceof MissingValue;
    }

}
