/*
 * Runs frequency counts and descriptive statistics as SQL inside the database and turns the result
 * rows into data tables. A frequency request is one GROUP BY query that fetches at most one row
 * more than the configured cap, so an overflow can be detected; its groups are split by their
 * leading by-values into one FrequencyTable per by-group. A descriptive request first runs one
 * aggregate query that builds a map of GroupStats keyed by the by-values, then one percentile
 * query per value column that writes into the Agg entries of that same map. The aggregate query
 * must therefore run first, since the percentile reader skips keys it does not find. Each query
 * issued adds one to a shared atomic counter.
 */
package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.statistics.ByColumn;
import net.ralsania.datatable.impl.statistics.ByGroup;
import net.ralsania.datatable.impl.statistics.CombinedDataValue;
import net.ralsania.datatable.impl.statistics.DescStatRow;
import net.ralsania.datatable.impl.statistics.DescStatTable;
import net.ralsania.datatable.impl.statistics.DescriptiveStatistic;
import net.ralsania.datatable.impl.statistics.FrequencyTable;
import net.ralsania.datatable.impl.statistics.FrequencyTableRowData;
import net.ralsania.datatable.impl.statistics.StatisticsSupport;
import net.ralsania.datatable.impl.view.UnionDataTable;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Server-side statistics. Frequency tables are {@code GROUP BY}+{@code COUNT(*)} aggregates;
 * descriptive statistics are {@code GROUP BY} aggregates for everything except the percentiles,
 * which are computed in one further query per value column.
 */
final class StatisticsQueries {

    /** The percentiles calculated on the server. */
    private static final double[] PERCENTS = { 5, 25, 50, 75, 95 };

    /**
     * Parallel to PERCENTS: entry p of this array receives the percentile computed for
     * PERCENTS[p], so both arrays must keep the same length and order.
     */
    private static final DescriptiveStatistic[] PERCENTILE_STATS = { DescriptiveStatistic.PERCENTIL_5,
            DescriptiveStatistic.Q1, DescriptiveStatistic.MEDIAN, DescriptiveStatistic.Q3,
            DescriptiveStatistic.PERCENTIL_95 };

    /**
     * Number of fraction digits tested for columns that are neither LONG nor DATE.
     */
    private static final int MAX_DIGITS = 11;

    /**
     * Indexed by a digit count in round(); only indices 0 to 11 are read there, because 12 and
     * above return early.
     */
    private static final double[] POW10 = { 1e0, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10, 1e11, 1e12,
            1e13, 1e14, 1e15, 1e16, 1e17, 1e18 };

    private final QueryRunner runner;
    private final JdbcManagerConfig config;

    /**
     * Incremented once before each query is sent, so failed queries count too: a frequency call
     * adds 1, and a descriptive call adds 1 plus one per value column. Atomic, so increments from
     * concurrent calls are not lost.
     */
    private final AtomicLong statements = new AtomicLong();

    StatisticsQueries(QueryRunner aRunner, JdbcManagerConfig aConfig) {
        runner = aRunner;
        config = aConfig;
    }

    long statementCount() {
        return statements.get();
    }

    /**
     * Computes the frequency table(s) of the given columns, grouped by the "by" columns.
     */
    IDataTable frequency(JdbcTableRef aRef, String @Nullable [] aBy, String... aFreq) throws IOException {
        JdbcTable table = aRef.getTable();
        SqlDialect dialect = aRef.getSession().getDialect();
        // A null by-array means no grouping. The by-columns go first in the combined list, which
        // fixes their positions in SELECT, GROUP BY and the row reader, and makes them the key
        // prefix used below.
        List<JdbcColumn> by = columns(table, aBy == null ? new String[0] : aBy);
        List<JdbcColumn> freq = columns(table, aFreq);
        List<JdbcColumn> all = new ArrayList<>(by);
        all.addAll(freq);

        // The same list serves as the SELECT columns and the GROUP BY list, so result column i+1
        // always holds all.get(i).
        String groupList = String.join(", ", all.stream().map(dialect::columnValue).toList());
        StringBuilder order = new StringBuilder();
        for (JdbcColumn c : all) {
            if (!order.isEmpty())
                order.append(", ");
            // Every column is sorted ascending with the dialect's null placement, so groups arrive
            // in by-value order and the LinkedHashMap below keeps that order.
            order.append(dialect.columnValue(c)).append(" ASC").append(dialect.nullsOrder(true));
        }
        Sql sql = new Sql("SELECT " + groupList + ", COUNT(*) FROM " + table.getFromClause());
        if (aRef.isFiltered())
            sql.append(" WHERE ").append(aRef.getWhere());
        StringBuilder tail = new StringBuilder(" GROUP BY ").append(groupList)
                .append(" ORDER BY ").append(order);
        int cap = config.frequencyCap();
        // Asks for cap+1 rows, so exceeding the cap can be detected without reading the whole
        // result; the long cast keeps cap+1 from overflowing when the cap is Integer.MAX_VALUE.
        dialect.appendPaging(tail, 0, (long) cap + 1);
        sql.append(tail.toString());
        statements.incrementAndGet();
        List<Group> groups = runner.query(aRef.getSession(), aRef.snapshot(),
                                          "Counting the values of " + table.getName(), sql, 0, false, rs -> {
                                              List<Group> res = new ArrayList<>();
                                              while (rs.next()) {
                                                  // Checked before adding, so a cap of 1000 accepts
                                                  // 1000 rows and throws when the 1001st arrives.
                                                  if (res.size() >= cap)
                                                      throw new FrequencyCapException(cap, aFreq);
                                                  IDataValue[] vals = new IDataValue[all.size()];
                                                  for (int i = 0; i < vals.length; i++)
                                                      vals[i] = ValueMapper.toDataValue(
                                                              ValueMapper.read(rs, i + 1, all.get(i)));
                                                  // The COUNT(*) column follows all grouping columns,
                                                  // at position all.size()+1.
                                                  res.add(new Group(vals, rs.getLong(all.size() + 1)));
                                              }
                                              return res;
                                          });
        // An empty table that carries only the source column metadata; allIdx gives the source
        // column index of each combined value in the same by-then-frequency order.
        IDataTable metaTable = metaOnly(aRef.getMetaData());
        int[] allIdx = all.stream().mapToInt(JdbcColumn::index).toArray();
        // Without by-columns there is a single table, with percentages of the grand total: counts
        // 3 and 1 give 75 and 25.
        if (by.isEmpty()) {
            long total = groups.stream().mapToLong(Group::count).sum();
            List<FrequencyTableRowData> rows = new ArrayList<>();
            for (Group g : groups)
                rows.add(new FrequencyTableRowData(new CombinedDataValue(g.values()), g.count(),
                        percent(g.count(), total)));
            return new FrequencyTable(rows, metaTable, allIdx);
        }
        // The key holds the plain by-values, compared with List.equals. Each group is appended to
        // the table of its by-values, in the order the query returned them.
        Map<List<Object>, List<Group>> byGroups = new LinkedHashMap<>();
        for (Group g : groups) {
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < by.size(); i++)
                key.add(g.values()[i].getValue());
            byGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(g);
        }
        List<IDataTable> tables = new ArrayList<>();
        for (List<Group> members : byGroups.values()) {
            // Percentages are relative to the by-group's own total, so each by-group's rows sum to
            // 100.
            long total = members.stream().mapToLong(Group::count).sum();
            List<FrequencyTableRowData> rows = new ArrayList<>();
            for (Group g : members)
                rows.add(new FrequencyTableRowData(new CombinedDataValue(g.values()), g.count(),
                        percent(g.count(), total)));
            tables.add(new FrequencyTable(rows, metaTable, allIdx));
        }
        DataTableOrder.DataTableOrderBuilder ob = DataTableOrder.builder();
        for (JdbcColumn c : all)
            ob.addOrder(c.name(), OrderDirection.ASCENDING);
        // The leading by.size() order columns are marked as group levels of the union view.
        DataTableOrder o = ob.byGroupCount(by.size()).build();
        return new ViewDataTableSupport().createViewTable(new UnionDataTable(tables), null, o);
    }

    /**
     * A zero total yields 0 instead of dividing by zero; 3 of 12 gives 25.0.
     */
    private static double percent(long aCount, long aTotal) {
        return aTotal > 0 ? (double) aCount / aTotal * 100d : 0d;
    }

    /**
     * Computes the descriptive statistics of the given numeric columns, optionally by groups.
     */
    IDataTable descriptive(JdbcTableRef aRef, String @Nullable [] aBy, @Nullable ILoadingProgressListener aListener,
                           String... aValues) throws IOException {
        JdbcTable table = aRef.getTable();
        SqlDialect dialect = aRef.getSession().getDialect();
        DataTableMeta meta = aRef.getMetaData();
        List<JdbcColumn> by = columns(table, aBy == null ? new String[0] : aBy);
        List<JdbcColumn> values = columns(table, aValues);
        List<String> valueExpr = new ArrayList<>();
        // All value columns are validated before any query runs, so a bad column fails without
        // issuing statements or firing progress events.
        for (JdbcColumn v : values) {
            DataValueType t = v.kind().getType();
            if (t != DataValueType.DOUBLE && t != DataValueType.LONG)
                throw new IllegalArgumentException("Column %s is not numeric!".formatted(v.name()));
            String expr = dialect.numericValue(v, dialect.columnValue(v));
            // A null expression from the dialect means this database cannot treat the column as a
            // number.
            if (expr == null)
                throw new JdbcRefusedException("Descriptive statistics of the "
                        + v.kind().name().toLowerCase(Locale.ROOT)
                        + " column " + v.name() + " cannot run in this database.");
            valueExpr.add(expr);
        }
        List<String> byExpr = by.stream().map(dialect::columnValue).toList();
        // One step for the aggregate query plus one per value column: two value columns give three
        // steps, reported as 0, 1, 2 and 3.
        int steps = 1 + values.size();
        String what = "Computing the descriptive statistics of " + table.getName();
        step(aListener, LoadingProgressEvent.EventType.LOADING_STARTED, 0, steps, what);
        Map<List<Object>, GroupStats> stats = aggregates(aRef, by, byExpr, values, valueExpr);
        step(aListener, LoadingProgressEvent.EventType.COLUMN_LOADED, 1, steps, what);
        for (int v = 0; v < values.size(); v++) {
            // Must follow aggregates(), since it fills the Agg entries of the map that call built.
            percentiles(aRef, by, byExpr, valueExpr.get(v), v, stats);
            step(aListener, LoadingProgressEvent.EventType.COLUMN_LOADED, v + 2, steps, what);
        }
        IDataTable res = descriptiveTable(meta, by, values, aValues.length, stats);
        // Fired with fire() rather than step(), so a non-zero listener answer at the end is
        // ignored and the finished table is still returned.
        fire(aListener, LoadingProgressEvent.EventType.LOADING_DONE, steps, steps);
        return res;
    }

    /**
     * Builds one DescStatTable per GroupStats in map order, with one row per value column rounded
     * by that column's display format.
     */
    private static IDataTable descriptiveTable(DataTableMeta aMeta, List<JdbcColumn> aBy,
                                               List<JdbcColumn> aValues, int aValueCount,
                                               Map<List<Object>, GroupStats> aStats) {
        IDataTable metaTable = metaOnly(aMeta);
        List<IDataTable> tables = new ArrayList<>();
        for (GroupStats g : aStats.values()) {
            List<DescStatRow> rows = new ArrayList<>();
            for (int v = 0; v < aValues.size(); v++) {
                JdbcColumn col = aValues.get(v);
                rows.add(new DescStatRow(col.name(),
                                         g.finish(v, aMeta.getColumn(col.index()).getDisplayFormat())));
            }
            ByGroup bg = ByGroup.EMPTY;
            if (!aBy.isEmpty()) {
                ByColumn[] bcs = new ByColumn[aBy.size()];
                for (int i = 0; i < bcs.length; i++) {
                    DataTableColumnMeta cm = aMeta.getColumn(aBy.get(i).index());
                    bcs[i] = new ByColumn(cm, g.byValues[i]);
                }
                bg = new ByGroup(bcs);
            }
            tables.add(new DescStatTable(metaTable.getMetaData(), bg, rows));
        }
        // An aggregate query without GROUP BY returns exactly one row, so the map then holds one
        // entry and its table is returned directly.
        if (aBy.isEmpty())
            return tables.get(0);
        DataTableOrder.DataTableOrderBuilder ob = DataTableOrder.builder();
        for (JdbcColumn c : aBy)
            ob.addOrder(c.name(), OrderDirection.ASCENDING);
        ob.addOrder("Column", OrderDirection.ASCENDING);
        // Example: by-columns a and b give 2 group levels with several value columns, but only 1
        // with a single value column.
        int byColCount = aValueCount > 1
                ? aBy.size()
                : aBy.size() - 1; // with a single value column, one group level less
        DataTableOrder o = ob.byGroupCount(byColCount).build();
        return new ViewDataTableSupport().createViewTable(new UnionDataTable(tables), null, o);
    }

    /**
     * Throws only when the listener returns non-zero and work remains; the last column step has
     * aDone equal to aSteps and cannot abort.
     */
    private static void step(@Nullable ILoadingProgressListener aListener,
                             LoadingProgressEvent.EventType aType, int aDone, int aSteps, String aWhat)
            throws InterruptedIOException {
        if (fire(aListener, aType, aDone, aSteps) != 0 && aDone < aSteps)
            throw new InterruptedIOException(aWhat + " was stopped.");
    }

    /**
     * Returns 0 without a listener, which step() treats as "continue"; the two -1 arguments are
     * passed unchanged in the event.
     */
    private static int fire(@Nullable ILoadingProgressListener aListener,
                            LoadingProgressEvent.EventType aType, int aDone, int aSteps) {
        return aListener == null
                ? 0
                : aListener.progressUpdate(
                                           new LoadingProgressEvent(aType, -1, -1, aDone, aSteps));
    }

    // ----- GROUP BY COUNT/SUM/MIN/MAX ----------------------------------------------------------

    /**
     * The per-group state visible outside of {@link #aggregates}: keys, row count and the per-column aggregates.
     */
    private static final class GroupStats {
        /**
         * byValues follows the by-column order; aggs has one entry per value column in request
         * order; count is COUNT(*), so it includes rows whose value is null.
         */
        private final IDataValue[] byValues;
        private final Agg[] aggs;

        private long count;

        GroupStats(IDataValue[] aByValues, int aValueCount) {
            byValues = aByValues;
            aggs = new Agg[aValueCount];
        }

        /**
         * Returns only the three counts when a group has no non-missing value: count 10 with 0
         * non-missing gives COUNT 10, COUNT_MISSING 10, COUNT_NOT_MISSING 0.
         */
        Map<DescriptiveStatistic, Double> finish(int aValue, @Nullable String aDisplayFormat) {
            Map<DescriptiveStatistic, Double> res = new EnumMap<>(DescriptiveStatistic.class);
            Agg a = aggs[aValue];
            long countNotMis = a.nonMissing;
            if (count == 0 || countNotMis == 0) {
                res.put(DescriptiveStatistic.COUNT, (double) count);
                res.put(DescriptiveStatistic.COUNT_MISSING, (double) (count - countNotMis));
                res.put(DescriptiveStatistic.COUNT_NOT_MISSING, 0d);
                return res;
            }
            double meanAr = a.sum / countNotMis;
            // LN is only summed over positive values, so a group with any value of 0 or below gets
            // NaN instead of a mean that silently skips them; the harmonic mean is likewise NaN
            // when a zero is present.
            double meanGe = a.nonPositive == 0 ? Math.exp(a.sumLog / countNotMis) : Double.NaN;
            double meanHa = a.zeros == 0 ? (double) countNotMis / a.sumRecip : Double.NaN;
            // Recovers the sum of squared deviations from the population variance: values 2 and 4
            // give varPop 1 and ssd 2, hence sample variance 2 and population variance 1. With one
            // value, ssd/(n-1) is 0/0 and the sample figures become NaN.
            double ssd = a.varPop * countNotMis;
            double ssdLog = a.nonPositive == 0 ? a.varPopLog * countNotMis : Double.NaN;
            // Uses the smaller of the digits the data needs and the digits of the display format,
            // and rounds one digit finer: data needing 2 and a format of 4 round to 3 places.
            int digits = Math.min(a.digits, DIGITS.fromFormat(aDisplayFormat));
            int digitsp1 = digits + 1;

            res.put(DescriptiveStatistic.MIN, a.min);
            res.put(DescriptiveStatistic.MAX, a.max);
            res.put(DescriptiveStatistic.RANGE, a.max - a.min);
            res.put(DescriptiveStatistic.SUM, a.sum);
            res.put(DescriptiveStatistic.COUNT, (double) count);
            res.put(DescriptiveStatistic.COUNT_MISSING, (double) (count - countNotMis));
            res.put(DescriptiveStatistic.COUNT_NOT_MISSING, (double) countNotMis);
            res.put(DescriptiveStatistic.STD_DEVIATION_ARITHM_SAMPLE,
                    round(Math.sqrt(ssd / (countNotMis - 1)), digitsp1));
            res.put(DescriptiveStatistic.STD_DEVIATION_ARITHM_POPULATION, round(Math.sqrt(ssd / countNotMis), digitsp1));
            res.put(DescriptiveStatistic.STD_DEVIATION_GEOM_SAMPLE,
                    round(Math.exp(Math.sqrt(ssdLog / (countNotMis - 1))), digitsp1));
            res.put(DescriptiveStatistic.STD_DEVIATION_GEOM_POPULATION, round(Math.exp(Math.sqrt(ssdLog / countNotMis)), digitsp1));
            res.put(DescriptiveStatistic.MEAN_ARITHMETIC, round(meanAr, digitsp1));
            res.put(DescriptiveStatistic.MEAN_GEOMETRIC, round(meanGe, digitsp1));
            res.put(DescriptiveStatistic.MEAN_HARMONIC, round(meanHa, digitsp1));
            res.put(DescriptiveStatistic.VARIANCE_SAMPLE, round(ssd / (countNotMis - 1), digitsp1));
            res.put(DescriptiveStatistic.VARIANCE_POPULATION, round(ssd / countNotMis, digitsp1));
            // Percentiles that the percentile query never set stay NaN from the Agg constructor,
            // and round() keeps NaN.
            for (int p = 0; p < PERCENTILE_STATS.length; p++)
                res.put(PERCENTILE_STATS[p], round(a.percentiles[p], digitsp1));
            return res;
        }
    }

    /**
     * The raw sums of one column in one group — everything the statistics are computed from.
     */
    private static final class Agg {
        /**
         * COUNT(x), the non-null values of the column in this group.
         */
        long nonMissing;
        double min;
        double max;
        double sum;
        long nonPositive; // values <= 0 — geometric mean of such groups is missing
        long zeros; // values = 0 — harmonic mean of such groups is missing
        /**
         * Sum of LN over positive values and sum of 1/x over non-zero values; like the other
         * double fields, NaN when the database returned NULL.
         */
        double sumLog;
        double sumRecip;
        /**
         * Population variances of the values and of their logarithms, as returned by VAR_POP.
         */
        double varPop;
        double varPopLog;
        // Number of fraction digits (up to 11, 12 if more) the data needs. See aggregates().
        int digits;
        /**
         * Filled by percentiles() in PERCENTS order.
         */
        final double[] percentiles = new double[PERCENTS.length];

        Agg() {
            Arrays.fill(percentiles, Double.NaN);
        }
    }

    /**
     * Each value column adds ten fixed result columns plus digitChecks[v] digit counts, after the
     * by-columns and COUNT(*); the reader below must consume them in exactly this order.
     */
    private Map<List<Object>, GroupStats> aggregates(JdbcTableRef aRef, List<JdbcColumn> aBy,
                                                     List<String> aByExpr, List<JdbcColumn> aValues,
                                                     List<String> aValueExpr) throws IOException {
        JdbcTable table = aRef.getTable();
        SqlDialect dialect = aRef.getSession().getDialect();
        String dbl = dialect.doubleType();
        StringBuilder select = new StringBuilder("SELECT ");
        for (String b : aByExpr)
            select.append(b).append(", ");
        select.append("COUNT(*)");
        // Sums and variances are computed as DOUBLE. For non-integer columns, one count per tested digit number
        // tells how many values differ from their rounding to that many fraction digits.
        int[] digitChecks = new int[aValues.size()];
        for (int v = 0; v < aValues.size(); v++) {
            String x = aValueExpr.get(v);
            // CASE yields NULL for values that do not qualify, and aggregates skip NULLs, so LN
            // never gets a non-positive value and the reciprocal never divides by zero.
            String pos = "CASE WHEN " + x + " > 0 THEN " + x + " END";
            String nonZero = "CASE WHEN " + x + " <> 0 THEN " + x + " END";
            // Casting to the dialect's double type keeps 1/x out of integer division and keeps
            // sums and variances in floating point.
            select.append(", COUNT(").append(x).append(')')
                    .append(", MIN(").append(x).append(')')
                    .append(", MAX(").append(x).append(')')
                    .append(", SUM(CAST(").append(x).append(" AS ").append(dbl).append("))")
                    .append(", SUM(CASE WHEN ").append(x).append(" <= 0 THEN 1 ELSE 0 END)")
                    .append(", SUM(CASE WHEN ").append(x).append(" = 0 THEN 1 ELSE 0 END)")
                    .append(", SUM(LN(").append(pos).append("))")
                    .append(", SUM(1 / CAST(").append(nonZero).append(" AS ").append(dbl).append("))")
                    .append(", VAR_POP(CAST(").append(x).append(" AS ").append(dbl).append("))")
                    .append(", VAR_POP(LN(").append(pos).append("))");
            ColumnKind k = aValues.get(v).kind();
            // LONG and DATE columns get no digit checks; every other column tests 0 to 10 fraction
            // digits.
            digitChecks[v] = k == ColumnKind.LONG || k == ColumnKind.DATE ? 0 : MAX_DIGITS;
            // Counts values whose distance from ROUND(x, d) exceeds 5E-12 times |x|, a relative
            // tolerance. For x = 1.25, d = 0 and d = 1 deviate but d = 2 does not.
            for (int d = 0; d < digitChecks[v]; d++) // digits 0,...,10
                select.append(", SUM(CASE WHEN ABS(").append(x).append(" - ROUND(").append(x).append(", ")
                        .append(d).append(")) > 5E-12 * ABS(").append(x).append(") THEN 1 ELSE 0 END)");
        }
        Sql sql = new Sql(select.toString())
                .append(" FROM " + table.getFromClause());
        if (aRef.isFiltered())
            sql.append(" WHERE ").append(aRef.getWhere());
        if (!aByExpr.isEmpty())
            sql.append(" GROUP BY " + String.join(", ", aByExpr));
        int byCount = aBy.size();
        int valueCount = aValues.size();
        statements.incrementAndGet();
        return runner.query(aRef.getSession(), aRef.snapshot(),
                            "Computing statistics of " + table.getName(), sql, 0, false, rs -> {
                                Map<List<Object>, GroupStats> res = new LinkedHashMap<>();
                                while (rs.next()) {
                                    IDataValue[] byVals = new IDataValue[byCount];
                                    List<Object> key = new ArrayList<>();
                                    for (int i = 0; i < byCount; i++) {
                                        byVals[i] = ValueMapper.toDataValue(ValueMapper.read(rs, i + 1, aBy.get(i)));
                                        key.add(byVals[i].getValue());
                                    }
                                    GroupStats g = new GroupStats(byVals, valueCount);
                                    int col = byCount + 1;
                                    g.count = rs.getLong(col++);
                                    for (int v = 0; v < valueCount; v++) {
                                        Agg a = new Agg();
                                        a.nonMissing = rs.getLong(col++);
                                        a.min = number(rs, col++);
                                        a.max = number(rs, col++);
                                        a.sum = number(rs, col++);
                                        a.nonPositive = rs.getLong(col++);
                                        a.zeros = rs.getLong(col++);
                                        a.sumLog = number(rs, col++);
                                        a.sumRecip = number(rs, col++);
                                        a.varPop = number(rs, col++);
                                        a.varPopLog = number(rs, col++);
                                        // 12 is the sentinel for "no tested digit count fits";
                                        // round() returns values unchanged from 12 on.
                                        a.digits = MAX_DIGITS + 1; // number of tested digits + 1 (and: error)
                                        // Scans from the highest d down to 0 and overwrites on
                                        // every zero count, so the smallest fitting d wins: counts
                                        // 5, 3, 0, 0, ... give 2. col stays fixed inside the loop
                                        // and jumps past the checks afterwards.
                                        for (int d = digitChecks[v] - 1; d >= 0; d--) {
                                            long over = rs.getLong(col + d);
                                            if (over == 0)
                                                a.digits = d; // fewest digits at which no value deviates
                                        }
                                        // Without checks the loop leaves the sentinel of 12, so
                                        // LONG and DATE columns are set to 0 digits explicitly.
                                        if (digitChecks[v] == 0)
                                            a.digits = 0;
                                        col += digitChecks[v];
                                        g.aggs[v] = a;
                                    }
                                    // Keyed by the plain by-values in by-column order, the same
                                    // way percentiles() builds its lookup key.
                                    res.put(key, g);
                                }
                                return res;
                            });
    }

    // ----- Percentiles -------------------------------------------------------------------------

    /**
     * Percentiles interpolated between the neighbouring ranks per group, one query per column.
     */
    private void percentiles(JdbcTableRef aRef, List<JdbcColumn> aBy, List<String> aByExpr,
                             String aValueExpr, int aValueIndex, Map<List<Object>, GroupStats> aStats)
            throws IOException {
        JdbcTable table = aRef.getTable();
        SqlDialect dialect = aRef.getSession().getDialect();
        // Without by-columns the partition is empty, and the trimmed text makes COUNT(*) OVER ()
        // count all remaining rows.
        String partition = aByExpr.isEmpty() ? "" : "PARTITION BY " + String.join(", ", aByExpr) + " ";
        StringBuilder inner = new StringBuilder("SELECT ");
        for (int i = 0; i < aByExpr.size(); i++)
            inner.append(aByExpr.get(i)).append(" AS b").append(i).append(", ");
        // rn is the zero-based rank of the value within its group; n counts only rows that passed
        // the WHERE, so it equals the number of non-missing values.
        inner.append(aValueExpr).append(" AS v, ROW_NUMBER() OVER (").append(partition)
                .append("ORDER BY ").append(aValueExpr).append(") - 1 AS rn, COUNT(*) OVER (")
                .append(partition.trim()).append(") AS n FROM ")
                .append(table.getFromClause()).append(" WHERE ");
        Sql sql = new Sql("SELECT ");
        for (int i = 0; i < aByExpr.size(); i++)
            sql.append("w.b" + i + ", ");
        sql.append("MAX(w.n)");
        // For each percent, two columns pick the values at ranks floor((n-1)f) and ceil((n-1)f);
        // MAX drops the NULLs of all other rows. With n = 4 and 50 these are ranks 1 and 2.
        for (double p : PERCENTS) {
            double f = p / 100;
            sql.append(", MAX(CASE WHEN w.rn = FLOOR((w.n - 1) * ");
            // The fraction is bound as a parameter inside the dialect's double wrapper rather than
            // written as literal text.
            appendDouble(sql, dialect, f);
            sql.append(") THEN w.v END), MAX(CASE WHEN w.rn = CEIL((w.n - 1) * ");
            appendDouble(sql, dialect, f);
            sql.append(") THEN w.v END)");
        }
        sql.append(" FROM (" + inner);
        // The inner query ends with " WHERE ", so the row filter is always combined with the
        // not-null test; null values would otherwise take ranks and inflate n.
        Sql where = FilterTranslator.and(List.of(aRef.getWhere(), new Sql(aValueExpr + " IS NOT NULL")));
        sql.append(where).append(") w");
        if (!aByExpr.isEmpty()) {
            StringBuilder g = new StringBuilder(" GROUP BY ");
            for (int i = 0; i < aByExpr.size(); i++)
                g.append(i > 0 ? ", " : "").append("w.b").append(i);
            sql.append(g.toString());
        }
        int byCount = aBy.size();
        statements.incrementAndGet();
        runner.query(aRef.getSession(), aRef.snapshot(),
                     "Computing the percentiles of " + table.getName(), sql, 0, false, rs -> {
                         while (rs.next()) {
                             List<Object> key = new ArrayList<>();
                             for (int i = 0; i < byCount; i++)
                                 key.add(ValueMapper.toDataValue(ValueMapper.read(rs, i + 1, aBy.get(i))).getValue());
                             // Groups missing from the aggregate map are skipped. Groups whose
                             // value is always null return no row here, so their percentiles stay
                             // NaN.
                             GroupStats g = aStats.get(key);
                             if (g == null)
                                 continue;
                             int col = byCount + 1;
                             long n = rs.getLong(col++);
                             Agg a = g.aggs[aValueIndex];
                             for (int p = 0; p < PERCENTS.length; p++) {
                                 double lo = number(rs, col++);
                                 double hi = number(rs, col++);
                                 // interpolate() recomputes the same rank index from n and the
                                 // percent, so its lower and upper values line up with the two
                                 // selected ranks.
                                 a.percentiles[p] = interpolate(PERCENTS[p], n, lo, hi);
                             }
                         }
                         // The reader's result is not used; the work is the writes into aStats.
                         return Boolean.TRUE;
                     });
    }

    /**
     * The dialect text must contain a '?': the part before it is appended, the value is bound at
     * that spot, and the rest follows. Without one, indexOf returns -1 and substring throws.
     */
    private static void appendDouble(Sql aSql, SqlDialect aDialect, double aValue) {
        String cast = aDialect.doubleParameter();
        int mark = cast.indexOf('?');
        aSql.append(cast.substring(0, mark)).bind(aValue).append(cast.substring(mark + 1));
    }

    /**
     * The interpolating percentile value (rank/between). {@code aPercent} is 0..100.
     */
    static double interpolate(double aPercent, long aCount, double aLower, double aUpper) {
        // No values give NaN. Otherwise, for 25 percent of 6 values, index = 1.25, so the result
        // is 0.75 times the rank-1 value plus 0.25 times the rank-2 value; a whole-number index
        // returns aLower unchanged.
        if (aCount == 0)
            return Double.NaN;
        double index = aPercent / 100 * (aCount - 1);
        int lower = (int) Math.floor(index);
        int upper = (int) Math.ceil(index);
        double fraction = index - lower;
        if (lower == upper)
            return aLower;
        return aLower * (1 - fraction) + aUpper * fraction;
    }

    /**
     * JDBC getDouble returns 0 for SQL NULL, so wasNull() is needed to turn NULL into NaN.
     */
    private static double number(ResultSet aRs, int aIndex) throws SQLException {
        double d = aRs.getDouble(aIndex);
        return aRs.wasNull() ? Double.NaN : d;
    }

    /** An empty table with the columns of {@code aMeta} and row counts of zero. */
    private static IDataTable metaOnly(DataTableMeta aMeta) {
        // Each column is marked complete with zero rows, so the table carries column metadata but
        // no data.
        CachedDataTableColumn[] cols = new CachedDataTableColumn[aMeta.getColumnCount()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = new CachedDataTableColumn(i, aMeta.getColumn(i).getType());
            cols[i].complete(0);
        }
        return new ColumnCachedDataTable(
                DataTableMeta.builderFrom(aMeta).rowCount(0).totalRowCount(0).build(), cols);
    }

    /**
     * Keeps the requested order and any duplicates. An unknown name throws NoSuchElementException;
     * an unsupported column type throws JdbcRefusedException.
     */
    private static List<JdbcColumn> columns(JdbcTable aTable, String[] aNames) throws JdbcRefusedException {
        List<JdbcColumn> res = new ArrayList<>();
        for (String n : aNames) {
            JdbcColumn c = aTable.findColumn(n);
            if (c == null)
                throw new NoSuchElementException("No column found for name " + n);
            if (!c.isSupported())
                throw new JdbcRefusedException("The column " + c.name() + " (" + c.typeName()
                        + ") cannot be used in statistics.");
            res.add(c);
        }
        return res;
    }

    /** Rounds {@code aValue} to {@code aDigits} decimal places; from 12 on, the value is returned unchanged. */
    static double round(double aValue, int aDigits) {
        // 12 digits or more, including the sentinel from aggregates(), return the value unchanged.
        // round(2.3456, 2) scales to 234.56, rints to 235 and returns 2.35; NaN passes through as
        // NaN.
        if (aDigits >= 12)
            return aValue;
        double factor = POW10[aDigits];
        double res = Math.rint(aValue * factor) / factor;
        return DataValueSupport.getAsDoubleCleaned(res);
    }

    /**
     * Gives access to the digit number of a display format.
     */
    private static final class Digits extends StatisticsSupport {
        int fromFormat(@Nullable String aFormat) {
            return getDigitsFromFormat(aFormat);
        }
    }

    /**
     * One shared instance used by every GroupStats.finish() call.
     */
    private static final Digits DIGITS = new Digits();

    /**
     * A frequency group: the "by" values plus the value combination, with its row count.
     */
    private static final class Group {
        /**
         * The by-values first, then the frequency column values, in the same order as the SELECT
         * list; count is the group's COUNT(*).
         */
        private final IDataValue[] values;
        private final long count;

        Group(IDataValue[] aValues, long aCount) {
            values = aValues;
            count = aCount;
        }

        IDataValue[] values() {
            return values;
        }

        long count() {
            return count;
        }
    }
}
