package net.ralsania.datatable.impl.merge;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.view.MergeDataTable;
import net.ralsania.datatable.impl.view.ViewDataTable;
import net.ralsania.datatable.merge.MergeIssue;
import net.ralsania.datatable.merge.MergedPart;
import net.ralsania.datatable.merge.MergedTable;
import net.ralsania.datatable.merge.UnresolvedDataset;
import net.ralsania.datatable.values.ListCellEncoding;

/**
 * The {@link MergedTable} the executor hands back: the merged view plus the per-part diagnostics gathered while
 * building it.
 */
final class MergedTableImpl extends MergeDataTable implements MergedTable {
    private final IDataTable primary;
    private final List<MergedPart> parts;
    private final List<MergeIssue> issues;
    private final List<UnresolvedDataset> unresolved;
    private final Set<String> suppQnams;
    private final boolean rowMapped;

    /**
     * @param aParts the parts in merge order (the primary included)
     * @param aIssues the conditions the merge met
     * @param aUnresolved the references left unmerged
     * @param aSuppQnams the QNAMs this merge attached
     * @param aSuppSkippedQnams the QNAMs that were skipped
     * @param aRowMapped whether {@link #primaryRowOf(long)} maps an output row back to a primary row
     */
    MergedTableImpl(IDataTable aPrimary, IDataTable[] aTables, List<MergedPart> aParts, List<MergeIssue> aIssues,
            List<UnresolvedDataset> aUnresolved, Set<String> aSuppQnams, Set<String> aSuppSkippedQnams,
            boolean aRowMapped) {
        super(null, aTables);
        primary = aPrimary;
        // List.copyOf detaches these lists from the caller's and rejects null elements.
        parts = List.copyOf(aParts);
        issues = List.copyOf(aIssues);
        unresolved = List.copyOf(aUnresolved);
        // A copy keeps the caller's later changes out. LinkedHashSet keeps the QNAMs in their
        // given order.
        suppQnams = new LinkedHashSet<>(aSuppQnams);
        rowMapped = aRowMapped;
        // The metadata key is only added when something was skipped, so it is absent otherwise.
        if (!aSuppSkippedQnams.isEmpty()) {
            // record the skipped QNAMs on the table's metadata so later steps can read them
            setMetaData(DataTableMeta.builderFrom(getMetaData())
                    .addMetaData("SUPP_SKIPPED_QNAMS",
                            ListCellEncoding.join(aSuppSkippedQnams))
                    .build());
        }
    }

    @Override
    public long primaryRowOf(long aRow) throws IndexOutOfBoundsException {
        ensureValidRow(aRow);
        if (!rowMapped) {
            // without a row map the output rows are the primary's rows
            return aRow;
        }
        // Part 0 is the primary's part. When rows are mapped it must be a view whose base row is
        // the primary row.
        if (part(0) instanceof ViewDataTable mapped) {
            return mapped.getBaseRowIndex(aRow);
        }
        throw new IllegalStateException("a row-mapped merged table whose primary part is not a row map over its primary: "
                + part(0).getClass().getName());
    }

    @Override
    public IDataTable primary() {
        return primary;
    }

    @Override
    public List<MergedPart> parts() {
        return parts;
    }

    @Override
    public MergedPart partOf(int aColumn) throws IndexOutOfBoundsException {
        // Parts are searched in merge order, and the first one holding the column wins.
        for (MergedPart p : parts) {
            if (p.contains(aColumn)) {
                return p;
            }
        }
        // No part holds the column, so it is out of range.
        throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, getColumnCount()));
    }

    @Override
    public boolean isRowMapped() {
        return rowMapped;
    }

    @Override
    public List<MergeIssue> issues() {
        return issues;
    }

    @Override
    public List<UnresolvedDataset> unresolvedDatasets() {
        return unresolved;
    }

    @Override
    public Set<String> suppQnams() {
        // A fresh unmodifiable copy per call, so callers cannot change the stored set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(suppQnams));
    }
}
