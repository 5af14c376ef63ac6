/*
 * Groups findings by every attribute except their rows and key rows, keeping the order in which
 * each group first appears. merge fills two linked maps that share the same MergeKey keys: one
 * holds the first finding of each group as its template, the other collects the group's slabs in
 * input order. mergeSlabs then concatenates each group's slabs and drops repeated rows, using
 * RowKey for value-based comparison. Each result is the template rebuilt with the merged slab.
 */
package net.ralsania.datatable.impl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.FindingRuleType;
import net.ralsania.datatable.report.FindingScope;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationFindingLocation;

import org.jspecify.annotations.Nullable;

/**
 * Merges {@link ValidationFinding}s that agree in everything but their rows into one finding whose
 * {@link RowFindingSlab rows} are the concatenation of theirs, with duplicate rows removed. The order of first
 * appearance is kept.
 */
public final class ValidationFindingMerger
{
    private ValidationFindingMerger() { }

    public static List<ValidationFinding> merge(
        @Nullable List<ValidationFinding> aFindings)
    {
        // A null list becomes an empty list, and a list of zero or one finding is returned as the
        // same list object, not a copy.
        if (aFindings == null || aFindings.size() <= 1) {
            return aFindings != null ? aFindings : List.of();
        }
        // For input [A(rows r1), B, C(rows r2)], where only A and C share a key, the result is [A
        // with r1 then r2, B].
        Map<MergeKey, ValidationFinding> templates = new LinkedHashMap<>();
        Map<MergeKey, List<RowFindingSlab>> slabsByKey = new LinkedHashMap<>();
        for (ValidationFinding vf : aFindings) {
            MergeKey key = new MergeKey( vf );
            templates.putIfAbsent( key, vf );
            slabsByKey.computeIfAbsent( key, k -> new ArrayList<>() ).add( vf.getRows() );
        }
        List<ValidationFinding> result = new ArrayList<>( slabsByKey.size() );
        for (Map.Entry<MergeKey, List<RowFindingSlab>> entry : slabsByKey.entrySet()) {
            // The variable names are part of the key, so every slab in a group has the template's
            // variable count.
            ValidationFinding template = Objects.requireNonNull( templates.get( entry.getKey() ));
            RowFindingSlab mergedSlab = mergeSlabs(
                entry.getValue(), template.getVariableNames().size() );
            // Only an unmerged finding keeps its key rows; a merged one gets none.
            List<RowFindingSlab> group = entry.getValue();
            RowFindingSlab keyRows = (group.size() == 1)
                ? template.getKeyRows()
                : RowFindingSlab.EMPTY;
            result.add( template.toBuilder().rows( mergedSlab ).keyRows( keyRows ).build() );
        }
        return result;
    }

    private static RowFindingSlab mergeSlabs(List<RowFindingSlab> aSlabs, int aVariableCount)
    {
        // A group of one keeps its slab unchanged; only groups of two or more go through the
        // duplicate check below.
        if (aSlabs.size() == 1) {
            return aSlabs.get( 0 );
        }
        RowFindingSlab.Builder builder = RowFindingSlab.builder(aVariableCount);
        Set<RowKey> seen = new HashSet<>();
        for (RowFindingSlab s : aSlabs) {
            for (int p = 0, rc = s.rowCount(); p < rc; p++) {
                // A fresh array per row is needed because the RowKey stored in seen keeps this
                // array; refilling one shared array would change keys already in the set.
                @Nullable String[] values = new @Nullable String[aVariableCount];
                for (int c = 0; c < aVariableCount; c++) {
                    values[c] = s.valueAt( p, c );
                }
                RowKey key = new RowKey( s.rowIndexAt( p ), values );
                // add returns false when a row with the same row index and equal values in every
                // column was already kept, with nulls counting as equal, so only the first copy is
                // added.
                if (seen.add( key )) {
                    builder.addRow( s.rowIndexAt( p ), values );
                }
            }
        }
        return builder.build();
    }

    /** The grouping identity: every attribute of a finding except its rows and key rows. */
    private static record MergeKey(
        @Nullable String source,
        @Nullable String ruleId,
        @Nullable FindingKind kind,
        @Nullable Severity severity,
        @Nullable String executability,
        @Nullable FindingRuleType ruleType,
        @Nullable FindingScope scope,
        @Nullable String message,
        java.util.List<String> variableNames,
        java.util.List<String> namedColumns,
        ValidationFindingLocation location
    ) {
        /**
         * Uses record equality, so two findings group together only when all eleven components are
         * equal by their own equals.
         */
        MergeKey(ValidationFinding vf)
        {
            this(vf.getSource(),
                 vf.getRuleId(),
                 vf.getKind(),
                 vf.getSeverity(),
                 vf.getExecutability(),
                 vf.getRuleType(),
                 vf.getScope(),
                 vf.getMessage(),
                 vf.getVariableNames(),
                 vf.getNamedColumns(),
                 vf.getLocation());
        }
    }

    /** A slab row (row index plus per-variable values); {@code equals}/{@code hashCode} compare the array contents. */
    private static final class RowKey
    {
        private final int rowIndex;
        private final @Nullable String[] values;
        private final int hash;

        RowKey(int aRowIndex, @Nullable String[] aValues)
        {
            this.rowIndex = aRowIndex;
            this.values   = aValues;
            // The hash is computed once, so the values array must not change after the key is
            // built.
            this.hash     = 31 * aRowIndex + Arrays.hashCode( aValues );
        }

        @Override public boolean equals(@Nullable Object aObj)
        {
            if (this == aObj) {
                return true;
            }
            if (aObj instanceof RowKey other) {
                return this.rowIndex == other.rowIndex
                    && Arrays.equals( this.values, other.values );
            }
            return false;
        }

        @Override public int hashCode() { return this.hash; }
    }
}
