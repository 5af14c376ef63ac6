package net.ralsania.datatable.merge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.GroupKeyPolicy;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Scans the SDTM {@code RELREC} (relationship records) domain and turns it into 
 * concrete <em>links</em> between records of two different domains belonging to 
 * the same study / subject / relationship id.
 *
 * <p>A {@code RELREC} row describes where one record lives
 * ({@code RDOMAIN} = domain code, {@code IDVAR} = the ID variable of that domain,
 * {@code IDVARVAL} = the value of that ID variable) and, optionally, its
 * {@code RELTYPE} ({@code ONE} or {@code MANY}).
 * Rows sharing a {@code RELID} form a relationship, from which we extract one
 * <em>link</em> per pairing of a primary-domain record with a partner-domain record.
 * A link is <em>record-level</em> when both sides carry an {@code IDVARVAL}; otherwise
 * the link is <em>dataset-level</em> and its cardinality is derived from the sides'
 * {@code RELTYPE}.</p>
 *
 * <ul>
 *   <li><b>Record-level</b> links are always {@code MANY_TO_MANY}, regardless of
 *       {@code RELTYPE}.</li>
 *   <li><b>Dataset-level</b> links are {@code ONE_TO_ONE} / {@code ONE_TO_MANY} when the
 *       source side is {@code ONE}, and {@code MANY_TO_ONE} / {@code MANY_TO_MANY}
 *       otherwise, depending on whether the target side is {@code ONE}.</li>
 * </ul>
 *
 * <p>The class is stateless &mdash; call {@link #scan} to populate a UI checkbox list and
 * {@link #collect} to compute the merge plan for the selected domains.</p>
 */
public final class RelrecLinks {

    private RelrecLinks() {}

    private static final String STUDYID = "STUDYID";
    private static final String USUBJID = "USUBJID";
    private static final String APID = "APID";
    private static final String POOLID = "POOLID";
    private static final String SPDEVID = "SPDEVID";
    private static final String RDOMAIN = "RDOMAIN";
    private static final String IDVAR = "IDVAR";
    private static final String IDVARVAL = "IDVARVAL";
    private static final String RELID = "RELID";
    private static final String RELTYPE = "RELTYPE";

    /** The SUBJECT-IDENTIFIER variables USUBJID / APID / POOLID / SPDEVID. */
    public static final List<String> SUBJECT_COLUMNS = List.of(USUBJID, APID, POOLID, SPDEVID);

    /** A subject-level identity: which SUBJECT-IDENTIFIER variable and its key value. */
    public record SubjectId(String column, Object key) {}

    /**
     * One resolved link between a primary-domain record and a partner-domain
     * record. {@code srcReltype} / {@code tgtReltype} are the {@code ONE} /
     * {@code MANY} qualifiers as recorded in {@code RELREC} (the source dataset
     * side need not be {@code ONE}); they drive the link's cardinality.
     */
    public record Link(String rdomain,
                       String relid,
                       int relationship,
                       boolean recordLevel,
                       @Nullable String study,
                       Object studyKey,
                       /** The source subject's SUBJECT-IDENTIFIER key(s), in {@link #SUBJECT_COLUMNS} order. */
                       List<SubjectId> srcIdentity,
                       /**
                        * The target subject's SUBJECT-IDENTIFIER key(s), gathered from
                        * the target row itself (not copied from the source). Empty
                        * when the target row carries no subject identifier.
                        */
                       List<SubjectId> tgtIdentity,
                       String srcIdvar, /* RELREC.IDVAR */
                       @Nullable String srcIdvarval,
                       String tgtIdvar, /* RELREC.IDVAR */
                       @Nullable String tgtIdvarval,
                       long leftRow,
                       long rightRow,
                       @Nullable String srcReltype,
                       @Nullable String tgtReltype) {

        /** Defensive immutable copy so caller-mutated lists can't corrupt the link. */
        public Link {
            // List.copyOf throws on a null list or a null element, so neither identity may contain
            // nulls.
            srcIdentity = List.copyOf(srcIdentity);
            tgtIdentity = List.copyOf(tgtIdentity);
        }

        /**
         * The cardinality of this link: {@code MANY_TO_MANY}
         * for record-level links, otherwise driven by the recorded source / target
         * {@code RELTYPE}s.
         */
        public Cardinality igCardinality() {
            // Record-level links ignore both RELTYPE values.
            if (recordLevel) {
                return Cardinality.MANY_TO_MANY;
            }
            // reltype has already stripped and upper-cased the value, so "one " counts as ONE. A
            // null or any other value is treated as MANY; for example, source ONE with target null
            // gives ONE_TO_MANY.
            boolean left = "ONE".equals(srcReltype);
            boolean right = "ONE".equals(tgtReltype);
            if (left) {
                return right ? Cardinality.ONE_TO_ONE : Cardinality.ONE_TO_MANY;
            }
            
            return right ? Cardinality.MANY_TO_ONE : Cardinality.MANY_TO_MANY;
        }
    }

    /** All links discovered between one partner domain and the primary domain. */
    public record DomainLinks(String rdomain, List<Link> links) {

        /** Defensive immutable copy so caller-mutated lists can't corrupt the grouping. */
        public DomainLinks {
            // List.copyOf rejects null links.
            links = List.copyOf(links);
        }
    }

    /**
     * Everything {@link #collect} found: the partner domains, the links
     * resolved for each, and which domains carry mixed relationship types
     * (both record-level and dataset-level links).
     */
    public record Links(boolean send,
                        List<DomainLinks> domains,
                        List<String> mixedDomains /* mixed domains where the relationship type cannot be mapped automatically */,
                        /**
                         * The number of relationship groups (rows sharing study, subject
                         * and {@code RELID}) found. {@code 0} when the RELREC lacks the
                         * expected columns.
                         */
                        int relationshipCount) {

        /** Defensive immutable copy so caller-mutated lists can't corrupt the result. */
        public Links {
            // List.copyOf rejects a null list or null elements in either list.
            domains = List.copyOf(domains);
            mixedDomains = List.copyOf(mixedDomains);
        }

        /** An empty result, used when the RELREC lacks the expected mapping columns. */
        public static Links empty() {
            return new Links(false, List.of(), List.of(), 0);
        }

        /** Domains safe to offer for selection &mdash; excludes the {@linkplain #mixedDomains mixed} ones. */
        public List<String> selectableDomains() {
            List<String> out = new ArrayList<>();
            for (DomainLinks d : domains) {
                if (!mixedDomains.contains(d.rdomain())) {
                    out.add(d.rdomain());
                }
            }
            return out;
        }
    }

    /**
     * What {@link #scan} returns for the selector UI: the partner domains that may be
     * offered for selection, and those whose relationships mix record-level and
     * dataset-level links (which cannot be merged automatically).
     */
    public record RelrecScan(List<String> selectable, List<String> mixedSkipped) {

        /** Defensive immutable copy so caller-mutated lists can't corrupt the result. */
        public RelrecScan {
            selectable = List.copyOf(selectable);
            mixedSkipped = List.copyOf(mixedSkipped);
        }

        /** An empty result, used when the RELREC lacks the expected columns / primary domain. */
        public static RelrecScan empty() {
            return new RelrecScan(List.of(), List.of());
        }
    }

    /** Identifies one relationship: the RELREC rows sharing study, subject and RELID. */
    private record GroupKey(Object study, Object subject, String relid) {}

    /**
     * Scans {@code aRelrec} to discover which partner domains it relates to, so a
     * UI can offer them as selectable mergers, omitting domains with mixed
     * link types. Equivalent to {@link #scan(IDataTable,
     * String, MergeStandard) scan(aRelrec, aPrimaryDomain, UNKNOWN)}.
     */
    public static RelrecScan scan(IDataTable aRelrec, @Nullable String aPrimaryDomain) {
        return scan(aRelrec, aPrimaryDomain, MergeStandard.UNKNOWN);
    }

    /** {@link #scan(IDataTable, String)} carrying the resolved {@link MergeStandard}. */
    public static RelrecScan scan(IDataTable aRelrec,
                                  @Nullable String aPrimaryDomain,
                                  MergeStandard aStandard) {
        return scan(aRelrec, aPrimaryDomain, null, aStandard);
    }

    /**
     * Like {@link #scan(IDataTable, String, MergeStandard)}, but a record also counts as
     * primary when its {@code RDOMAIN} matches {@code aPrimaryDataset}; partner
     * domains are those that match neither. A {@code null} dataset checks the domain only.
     */
    public static RelrecScan scan(IDataTable aRelrec,
                                  @Nullable String aPrimaryDomain,
                                  @Nullable String aPrimaryDataset,

                                  MergeStandard aStandard) {
        DataTableMeta m = aRelrec.getMetaData();

        // Only RDOMAIN and RELID are checked here. collect also needs IDVAR and IDVARVAL and
        // returns an empty result without them, which becomes an empty scan.
        if (aPrimaryDomain == null
                || m.getColumnIndex(RDOMAIN) < 0
                || m.getColumnIndex(RELID) < 0) {
            return RelrecScan.empty();
        }
        Links links = collect(aRelrec, aPrimaryDomain, aPrimaryDataset, null, aStandard);

        return new RelrecScan(links.selectableDomains(), links.mixedDomains());
    }

    /**
     * Builds the merge plan: partner domains, in RELREC encounter order, each carrying
     * its resolved links. Domains whose links mix record-level and dataset-level
     * links are also reported in {@code mixedDomains}.
     *
     * @param aSelectedRdomains If non-{@code null}, only these (upper-case) partner domains are
     *                          included; if {@code null}, <em>every</em> partner domain present in the
     *                          RELREC is.
     * @return the {@code Links} result.
     */
    public static Links collect(IDataTable aRelrec, String aPrimaryDomain,
                                @Nullable Set<String> aSelectedRdomains) {
        return collect(aRelrec, aPrimaryDomain, aSelectedRdomains, MergeStandard.UNKNOWN);
    }

    /** {@link #collect(IDataTable, String, Set)} carrying the resolved {@link MergeStandard}. */
    public static Links collect(IDataTable aRelrec, String aPrimaryDomain,
                                @Nullable Set<String> aSelectedRdomains,
                                MergeStandard aStandard) {
        return collect(aRelrec, aPrimaryDomain, null, aSelectedRdomains, aStandard);
    }

    /**
     * Like {@link #collect(IDataTable, String, java.util.Set, MergeStandard)
     * collect}, but a record also counts as primary when its {@code RDOMAIN} matches
     * {@code aPrimaryDataset}. A {@code null} dataset checks the domain only.
     */
    public static Links collect(IDataTable aRelrec, String aPrimaryDomain,
                                @Nullable String aPrimaryDataset,
                                @Nullable Set<String> aSelectedRdomains,
                                MergeStandard aStandard) {
        DataTableMeta rm = aRelrec.getMetaData();
        int cStudy   = rm.getColumnIndex(STUDYID);

        // RELREC carries the subject as one or more SUBJECT-IDENTIFIER variables
        // (USUBJID / APID / POOLID / SPDEVID). Resolve the columns the dataset carries,
        // and collect each record's non-blank value(s) into its identity.
        int[] cSubjects = new int[SUBJECT_COLUMNS.size()];
        for (int i = 0; i < cSubjects.length; i++) {
            // An absent column yields a negative index, which cell and keyCell treat as absent.
            // Index 0 is USUBJID because this array follows SUBJECT_COLUMNS order.
            cSubjects[i] = rm.getColumnIndex(SUBJECT_COLUMNS.get(i));
        }
        // This repeats the POOLID entry of cSubjects and is read only for the SEND decision.
        int cPool    = rm.getColumnIndex(POOLID);
        int cRdom    = rm.getColumnIndex(RDOMAIN);
        int cIdvar   = rm.getColumnIndex(IDVAR);
        int cIdvarval= rm.getColumnIndex(IDVARVAL);
        int cRelid   = rm.getColumnIndex(RELID);
        int cReltype = rm.getColumnIndex(RELTYPE);

        // STUDYID, the subject columns and RELTYPE may be absent. Absent columns read as null text
        // or "" keys instead of failing.
        if (cRdom < 0 || cIdvar < 0 || cIdvarval < 0 || cRelid < 0) {
            // Nothing recordable to work with, no links and no mixed domains to report.
            return Links.empty();
        }
        // The only input here is whether the RELREC has a POOLID column; the decision itself
        // belongs to the standard.
        boolean send = aStandard.isSend(cPool >= 0);

        // Group the RELREC rows into relationships by (STUDYID, subject, RELID). We 
        // include STUDYID to keep different studies apart and the subject so that an 
        // ill-formed RELREC pairing the same RELID across different subjects doesn't 
        // turn into a cross-subject link.
        Map<GroupKey, List<Long>> groups = new LinkedHashMap<>();
        long rrCount = aRelrec.getRowCount();
        for (long rr = 0; rr < rrCount; rr++) {
            // Rows without a RELID join no group and never take part in a link.
            String relid = cell(aRelrec, cRelid, rr);
            if (relid == null) {
                continue;
            }
            // The subject is the record's first SUBJECT-IDENTIFIER value; for SEND
            // the subject is not part of the grouping.
            Object subject = send ? "" : subjectOf(aRelrec, cSubjects, rr).groupKey();
            // STUDYID and the subject are optional. Without a STUDYID column every row gets study
            // key "", and under SEND every row gets subject "", so rows from different subjects
            // sharing a RELID fall into one group. The non-SEND subject key is a SubjectId, so
            // USUBJID "X" and APID "X" form different groups.
            GroupKey key = new GroupKey(keyCell(aRelrec, cStudy, rr), subject, relid);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(rr);
        }

        // Resolve every selected (primary, partner) link per partner domain. Selection
        // is decided against the caller's requested domains only, independent of which other 
        // domains the RELREC happens to contain.
        Map<String, List<Link>> byDomain = new LinkedHashMap<>();
        Set<String> mixed = new LinkedHashSet<>();
        Map<String, boolean[]> modes = new LinkedHashMap<>();
        int relationship = 0;

        for (List<Long> group : groups.values()) {
            // A relationship links primary-domain records to partner-domain records
            // within the group. Number the groups, once per group, so every link
            // carries the ordinal of its relationship.
            int ordinal = relationship++;
            // Only primary-side rows act as sources, so partner-to-partner pairs within a group
            // are never linked.
            for (long lrr : group) {
                String ldom = cell(aRelrec, cRdom, lrr);
                if (ldom == null || !isPrimary(ldom, aPrimaryDomain, aPrimaryDataset)) {
                    continue;
                }
                // A primary record's SUBJECT-IDENTIFIER value(s).
                Subject src = subjectOf(aRelrec, cSubjects, lrr);

                // Every primary row is paired with every eligible partner row of the same group.
                // Two primary rows and three AE rows yield six links, in row order.
                for (long rrr : group) {
                    String rdom = cell(aRelrec, cRdom, rrr);
                    if (rdom == null
                            || isPrimary(rdom, aPrimaryDomain, aPrimaryDataset) /* primary < - > primary merging not supported */
                            || aSelectedRdomains != null && !aSelectedRdomains.contains(rdom.toUpperCase(Locale.ROOT))) {
                        continue;
                    }
                    String srcIdvar = cell(aRelrec, cIdvar, lrr);
                    String tgtIdvar = cell(aRelrec, cIdvar, rrr);
                    // A pair where either side lacks IDVAR produces no link and does not count
                    // toward the mixed-mode check.
                    if (srcIdvar == null || tgtIdvar == null) {
                        continue;
                    }
                    String srcIdvarval = cell(aRelrec, cIdvarval, lrr);
                    String tgtIdvarval = cell(aRelrec, cIdvarval, rrr);
                    // The link is record-level only when both sides carry an IDVARVAL. One side
                    // alone makes it dataset-level.
                    boolean recordLevel = isNonBlank(srcIdvarval) && isNonBlank(tgtIdvarval);
                    // The target subject's own identifier set (not copied from the source),
                    // gathered from the target row itself; empty when the row carries none.
                    Subject tgt = subjectOf(aRelrec, cSubjects, rrr);

                    // RELID, STUDYID and the study key are read from the source row; the target
                    // row shares the RELID and study key by construction of the group.
                    Link link = new Link(rdom, cellOrEmpty(aRelrec,cRelid, lrr),
                                    ordinal, recordLevel, cell(aRelrec, cStudy, lrr), keyCell(aRelrec, cStudy, lrr),
                                    src.identity(), tgt.identity(),
                                    srcIdvar, srcIdvarval, tgtIdvar, tgtIdvarval, lrr, rrr,
                                    reltype(aRelrec, cReltype, lrr), reltype(aRelrec, cReltype, rrr));

                    byDomain.computeIfAbsent(rdom, s -> new ArrayList<>()).add(link);
                    boolean[] hasMode = modes.computeIfAbsent(rdom, s -> new boolean[2]);
                    // Slot 0 marks a record-level link seen for this domain, slot 1 a
                    // dataset-level link.
                    hasMode[recordLevel ? 0 : 1] = true;
                }
            }
        }

        // Report every partner domain that carries both a record-level and a
        // dataset-level link as mixed.
        for (Map.Entry<String, boolean[]> e : modes.entrySet()) {
            // Mixed domains stay in the domains list with their links; only selectableDomains and
            // scan leave them out.
            if (e.getValue()[0] && e.getValue()[1]) {
                mixed.add(e.getKey());
            }
        }

        // One entry per partner domain, in RELREC encounter order.
        List<DomainLinks> domains = new ArrayList<>();
        for (Map.Entry<String, List<Link>> e : byDomain.entrySet()) {
            domains.add(new DomainLinks(e.getKey(), e.getValue()));
        }
        // mixed follows the order in which domains first produced a link, matching the order of
        // domains.
        return new Links(send, domains, List.copyOf(mixed), relationship);
    }

    /** Whether a {@code RDOMAIN} value names the primary side: the domain OR, 
     * when one is given, the primary dataset (both compared case-insensitively). */
    private static boolean isPrimary(String aRdomain, String aPrimaryDomain, 
        @Nullable String aPrimaryDataset) {
        return aRdomain.equalsIgnoreCase(aPrimaryDomain)
            || (aPrimaryDataset != null && aRdomain.equalsIgnoreCase(aPrimaryDataset));
    }

    /** A record's resolved subject identity: the key used for the relationship group,
     * plus its full identity list. */
    private record Subject(Object groupKey, List<SubjectId> identity) {}

    /**
     * The SUBJECT-IDENTIFIER variables present on the record: the group-key value and the
     * full identity list. Absent or blank variables are skipped; the list is empty
     * when none is present at all.
     */
    private static Subject subjectOf(IDataTable aRelrec, int[] aCSubjects, long aRow) {
        List<SubjectId> identity = List.of();
        for (int i = 0; i < aCSubjects.length; i++) {
            String value = cell(aRelrec, aCSubjects[i], aRow);
            if (isNonBlank(value)) {
                // The presence test uses the text value, but the stored key comes from keyCell, so
                // two identities compare by key, not by text.
                SubjectId id = new SubjectId(SUBJECT_COLUMNS.get(i),keyCell(aRelrec, aCSubjects[i], aRow));
                // The list is rebuilt immutably and ends up in SUBJECT_COLUMNS order, with at most
                // one entry per column.
                if (identity.isEmpty()) {
                    identity = List.of(id);
                } else {
                    List<SubjectId> more = new ArrayList<>(identity);
                    more.add(id);
                    identity = List.copyOf(more);
                }
            }
        }
        // No SUBJECT-IDENTIFIER present: there is no subject identity to match anyone by,
        // and the group key defaults to the USUBJID key.
        if (identity.isEmpty()){
            // Index 0 is the USUBJID column. When it is absent, the group key is
            // SubjectId(USUBJID, ""), so all such rows share one subject within a study and RELID.
            return new Subject(new SubjectId(USUBJID, keyCell(aRelrec, aCSubjects[0], aRow)), identity);
        }
        // The group-key value is the subject's first identifier.
        return new Subject(identity.get(0), identity);
    }



    /** Normalized {@code RELTYPE} of a {@code RELREC} row: stripped and upper-cased, or {@code null} when absent or blank. */
    private static @Nullable String reltype(IDataTable aRelrec, int aCol, long aRow) {
        String s = cell(aRelrec, aCol, aRow);
        // Blank values and values of only spaces become null, which igCardinality treats as MANY.
        return (s == null || s.isBlank()) ? null : s.strip().toUpperCase(Locale.ROOT);
    }

    /** Like {@link #cell}, but never {@code null} ({@code ""} instead). */
    private static String cellOrEmpty(IDataTable aTable, int aCol, long aRow) {
        String s = cell(aTable, aCol, aRow);
        return s == null ? "" : s;
    }

    /**
     * The row's value of column {@code aCol} as text, or {@code null} when the column is absent 
     * ({@code aCol < 0}) or the value is missing/invalid.
     */
    public static @Nullable String cell(IDataTable aTable, int aCol, long aRow) {
        if (aCol < 0) {
            return null;
        }
        IDataValue dv = aTable.getColumn(aCol).getDataValue(aRow);
        // Missing and invalid values both come back as null, so callers cannot tell them apart
        // from an absent column.
        return dv.isMissingOrInvalid() ? null : dv.getValueAsString();
    }


    /** Non-blank ({@code null}/empty are blank) predicate, used to test for a record-level reference. */
    public static boolean isNonBlank(@Nullable String aValue) {
        // Only null and the empty string count as blank; a value of spaces counts as present.
        return aValue != null && !aValue.isEmpty();
    }

    /** The cell as a grouping/matching key, or {@code ""} when the column is absent. */
    public static Object keyCell(IDataTable aTable, int aCol, long aRow) {
        if (aCol < 0) {
            return "";
        }
        // An absent column gives "" for every row, so that column never separates rows when
        // grouping or matching.
        return GroupKeyPolicy.KEEP_MISSING_KEYS.textKeyIdentity(aTable.getColumn(aCol).getDataValue(aRow));
    }

}
