package net.ralsania.datatable.impl.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.DatasetResolver;
import net.ralsania.datatable.merge.JoinToken;
import net.ralsania.datatable.merge.RelrecLinks;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the cross-domain pairs a primary table's RELREC relationships join: each
 * related domain is resolved through a {@link DatasetResolver} and joined against the
 * primary along its links.
 */
final class RelrecPairer {

    private static final System.Logger LOGGER = System.getLogger(RelrecPairer.class.getName());
    private static final String STUDYID = "STUDYID";
    private static final String USUBJID = "USUBJID";

    /**
     * One resolved cross-domain pair: a 0-based primary row, the ordinal of its related
     * table in {@link Pairing#relatedTables()}, and the 0-based related row. The remaining
     * fields are copied from the link that produced the pair.
     */
    record Pair(int primaryRow, int ordinal, int relatedRow, int relationship, String relid, String rdomain) {
    }

    /**
     * A diagnosable, non-throwing problem with one related domain's links, with the
     * RELREC rows it owes the problem to.
     */
    record DomainIssue(String rdomain, String message, List<Long> relrecRows) {
    }

    /**
     * Everything the pairer found: the resolved related tables (index-aligned with
     * {@code rdomains}), the joined pairs, the related domains the resolver could not
     * resolve, the diagnostics, and the related domains skipped for mixing record- and
     * dataset-level links. {@code addressed} records, per primary row, whether any link
     * aims at it, whether or not its related domain resolves.
     */
    record Pairing(List<String> rdomains, List<IDataTable> relatedTables, List<Pair> pairs,
            List<String> unresolvedDomains, List<DomainIssue> issues, List<String> mixedSkipped, BitSet addressed) {
    }

    /** Dedup key for an emitted pair. */
    private record PairKey(int primaryRow, int relatedRow, int relationship) {
    }

    private RelrecPairer() {
    }

    /**
     * Resolves each related domain through {@code aResolver} and joins the primary against
     * it along the domain's links. Domains mixing record- and dataset-level links are
     * reported as issues and not joined. Every primary row a link addresses is recorded in
     * {@code addressed}, whether or not its domain resolves.
     */
    static Pairing resolve(RelrecLinks.Links aLinks, IDataTable aPrimary, DatasetResolver aResolver) {
        List<String> rdomains = new ArrayList<>();
        List<IDataTable> relatedTables = new ArrayList<>();
        List<Pair> pairs = new ArrayList<>();
        List<String> unresolved = new ArrayList<>();
        List<DomainIssue> issues = new ArrayList<>();
        // toIntExact throws ArithmeticException when the primary has more rows than an int holds.
        // The later int casts of row numbers rely on this check.
        BitSet addressed = new BitSet(Math.toIntExact(aPrimary.getRowCount()));
        TableIndex primaryIndex = new TableIndex(aPrimary);
        for (RelrecLinks.DomainLinks entry : aLinks.domains()) {
            String rdomain = entry.rdomain();
            for (RelrecLinks.Link link : entry.links()) {
                // Addressing runs before resolution, so rows a link aims at are marked even when
                // the domain resolves to null or is skipped as mixed.
                addressPrimary(link, aPrimary, primaryIndex, addressed);
            }
            IDataTable target = aResolver.resolve(rdomain);
            if (target == null) {
                unresolved.add(rdomain);
                continue;
            }
            // The ordinal is the table's index in relatedTables. Unresolved domains get none, so
            // ordinals stay dense. Mixed domains do take an ordinal and a table, though no pair
            // uses them.
            int ordinal = relatedTables.size();
            rdomains.add(rdomain);
            relatedTables.add(target);
            if (aLinks.mixedDomains().contains(rdomain)) {
                LOGGER.log(System.Logger.Level.INFO,
                        "RELREC relationship for {0} mixes record- and dataset-level links; skipped.", rdomain);
                // Each RELREC row is collected once, in the order the links list them.
                Set<Long> distinct = new LinkedHashSet<>();
                for (RelrecLinks.Link link : entry.links()) {
                    distinct.add(link.rightRow());
                }
                List<Long> rows = new ArrayList<>(distinct);
                issues.add(new DomainIssue(rdomain,
                        "RELREC links " + rdomain
                                + " both record-level and dataset-level; only one join shape is "
                                + "supported per related domain, so nothing of " + rdomain
                                + " is merged (RELREC rows " + rowList(rows) + ")",
                        rows));
                continue;
            }
            joinDomain(rdomain, entry.links(), aPrimary, primaryIndex, target, ordinal, pairs, issues);
        }
        // Within one domain the seen set makes (primaryRow, relatedRow, relationship) unique, and
        // each domain has its own ordinal. So this key orders every pair uniquely, and the result
        // does not depend on link order.
        pairs.sort(Comparator.comparingInt(Pair::primaryRow)
                .thenComparingInt(Pair::ordinal).thenComparingInt(Pair::relatedRow)
                .thenComparingInt(Pair::relationship));
        // The mixed-domain list is passed through from aLinks as given.
        return new Pairing(List.copyOf(rdomains), List.copyOf(relatedTables), List.copyOf(pairs),
                List.copyOf(unresolved), List.copyOf(issues), aLinks.mixedDomains(), addressed);
    }

    /**
     * Marks the primary rows a link addresses, even when no far-side data can come of it.
     */
    private static void addressPrimary(RelrecLinks.Link aLink, IDataTable aPrimary, TableIndex aPrimaryIndex,
            BitSet aAddressed) {
        DataTableMeta pm = aPrimary.getMetaData();
        int pIdvarIdx = pm.getColumnIndex(aLink.srcIdvar());
        if (pIdvarIdx < 0) {
            return;
        }
        // Picks the path the join takes on the primary side. A record-level link scans when it
        // names no identity or the primary lacks an identity column; a dataset-level link scans
        // whenever it names an identity. Keeping the two in step makes addressed match the rows
        // the join can reach.
        boolean scan = aLink.recordLevel() ? aLink.srcIdentity().isEmpty()
                || !aPrimaryIndex.hasSubject(aLink.srcIdentity())
                : !aLink.srcIdentity().isEmpty();
        if (scan) {
            int pStudyIdx = pm.getColumnIndex(STUDYID);
            int[] pSubjIdx = subjectColumns(pm, aLink.srcIdentity());
            if (pSubjIdx == null) {
                return;
            }
            boolean numeric = aPrimaryIndex.isNumeric(aLink.srcIdvar());
            String srcNorm = JoinToken.normalize(aLink.srcIdvarval(), numeric);
            long pRows = aPrimary.getRowCount();
            for (long r = 0; r < pRows; r++) {
                if (scanKey(aLink, aPrimary, pStudyIdx, pSubjIdx, pIdvarIdx, r, srcNorm, numeric,
                        aLink.srcIdentity()) != null) {
                    // The cast holds because the row count was already required to fit an int when
                    // addressed was sized.
                    aAddressed.set((int) r);
                }
            }
            return;
        }
        KeyRows pIndex = aPrimaryIndex.byColumn(aLink.srcIdvar(), aLink.srcIdentity());
        if (aLink.recordLevel()) {
            // requireNonNull throws NullPointerException if normalizing the link's value yields
            // null.
            String pValue = Objects.requireNonNull(JoinToken.normalize(aLink.srcIdvarval(),
                    aPrimaryIndex.isNumeric(aLink.srcIdvar())));
            Object pSubject = identityKey(aLink.srcIdentity());
            if (RelrecLinks.isNonBlank(aLink.study())) {
                markRows(pIndex, pIndex.find(new RelrecKey(aLink.studyKey(), pSubject, pValue)), aAddressed);
            } else {
                // With no study named, probe every study the primary index holds, each with the
                // link's subject and value.
                for (Object study : pIndex.studies()) {
                    markRows(pIndex, pIndex.find(new RelrecKey(study, pSubject, pValue)), aAddressed);
                }
            }
            return;
        }
        if (RelrecLinks.isNonBlank(aLink.study())) {
            int study = pIndex.studyOrdinal(aLink.studyKey());
            if (study == KeyRows.NOT_FOUND) {
                return;
            }
            int end = pIndex.studyKeyEnd(study);
            for (int pos = pIndex.studyKeyStart(study); pos < end; pos++) {
                int id = pIndex.studyKeyId(pos);
                // Keys with an empty identifying value address nothing, so their rows stay
                // unmarked.
                if (!linksNothing(pIndex.key(id))) {
                    markRows(pIndex, id, aAddressed);
                }
            }
            return;
        }
        for (int id = 0; id < pIndex.keyCount(); id++) {
            if (!linksNothing(pIndex.key(id))) {
                markRows(pIndex, id, aAddressed);
            }
        }
    }

    private static boolean linksNothing(RelrecKey aKey) {
        // a key with an empty identifying value links no record
        return aKey.value().isEmpty();
    }

    private static void markRows(KeyRows aIndex, int aId, BitSet aAddressed) {
        if (aId == KeyRows.NOT_FOUND) {
            return;
        }
        int end = aIndex.end(aId);
        for (int pos = aIndex.start(aId); pos < end; pos++) {
            aAddressed.set(aIndex.row(pos));
        }
    }

    /**
     * Joins the links one related domain declares against the primary into {@code aOut},
     * collecting a {@link DomainIssue} per distinct missing column — related table first,
     * then primary — each stamped with the RELREC rows that named it.
     */
    private static void joinDomain(String aRdomain, List<RelrecLinks.Link> aLinks, IDataTable aPrimary,
            TableIndex aPrimaryIndex, IDataTable aTarget, int aOrdinal, List<Pair> aOut,
            List<DomainIssue> aIssues) {
        TableIndex targetIndex = new TableIndex(aTarget);
        // Shared by all of this domain's links. A pair that two links produce under the same
        // relationship is kept once, with the relid of the link that came first.
        Set<PairKey> seen = new HashSet<>();
        // missing column name -> RELREC rows that named it
        Map<String, List<Long>> targetLacks = new LinkedHashMap<>();
        Map<String, List<Long>> primaryLacks = new LinkedHashMap<>();
        DataTableMeta tm = aTarget.getMetaData();
        DataTableMeta pm = aPrimary.getMetaData();
        // a link with no declared subject identifiers joins within USUBJID, which one
        // side may lack — reported separately per side
        Map<String, List<Long>> targetLacksSubject = new LinkedHashMap<>();
        Map<String, List<Long>> primaryLacksSubject = new LinkedHashMap<>();
        // Target-side misses are stamped with the link's rightRow, primary-side misses with its
        // leftRow.
        for (RelrecLinks.Link link : aLinks) {
            // &= keeps checking, so every missing column of a link is recorded
            boolean usable = hasColumn(tm, link.tgtIdvar(), link.rightRow(), targetLacks);
            for (RelrecLinks.SubjectId id : link.tgtIdentity()) {
                usable &= hasColumn(tm, id.column(), link.rightRow(), targetLacks);
            }
            // USUBJID is required only when the link names no identity on that side. Such misses
            // go to separate maps so their message can explain the implied USUBJID join.
            if (link.tgtIdentity().isEmpty()) {
                usable &= hasColumn(tm, USUBJID, link.rightRow(), targetLacksSubject);
            }
            usable &= hasColumn(pm, link.srcIdvar(), link.leftRow(), primaryLacks);
            for (RelrecLinks.SubjectId id : link.srcIdentity()) {
                usable &= hasColumn(pm, id.column(), link.leftRow(), primaryLacks);
            }
            if (link.srcIdentity().isEmpty()) {
                usable &= hasColumn(pm, USUBJID, link.leftRow(), primaryLacksSubject);
            }
            if (!usable) {
                continue;
            }
            if (link.recordLevel()) {
                joinRecordLevel(link, aOrdinal, aPrimary, aTarget, aPrimaryIndex, targetIndex, aOut, seen);
            } else {
                joinDatasetLevel(link, aOrdinal, aPrimary, aTarget, aPrimaryIndex, targetIndex, aOut, seen);
            }
        }
        // Issues are appended in this order: target columns, primary columns, then the implicit
        // USUBJID misses for target and primary. Each group keeps first-named order.
        for (Map.Entry<String, List<Long>> e : targetLacks.entrySet()) {
            aIssues.add(new DomainIssue(aRdomain, "RELREC names column " + e.getKey()
                    + " of related domain " + aRdomain + ", which " + KeyedMatcher.nameOf(aTarget)
                    + " does not have (RELREC rows " + rowList(e.getValue()) + ")", e.getValue()));
        }
        for (Map.Entry<String, List<Long>> e : primaryLacks.entrySet()) {
            aIssues.add(new DomainIssue(aRdomain, "RELREC names column " + e.getKey()
                    + " of " + KeyedMatcher.nameOf(aPrimary) + " for its relationship with "
                    + aRdomain + ", which it does not have (RELREC rows "
                    + rowList(e.getValue()) + ")", e.getValue()));
        }
        for (Map.Entry<String, List<Long>> e : targetLacksSubject.entrySet()) {
            aIssues.add(new DomainIssue(aRdomain, "RELREC names no subject identifier for related domain "
                    + aRdomain + ", so the link joins within " + e.getKey() + ", which "
                    + KeyedMatcher.nameOf(aTarget) + " does not have (RELREC rows "
                    + rowList(e.getValue()) + ")",
                    e.getValue()));
        }
        for (Map.Entry<String, List<Long>> e : primaryLacksSubject.entrySet()) {
            aIssues.add(new DomainIssue(aRdomain, "RELREC names no subject identifier for "
                    + KeyedMatcher.nameOf(aPrimary) + " in its relationship with " + aRdomain
                    + ", so the link joins within " + e.getKey() + ", which it does not have (RELREC rows "
                    + rowList(e.getValue()) + ")",
                    e.getValue()));
        }
    }

    private static boolean hasColumn(DataTableMeta aMeta, String aColumn, long aRelrecRow,
            Map<String, List<Long>> aLacks) {
        if (aMeta.getColumnIndex(aColumn) >= 0) {
            return true;
        }
        aLacks.computeIfAbsent(aColumn, c -> new ArrayList<>()).add(aRelrecRow);
        return false;
    }

    /** The subject columns of an identity, or null when the table lacks one of them. */
    private static int @Nullable [] subjectColumns(DataTableMeta aMeta, List<RelrecLinks.SubjectId> aIdentity) {
        // An empty identity falls back to USUBJID as the only subject column.
        if (aIdentity.isEmpty()) {
            int c = aMeta.getColumnIndex(USUBJID);
            return c < 0 ? null : new int[]{c};
        }
        int[] cols = new int[aIdentity.size()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = aMeta.getColumnIndex(aIdentity.get(i).column());
            if (cols[i] < 0) {
                return null;
            }
        }
        return cols;
    }

    /**
     * The {@link RelrecKey#subject()} of an identity — the bare key value for a
     * single-column identity, a {@code List} of keys for a multi-column one — so both
     * sides derive the same key from equal identities.
     */
    private static Object identityKey(List<RelrecLinks.SubjectId> aIdentity) {
        // A single column yields the bare key, not a one-element list, so it equals what
        // rowSubjectKey reads from a one-column row. A List would never be equal to it.
        if (aIdentity.size() == 1) {
            return aIdentity.get(0).key();
        }
        List<Object> keys = new ArrayList<>(aIdentity.size());
        for (RelrecLinks.SubjectId id : aIdentity) {
            keys.add(id.key());
        }
        return List.copyOf(keys);
    }

    /** Same shape as {@link #identityKey}, read from a row's subject columns. */
    private static Object rowSubjectKey(IDataTable aTable, int[] aSubjIdx, long aRow) {
        if (aSubjIdx.length == 1) {
            return RelrecLinks.keyCell(aTable, aSubjIdx[0], aRow);
        }
        List<Object> keys = new ArrayList<>(aSubjIdx.length);
        for (int c : aSubjIdx) {
            keys.add(RelrecLinks.keyCell(aTable, c, aRow));
        }
        return List.copyOf(keys);
    }

    /** Comma-separated 1-based rows, capped, for a {@link DomainIssue} message. */
    private static String rowList(List<Long> aRows) {
        StringBuilder sb = new StringBuilder();
        // Rows are 0-based internally and shown 1-based, at most 20 of them. Rows [0, 4] read "1,
        // 5"; 25 rows print the first 20 followed by ", ...".
        for (int i = 0; i < aRows.size() && i < 20; i++) {
            sb.append(i > 0 ? ", " : "").append(aRows.get(i) + 1);
        }
        return aRows.size() > 20 ? sb.append(", ...").toString() : sb.toString();
    }

    /**
     * Joins a record-level link through the keyed indexes when both sides name subject
     * identifiers their tables carry, otherwise by scan; pairs go to {@code aOut}, deduped
     * through {@code aSeen} (shared across a domain's links).
     */
    private static void joinRecordLevel(RelrecLinks.Link aLink, int aOrdinal, IDataTable aPrimary, IDataTable aTarget,
            TableIndex aPrimaryIndex, TableIndex aTargetIndex, List<Pair> aOut, Set<PairKey> aSeen) {
        // The keyed path needs an explicit identity that both tables carry. Otherwise scanKey
        // filters row by row.
        if (aLink.srcIdentity().isEmpty() || aLink.tgtIdentity().isEmpty()
                || !aPrimaryIndex.hasSubject(aLink.srcIdentity())
                || !aTargetIndex.hasSubject(aLink.tgtIdentity())) {
            // not key-indexable on one side
            joinByScan(aLink, aOrdinal, aPrimary, aTarget, aOut, aSeen);
            return;
        }
        String pValue = Objects.requireNonNull(JoinToken.normalize(aLink.srcIdvarval(),
                aPrimaryIndex.isNumeric(aLink.srcIdvar())));
        String tValue = Objects.requireNonNull(JoinToken.normalize(aLink.tgtIdvarval(),
                aTargetIndex.isNumeric(aLink.tgtIdvar())));
        KeyRows pIndex = aPrimaryIndex.byColumn(aLink.srcIdvar(), aLink.srcIdentity());
        KeyRows tIndex = aTargetIndex.byColumn(aLink.tgtIdvar(), aLink.tgtIdentity());
        Object pSubject = identityKey(aLink.srcIdentity());
        Object tSubject = identityKey(aLink.tgtIdentity());
        if (RelrecLinks.isNonBlank(aLink.study())) {
            emitCross(pIndex, pIndex.find(new RelrecKey(aLink.studyKey(), pSubject, pValue)), tIndex,
                    tIndex.find(new RelrecKey(aLink.studyKey(), tSubject, tValue)),
                    aOrdinal, aLink, aOut, aSeen);
        } else {
            // Studies come from the primary index only. For a study the target lacks, find returns
            // NOT_FOUND and emitCross does nothing.
            for (Object study : pIndex.studies()) {
                emitCross(pIndex, pIndex.find(new RelrecKey(study, pSubject, pValue)), tIndex,
                        tIndex.find(new RelrecKey(study, tSubject, tValue)), aOrdinal, aLink, aOut, aSeen);
            }
        }
    }

    /**
     * Dataset-level join: rows pair on STUDYID, USUBJID and the identifying value. A link
     * naming subject identifiers on the primary side is joined by scan instead.
     */
    private static void joinDatasetLevel(RelrecLinks.Link aLink, int aOrdinal, IDataTable aPrimary, IDataTable aTarget,
            TableIndex aPrimaryIndex, TableIndex aTargetIndex, List<Pair> aOut, Set<PairKey> aSeen) {
        // Only the primary identity decides the path here. The keyed indexes below are built on
        // USUBJID for both sides.
        if (!aLink.srcIdentity().isEmpty()) {
            joinByScan(aLink, aOrdinal, aPrimary, aTarget, aOut, aSeen);
            return;
        }
        KeyRows pIndex = aPrimaryIndex.byColumn(aLink.srcIdvar(), List.of());
        KeyRows tIndex = aTargetIndex.byColumn(aLink.tgtIdvar(), List.of());
        if (RelrecLinks.isNonBlank(aLink.study())) {
            // walk only the chosen study's keys; a side without that study contributes nothing
            int study = pIndex.studyOrdinal(aLink.studyKey());
            // A study missing from either side yields no pairs, so checking the target first
            // avoids walking the primary slice for nothing.
            if (study == KeyRows.NOT_FOUND || tIndex.studyOrdinal(aLink.studyKey()) == KeyRows.NOT_FOUND) {
                return;
            }
            int end = pIndex.studyKeyEnd(study);
            for (int pos = pIndex.studyKeyStart(study); pos < end; pos++) {
                int id = pIndex.studyKeyId(pos);
                if (!linksNothing(pIndex.key(id))) {
                    // The primary's key is looked up unchanged in the target index. A match needs
                    // equal STUDYID, equal USUBJID and the same normalized value on both sides.
                    emitCross(pIndex, id, tIndex,
                            tIndex.find(pIndex.key(id)), aOrdinal, aLink, aOut, aSeen);
                }
            }
        } else {
            for (int id = 0; id < pIndex.keyCount(); id++) {
                if (!linksNothing(pIndex.key(id))) {
                    emitCross(pIndex, id, tIndex, tIndex.find(pIndex.key(id)),
                            aOrdinal, aLink, aOut, aSeen);
                }
            }
        }
    }

    /** Emits the cross product of two equivalence classes — inner join, many-to-many. */
    private static void emitCross(KeyRows aPrimary, int aPrimaryId, KeyRows aTarget, int aTargetId,
            int aOrdinal, RelrecLinks.Link aLink, List<Pair> aOut, Set<PairKey> aSeen) {
        if (aPrimaryId == KeyRows.NOT_FOUND || aTargetId == KeyRows.NOT_FOUND) {
            return;
        }
        int primaryEnd = aPrimary.end(aPrimaryId);
        int targetEnd = aTarget.end(aTargetId);
        // Many-to-many: two primary rows and three target rows in a class give six emits, each
        // deduplicated.
        for (int i = aPrimary.start(aPrimaryId); i < primaryEnd; i++) {
            int pr = aPrimary.row(i);
            for (int j = aTarget.start(aTargetId); j < targetEnd; j++) {
                emit(pr, aTarget.row(j), aOrdinal, aLink, aOut, aSeen);
            }
        }
    }

    /**
     * Adds a pair unless the same primary row, related row and relationship was already
     * emitted; the first recorded wins.
     */
    private static void emit(int aPrimaryRow, int aRelatedRow, int aOrdinal, RelrecLinks.Link aLink,
            List<Pair> aOut, Set<PairKey> aSeen) {
        // The ordinal is left out of the key because the seen set belongs to a single domain.
        if (aSeen.add(new PairKey(aPrimaryRow, aRelatedRow, aLink.relationship()))) {
            aOut.add(new Pair(aPrimaryRow, aOrdinal, aRelatedRow, aLink.relationship(), aLink.relid(), aLink.rdomain()));
        }
    }

    /**
     * Scan join for links the keyed indexes can't serve: the target's rows are classed
     * into a sparse {@link KeyRows} by {@link #scanKey}, then each primary row looks up
     * its class. Nothing is joined when either table lacks the link's columns.
     */
    private static void joinByScan(RelrecLinks.Link aLink, int aOrdinal, IDataTable aPrimary, IDataTable aTarget,
            List<Pair> aOut, Set<PairKey> aSeen) {
        DataTableMeta tm = aTarget.getMetaData();
        int tStudyIdx = tm.getColumnIndex(STUDYID);
        int[] tSubjIdx = subjectColumns(tm, aLink.tgtIdentity());
        int tIdvarIdx = tm.getColumnIndex(aLink.tgtIdvar());
        if (tSubjIdx == null || tIdvarIdx < 0) {
            return;
        }
        boolean tNumeric = ColumnKind.isNumeric(tm.getColumn(tIdvarIdx).getType());
        String tgtNorm = JoinToken.normalize(aLink.tgtIdvarval(), tNumeric);
        // Only rows that scanKey accepts enter the sparse index, so it holds just the target rows
        // that can pair under this link.
        KeyRows targetIndex = KeyRows.buildSparse(Math.toIntExact(aTarget.getRowCount()),
                r -> scanKey(aLink, aTarget, tStudyIdx, tSubjIdx, tIdvarIdx, r, tgtNorm, tNumeric,
                        aLink.tgtIdentity()));
        DataTableMeta pm = aPrimary.getMetaData();
        int pStudyIdx = pm.getColumnIndex(STUDYID);
        int[] pSubjIdx = subjectColumns(pm, aLink.srcIdentity());
        int pIdvarIdx = pm.getColumnIndex(aLink.srcIdvar());
        // This returns after the target index is built. No pairs are emitted when the primary
        // lacks the columns.
        if (pSubjIdx == null || pIdvarIdx < 0) {
            return;
        }
        boolean pNumeric = ColumnKind.isNumeric(pm.getColumn(pIdvarIdx).getType());
        String srcNorm = JoinToken.normalize(aLink.srcIdvarval(), pNumeric);
        long pRows = aPrimary.getRowCount();
        for (long r = 0; r < pRows; r++) {
            RelrecKey key = scanKey(aLink, aPrimary, pStudyIdx, pSubjIdx, pIdvarIdx, r, srcNorm, pNumeric,
                    aLink.srcIdentity());
            // A primary row that cannot join is not looked up.
            int id = key == null ? KeyRows.NOT_FOUND : targetIndex.find(key);
            if (id != KeyRows.NOT_FOUND) {
                int end = targetIndex.end(id);
                for (int pos = targetIndex.start(id); pos < end; pos++) {
                    emit((int) r, targetIndex.row(pos), aOrdinal, aLink, aOut, aSeen);
                }
            }
        }
    }

    /**
     * The key a row joins on in the scan, or {@code null} when it can't join. A
     * record-level row must carry the link's normalized identifying value, a dataset-level
     * row any non-empty one; rows of another study than the link names are skipped.
     * Without an identity the key holds the row's USUBJID; with one, the row must carry
     * the identity's values and the subject slot stays empty. Dataset-level keys carry the
     * row's value, record-level keys an empty one.
     */
    private static @Nullable RelrecKey scanKey(RelrecLinks.Link aLink, IDataTable aTable,
            int aStudyIdx, int[] aSubjIdx, int aIdvarIdx, long aRow,
            @Nullable String aIdvarFilter, boolean aNumeric, List<RelrecLinks.SubjectId> aIdentity) {
        String idv = RelrecLinks.cell(aTable, aIdvarIdx, aRow);
        if (idv == null) {
            return null;  // no local identifier to address a record by
        }
        String idvNorm = Objects.requireNonNull(JoinToken.normalize(idv, aNumeric));
        // Record-level rows must equal the link's normalized value for their side; dataset-level
        // rows need only a non-empty value. Since the record-level value is already filtered, its
        // key's value slot is left empty on both sides, so they meet on study and subject.
        if (aLink.recordLevel() ? !idvNorm.equals(aIdvarFilter) : idvNorm.isEmpty()) {
            return null;
        }
        Object study = RelrecLinks.keyCell(aTable, aStudyIdx, aRow);
        // A named study filters rows. With a blank study, each row's own STUDYID goes into the
        // key.
        if (RelrecLinks.isNonBlank(aLink.study()) && !study.equals(aLink.studyKey())) {
            return null;
        }
        if (aIdentity.isEmpty()) {
            return new RelrecKey(study, RelrecLinks.keyCell(aTable, aSubjIdx[0], aRow),
                    aLink.recordLevel() ? "" : idvNorm);
        }
        // aSubjIdx follows identity order, as subjectColumns builds it, so column i is checked
        // against identity entry i.
        for (int i = 0; i < aSubjIdx.length; i++) {
            if (!RelrecLinks.keyCell(aTable, aSubjIdx[i], aRow).equals(aIdentity.get(i).key())) {
                return null;
            }
        }
        // With an identity the row has already matched its subject values, so the subject slot is
        // emptied and keys join on study and value only.
        return new RelrecKey(study, "", aLink.recordLevel() ? "" : idvNorm);
    }

    /** Per-table keyed-index cache, so each column set is classed across a domain's links only once. */
    private static final class TableIndex {

        private final IDataTable table;
        private final int studyIdx;
        private final Map<String, KeyRows> byColumn = new HashMap<>();

        TableIndex(IDataTable aTable) {
            this.table = aTable;
            this.studyIdx = aTable.getMetaData().getColumnIndex(STUDYID);
        }

        /** Whether this table carries every column of {@code aIdentity}. */
        boolean hasSubject(List<RelrecLinks.SubjectId> aIdentity) {
            return subjectColumns(table.getMetaData(), aIdentity) != null;
        }

        boolean isNumeric(String aColumn) {
            DataTableMeta m = table.getMetaData();
            int c = m.getColumnIndex(aColumn);
            return c >= 0 && ColumnKind.isNumeric(m.getColumn(c).getType());
        }

        KeyRows byColumn(String aColumn, List<RelrecLinks.SubjectId> aIdentity) {
            // cache key: the subject column names (USUBJID without an identity), then the
            // keyed column, NUL-separated
            StringBuilder key = new StringBuilder();
            // An empty identity and an identity of USUBJID alone build the same cache key and,
            // through subjectColumns, the same index. Example: identity [A, B] with column X gives
            // "A\0B\0\0X". The doubled NUL keeps the column names apart from the keyed column.
            if (aIdentity.isEmpty()) {
                key.append(USUBJID).append('\0');
            }
            for (RelrecLinks.SubjectId id : aIdentity) {
                key.append(id.column()).append('\0');
            }
            return byColumn.computeIfAbsent(key.append('\0').append(aColumn).toString(),
                    s -> build(aColumn, subjectColumns(table.getMetaData(), aIdentity)));
        }

        private KeyRows build(String aColumn, int @Nullable [] aSubjIdx) {
            int colIdx = table.getMetaData().getColumnIndex(aColumn);
            if (colIdx < 0 || aSubjIdx == null) {
                // An empty index: every find misses, and studies() and keyCount() are empty.
                return KeyRows.build(0, r -> null);  // missing columns: an empty index
            }
            boolean numeric = ColumnKind.isNumeric(table.getMetaData().getColumn(colIdx).getType());
            // toIntExact throws ArithmeticException if the table has more rows than an int holds.
            return KeyRows.build(Math.toIntExact(table.getRowCount()),
                    r -> indexKey(colIdx, aSubjIdx, numeric, r));
        }

        private @Nullable RelrecKey indexKey(int aColIdx, int[] aSubjIdx, boolean aNumeric, long aRow) {
            String v = RelrecLinks.cell(table, aColIdx, aRow);
            // Rows with no cell are left out of the index. Rows whose normalized value is empty
            // stay in and are filtered later by linksNothing.
            if (v == null) {
                return null;
            }
            return new RelrecKey(RelrecLinks.keyCell(table, studyIdx, aRow),
                    rowSubjectKey(table, aSubjIdx, aRow),
                    Objects.requireNonNull(JoinToken.normalize(v, aNumeric)));
        }
    }

    /** An equivalence-class key; value already normalized. */
    static final class RelrecKey {

        private final Object study;
        private final Object subject;
        private final String value;
        private final int hash;

        RelrecKey(Object aStudy, Object aSubject, String aValue) {
            this.study = aStudy;
            this.subject = aSubject;
            this.value = aValue;
            // The hash is computed once. Every field must be non-null, since hashCode is called on
            // each here.
            this.hash = (31 * aStudy.hashCode() + aSubject.hashCode()) * 31 + aValue.hashCode();
        }

        /** The STUDYID key of the key's row or link. */
        Object study() {
            return study;
        }

        /**
         * The subject identity — the bare key value for a single-column identity, a list
         * of key values (in identity order) for a multi-column one.
         */
        Object subject() {
            return subject;
        }

        /** The normalized identifying value; empty in scan keys of record-level links. */
        String value() {
            return value;
        }

        @Override
        public boolean equals(@Nullable Object aOther) {
            // Comparing the cached hash first rejects most unequal keys before any field equals
            // runs.
            return aOther instanceof RelrecKey k
                    && k.hash == hash && k.study.equals(study) && k.subject.equals(subject)
                    && k.value.equals(value);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public String toString() {
            return "(" + study + ", " + subject + ", " + value + ")";
        }
    }

    /**
     * Rows bucketed by a {@link RelrecKey}: each distinct key occupies one dense id with
     * its rows in a flat CSR slice, so an equivalence class walks contiguous rows. Ids are
     * insertion-ordered for determinism in either build — the {@link #build dense} one
     * considers every row, the {@link #buildSparse sparse} one only the keyed ones.
     */
    static final class KeyRows {

        /** The "no such class" id every finder shares. */
        static final int NOT_FOUND = -1;

        private static final int MIN_CAPACITY = 16;

        /** The key table: open addressing over (key, id) slots. */
        private final @Nullable RelrecKey[] slotKeys;
        private final int[] slotIds;
        private final int slotMask;
        private final RelrecKey[] keys;
        private final int[] offsets;
        private final int[] rows;
        private final List<Object> studies;
        /** Study-to-ordinal, immutable, for the by-ordinal walks below. */
        private final Map<Object, Integer> studyOrdinals;
        /** CSR by study ordinal: the ids classed to each STUDYID. */
        private final int[] studyOffsets;
        private final int[] studyKeyIds;

        private KeyRows(@Nullable RelrecKey[] aSlotKeys, int[] aSlotIds, RelrecKey[] aKeys, int[] aOffsets,
                int[] aRows, Map<Object, Integer> aStudyOrdinals, List<Object> aStudies,
                int[] aStudyOffsets, int[] aStudyKeyIds) {
            this.slotKeys = aSlotKeys;
            this.slotIds = aSlotIds;
            // Masking works as modulo only because the slot table length is a power of two: it
            // starts at 16 and doubles on each grow.
            this.slotMask = aSlotKeys.length - 1;
            this.keys = aKeys;
            this.offsets = aOffsets;
            this.rows = aRows;
            this.studyOrdinals = aStudyOrdinals;
            this.studies = aStudies;
            this.studyOffsets = aStudyOffsets;
            this.studyKeyIds = aStudyKeyIds;
        }

        /** Buckets every row (null to exclude). */
        static KeyRows build(int aRowCount, IntFunction<@Nullable RelrecKey> aKeyOfRow) {
            Builder table = new Builder();
            int[] rowKey = new int[aRowCount];
            for (int r = 0; r < aRowCount; r++) {
                RelrecKey key = aKeyOfRow.apply(r);
                // Each row maps to its key id, or to -1 when the key function returns null.
                rowKey[r] = key == null ? -1 : table.idOf(key);
            }
            return table.finish(rowKey, null, aRowCount);
        }

        /** Buckets only the rows that carry a key. */
        static KeyRows buildSparse(int aRowCount, IntFunction<@Nullable RelrecKey> aKeyOfRow) {
            Builder table = new Builder();
            int[] entryIds = new int[MIN_CAPACITY];
            int[] entryRows = new int[MIN_CAPACITY];
            int entries = 0;
            for (int r = 0; r < aRowCount; r++) {
                RelrecKey key = aKeyOfRow.apply(r);
                if (key != null) {
                    // Both entry arrays double together, so entryIds[i] and entryRows[i] always
                    // describe the same row.
                    if (entries == entryIds.length) {
                        entryIds = Arrays.copyOf(entryIds, entries * 2);
                        entryRows = Arrays.copyOf(entryRows, entries * 2);
                    }
                    entryIds[entries] = table.idOf(key);
                    entryRows[entries] = r;
                    entries++;
                }
            }
            return table.finish(entryIds, entryRows, entries);
        }

        /** The class id for {@code key}, or {@link #NOT_FOUND}. */
        int find(RelrecKey aKey) {
            int slot = spread(aKey.hashCode()) & slotMask;
            // Probing stops at a null slot. Builder grows once more than half the slots are taken,
            // so at least half stay empty and a miss always ends.
            for (RelrecKey stored = slotKeys[slot]; stored != null; stored = slotKeys[slot]) {
                if (stored.equals(aKey)) {
                    return slotIds[slot];
                }
                slot = (slot + 1) & slotMask;
            }
            return NOT_FOUND;
        }

        /** The number of classes; ids run from 0 to {@code keyCount() - 1}. */
        int keyCount() {
            return keys.length;
        }

        RelrecKey key(int aId) {
            return keys[aId];
        }

        /** The CSR slice {@code [start, end)} of {@link #row rows} a class covers. */
        int start(int aId) {
            return offsets[aId];
        }

        int end(int aId) {
            return offsets[aId + 1];
        }

        int row(int aPos) {
            return rows[aPos];
        }

        /** The studies of this index's keys, in first-seen row order. */
        List<Object> studies() {
            return studies;
        }

        /** The study's ordinal (into {@link #studies}), or {@link #NOT_FOUND}. */
        int studyOrdinal(Object aStudy) {
            Integer ordinal = studyOrdinals.get(aStudy);
            return ordinal == null ? NOT_FOUND : ordinal;
        }

        /** The keys classed to the study at {@code aOrdinal}, as a CSR slice of key ids. */
        int studyKeyStart(int aOrdinal) {
            return studyOffsets[aOrdinal];
        }

        int studyKeyEnd(int aOrdinal) {
            return studyOffsets[aOrdinal + 1];
        }

        /** The key id at a position of a study's slice — walk with {@link #key}. */
        int studyKeyId(int aPos) {
            return studyKeyIds[aPos];
        }

        /** Spreads the hash's low bits up (Fibonacci) so masking keeps the entropy. */
        private static int spread(int aHash) {
            // The mask keeps only low bits. Folding the high half down lets the multiplied bits
            // decide the slot.
            int h = aHash * 0x9E3779B9;
            return h ^ (h >>> 16);
        }

        /** Interns keys as ids while bucketing rows into CSR slices. */
        private static final class Builder {

            private @Nullable RelrecKey[] keys = new RelrecKey[MIN_CAPACITY];
            private int[] ids = new int[MIN_CAPACITY];
            private int[] hashes = new int[MIN_CAPACITY];
            private RelrecKey[] byId = new RelrecKey[MIN_CAPACITY];
            private int[] counts = new int[MIN_CAPACITY];
            private int[] keyStudy = new int[MIN_CAPACITY];
            private final Map<Object, Integer> studyOrdinals = new LinkedHashMap<>();
            private int size;

            /** The key's id, interning it when new. */
            int idOf(RelrecKey aKey) {
                int hash = aKey.hashCode();
                int mask = keys.length - 1;
                int slot = KeyRows.spread(hash) & mask;
                for (RelrecKey stored = keys[slot]; stored != null; stored = keys[slot]) {
                    // The cached hashes skip equals for slots that hold a different hash.
                    if (hashes[slot] == hash && stored.equals(aKey)) {
                        // A repeated key only raises its row count; finish uses that count to size
                        // the key's CSR slice.
                        counts[ids[slot]]++;
                        return ids[slot];
                    }
                    slot = (slot + 1) & mask;
                }
                // the per-id arrays grow together, so every id indexes all of them
                int id = size++;
                keys[slot] = aKey;
                ids[slot] = id;
                hashes[slot] = hash;
                // byId, counts and keyStudy grow together when the id reaches their length, so
                // they stay indexable by every id.
                if (id == byId.length) {
                    byId = Arrays.copyOf(byId, id * 2);
                    counts = Arrays.copyOf(counts, id * 2);
                    keyStudy = Arrays.copyOf(keyStudy, id * 2);
                }
                byId[id] = aKey;
                counts[id] = 1;
                // Studies get ordinals in first-interned order, and finish keeps that order as
                // studies().
                Integer study = studyOrdinals.get(aKey.study());
                if (study == null) {
                    study = studyOrdinals.size();
                    studyOrdinals.put(aKey.study(), study);
                }
                keyStudy[id] = study;
                // Keeps the table at most half full: with 16 slots the ninth key doubles it to 32.
                // find needs a free slot to stop probing, and masking needs the length to stay a
                // power of two.
                if (size * 2 > keys.length) {
                    grow();
                }
                return id;
            }

            /** Packs the interned keys and first-seen studies with an id-indexed CSR of rows. */
            KeyRows finish(int[] aEntryIds, int @Nullable [] aEntryRows, int aEntries) {
                int[] offsets = new int[size + 1];
                for (int id = 0; id < size; id++) {
                    offsets[id + 1] = offsets[id] + counts[id];
                }
                int[] rows = new int[offsets[size]];
                int[] cursor = Arrays.copyOf(offsets, size);
                // Counting-sort placement. Entries arrive in ascending row order, so each class's
                // slice lists its rows in ascending order. Example: counts [2, 1, 3] give offsets
                // [0, 2, 3, 6].
                for (int i = 0; i < aEntries; i++) {
                    int id = aEntryIds[i];
                    // The dense build marks rows without a key as -1. idOf never counted them, so
                    // skipping them keeps each slice exactly filled.
                    if (id != -1) {
                        // In the dense build the entry index is the row itself, which is why no
                        // row array is passed.
                        rows[cursor[id]++] = aEntryRows == null ? i : aEntryRows[i];
                    }
                }
                int studyCount = studyOrdinals.size();
                int[] studyOffsets = new int[studyCount + 1];
                // A second counting sort, this time of key ids by study ordinal. Within a study,
                // ids keep ascending order.
                for (int id = 0; id < size; id++) {
                    studyOffsets[keyStudy[id] + 1]++;
                }
                for (int s = 0; s < studyCount; s++) {
                    studyOffsets[s + 1] += studyOffsets[s];
                }
                int[] studyKeyIds = new int[size];
                int[] studyCursor = Arrays.copyOf(studyOffsets, studyCount);
                for (int id = 0; id < size; id++) {
                    studyKeyIds[studyCursor[keyStudy[id]]++] = id;
                }
                // The builder's slot arrays are handed over as they are; the builder is not used
                // after finish.
                return new KeyRows(keys, ids, Arrays.copyOf(byId, size), offsets, rows,
                        Map.copyOf(studyOrdinals), List.copyOf(studyOrdinals.keySet()),
                        studyOffsets, studyKeyIds);
            }

            /** Doubles the key table, re-slotting by the cached hashes (ids never move). */
            private void grow() {
                @Nullable RelrecKey[] oldKeys = keys;
                int[] oldIds = ids;
                int[] oldHashes = hashes;
                keys = new RelrecKey[oldKeys.length * 2];
                ids = new int[oldKeys.length * 2];
                hashes = new int[oldKeys.length * 2];
                int mask = keys.length - 1;
                for (int i = 0; i < oldKeys.length; i++) {
                    RelrecKey key = oldKeys[i];
                    if (key != null) {
                        // Keys in the old table are distinct, so re-slotting needs only a free
                        // slot, never an equals check.
                        int slot = KeyRows.spread(oldHashes[i]) & mask;
                        while (keys[slot] != null) {
                            slot = (slot + 1) & mask;
                        }
                        keys[slot] = key;
                        ids[slot] = oldIds[i];
                        hashes[slot] = oldHashes[i];
                    }
                }
            }
        }
    }

    /**
     * The related-table ordinals the pairs actually use, in order of first appearance
     * among the pairs.
     */
    static List<Integer> usedOrdinalsInPairOrder(Pairing aPairing) {
        LinkedHashSet<Integer> used = new LinkedHashSet<>();
        // Pairs are already sorted by primary row, so ordinals appear in the order of their first
        // pair's primary row. Domains without pairs, mixed ones included, are absent.
        for (Pair p : aPairing.pairs()) {
            used.add(p.ordinal());
        }
        return new ArrayList<>(used);
    }

}
