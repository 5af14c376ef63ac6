package net.ralsania.datatable.impl.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.impl.view.DataTableViewBuffer;
import net.ralsania.datatable.impl.view.UnionDataTable;
import net.ralsania.datatable.impl.view.ViewDataTable;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.merge.Cardinality;
import net.ralsania.datatable.merge.CardinalityViolationException;
import net.ralsania.datatable.merge.ChildMergeSpec;
import net.ralsania.datatable.merge.JoinType;
import net.ralsania.datatable.merge.KeyedMergeSpec;
import net.ralsania.datatable.merge.MergeException;
import net.ralsania.datatable.merge.MergeIssue;
import net.ralsania.datatable.merge.MergeKind;
import net.ralsania.datatable.merge.MergeNaming;
import net.ralsania.datatable.merge.MergeRequest;
import net.ralsania.datatable.merge.MergedPart;
import net.ralsania.datatable.merge.RelrecLinks;
import net.ralsania.datatable.merge.RelrecPartSpec;
import net.ralsania.datatable.merge.SuppMergeSpec;
import net.ralsania.datatable.merge.UnresolvedDataset;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The resolved merge plan and the single pass that executes it. The result is row-mapped when a
 * merged part groups or drops primary rows, else the primary is carried as it is.
 */
final class MergeBuilder {

    private static final System.Logger LOGGER = System.getLogger(MergeBuilder.class.getName());

    private final MergeRequest request;
    private final IDataTable primary;
    private final int primaryRows;
    private final String primaryName;
    private final String domain;

    private final MergeNaming naming;
    private final List<MergeIssue> issues = new ArrayList<>();
    private final List<UnresolvedDataset> unresolved = new ArrayList<>();
    /** Column names already used in the result, for clash resolution. */
    private final Set<String> usedNames = new HashSet<>();
    /** The primary's own column names - the explicit naming hooks apply to merged columns only. */
    private final Set<String> primaryNames = new HashSet<>();

    /** Observes the SUPP index that was built, if set. */
    private final @Nullable Consumer<SuppQnamIndex> suppIndexObserver;

    private record KeyedUnit(KeyedMergeSpec spec, IDataTable partner, KeyedMatcher matcher) {}

    /**
     * The resolved RELREC plan. The domain ordinals whose columns are carried are chosen up front,
     * so the result has a fixed arity.
     * <p>
     * A primary row's RELREC pairs form a set of <i>relationships</i>, not one pool, so a row's
     * tuples are the cross product per relationship, relationships in ascending order. An inner
     * join drops a row that RELREC does not address at all; otherwise a row without tuples is kept
     * once, unpaired.
     */
    private static final class RelrecUnit {
        private final RelrecPartSpec spec;
        private final RelrecPairer.Pairing pairing;
        /** The related-table ordinals carried in the result, in column order. */
        private final List<Integer> ordinals;

        /** The tuple range per primary row: tuples [tupleStart[row], tupleStart[row+1]). */
        private final int[] tupleStart;

        /** The related-table row matched in each carried ordinal per tuple (-1 = unmatched),
         *  flattened tuple-major with stride {@code ordinals.size()}. */
        private final IntList tuples;

        RelrecUnit(RelrecPartSpec aSpec, RelrecPairer.Pairing aPairing, List<Integer> aOrdinals,
                int[] aTupleStart, IntList aTuples) {
            spec = aSpec;
            pairing = aPairing;
            ordinals = aOrdinals;
            tupleStart = aTupleStart;
            tuples = aTuples;
        }

        RelrecPartSpec spec() { return spec; }
        RelrecPairer.Pairing pairing() { return pairing; }
        List<Integer> ordinals() { return ordinals; }
        int tupleStart(int aRow) { return tupleStart[aRow]; }
        IntList tuples() { return tuples; }
    }

    MergeBuilder(MergeRequest aRequest, @Nullable Consumer<SuppQnamIndex> aSuppIndexObserver) {
        request = aRequest;
        primary = aRequest.getPrimary();
        primaryRows = Math.toIntExact(primary.getRowCount());
        primaryName = KeyedMatcher.nameOf(primary);
        naming = aRequest.getNaming();
        suppIndexObserver = aSuppIndexObserver;

        // The declared primary DOMAIN wins when given.
        String d = aRequest.getPrimaryDomain();
        domain = d != null ? d : domainOf(primary);

        for (DataTableColumnMeta cm : primary.getMetaData().getColumns()) {
            usedNames.add(MergeNaming.nameKey(cm.getName()));
            primaryNames.add(MergeNaming.nameKey(cm.getName()));
        }
    }

    /** The SDTM DOMAIN of a dataset: the first row's DOMAIN value when present and not blank, else its name. */
    static String domainOf(IDataTable aTable) {
        int col = aTable.getMetaData().getColumnIndex("DOMAIN");
        if (col >= 0 && aTable.getRowCount() > 0) {
            IDataValue dv = aTable.getDataValue(0, col);
            if (!dv.isMissingOrInvalid() && !dv.getValueAsString().isBlank()) {
                return dv.getValueAsString().strip();
            }
        }
        return KeyedMatcher.nameOf(aTable);
    }

    // ---------------------------------------------------------------------------- build

    MergedTableImpl build() {
        List<KeyedUnit> keyedUnits = resolveKeyed();

        ChildMergeSpec childSpec = request.getChild();
        // A POOLID column in the primary tells the standard whether the data is SEND.
        ChildMatcher child = childSpec == null ? null : ChildMatcher.of(primary, childSpec,
                request.getResolver(),
                        request.getStandard().isSend(
                                primary.getMetaData().getColumnIndex("POOLID") >= 0));
        List<IDataTable> childParents = child == null ? List.of() : child.parents();
        List<String> childNames = child == null ? List.of() : child.parentNames();
        if (child != null) {
            for (String name : child.unresolved()) {
                unresolved.add(new UnresolvedDataset(MergeKind.CHILD, name));
            }
            // Cardinality is checked before any rows are emitted.
            child.checkCardinality();
        }

        RelrecUnit relrec = resolveRelrec();

        int nKeyed = keyedUnits.size();
        int nChild = childParents.size();
        int nRelrec = relrec == null ? 0 : relrec.ordinals().size();
        IntList[] keyedMatches = new IntList[nKeyed];
        for (int k = 0; k < nKeyed; k++) {
            keyedMatches[k] = new IntList();
        }
        IntList childMatches = new IntList();

        IDataBufferNumeric primaryMap = DataBufferFactory.get()
                .createForRange(0, Math.max(0L, primaryRows - 1));
        IDataBufferNumeric[] keyedMaps = new IDataBufferNumeric[nKeyed];
        for (int k = 0; k < nKeyed; k++) {
            keyedMaps[k] = DataBufferFactory.get()
                    .createForRange(-1, Math.max(0L, keyedUnits.get(k).partner().getRowCount() - 1));
        }
        IDataBufferNumeric[] childMaps = new IDataBufferNumeric[nChild];
        for (int c = 0; c < nChild; c++) {
            childMaps[c] = DataBufferFactory.get()
                    .createForRange(-1, Math.max(0L, childParents.get(c).getRowCount() - 1));
        }
        IDataBufferNumeric[] relrecMaps = new IDataBufferNumeric[nRelrec];
        for (int d = 0; d < nRelrec && relrec != null; d++) {
            IDataTable related = relrec.pairing().relatedTables().get(relrec.ordinals().get(d));
            relrecMaps[d] = DataBufferFactory.get()
                    .createForRange(-1, Math.max(0L, related.getRowCount() - 1));
        }

        int[] counters = new int[nKeyed + 1];
        int size = 0;
        boolean identity = true;
        for (int p = 0; p < primaryRows; p++) {
            boolean dropped = false;
            for (int k = 0; k < nKeyed && !dropped; k++) {
                KeyedUnit u = keyedUnits.get(k);
                u.matcher().matchesOf(p, keyedMatches[k]);
                dropped = unmatchedHandling(keyedMatches[k], u.spec().getJoinType());
            }
            int childOrdinal = -1;
            if (!dropped && child != null && childSpec != null) {
                child.matchesOf(p, childMatches);
                childOrdinal = child.ordinalOf(p);
                dropped = unmatchedHandling(childMatches, childSpec.getJoinType());
            }
            int tupleFrom = 0;
            int tupleCount = 1;
            boolean noTuple = true;
            if (!dropped && relrec != null) {
                tupleFrom = relrec.tupleStart(p);
                int to = relrec.tupleStart(p + 1);
                if (to == tupleFrom) {
                    // Without tuples, an inner join drops a row RELREC does not address at all;
                    // otherwise the row is kept once, without related columns.
                    dropped = relrec.spec().getJoinType() == JoinType.INNER
                            && !relrec.pairing().addressed().get(p);
                } else {
                    noTuple = false;
                    tupleCount = to - tupleFrom;
                }
            }
            if (dropped) {
                identity = false;
                continue;
            }
            Arrays.fill(counters, 0);
            int relrecCounter = 0;
            int emitted = 0;
            while (true) {
                primaryMap.addValue(p);
                for (int k = 0; k < nKeyed; k++) {
                    keyedMaps[k].addValue(keyedMatches[k].get(counters[k]));
                }
                if (child != null) {
                    int match = childMatches.get(counters[nKeyed]);
                    for (int c = 0; c < nChild; c++) {
                        childMaps[c].addValue(c == childOrdinal ? match : -1);
                    }
                }
                for (int d = 0; d < nRelrec && relrec != null; d++) {
                    relrecMaps[d].addValue(noTuple ? -1
                            : relrec.tuples().get((tupleFrom + relrecCounter) * nRelrec + d));
                }
                size++;
                emitted++;
                if (++relrecCounter < tupleCount) {
                    continue;
                }
                relrecCounter = 0;
                int i;
                for (i = nKeyed; i >= 0; i--) {
                    int limit = (i == nKeyed) ? (child == null ? 1 : childMatches.size()) : keyedMatches[i].size();
                    if (++counters[i] < limit) {
                        break;
                    }
                    counters[i] = 0;
                }
                if (i < 0) {
                    break;
                }
            }
            identity &= emitted == 1;
        }

        // Without grouping or row loss every merged map is the identity: no part is grouped relative
        // to the primary, and a view of them would be noise.
        boolean rowMapped = !identity;

        List<IDataTable> tables = new ArrayList<>();
        List<MergedPart> parts = new ArrayList<>();
        IDataTable primaryPart = rowMapped
                ? new ViewDataTable(primary, new DataTableViewBuffer(primaryMap), null) : primary;
        tables.add(primaryPart);
        parts.add(new MergedPart(MergeKind.PRIMARY, primaryName, primaryName,
                0, primary.getColumnCount(), -1));

        // Supplemental merges are collected per base and placed after all other parts, each mapped
        // through its base's rows.
        List<SuppPending> supps = new ArrayList<>();
        for (int k = 0; k < nKeyed; k++) {
            KeyedUnit u = keyedUnits.get(k);
            addMappedPart(tables, parts, MergeKind.KEYED, u.spec().getQualifier(), u.partner(),
                    keyedMaps[k], size, null);
            if (u.spec().getSupp() != null) {
                supps.add(new SuppPending(u.partner(), u.spec().getQualifier(), false,
                        u.spec().getSupp(), keyedMaps[k]));
            }
        }
        for (int c = 0; c < nChild && child != null; c++) {
            String parentName = childNames.get(c);
            addMappedPart(tables, parts, MergeKind.CHILD, domainOf(childParents.get(c)),
                    childParents.get(c), childMaps[c], size, childIssueOf(child, parentName));
        }
        if (relrec != null) {
            addRelrecParts(tables, parts, relrec, relrecMaps, primaryMap, size);
        }

        Set<String> suppQnams = new LinkedHashSet<>();
        Set<String> suppSkipped = new LinkedHashSet<>();
        // The primary's own supplements, when requested, come first.
        if (request.getSupp() != null) {
            supps.add(0, new SuppPending(primary, primaryName, true, request.getSupp(),
                    rowMapped ? primaryMap : null));
        }
        for (SuppPending sp : supps) {
            SuppMatcher.Result served = addSuppPart(tables, parts, sp, size);
            if (sp.primaryBase() && served != null) {
                suppQnams.addAll(served.qnams());
                suppSkipped.addAll(served.skipped());
            }
        }
        return new MergedTableImpl(primary, tables.toArray(IDataTable[]::new), parts, issues,
                unresolved, suppQnams, suppSkipped, rowMapped);
    }

    /**
     * Adds a part per carried related domain, each with its domain's pairing issue, and records the
     * issues of domains that are not carried. With matched flags, adds one RELREC flag column.
     */
    private void addRelrecParts(List<IDataTable> aTables, List<MergedPart> aParts, RelrecUnit aRelrec,
            IDataBufferNumeric[] aRelrecMaps, IDataBufferNumeric aPrimaryMap, int aSize) {
        int nRelrec = aRelrec.ordinals().size();
        // Several issues of one domain are joined into one.
        Map<String, RelrecPairer.DomainIssue> issueByDomain = new LinkedHashMap<>();
        for (RelrecPairer.DomainIssue di : aRelrec.pairing().issues()) {
            issueByDomain.merge(di.rdomain(), di, (a, b) -> new RelrecPairer.DomainIssue(
                    a.rdomain(), a.message() + "; " + b.message(),
                    concat(a.relrecRows(), b.relrecRows())));
        }
        String relrecName = aRelrec.spec().getRelrecDataset();
        for (int d = 0; d < nRelrec; d++) {
            int ordinal = aRelrec.ordinals().get(d);
            String rdomain = aRelrec.pairing().rdomains().get(ordinal);
            RelrecPairer.DomainIssue di = issueByDomain.remove(rdomain);
            addMappedPart(aTables, aParts, MergeKind.RELREC, rdomain,
                    aRelrec.pairing().relatedTables().get(ordinal), aRelrecMaps[d], aSize,
                    di == null ? null : new MergeIssue(MergeKind.RELREC, relrecName, rdomain,
                            di.message(), di.relrecRows()));
        }
        for (RelrecPairer.DomainIssue di : issueByDomain.values()) {
            issues.add(new MergeIssue(MergeKind.RELREC, relrecName, di.rdomain(),
                    di.message(), di.relrecRows()));
        }
        if (request.isMatchedFlags()) {
            // Per merged row: whether RELREC addresses its primary row.
            IDataBufferNumeric any = DataBufferFactory.get().createForRange(-1, 0);
            any.setExpectedSize(aSize);
            BitSet addressed = aRelrec.pairing().addressed();
            for (int i = 0; i < aSize; i++) {
                int p = Math.toIntExact(aPrimaryMap.getValueAsLong(i));
                any.addValue(addressed.get(p) ? 0 : -1);
            }
            String name = claim(MergeKind.RELREC, "RELREC", naming.matchedFlagName("RELREC"));
            aTables.add(new MatchedFlagTable(relrecName, name, "RELREC", MergeKind.RELREC, aSize, any));
            aParts.add(new MergedPart(MergeKind.RELREC, "RELREC", relrecName,
                    columnsSoFar(aTables) - 1, 1, columnsSoFar(aTables) - 1));
        }
    }

    /** A pending supplemental merge: its base, whether that base is the primary, and the
     *  base-to-merged-row map - null when the base itself did not group relative to the primary. */
    private record SuppPending(IDataTable base, String qualifier, boolean primaryBase,
            SuppMergeSpec spec, @Nullable IDataBufferNumeric baseMap) {}

    /**
     * Applies an unmatched row's fate: drop it (true) or keep it once, unpaired (false).
     *
     * @return whether the row is dropped
     */
    private static boolean unmatchedHandling(IntList aMatches, JoinType aJoinType) {
        if (aMatches.isEmpty()) {
            if (aJoinType == JoinType.INNER) {
                return true;
            }
            aMatches.add(-1);
        }
        return false;
    }

    private static List<Long> concat(List<Long> aA, List<Long> aB) {
        List<Long> out = new ArrayList<>(aA);
        out.addAll(aB);
        return out;
    }

    private static int columnsSoFar(List<IDataTable> aTables) {
        int n = 0;
        for (IDataTable t : aTables) {
            n += t.getColumnCount();
        }
        return n;
    }

    /** The issues attributed to the given parent, joined into one, or null. */
    private @Nullable MergeIssue childIssueOf(ChildMatcher aChild, String aParent) {
        MergeIssue out = null;
        for (ChildMatcher.Issue i : aChild.issues()) {
            if (i.parent().equals(aParent)) {
                out = out == null
                        ? new MergeIssue(MergeKind.CHILD, aParent, aParent, i.message(), i.primaryRows())
                        : new MergeIssue(MergeKind.CHILD, aParent, aParent,
                                out.message() + "; " + i.message(),
                                concat(out.sourceRows(), i.primaryRows()));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------- one-to-many units

    private List<KeyedUnit> resolveKeyed() {
        List<KeyedUnit> units = new ArrayList<>();
        for (KeyedMergeSpec spec : request.getKeyed()) {
            IDataTable partner = request.getResolver().resolve(spec.datasetName());
            if (partner == null) {
                unresolved.add(new UnresolvedDataset(MergeKind.KEYED, spec.datasetName()));
                continue;
            }
            KeyedMatcher matcher = KeyedMatcher.of(primary, partner, spec);
            matcher.checkCardinality(spec.getCardinality());
            units.add(new KeyedUnit(spec, partner, matcher));
        }
        return units;
    }

    // ------------------------------------------------------------------ RELREC resolution

    private @Nullable RelrecUnit resolveRelrec() {
        RelrecPartSpec spec = request.getRelrec();
        if (spec == null) {
            return null;
        }
        IDataTable relrecTable = request.getResolver().resolve(spec.getRelrecDataset());
        if (relrecTable == null) {
            unresolved.add(new UnresolvedDataset(MergeKind.RELREC, spec.getRelrecDataset()));
            return null;
        }
        RelrecMergeSpec selection = spec.getSelection();
        RelrecLinks.Links links = filterToSelection(RelrecLinks.collect(relrecTable, domain,
        		primary.getMetaData().getName(), selectedRdomains(selection), request.getStandard()),
				selection);
        RelrecPairer.Pairing pairing = RelrecPairer.resolve(links, primary, request.getResolver());
        for (String rdomain : pairing.unresolvedDomains()) {
            unresolved.add(new UnresolvedDataset(MergeKind.RELREC, rdomain));
        }

        List<RelrecPairer.Pair> pairs = pairing.pairs();
        checkRelrecCardinality(spec.getCardinality(), links, pairing, pairs);

        List<Integer> ordinals;
        if (spec.isIncludeUnmatchedDomains()) {
            ordinals = new ArrayList<>();
            for (int i = 0; i < pairing.relatedTables().size(); i++) {
                ordinals.add(i);
            }
        } else {
            ordinals = RelrecPairer.usedOrdinalsInPairOrder(pairing);
            // Domains with an issue are carried too, so the issue does not vanish silently.
            Set<String> withIssue = new HashSet<>();
            for (RelrecPairer.DomainIssue di : pairing.issues()) {
                withIssue.add(di.rdomain());
            }
            for (int i = 0; i < pairing.rdomains().size(); i++) {
                if (withIssue.contains(pairing.rdomains().get(i)) && !ordinals.contains(i)) {
                    ordinals.add(i);
                }
            }
        }

        int[] positionOfOrdinal = new int[pairing.relatedTables().size()];
        Arrays.fill(positionOfOrdinal, -1);
        for (int d = 0; d < ordinals.size(); d++) {
            positionOfOrdinal[ordinals.get(d)] = d;
        }
        // Each primary row's RELREC pairs split into their relationships; a row's tuples are the
        // cross product per relationship.
        int[] tupleStart = new int[primaryRows + 1];
        IntList tuples = crossProductPerRelationship(pairs, positionOfOrdinal, ordinals.size(), tupleStart);
        return new RelrecUnit(spec, pairing, ordinals, tupleStart, tuples);
    }

    /** A merged tuple of carried-domain row numbers, hashed and compared in place over the list. */
    private record TupleKey(IntList list, int offset, int width, int hash) {
        @Override public boolean equals(Object aOther) {
            return aOther instanceof TupleKey o && o.width == width
                    && list.sliceEquals(offset, o.offset, width);
        }
        @Override public int hashCode() { return hash; }
    }

    /**
     * Flattens each primary row's pairs into relationships, and each relationship into the cross
     * product of its carried domains' pairs. Relationships ascend; within one, the tuple combos
     * enumerate odometer-style, the last carried domain varying fastest. A tuple repeated across a
     * row's relationships is emitted once.
     *
     * @param aTupleStart out: the tuple range per primary row (one entry per primary row, plus one)
     * @return the partner tuples, flattened tuple-major with stride {@code aDomains}
     */
    private static IntList crossProductPerRelationship(List<RelrecPairer.Pair> aPairs, int[] aPositionOfOrdinal,
            int aDomains, int[] aTupleStart) {
        IntList tuples = new IntList(Math.max(1, aPairs.size() * Math.max(1, aDomains)));
        IntList none = new IntList(1); // a domain the row does not address pairs with -1
        none.add(-1);
        IntList[] factors = new IntList[aDomains];
        int[] counters = new int[aDomains];
        int count = 0;
        int nextRow = 0;
        int i = 0;
        while (i < aPairs.size()) {
            int p = aPairs.get(i).primaryRow();
            while (nextRow <= p) {
                aTupleStart[nextRow++] = count;
            }
            // The pairs of one primary row are consecutive; group them by relationship and carried domain.
            Map<Integer, Map<Integer, IntList>> byRelationship = new TreeMap<>();
            while (i < aPairs.size() && aPairs.get(i).primaryRow() == p) {
                RelrecPairer.Pair pair = aPairs.get(i++);
                int pos = aPositionOfOrdinal[pair.ordinal()];
                if (pos >= 0) {
                    byRelationship.computeIfAbsent(pair.relationship(), integer -> new TreeMap<>())
                            .computeIfAbsent(pos, integer -> new IntList(2)).add(pair.relatedRow());
                }
            }
            // Only several relationships can repeat a tuple.
            Set<TupleKey> seen = byRelationship.size() > 1 ? new HashSet<>() : null;
            for (Map<Integer, IntList> perDomain : byRelationship.values()) {
                for (int d = 0; d < aDomains; d++) {
                    IntList f = perDomain.get(d);
                    factors[d] = f == null ? none : f;
                }
                Arrays.fill(counters, 0);
                do {
                    int offset = count * aDomains;
                    for (int d = 0; d < aDomains; d++) {
                        tuples.add(factors[d].get(counters[d]));
                    }
                    if (seen != null && !seen.add(new TupleKey(tuples, offset, aDomains,
                            tuples.sliceHash(offset, aDomains)))) {
                        tuples.truncate(offset);
                        continue;
                    }
                    count++;
                } while (nextPair(counters, factors, aDomains));
            }
        }
        while (nextRow < aTupleStart.length) {
            aTupleStart[nextRow++] = count;
        }
        return tuples;
    }

    /** Advances the pair odometer, the last carried domain varying fastest. */
    private static boolean nextPair(int[] aCounters, IntList[] aFactors, int aDomains) {
        for (int d = aDomains - 1; d >= 0; d--) {
            if (++aCounters[d] < aFactors[d].size()) {
                return true;
            }
            aCounters[d] = 0;
        }
        return false;
    }

    /** One side of a pairing: the relationship index (or -1 when checked globally), the
     *  related-table ordinal and a row. */
    private record PairSide(int relationship, int ordinal, int row) {}

    /** The group key of {@link #checkRelrecCardinality(Cardinality, RelrecLinks.Links, RelrecPairer.Pairing, List)}:
     *  one related domain of one relationship. */
    private record RelationshipDomain(int relationship, String rdomain) {}

    /**
     * Checks the RELREC cardinality against the pairs. An authored cardinality wins (a
     * disagreement with RELTYPE is a warning); without one, the cardinality RELTYPE states is
     * checked per relationship.
     */
    private void checkRelrecCardinality(@Nullable Cardinality aAuthored, RelrecLinks.Links aLinks,
            RelrecPairer.Pairing aPairing, List<RelrecPairer.Pair> aPairs) {
        Map<RelationshipDomain, Cardinality> stated = new LinkedHashMap<>();
        Map<RelationshipDomain, String> relidOf = new HashMap<>();
        for (RelrecLinks.DomainLinks dl : aLinks.domains()) {
            for (RelrecLinks.Link link : dl.links()) {
                if (!link.recordLevel() && (link.srcReltype() != null || link.tgtReltype() != null)) {
                    RelationshipDomain key = new RelationshipDomain(link.relationship(), upper(link.rdomain()));
                    stated.putIfAbsent(key, link.igCardinality());
                    relidOf.putIfAbsent(key, link.relid());
                }
            }
        }
        if (aAuthored != null) {
            for (Map.Entry<RelationshipDomain, Cardinality> e : stated.entrySet()) {
                if (e.getValue() != aAuthored) {
                    LOGGER.log(System.Logger.Level.WARNING,
                            "{0}: the authored RELREC Cardinality {1} disagrees with the {2} that "
                                    + "RELTYPE states for relationship {3} with {4}; the authored value is checked",
                            primaryName, aAuthored.text(), e.getValue().text(),
                            relidOf.get(e.getKey()), e.getKey().rdomain());
                }
            }
            checkPairs(aPairing, aPairs, p -> aAuthored, false);
            return;
        }
        if (stated.isEmpty()) {
            return; // nothing stated, nothing to check
        }
        checkPairs(aPairing, aPairs,
                p -> stated.getOrDefault(new RelationshipDomain(p.relationship(), upper(p.rdomain())),
                        Cardinality.MANY_TO_MANY),
                true);
    }

    /**
     * Enforces the cardinalities pair by pair. A row paired again with the same row is no
     * violation.
     *
     * @param aPerRelationship whether groups are per relationship (inferred) or global (an
     *                         authored cardinality)
     */
    private static void checkPairs(RelrecPairer.Pairing aPairing, List<RelrecPairer.Pair> aPairs,
            Function<RelrecPairer.Pair, Cardinality> aCardinalityOf, boolean aPerRelationship) {
        Map<PairSide, Integer> firstRelated = new HashMap<>();   // primary row -> related row
        Map<PairSide, Integer> firstPrimary = new HashMap<>();   // related row -> primary row
        for (RelrecPairer.Pair pair : aPairs) {
            Cardinality c = aCardinalityOf.apply(pair);
            if (!c.leftUnique() && !c.rightUnique()) {
                continue; // neither side unique: nothing to check
            }
            int rel = aPerRelationship ? pair.relationship() : -1;
            String within = aPerRelationship ? " in relationship " + pair.relid() : "";
            String related = KeyedMatcher.nameOf(aPairing.relatedTables().get(pair.ordinal()));
            if (c.rightUnique()) {
                Integer first = firstRelated.putIfAbsent(
                        new PairSide(rel, pair.ordinal(), pair.primaryRow()), pair.relatedRow());
                if (first != null && first != pair.relatedRow()) {
                    throw new CardinalityViolationException(c, related,
                            "(" + pair.rdomain() + " records related to primary record "
                                    + (pair.primaryRow() + 1) + within + ")",
                            first, pair.relatedRow());
                }
            }
            if (c.leftUnique()) {
                Integer first = firstPrimary.putIfAbsent(
                        new PairSide(rel, pair.ordinal(), pair.relatedRow()), pair.primaryRow());
                if (first != null && first != pair.primaryRow()) {
                    throw new CardinalityViolationException(c, "the primary dataset",
                            "(primary records related to " + related + " record "
                                    + (pair.relatedRow() + 1) + within + ")",
                            first, pair.primaryRow());
                }
            }
        }
    }

    /** The RDOMAINs a RelrecMergeSpec selects, or null when it selects all. */
    private static @Nullable Set<String> selectedRdomains(@Nullable RelrecMergeSpec aSpec) {
        if (aSpec == null || aSpec.getRelationships().isEmpty()) {
            return null;
        }
        Set<String> out = new HashSet<>();
        for (RelrecMergeSpec.Item it : aSpec.getRelationships()) {
            out.add(upper(it.getRdomain()));
        }
        return out;
    }

    /**
     * Keeps the RELREC links the selection admits. A selection item is exact on (RDOMAIN, RELID);
     * one without a RELID selects the whole domain.
     */
    private static RelrecLinks.Links filterToSelection(RelrecLinks.Links aLinks, @Nullable RelrecMergeSpec aSpec) {
        if (aSpec == null || aSpec.getRelationships().isEmpty()) {
            return aLinks;
        }
        Set<String> exact = new HashSet<>();
        Set<String> wholeDomains = new HashSet<>();
        for (RelrecMergeSpec.Item it : aSpec.getRelationships()) {
            if (it.getRelid() != null && !it.getRelid().isBlank()) {
                exact.add(upper(it.getRdomain()) + "\u0000" + it.getRelid());
            } else {
                wholeDomains.add(upper(it.getRdomain()));
            }
        }
        List<RelrecLinks.DomainLinks> domains = new ArrayList<>();
        for (RelrecLinks.DomainLinks dl : aLinks.domains()) {
            domains.add(new RelrecLinks.DomainLinks(dl.rdomain(), dl.links().stream()
                    .filter(l -> wholeDomains.contains(upper(l.rdomain()))
                            || exact.contains(upper(l.rdomain()) + "\u0000" + l.relid()))
                    .toList()));
        }
        return new RelrecLinks.Links(aLinks.send(), domains, aLinks.mixedDomains(), aLinks.relationshipCount());
    }

    private static String upper(@Nullable String aValue) {
        return aValue == null ? "" : aValue.toUpperCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------- part placement

    private String claim(MergeKind aKind, String aQualifier, String aName) {
        String name = aName;
        if (usedNames.contains(MergeNaming.nameKey(name))) {
            name = naming.onClash(aKind, aQualifier, name, n -> usedNames.contains(MergeNaming.nameKey(n)));
        }
        usedNames.add(MergeNaming.nameKey(name));
        return name;
    }

    private void addMappedPart(List<IDataTable> aTables, List<MergedPart> aParts, MergeKind aKind,
            String aQualifier, IDataTable aSource, IDataBufferNumeric aMap, int aRows, @Nullable MergeIssue aIssue) {
        DataTableMeta sm = aSource.getMetaData();
        List<DataTableColumnMeta> columns = new ArrayList<>();
        for (DataTableColumnMeta cm : sm.getColumns()) {
            String proposed = naming.columnName(aKind, aQualifier, cm.getName(),
                    n -> primaryNames.contains(MergeNaming.nameKey(n)));
            if (proposed != null) {
                String name = claim(aKind, aQualifier, proposed);
                DataTableColumnMeta.DataTableColumnMetaBuilder b = DataTableColumnMeta.builderFrom(cm)
                    .name(name)
                    .addMetaData("MERGE_KIND", aKind.name())
                    .addMetaData("MERGED_SOURCE_COLUMN", cm.getName());
                if (aIssue != null) {
                    b.addMetaData("MERGE_ERROR", aIssue.message());
                }
                columns.add(b.build());
            }
        }
        if (aIssue != null) {
            issues.add(aIssue);
        }
        int first = columnsSoFar(aTables);
        aTables.add(new ViewDataTable(aSource, new DataTableViewBuffer(aMap),
                columns.stream()));
        int flagColumn = -1;
        int count = columns.size();
        if (request.isMatchedFlags()) {
            String flagName = claim(aKind, aQualifier, naming.matchedFlagName(aQualifier));
            flagColumn = first + count;
            aTables.add(new MatchedFlagTable(KeyedMatcher.nameOf(aSource), flagName, aQualifier,
                    aKind, aRows, aMap));
            count++;
        }
        aParts.add(new MergedPart(aKind, aQualifier, KeyedMatcher.nameOf(aSource), first, count, flagColumn));
    }

    /** Adds a supplemental part and returns what it served, or null when no supplemental dataset
     *  resolved. */
    private SuppMatcher.@Nullable Result addSuppPart(List<IDataTable> aTables, List<MergedPart> aParts,
            SuppPending aPending, int aRows) {
        IDataTable base = aPending.base();
        String baseDomain = aPending.primaryBase() ? domain : domainOf(base);
        List<String> authored = aPending.spec().getSuppDatasets();
        List<String> names = authored.isEmpty()
                ? SuppMergeSpec.defaultSuppNames(KeyedMatcher.nameOf(base), baseDomain)
                : authored;
        // Every missing authored name is reported; of the default names, only the first and only
        // when none of them resolves.
        List<IDataTable> sources = new ArrayList<>();
        List<String> sourceNames = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            IDataTable t = request.getResolver().resolve(name);
            if (t == null) {
                missing.add(name);
                continue;
            }
            sources.add(t);
            sourceNames.add(name);
        }
        if (sources.isEmpty() || !authored.isEmpty()) {
            for (String name : authored.isEmpty() ? missing.subList(0, 1) : missing) {
                unresolved.add(new UnresolvedDataset(MergeKind.SUPP, name));
            }
        }
        if (sources.isEmpty()) {
            return null;
        }
        String suppName = String.join("+", sourceNames);
        StringBuilder partName = new StringBuilder();
        for (IDataTable source : sources) {
            partName.append(partName.length() > 0 ? "+" : "").append(KeyedMatcher.nameOf(source));
        }
        IDataTable supp;
        if (sources.size() == 1) {
            supp = sources.get(0);
        } else {
            try {
                supp = new UnionDataTable(suppName, sources.toArray(IDataTable[]::new));
            } catch (IllegalArgumentException e) {
                throw new MergeException(suppName + ": the supplemental datasets cannot be read as"
                        + " one: " + e.getMessage(), e);
            }
        }

        boolean send = request.getStandard().isSend(
                supp.getMetaData().getColumnIndex("POOLID") >= 0);
        SuppMatcher.Result result = SuppMatcher.match(base, baseDomain, supp, suppName,
                aPending.spec().effectiveKeys(), send, suppIndexObserver);
        DataTableColumnMeta qval = result.qvalIdx() < 0 ? null : supp.getMetaData().getColumn(result.qvalIdx());

        List<DataTableColumnMeta> columns = new ArrayList<>();
        @Nullable IDataBufferNumeric[] maps = new IDataBufferNumeric[result.columns().size()];
        int i = 0;
        for (SuppMatcher.QnamColumn qc : result.columns()) {
            String name = claim(MergeKind.SUPP, aPending.qualifier(), naming.suppColumnName(
                    aPending.qualifier(), aPending.primaryBase(), qc.qnam()));
            DataTableColumnMeta.DataTableColumnMetaBuilder b = qval == null
                    ? DataTableColumnMeta.builder().type(DataValueType.STRING)
                    : DataTableColumnMeta.builderFrom(qval);
            b.index(i).name(name).label(qc.label())
                    .addMetaData("MERGE_KIND", MergeKind.SUPP.name())
                    .addMetaData("MERGED_SOURCE_COLUMN", qc.qnam());
            if (qc.error() != null) {
                b.addMetaData("MERGE_ERROR", qc.error());
                issues.add(new MergeIssue(MergeKind.SUPP, suppName, name, qc.error(), qc.errorRows()));
            }
            columns.add(b.build());
            maps[i] = qc.map();
            i++;
        }
        int first = columnsSoFar(aTables);
        aTables.add(new SuppPart(partName.toString(), aRows, supp, result.qvalIdx(), aPending.baseMap(),
        		columns, maps));
        aParts.add(new MergedPart(MergeKind.SUPP, aPending.qualifier(), partName.toString(),
                first, columns.size(), -1));
        return result;
    }
}
