package net.ralsania.datatable.impl.merge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.RelrecLinks;

import org.jspecify.annotations.Nullable;

/**
 * The supplemental rows of one SUPP member, grouped by QNAM with each row
 * resolved once: its masked key, match level and IDVAR/IDVARVAL.
 */
final class SuppQnamIndex {

    /** How deep a supplemental row reaches into the base key. */
    enum Level {
        /** Whole masked key (no IDVAR): one subject, one value. */
        SUBJECT,
        /** Subject present, IDVAR/IDVARVAL name the record. */
        RECORD,
        /** Subject components blank, IDVAR/IDVARVAL name the record. */
        STUDY_WIDE
    }

    /** One supplemental row of a QNAM. */
    static final class Entry {

        private final long row;
        private final Object[] key;
        private final Level level;
        private final String idvar;
        private final String idvarval;

        Entry(long aRow, Object[] aKey, Level aLevel, String aIdvar, String aIdvarval) {
            row = aRow;
            key = aKey;
            level = aLevel;
            idvar = aIdvar;
            idvarval = aIdvarval;
        }

        long row() {
            return row;
        }

        Object[] key() {
            return key;
        }

        Level level() {
            return level;
        }

        String idvar() {
            return idvar;
        }

        String idvarval() {
            return idvarval;
        }

    }

    // QNAM -> its rows (blank QNAM rows never list)
    private final Map<String, List<Entry>> byQnam;
    private final Map<String, String> labelByQnam;

    private SuppQnamIndex(Map<String, List<Entry>> aByQnam, Map<String, String> aLabelByQnam) {
        byQnam = aByQnam;
        labelByQnam = aLabelByQnam;
    }

    /**
     * @param aSupp  the SUPP member
     * @param aShape the resolved key shape of aSupp
     * @param aSend  SEND mode: rows with blank subject components are kept as
     *               study-wide even where the key has subject components
     */
    static SuppQnamIndex of(IDataTable aSupp, SuppKeyShape aShape, boolean aSend) {
        DataTableMeta meta = aSupp.getMetaData();
        int qnamIdx = meta.getColumnIndex("QNAM");
        int qlabelIdx = meta.getColumnIndex("QLABEL");
        int idvarIdx = aShape.suppIdvarColumn();
        int idvarvalIdx = aShape.suppIdvarvalColumn();

        Map<String, List<Entry>> byQnam = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        long rowCount = aSupp.getRowCount();
        for (long r = 0; r < rowCount; r++) {
            String qnam = RelrecLinks.cell(aSupp, qnamIdx, r);
            // Rows with a null or empty QNAM are skipped entirely: no label, no entry.
            if (qnam == null || qnam.isEmpty()) {
                continue;
            }
            // The QNAM is listed before its row is checked. A qualifier whose rows are all dropped
            // therefore still gets a column, with every value -1.
            List<Entry> entries = byQnam.computeIfAbsent(qnam, s -> new ArrayList<>());

            // The first non-blank QLABEL of a QNAM wins. Later labels are ignored.
            if (qlabelIdx >= 0 && !labels.containsKey(qnam)) {
                String label = RelrecLinks.cell(aSupp, qlabelIdx, r);
                if (RelrecLinks.isNonBlank(label)) {
                    labels.put(qnam, label);
                }
            }

            String idvar = stripOrEmpty(RelrecLinks.cell(aSupp, idvarIdx, r));
            Object[] key = aShape.suppKey(aSupp, r);
            boolean subjectBlank = aShape.suppSubjectBlank(aSupp, r);
            // Without an IDVAR, a row is subject-level only if it has a subject. A row blank in
            // both is dropped.
            if (idvar.isEmpty()) {
                if (!subjectBlank) {
                    entries.add(new Entry(r, key, Level.SUBJECT, "", ""));
                }
                continue;
            }

            String idvarval = RelrecLinks.cell(aSupp, idvarvalIdx, r);
            // An IDVAR with a missing or blank IDVARVAL names no record, so the row is dropped.
            if (idvarval == null || idvarval.isBlank()) {
                continue;
            }
            Level level = Level.RECORD;
            if (subjectBlank) {
                // no subject at all: study-wide, unless subject components exist
                // outside SEND mode
                if (aShape.hasSubjectComponents() && !aSend) {
                    continue;
                }
                level = Level.STUDY_WIDE;
            }
            entries.add(new Entry(r, key, level, idvar, idvarval));
        }
        return new SuppQnamIndex(byQnam, labels);
    }

    private static String stripOrEmpty(@Nullable String aText) {
        return aText == null ? "" : aText.strip();
    }

    Set<String> qnams() {
        return Collections.unmodifiableSet(byQnam.keySet());
    }

    List<Entry> entries(String aQnam) {
        List<Entry> entries = byQnam.get(aQnam);
        // An unknown QNAM yields an empty list rather than null.
        return entries == null ? List.of() : Collections.unmodifiableList(entries);
    }

    @Nullable String label(String aQnam) {
        return labelByQnam.get(aQnam);
    }

}
