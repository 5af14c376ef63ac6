/*
 * Builds, for each supplemental qualifier (QNAM) of a SUPP member, a numeric map from every base
 * row to the single SUPP row whose QVAL supplies it, or -1. match resolves the key shape and the
 * qualifier index, then hands both to Matching. Matching assigns dense ids to each base row's full
 * and plain key once in its constructor, so every qualifier can reuse them. For one qualifier it
 * buckets the SUPP rows by level, marks subjects that have both subject-level and record-level
 * rows as conflicted, and probes each base row; exactly one hit is mapped. Problems turns
 * duplicate, conflict and unknown-IDVAR rows into the column's error text and row list.
 */
package net.ralsania.datatable.impl.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongFunction;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.impl.view.UnionDataTable;
import net.ralsania.datatable.merge.JoinToken;
import net.ralsania.datatable.merge.KeyColumn;
import net.ralsania.datatable.merge.RelrecLinks;

import org.jspecify.annotations.Nullable;

/**
 * Key matching of one SUPP member: for each supplemental qualifier (QNAM) the
 * supplemental rows are matched against the base rows of the
 * {@link SuppKeyShape key shape}.
 */
final class SuppMatcher {

    /**
     * Caps the row labels listed for one problem in a message; with 25 duplicate rows, 20 labels
     * are written followed by ", ...".
     */
    private static final int MAX_LISTED_ROWS = 20;

    /**
     * One qualifier column of a SUPP member.
     *
     * @param qnam      the qualifier name
     * @param label     QLABEL, may be null
     * @param map       base row index {@literal ->} SUPP row, {@code -1} where no SUPP
     *                  row qualifies, or null if the qualifier cannot be supplied
     * @param error     problems, or null
     * @param errorRows SUPP rows with problems
     */
    record QnamColumn(String qnam,
                      @Nullable String label,
                      @Nullable IDataBufferNumeric map,
                      @Nullable String error,
                      List<Long> errorRows) {}

    /**
     * View inputs of one SUPP member.
     *
     * @param qvalIdx the QVAL column index, or {@code -1} if absent
     * @param qnams   the QNAM values present in the member
     * @param columns the qualifier columns, in {@code qnams} order
     * @param skipped qualifiers colliding with a base column and therefore taking
     *                no part in the view
     */
    record Result(IDataTable supp,
                  int qvalIdx,
                  Set<String> qnams,
                  List<QnamColumn> columns,
                  Set<String> skipped) {}

    /** A qualifying supplemental row. */
    private record Keyed(SuppQnamIndex.Entry entry, int id) {}

    /** Reusable probe key: equality/hash equal those of a stored {@link ProbeKey}. */
    private static final class ProbeKey {

        /**
         * Fields are mutable so that one instance can serve as a lookup probe without allocating a
         * key per base row.
         */
        private int id;
        private String token;

        ProbeKey(int aId, String aToken) {
            id = aId;
            token = aToken;
        }

        int id() {
            return id;
        }

        /**
         * Mutates in place and returns this, so the result can go straight into Map.get; an
         * instance changed this way must never be stored as a key, because its hash would shift
         * under the map.
         */
        ProbeKey set(int aId, String aToken) {
            id = aId;
            token = aToken;
            return this;
        }

        @Override
        public boolean equals(@Nullable Object aOther) {
            // Equality is by id and token content, so a token must never be null; addToGroup
            // stores null as "" and probe skips null base tokens.
            return aOther instanceof ProbeKey o && (o.id == id && o.token.equals(token));
        }

        @Override
        public int hashCode() {
            // Combines the id and the token hash, consistent with equals, so probe and stored keys
            // land in the same bucket.
            return 31 * id + token.hashCode();
        }

    }

    /**
     * Qualifying rows of one IDVAR.
     *
     * @param baseColumn the IDVAR column in base, or {@code -1} if unknown there
     * @param numeric    the key type of {@code baseColumn} (irrelevant if unknown)
     * @param byKey      qualifying rows by (subject id, normalized IDVARVAL)
     */
    private record IdvarGroup(int baseColumn,
                              boolean numeric,
                              Map<ProbeKey, List<Keyed>> byKey) {}

    private SuppMatcher() {}

    /**
     * @param aIndexObserver receives the index of {@code aSupp} (may be null)
     */
    static Result match(IDataTable aBase,
                        String aBaseDomain,
                        IDataTable aSupp,
                        String aSuppName,
                        List<KeyColumn> aKeys,
                        boolean aSend,
                        @Nullable Consumer<SuppQnamIndex> aIndexObserver) {

        DataTableMeta sm = aSupp.getMetaData();
        // QVAL is looked up before the QNAM check so that even the early empty result carries the
        // QVAL index.
        int qvalIdx = sm.getColumnIndex("QVAL");
        // Without a QNAM column no qualifier can be indexed, so the result has no qualifiers,
        // columns or skipped names.
        if (sm.getColumnIndex("QNAM") < 0) {
            return new Result(aSupp, qvalIdx, Set.of(), List.of(), Set.of());
        }

        SuppKeyShape shape = SuppKeyShape.resolve(aBase, aBaseDomain, aSupp, aSuppName, aKeys);
        SuppQnamIndex index = SuppQnamIndex.of(aSupp, shape, aSend);
        // The observer receives the index before matching starts, whether or not any column comes
        // out of it.
        if (aIndexObserver != null) {
            aIndexObserver.accept(index);
        }

        // Copied in index order and including every QNAM, so it also lists the qualifiers that are
        // skipped or folded into a case-collision error, even though those get no column of their
        // own.
        Set<String> qnams = new LinkedHashSet<>(index.qnams());
        List<QnamColumn> columns = new ArrayList<>();
        Set<String> skipped = new LinkedHashSet<>();
        new Matching(aBase, aSupp, aSuppName, shape, index, qvalIdx).run(columns, skipped);
        return new Result(aSupp, qvalIdx, qnams, columns, skipped);
    }

    /** The matching run over the full base. */
    private static final class Matching {

        private final IDataTable base;
        private final IDataTable supp;
        private final String suppName;
        private final SuppKeyShape shape;
        private final SuppQnamIndex index;
        private final int qvalIdx;
        /**
         * toIntExact throws ArithmeticException for a base beyond int range, which the int-indexed
         * arrays below could not hold anyway.
         */
        private final int baseRows;

        // key compositions -> dense ids, with lookups driving the probing
        private final Map<ObjKey, Integer> fullIds = new HashMap<>();
        /**
         * Ids of the plain form of each base key, used only to match study-wide rows.
         */
        private final Map<ObjKey, Integer> plainIds = new HashMap<>();
        /**
         * Rows with equal keys share an id, so subject-level rows are bucketed once per distinct
         * key rather than once per base row.
         */
        private final int[] fullIdOfRow;
        private final int[] plainIdOfRow;

        // per base column the normalized tokens by row (shared by all qualifiers)
        private final Map<Integer, @Nullable String[]> tokensByColumn = new HashMap<>();

        private final LongFunction<String> rowLabel;

        // reusable probe key: lookups compare by content, storing uses new keys
        private final ProbeKey probe = new ProbeKey(0, "");

        Matching(IDataTable aBase,
                 IDataTable aSupp,
                 String aSuppName,
                 SuppKeyShape aShape,
                 SuppQnamIndex aIndex,
                 int aQvalIdx) {

            base = aBase;
            supp = aSupp;
            suppName = aSuppName;
            shape = aShape;
            index = aIndex;
            qvalIdx = aQvalIdx;
            baseRows = Math.toIntExact(aBase.getRowCount());
            rowLabel = rowLabelOf(aSupp);

            fullIdOfRow = new int[baseRows];
            plainIdOfRow = new int[baseRows];
            // Example: base rows with keys A, B, A give fullIdOfRow [0, 1, 0], and fullIds ends
            // with two entries.
            for (int r = 0; r < baseRows; r++) {
                Object[] key = aShape.baseKey(aBase, r);
                fullIdOfRow[r] = idOf(fullIds, new ObjKey(key));
                plainIdOfRow[r] = idOf(plainIds, new ObjKey(aShape.plainOf(key)));
            }
        }

        /**
         * The next id is the current map size, so ids are dense and follow first-seen order, which
         * lets them index the per-id lists in column().
         */
        private static int idOf(Map<ObjKey, Integer> aIds, ObjKey aKey) {
            Integer id = aIds.get(aKey);
            if (id == null) {
                id = aIds.size();
                aIds.put(aKey, id);
            }
            return id;
        }

        void run(List<QnamColumn> aOut, Set<String> aSkipped) {
            Map<String, Integer> columnByLowerName = new HashMap<>();
            DataTableMeta bm = base.getMetaData();
            for (String qnam : index.qnams()) {
                // A qualifier whose exact name is already a base column takes no part in the view.
                if (bm.getColumnIndex(qnam) >= 0) {
                    aSkipped.add(qnam);
                    continue;
                }
                // Locale.ROOT keeps the case folding independent of the default locale.
                String lower = qnam.toLowerCase(Locale.ROOT);
                Integer earlier = columnByLowerName.get(lower);
                // On a case-only clash the first qualifier's column is replaced with a mapless
                // error column and the later one gets no column at all; a third variant overwrites
                // that error again, naming the first and the third qualifier.
                if (earlier != null) {
                    QnamColumn first = aOut.get(earlier);
                    aOut.set(earlier, new QnamColumn(first.qnam(), first.label(), null,
                            suppName + ": qualifiers " + first.qnam() + " and " + qnam
                                    + " differ only in case and cannot both be columns",
                            List.of()));
                    continue;
                }
                // The position is recorded before the add, so it equals the index of the column
                // being appended.
                columnByLowerName.put(lower, aOut.size());
                aOut.add(column(qnam));
            }
        }

        private QnamColumn column(String aQnam) {
            String label = index.label(aQnam);
            // no QVAL column at all: nothing can ever supply
            if (qvalIdx < 0) {
                return new QnamColumn(aQnam, label, null,
                        suppName + " has no QVAL column, nothing can supply qualifier " + aQnam, List.of());
            }
            // no usable subject key column: nothing identifies the record
            if (!shape.subjectUsable()) {
                return new QnamColumn(aQnam, label, null,
                        suppName
                                + ": no subject key column (USUBJID, POOLID, ...) is usable on both sides, nothing identifies the record qualifier "
                                + aQnam + " belongs to",
                        List.of());
            }

            Problems problems = new Problems();

            // 1) group the qualifier's supplemental rows by match level
            List<List<Keyed>> subjectLevel = new ArrayList<>();
            // One list per distinct full key id, with capacity 1 because most subjects have at
            // most one subject-level row.
            for (int i = 0; i < fullIds.size(); i++) {
                subjectLevel.add(new ArrayList<Keyed>(1));
            }
            Map<String, IdvarGroup> recordGroups = new LinkedHashMap<>();
            Map<String, IdvarGroup> studyWideGroups = new LinkedHashMap<>();
            // Holds every subject with a record-level row, including rows whose IDVAR is unknown
            // in base, so those rows still trigger conflicts.
            Set<Integer> recordSubjects = new LinkedHashSet<>();

            for (SuppQnamIndex.Entry e : index.entries(aQnam)) {
                switch (e.level()) {
                case SUBJECT: {
                    // A SUPP key that matches no base row is dropped without being reported.
                    Integer id = fullIds.get(new ObjKey(e.key()));
                    if (id != null) {
                        subjectLevel.get(id).add(new Keyed(e, id));
                    }
                    break;
                }
                case RECORD: {
                    Integer id = fullIds.get(new ObjKey(e.key()));
                    if (id != null) {
                        recordSubjects.add(id);
                        addToGroup(recordGroups, e, id, problems);
                    }
                    break;
                }
                case STUDY_WIDE: {
                    // Study-wide rows are compared on the plain key only and later probed with
                    // plainIdOfRow.
                    Integer id = plainIds.get(new ObjKey(shape.plainOf(e.key())));
                    if (id != null) {
                        addToGroup(studyWideGroups, e, id, problems);
                    }
                    break;
                }
                default:
                    break;
                }
            }

            // 2) a subject-level row next to a record-level row of the same subject
            //    is a conflict
            Set<Integer> conflicted = new LinkedHashSet<>();
            // For each conflicted subject, every subject-level row and every record-level row of
            // that subject across all IDVAR groups is reported, and in step 3 the whole subject
            // maps to -1.
            for (int id : recordSubjects) {
                if (!subjectLevel.get(id).isEmpty()) {
                    conflicted.add(id);
                    for (Keyed k : subjectLevel.get(id)) {
                        problems.conflicts.add(k.entry().row());
                    }
                    for (IdvarGroup g : recordGroups.values()) {
                        for (Map.Entry<ProbeKey, List<Keyed>> e : g.byKey().entrySet()) {
                            if (e.getKey().id() == id) {
                                for (Keyed k : e.getValue()) {
                                    problems.conflicts.add(k.entry().row());
                                }
                            }
                        }
                    }
                }
            }

            // 3) probe every base row
            IDataBufferNumeric map = DataBufferFactory.get().createForRange(-1L, Math.max(0L, supp.getRowCount() - 1L));
            // Exactly one value is added per base row, in order, so the buffer index equals the
            // base row index.
            map.setExpectedSize(baseRows);
            List<Keyed> hits = new ArrayList<>(2);
            boolean anyConflict = !conflicted.isEmpty();
            for (int r = 0; r < baseRows; r++) {
                int fid = fullIdOfRow[r];
                // Conflicted subjects get -1 without probing; anyConflict skips the set lookup in
                // the common case.
                if (anyConflict && conflicted.contains(fid)) {
                    map.addValue(-1L);
                    continue;
                }
                hits.clear();
                // Hits from all three levels are pooled. One subject-level row plus one matching
                // study-wide row make two hits, so the row gets -1 and both SUPP rows are reported
                // as duplicates.
                hits.addAll(subjectLevel.get(fid));
                probe(recordGroups, r, fid, hits);
                probe(studyWideGroups, r, plainIdOfRow[r], hits);

                if (hits.size() == 1) {
                    map.addValue(hits.get(0).entry().row());
                } else {
                    map.addValue(-1L);
                    if (hits.size() > 1) {
                        for (Keyed k : hits) {
                            problems.duplicates.add(k.entry().row());
                        }
                    }
                }
            }

            // The message is null when no problem was collected.
            String error = problems.message(suppName, aQnam, KeyedMatcher.nameOf(base), rowLabel);
            return new QnamColumn(aQnam, label, map, error, problems.rows());
        }

        /** Adds a row to the group of its IDVAR; an IDVAR unknown in base is reported. */
        private void addToGroup(Map<String, IdvarGroup> aGroups, SuppQnamIndex.Entry aEntry,
                                int aId, Problems aProblems) {
            // Groups are created lazily, one per IDVAR name, resolving the base column and its
            // numeric type once.
            IdvarGroup group = aGroups.get(aEntry.idvar());
            if (group == null) {
                int col = base.getMetaData().getColumnIndex(aEntry.idvar());
                boolean numeric = col >= 0
                        && ColumnKind.isNumeric(base.getMetaData().getColumn(col).getType());
                group = new IdvarGroup(col, numeric, new HashMap<>());
                aGroups.put(aEntry.idvar(), group);
            }
            // The group still exists with column -1, so probe skips it while each row of that
            // IDVAR is listed as unknown.
            if (group.baseColumn() < 0) {
                aProblems.unknownIdvar.computeIfAbsent(aEntry.idvar(), s -> new ArrayList<>()).add(aEntry.row());
                return;
            }

            // Normalized with the same numeric flag that tokens() uses for the base column, so
            // both sides compare alike.
            String token = JoinToken.normalize(aEntry.idvarval(), group.numeric());
            group.byKey().computeIfAbsent(
                            new ProbeKey(aId, token == null ? "" : token),
                            k -> new ArrayList<>(1))
                    .add(new Keyed(aEntry, aId));
        }

        /**
         * For each group with a known base column, the base row's normalized token is combined
         * with the row's id and looked up, and every SUPP row stored under that key is added.
         */
        private void probe(Map<String, IdvarGroup> aGroups, int aRow, int aId, List<Keyed> aHits) {
            for (IdvarGroup g : aGroups.values()) {
                if (g.baseColumn() < 0) {
                    continue;
                }
                String token = tokens(g.baseColumn(), g.numeric())[aRow];
                if (token == null) {
                    continue;
                }
                // The shared probe key is only read by the map, never stored, so reusing it is
                // sound.
                List<Keyed> candidates = g.byKey().get(probe.set(aId, token));
                if (candidates != null) {
                    aHits.addAll(candidates);
                }
            }
        }

        /**
         * Tokens are cached by column and shared across all qualifiers. The numeric flag comes
         * from the column type, so every call for one column passes the same flag.
         */
        private @Nullable String[] tokens(int aColumn, boolean aNumeric) {
            return tokensByColumn.computeIfAbsent(aColumn, c -> {
                @Nullable String[] out = new String[baseRows];
                Map<String, String> canonical = new HashMap<>();
                for (int r = 0; r < baseRows; r++) {
                    String cell = RelrecLinks.cell(base, aColumn, r);
                    String token = cell == null ? null : JoinToken.normalize(cell, aNumeric);
                    // Equal tokens within a column are folded to one String instance.
                    out[r] = token == null ? null : canonical.computeIfAbsent(token, t -> t);
                }
                return out;
            });
        }

    }

    /**
     * Label of supplemental rows for report messages, starting at 1
     * (member-relative for a union of several members).
     */
    private static LongFunction<String> rowLabelOf(IDataTable aSupp) {
        // For a union of several members, labels are member-relative: row 105 in a member starting
        // at row 100 becomes "<member name> row 6".
        if (aSupp instanceof UnionDataTable u && u.memberCount() > 1) {
            return row -> {
                int m = u.memberOf(row);
                return KeyedMatcher.nameOf(u.member(m)) + " row "
                        + (row - u.memberRowStart(m) + 1);
            };
        }
        // Otherwise the label is 1-based, so row 0 is shown as "1".
        return row -> Long.toString(row + 1);
    }

    /** Per-qualifier problem collector. */
    private static final class Problems {

        /**
         * Sets keep each SUPP row once per category, in discovery order.
         */
        private final Set<Long> duplicates = new LinkedHashSet<>();
        private final Set<Long> conflicts = new LinkedHashSet<>();
        private final Map<String, List<Long>> unknownIdvar = new LinkedHashMap<>();

        /**
         * Parts are appended in the order duplicates, conflicts, then each unknown IDVAR, each
         * part prefixed with ": ".
         */
        @Nullable String message(String aSuppName, String aQnam, String aBaseName, LongFunction<String> aRowLabel) {
            if (duplicates.isEmpty() && conflicts.isEmpty() && unknownIdvar.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder(aSuppName).append(": qualifier ").append(aQnam);
            if (!duplicates.isEmpty()) {
                sb.append(": more than one row qualifies one record (rows ").append(rowList(duplicates, aRowLabel)).append(')');
            }
            if (!conflicts.isEmpty()) {
                sb.append(": a subject-level and a record-level row qualify one subject (rows ")
                        .append(rowList(conflicts, aRowLabel)).append(')');
            }
            for (Map.Entry<String, List<Long>> e : unknownIdvar.entrySet()) {
                sb.append(": IDVAR ").append(e.getKey()).append(" is not a column of ").append(aBaseName)
                        .append(" (rows ").append(rowList(e.getValue(), aRowLabel)).append(')');
            }
            return sb.toString();
        }

        /**
         * Rows are concatenated in the same category order as the message.
         */
        List<Long> rows() {
            List<Long> out = new ArrayList<>(duplicates);
            out.addAll(conflicts);
            for (List<Long> l : unknownIdvar.values()) {
                out.addAll(l);
            }
            return out;
        }

        /**
         * Example: rows 0, 1, 2 with the plain label give "1, 2, 3".
         */
        private static String rowList(Iterable<Long> aRows, LongFunction<String> aRowLabel) {
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (long r : aRows) {
                if (n == MAX_LISTED_ROWS) {
                    sb.append(", ...");
                    break;
                }
                if (n > 0) {
                    sb.append(", ");
                }
                sb.append(aRowLabel.apply(r));
                n++;
            }
            return sb.toString();
        }

    }

}
