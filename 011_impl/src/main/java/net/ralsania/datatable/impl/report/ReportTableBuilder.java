package net.ralsania.datatable.impl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.FindingRuleType;
import net.ralsania.datatable.report.FindingScope;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.jspecify.annotations.Nullable;

/**
 * Builds a {@link ReportTable} from a {@link ValidationReport}: for each {@link ValidationFinding} of each
 * {@link ValidationReportMember}, one row per slab row, or a single row with {@code row_index} {@code -1} when the
 * finding has no rows. Every row gets the next running id, starting at 1.
 */
public final class ReportTableBuilder
{
    private ReportTableBuilder() { }

    public static ReportTable build(@Nullable ValidationReport aReport, @Nullable String aTableName)
    {
        List<ReportTable.Row> out = new ArrayList<>();
        // Ids start at 1 and are carried across members, so each id is unique in the whole table.
        long nextId = 1L;
        if (aReport != null) {
            for (ValidationReportMember member : aReport.getMembers()) {
                nextId = appendMember(out, member, nextId);
            }
        }
        return new ReportTable(aTableName, out);
    }

    private static long appendMember(List<ReportTable.Row> aOut, @Nullable ValidationReportMember aMember, long aNextId)
    {
        // A null member adds no rows and uses no id.
        if (aMember == null) {
            return aNextId;
        }
        String domain = aMember.getDomain();
        String fileName = aMember.getFileName();
        long nextId = aNextId;
        for (ValidationFinding finding : aMember.getFindings()) {
            // The names are the same for every row of a finding.
            ReportTable.ShownVariables names = shownVariables(finding);
            List<String> namedColumns = finding.getNamedColumns();
            List<String> locVars      = finding.getLocation().getVariableNames();
            // A finding without rows still yields one row, without slab and with row index -1.
            RowFindingSlab slab = finding.getRows();
            if (slab.rowCount() == 0) {
                // The slab is null and the position is -1, so the values cell of this row reads
                // NA.
                aOut.add(row(new RowContext(
                    domain, fileName, finding, locVars, names, namedColumns, null, -1, nextId++ ), -1));
            }
            else {
                // p is the position in the slab. rowIndexAt(p) is the row index that gets
                // reported. Each slab row uses one id, so a finding with three rows takes three
                // ids.
                for (int p = 0, rc = slab.rowCount(); p < rc; p++) {
                    aOut.add(row(new RowContext(
                        domain, fileName, finding, locVars, names, namedColumns, slab, p, nextId++ ),
                        slab.rowIndexAt( p )));
                }
            }
        }
        return nextId;
    }

    /** The context {@link #row} needs besides the row index. */
    private static record RowContext(
        @Nullable String domain,
        @Nullable String fileName,
        ValidationFinding finding,
        java.util.List<String> locationVariables,
        ReportTable.ShownVariables names,
        java.util.List<String> namedColumns,
        @Nullable RowFindingSlab slab,
        int slabPos,
        long findingId
    ) {}

    private static ReportTable.Row row(RowContext ctx, int aRowIndex)
    {
        return new ReportTable.Row(
            ctx.domain(), ctx.fileName(),
            ctx.finding().getSource(),
            ctx.finding().getRuleId(),
            severityString(ctx.finding().getSeverity()),
            kindString(ctx.finding().getKind()),
            ruleTypeString(ctx.finding().getRuleType()),
            scopeString(ctx.finding().getScope()),
            ctx.finding().getExecutability(),
            ctx.finding().getMessage(),
            aRowIndex,
            ctx.locationVariables(),
            ctx.names(),
            ctx.namedColumns(),
            ctx.slab(),
            ctx.slabPos(),
            ctx.findingId()
        );
    }

    /**
     * The shown variables of a finding. Unless the finding's location is group-keyed, all variables are shown with
     * their own slab columns. Otherwise the variables the location reports as hidden anchor identity are dropped,
     * and each remaining name keeps the index of its original slab column.
     */
    static ReportTable.ShownVariables shownVariables(ValidationFinding aFinding)
    {
        List<String> names = aFinding.getVariableNames();
        // If the location is not group-keyed, nothing is hidden.
        if (!aFinding.getLocation().isGroupKeyed()) {
            return ReportTable.ShownVariables.all( names );
        }
        List<String> shown = new ArrayList<>(names.size());
        int[] cols = new int[names.size()];
        for (int c = 0; c < names.size(); c++) {
            String n = names.get( c );
            if (!aFinding.getLocation().isHiddenAnchorIdentity( n )) {
                // cols is filled in order at the next free slot. For example, names [a, b, c] with
                // b hidden give shown [a, c] and cols [0, 2].
                cols[shown.size()] = c;
                shown.add( n );
            }
        }
        // The array is trimmed to the shown length so that it matches the length check in
        // ShownVariables.
        return ReportTable.ShownVariables.of(
            shown, Arrays.copyOf( cols, shown.size() ));
    }

    /**
     * A null severity gives null, which the table reports as NA. The same holds for the helpers
     * below.
     */
    private static @Nullable String severityString(@Nullable Severity aSeverity)
    {
        return aSeverity != null ? aSeverity.getJsonValue() : null;
    }

    private static @Nullable String kindString(@Nullable FindingKind aKind)
    {
        return aKind != null ? aKind.getJsonValue() : null;
    }

    private static @Nullable String ruleTypeString(@Nullable FindingRuleType aRuleType)
    {
        return aRuleType != null ? aRuleType.getJsonValue() : null;
    }

    private static @Nullable String scopeString(@Nullable FindingScope aScope)
    {
        return aScope != null ? aScope.getJsonValue() : null;
    }
}
