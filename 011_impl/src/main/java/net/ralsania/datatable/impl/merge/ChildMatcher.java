package net.ralsania.datatable.impl.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.Cardinality;
import net.ralsania.datatable.merge.CardinalityViolationException;
import net.ralsania.datatable.merge.ChildMergeSpec;
import net.ralsania.datatable.merge.DatasetResolver;
import net.ralsania.datatable.merge.JoinToken;
import net.ralsania.datatable.merge.RelrecLinks;

import org.jspecify.annotations.Nullable;

/**
 * Indexer and pointer reader of one Child NMR - the multi-parent analogue of
 * {@link KeyedMatcher}. Each row of a Child acts as a pointer - RDOMAIN names the parent dataset,
 * IDVAR names the parent's key column, IDVARVAL its value.
 *
 * <p>Owns the per-row pointer resolution and the per-parent pointer-value indexes.
 */
final class ChildMatcher {

    private static final System.Logger LOGGER = System.getLogger(ChildMatcher.class.getName());

    /**
     * Key column added to the pointer key as a subject component in send direction, only when both
     * primary and parent have it and the spec's subject keys do not already name it.
     */
    private static final String POOLID = "POOLID";

    /**
     * Pointer resolution issue - the pointed column being no column of the named parent. Carries
     * the primary rows of all such pointers.
     */
    static record Issue(String parent, String message, List<Long> primaryRows) {}

    private final IDataTable primary;
    private final ChildMergeSpec spec;
    private final boolean send;
    /**
     * Primary column positions; -1 when absent. pointerOf gives no pointer when IDVAR or IDVARVAL
     * is absent.
     */
    private final int rdomainCol;
    private final int idvarCol;
    private final int idvarvalCol;

    /** Names of the resolved parents, parallel to {@link #parents} and in discovery order. */
    private final List<String> parentNames = new ArrayList<>();

    private final List<IDataTable> parents = new ArrayList<>();
    /**
     * Each unresolved domain appears once, in discovery order, spelled as first seen with outer
     * blanks stripped.
     */
    private final List<String> unresolved = new ArrayList<>();
    /**
     * Keyed by domainKey. Unresolved domains map to -1 so they are neither resolved again nor
     * added to unresolved twice.
     */
    private final Map<String, Integer> ordinalByDomain = new HashMap<>();
    /**
     * Parallel to parents and parentNames: index i belongs to parent ordinal i.
     */
    private final List<ParentIndex> indexes = new ArrayList<>();
    /**
     * Insertion-ordered, so issues() lists issues in the order they were first hit.
     */
    private final Map<String, Issue> issues = new LinkedHashMap<>();
    /**
     * -1 both without a fixed parent and when the fixed parent does not resolve.
     */
    private final int fixedOrdinal;

    private ChildMatcher(
            IDataTable aPrimary, ChildMergeSpec aSpec, DatasetResolver aResolver, boolean aSend) {
        primary = aPrimary;
        spec = aSpec;
        send = aSend;
        DataTableMeta pm = aPrimary.getMetaData();
        rdomainCol = pm.getColumnIndex(aSpec.getRdomainColumn());
        idvarCol = pm.getColumnIndex(aSpec.getIdvarColumn());
        idvarvalCol = pm.getColumnIndex(aSpec.getIdvarvalColumn());
        // With a fixed parent dataset, RDOMAIN is never read and at most one parent is registered.
        String fixed = aSpec.getParentDataset();
        if (fixed != null) {
            fixedOrdinal = register(fixed, aResolver);
        } else {
            fixedOrdinal = -1;
            if (rdomainCol >= 0) {
                long rows = aPrimary.getRowCount();
                // Scans every primary row so ordinals follow the order in which domains first
                // appear.
                for (long r = 0; r < rows; r++) {
                    String d = RelrecLinks.cell(aPrimary, rdomainCol, r);
                    if (d == null || d.isBlank()) {
                        continue;
                    }
                    // containsKey rather than get, so a domain already recorded as -1 is not
                    // resolved again.
                    if (!ordinalByDomain.containsKey(domainKey(d))) {
                        register(d.strip(), aResolver);
                    }
                }
            }
        }
    }

    /**
     * Strip and root-locale upper-casing make " lb" and "LB" one domain. Locale.ROOT keeps casing
     * independent of the default locale.
     */
    private static String domainKey(String aDomain) {
        return aDomain.strip().toUpperCase(Locale.ROOT);
    }

    /** Resolves and registers one parent domain; returns its ordinal, or -1 when unresolved. */
    private int register(String aDomain, DatasetResolver aResolver) {
        IDataTable parent = aResolver.resolve(aDomain);
        if (parent == null) {
            unresolved.add(aDomain);
            ordinalByDomain.put(domainKey(aDomain), -1);
            return -1;
        }
        // Taking the size before the adds keeps parents, parentNames and indexes aligned on one
        // ordinal.
        int ordinal = parents.size();
        parentNames.add(aDomain);
        parents.add(parent);
        indexes.add(new ParentIndex(parent));
        ordinalByDomain.put(domainKey(aDomain), ordinal);
        return ordinal;
    }

    /**
     * Creates the matcher of a Child spec, resolving its parent datasets.
     *
     * @param aPrimary the primary dataset.
     * @param aSpec the merge specification.
     * @param aResolver resolves parent datasets by the pointer's domain value.
     * @param aSend send-direction matching (pointers with blank subject components match on the
     *     remaining key components, and POOLID joins the key when both sides have it).
     */
    static ChildMatcher of(
            IDataTable aPrimary, ChildMergeSpec aSpec, DatasetResolver aResolver, boolean aSend) {
        return new ChildMatcher(aPrimary, aSpec, aResolver, aSend);
    }

    List<String> parentNames() {
        return parentNames;
    }

    List<IDataTable> parents() {
        return parents;
    }

    List<String> unresolved() {
        return unresolved;
    }

    List<Issue> issues() {
        return new ArrayList<>(issues.values());
    }

    /**
     * The pointed parent's ordinal in {@link #parents()} - -1 with no pointer value, no discovered
     * parent, or an unresolved RDOMAIN domain.
     */
    int ordinalOf(int aRow) {
        // A fixed parent answers every row alike, even when it is unresolved (-1).
        if (fixedOrdinal >= 0 || spec.getParentDataset() != null) {
            return fixedOrdinal;
        }
        String d = RelrecLinks.cell(primary, rdomainCol, aRow);
        if (d == null || d.isBlank()) {
            return -1;
        }
        // A domain not recorded during construction also yields -1.
        Integer ordinal = ordinalByDomain.get(domainKey(d));
        return ordinal == null ? -1 : ordinal;
    }

    /**
     * A row's pointer - the pointed parent's ordinal, the IDVAR column name, and the parent key
     * closed by the pointer value. With blank subject components in send direction the key is the
     * plain key - the non-subject components followed by the pointer value - matchable against the
     * parent's plain index.
     */
    private static final class Pointer {
        private final int ordinal;
        private final String idvar;
        private final ParentIndex.@Nullable ColumnIndex index;
        private final Object @Nullable [] key;
        private final boolean studyWide;

        Pointer(
                int aOrdinal,
                String aIdvar,
                ParentIndex.@Nullable ColumnIndex aIndex,
                Object @Nullable [] aKey,
                boolean aStudyWide) {
            ordinal = aOrdinal;
            idvar = aIdvar;
            index = aIndex;
            key = aKey;
            studyWide = aStudyWide;
        }

        /** Whether {@link #key} is the plain key - subject components removed. */
        boolean studyWide() {
            return studyWide;
        }

        /** The pointed parent's ordinal in {@link ChildMatcher#parents()}. */
        int ordinal() {
            return ordinal;
        }

        /** The pointer's IDVAR value, blanks stripped. */
        String idvar() {
            return idvar;
        }

        /**
         * The index of the parent's column named by IDVAR - null when {@code idvar} is no column of
         * the parent; such a pointer is recorded as an issue and resolves to no pairing.
         */
        ParentIndex.@Nullable ColumnIndex index() {
            return index;
        }

        /** The parent key {@link #index()} is looked up by - null with the index. */
        Object @Nullable [] key() {
            return key;
        }
    }

    /**
     * The pointer by IDVAR and IDVARVAL - null when the row has no parent, IDVAR or IDVARVAL; a
     * pointer without index when IDVAR is no column of the parent.
     */
    private @Nullable Pointer pointerOf(int aRow) {
        int ordinal = ordinalOf(aRow);
        if (ordinal < 0 || idvarCol < 0 || idvarvalCol < 0) {
            return null;
        }
        String idvar = RelrecLinks.cell(primary, idvarCol, aRow);
        String idvarval = RelrecLinks.cell(primary, idvarvalCol, aRow);
        if (idvar == null || idvar.isBlank() || idvarval == null || idvarval.isBlank()) {
            return null;
        }
        // The column index is built on the first pointer naming that column and reused afterwards.
        ParentIndex.ColumnIndex ci = indexes.get(ordinal).forColumn(idvar.strip());
        if (ci == null) {
            // the pointed column is no column of the parent
            return new Pointer(ordinal, idvar.strip(), null, null, false);
        }
        // Key layout: one slot per key component, in the parent index's order, then the normalized
        // pointer value in the last slot.
        Object[] key = new Object[ci.subjectCols().length + 1];
        // whether every subject component of the row is blank
        boolean subjectBlank = ci.subjectComponents() > 0;
        for (int i = 0; i < ci.subjectCols().length; i++) {
            key[i] = RelrecLinks.keyCell(primary, ci.primarySubjectCols()[i], aRow);
            // Only subject components can make the row non-blank. Blank non-subject components are
            // ignored here.
            subjectBlank &= !ci.subjectComponent()[i] || isBlank(key[i]);
        }
        // the pointer value normalized with the pointed column's own kind
        String token = Objects.requireNonNull(JoinToken.normalize(idvarval, ci.numeric()));
        // The plain key drops the subject slots. For example, components [A, B] with B a subject
        // component give [A, token]. The plainRows lookup relies on this.
        if (send && subjectBlank) {
            Object[] plain = ci.plainOf(key);
            plain[plain.length - 1] = token;
            return new Pointer(ordinal, idvar.strip(), ci, plain, true);
        }
        key[key.length - 1] = token;
        return new Pointer(ordinal, idvar.strip(), ci, key, false);
    }

    private static boolean isBlank(Object aIdentity) {
        // Only a non-empty String counts as present. Null and any non-String value count as blank.
        return !(aIdentity instanceof String s && !s.isEmpty());
    }

    /** {@code aRow}'s pairings - empty with no pointer, no parent, no pointed column, no match. */
    void matchesOf(int aRow, IntList aOut) {
        // The buffer is cleared first, so on every early return it holds no pairings.
        aOut.clear();
        Pointer ptr = pointerOf(aRow);
        if (ptr == null) {
            return;
        }
        ParentIndex.ColumnIndex ci = ptr.index();
        Object[] key = ptr.key();
        if (ci == null || key == null) {
            // One Issue per parent and IDVAR spelling, gathering all its primary rows. The NUL
            // separator keeps names like "A"+"BC" and "AB"+"C" apart.
            issues.computeIfAbsent(
                            parentNames.get(ptr.ordinal()) + "\0" + ptr.idvar(),
                            s ->
                                    new Issue(
                                            parentNames.get(ptr.ordinal()),
                                            "pointer column %s is not a column of parent %s"
                                                    .formatted(
                                                            ptr.idvar(),
                                                            parentNames.get(ptr.ordinal())),
                                            new ArrayList<>()))
                    .primaryRows()
                    .add((long) aRow);
            return;
        }
        // Study-wide pointers look up plainRows. That map is filled exactly when send is set and
        // subject components exist, the only case in which pointerOf yields a study-wide pointer.
        IntList rows = (ptr.studyWide() ? ci.plainRows() : ci.rows()).get(new ObjKey(key));
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                aOut.add(rows.get(i));
            }
        }
    }

    /**
     * Checks an authored Cardinality other than n:m: warns that it disagrees with the IG's n:m,
     * then throws {@link CardinalityViolationException} on a duplicate pointer
     * {@code (parent, IDVAR, key)} when the cardinality is left-unique, or on a duplicate pointed
     * parent record when it is right-unique.
     */
    void checkCardinality() {
        Cardinality authored = spec.getCardinality();
        if (authored == null || authored == Cardinality.MANY_TO_MANY) {
            return;
        }
        // the IG's n:m contradicts the authored cardinality - surfaced as a warning, then checked
        LOGGER.log(
                System.Logger.Level.WARNING,
                "{0}: the authored Cardinality {1} of its Child entry disagrees with the IG''s n:m "
                        + "(a pointer may address a group of parent records); it is checked",
                KeyedMatcher.nameOf(primary),
                authored.text());
        // duplicate pointer tuples (parent, IDVAR, key)
        Map<ObjKey, Integer> firstPrimary = new HashMap<>();
        // Throws ArithmeticException for a primary with more than Integer.MAX_VALUE rows.
        int rows = Math.toIntExact(primary.getRowCount());
        // Runs pointerOf for every row even when not left-unique. This builds every pointed
        // column's index, which the right-unique check below reads.
        for (int r = 0; r < rows; r++) {
            Pointer ptr = pointerOf(r);
            // pointers to no column of the parent carry no key and are exempt
            if (ptr == null || ptr.key() == null) {
                continue;
            }
            if (authored.leftUnique()) {
                // the parent ordinal and the upper-cased IDVAR complete the tuple
                Object[] key = Arrays.copyOf(ptr.key(), ptr.key().length + 2);
                key[key.length - 2] = ptr.ordinal();
                key[key.length - 1] = ptr.idvar().toUpperCase(Locale.ROOT);
                // The first row holding a tuple is kept, so the exception reports that row and the
                // current row.
                Integer first = firstPrimary.putIfAbsent(new ObjKey(key), r);
                if (first != null) {
                    throw new CardinalityViolationException(
                            authored,
                            KeyedMatcher.nameOf(primary),
                            "(" + parentNames.get(ptr.ordinal()) + "." + ptr.idvar() + "="
                                    + ptr.key()[ptr.key().length - 1] + ")",
                            first,
                            r);
                }
            }
        }
        if (!authored.rightUnique()) {
            return;
        }
        // duplicate pointed parent records per indexed column
        for (int ordinal = 0; ordinal < indexes.size(); ordinal++) {
            for (ParentIndex.ColumnIndex ci : indexes.get(ordinal).built()) {
                // Duplicates are per full key (subject components plus token), not per plain key.
                int[] dup = ci.firstDuplicate();
                if (dup != null) {
                    throw new CardinalityViolationException(
                            authored,
                            KeyedMatcher.nameOf(parents.get(ordinal)),
                            "("
                                    + ci.column()
                                    + "="
                                    + ci.firstDuplicateToken()
                                    + ")",
                            dup[0],
                            dup[1]);
                }
            }
        }
    }

    /** Parent-side pointer-value indexes, per pointed column. */
    private final class ParentIndex {
        private final IDataTable parent;

        private static final class ColumnIndex {
            private final int[] subjectCols;
            private final int[] primarySubjectCols;
            private final boolean[] subjectComponent;
            private final boolean numeric;
            private final Map<ObjKey, IntList> rows;
            private final Map<ObjKey, IntList> plainRows;
            private final String column;
            private final int @Nullable [] firstDuplicate;
            private final @Nullable String firstDuplicateToken;

            ColumnIndex(
                    int[] aSubjectCols,
                    int[] aPrimarySubjectCols,
                    boolean[] aSubjectComponent,
                    boolean aNumeric,
                    Map<ObjKey, IntList> aRows,
                    Map<ObjKey, IntList> aPlainRows,
                    String aColumn,
                    int @Nullable [] aFirstDuplicate,
                    @Nullable String aFirstDuplicateToken) {
                subjectCols = aSubjectCols;
                primarySubjectCols = aPrimarySubjectCols;
                subjectComponent = aSubjectComponent;
                numeric = aNumeric;
                rows = aRows;
                plainRows = aPlainRows;
                column = aColumn;
                firstDuplicate = aFirstDuplicate;
                firstDuplicateToken = aFirstDuplicateToken;
            }

            /** Which key components are subject identifiers - parallel to {@link #subjectCols()}. */
            boolean[] subjectComponent() {
                return subjectComponent;
            }

            /** The number of subject-identifier components. */
            int subjectComponents() {
                return subjectComponents(subjectComponent);
            }

            /** The number of subject-identifier components of {@code aSubjectComponent}. */
            static int subjectComponents(boolean[] aSubjectComponent) {
                int n = 0;
                for (boolean s : aSubjectComponent) {
                    n += s ? 1 : 0;
                }
                return n;
            }

            /**
             * The non-subject components of {@code aKey} plus a trailing slot for the token - the
             * plain key.
             */
            Object[] plainOf(Object[] aKey) {
                return plainOf(subjectComponent, aKey);
            }

            /**
             * The non-subject components of {@code aKey} per the component mask, plus a trailing
             * slot for the token.
             */
            static Object[] plainOf(boolean[] aSubjectComponent, Object[] aKey) {
                Object[] out =
                        new Object
                                [aSubjectComponent.length - subjectComponents(aSubjectComponent)
                                        + 1];
                int p = 0;
                for (int i = 0; i < aSubjectComponent.length; i++) {
                    if (!aSubjectComponent[i]) {
                        out[p++] = aKey[i];
                    }
                }
                return out;
            }

            /** Parent rows per plain key - the non-subject components plus the token. */
            Map<ObjKey, IntList> plainRows() {
                return plainRows;
            }

            String column() {
                return column;
            }

            /** Pointed parent rows {@code [a, b]} of the first duplicated key, or null. */
            int @Nullable [] firstDuplicate() {
                return firstDuplicate;
            }

            /** The duplicated token matching {@link #firstDuplicate()}. */
            @Nullable String firstDuplicateToken() {
                return firstDuplicateToken;
            }

            /** Parent columns of the key components, in enumeration order. */
            int[] subjectCols() {
                return subjectCols;
            }

            /** Primary columns of the key components, parallel to {@link #subjectCols()}. */
            int[] primarySubjectCols() {
                return primarySubjectCols;
            }

            /** Whether the pointed column is numerical. */
            boolean numeric() {
                return numeric;
            }

            /** Parent rows per key - each key ends with the pointed column's token. */
            Map<ObjKey, IntList> rows() {
                return rows;
            }
        }

        /**
         * Keyed by the upper-cased column name. An empty Optional caches a missing column so it is
         * not looked up again.
         */
        private final Map<String, Optional<ColumnIndex>> byColumn = new HashMap<>();

        ParentIndex(IDataTable aParent) {
            parent = aParent;
        }

        /** The pointed column's index, built once - null when not a column of the parent. */
        @Nullable ColumnIndex forColumn(String aColumn) {
            // The first spelling seen for a column is the one passed to build.
            return byColumn
                    .computeIfAbsent(
                            aColumn.toUpperCase(Locale.ROOT),
                            s -> Optional.ofNullable(build(aColumn)))
                    .orElse(null);
        }

        /** The indexes built so far, ordered by column name. */
        List<ColumnIndex> built() {
            List<ColumnIndex> out = new ArrayList<>();
            for (Optional<ColumnIndex> ci : byColumn.values()) {
                ci.ifPresent(out::add);
            }
            // Sorting by name makes the reported right-unique violation independent of hash order.
            out.sort(Comparator.comparing(ColumnIndex::column));
            return out;
        }

        private @Nullable ColumnIndex build(String aColumn) {
            DataTableMeta pm = parent.getMetaData();
            DataTableMeta cm = primary.getMetaData();
            int col = pm.getColumnIndex(aColumn);
            if (col < 0) {
                return null;
            }
            // key components common to both sides, plus POOLID in send direction
            List<Integer> parentSubject = new ArrayList<>();
            List<Integer> primarySubject = new ArrayList<>();
            List<Boolean> subjectComponent = new ArrayList<>();
            boolean namesPoolid = false;
            for (String name : spec.getSubjectKeys()) {
                // Set even when POOLID is missing on a side. Then POOLID is neither a component
                // nor appended below.
                namesPoolid |= POOLID.equalsIgnoreCase(name);
                int pc = pm.getColumnIndex(name);
                int cc = cm.getColumnIndex(name);
                if (pc >= 0 && cc >= 0) {
                    parentSubject.add(pc);
                    primarySubject.add(cc);
                    subjectComponent.add(
                            SuppKeyShape.SUBJECT_NAMES.contains(name.toUpperCase(Locale.ROOT)));
                }
            }
            if (send
                    && !namesPoolid
                    && pm.getColumnIndex(POOLID) >= 0
                    && cm.getColumnIndex(POOLID) >= 0) {
                parentSubject.add(pm.getColumnIndex(POOLID));
                primarySubject.add(cm.getColumnIndex(POOLID));
                subjectComponent.add(true);
            }
            // Types other than long, double and string normalize as non-numeric.
            boolean numeric = ColumnKind.isNumeric(pm.getColumn(col).getType());
            Map<ObjKey, IntList> rows = new HashMap<>();
            Map<ObjKey, IntList> plainRows = new HashMap<>();
            int n = parentSubject.size();
            boolean[] subject = new boolean[n];
            for (int i = 0; i < n; i++) {
                subject[i] = subjectComponent.get(i);
            }
            // Plain keys are indexed only when a pointer could need them: send direction with at
            // least one subject component.
            boolean studyWide = send && ColumnIndex.subjectComponents(subject) > 0;
            long rowCount = parent.getRowCount();
            int[] firstDuplicate = null;
            String firstDuplicateToken = null;
            for (long r = 0; r < rowCount; r++) {
                String cell = RelrecLinks.cell(parent, col, r);
                // Parent rows with a null pointed cell are not indexed, so no pointer can match
                // them.
                if (cell == null) {
                    continue;
                }
                Object[] key = new Object[n + 1];
                for (int i = 0; i < n; i++) {
                    key[i] = RelrecLinks.keyCell(parent, parentSubject.get(i), r);
                }
                String token = Objects.requireNonNull(JoinToken.normalize(cell, numeric));
                key[n] = token;
                if (studyWide) {
                    Object[] plain = ColumnIndex.plainOf(subject, key);
                    plain[plain.length - 1] = token;
                    // Initial capacity 1: most keys map to a single parent row.
                    plainRows.computeIfAbsent(new ObjKey(plain), key1 -> new IntList(1))
                            .add((int) r);
                }
                IntList posting = rows.computeIfAbsent(new ObjKey(key), key1 -> new IntList(1));
                posting.add((int) r);
                // Recorded once, when the first key reaches a second row in parent row order.
                // Later duplicates are not kept.
                if (firstDuplicate == null && posting.size() == 2) {
                    firstDuplicate = new int[] {posting.get(0), posting.get(1)};
                    firstDuplicateToken = token;
                }
            }
            return new ColumnIndex(
                    parentSubject.stream().mapToInt(Integer::intValue).toArray(),
                    primarySubject.stream().mapToInt(Integer::intValue).toArray(),
                    subject,
                    numeric,
                    rows,
                    plainRows,
                    pm.getColumn(col).getName(),
                    firstDuplicate,
                    firstDuplicateToken);
        }
    }
}
