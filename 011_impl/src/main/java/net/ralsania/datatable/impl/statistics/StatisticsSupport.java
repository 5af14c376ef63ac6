package net.ralsania.datatable.impl.statistics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.view.UnionDataTable;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.index.DataTableIndexFactory;
import net.ralsania.datatable.index.IDataTableIndex;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

/**
 * Holds no instance state, so instances can be created freely and shared.
 */
public class StatisticsSupport {
    private static final System.Logger LOGGER = System.getLogger(StatisticsSupport.class.getName());

    // Format names (width digits stripped) that display 0 decimals when the
    // format ends with a bare "." and no digit count.
    private static final Set<String> ZERO_DEFAULT_DECIMALS = Set.of(
            "",
            "F", "Z",
            "COMMA", "COMMAX",
            "DOLLAR", "DOLLARX",
            "EURO", "EUROX",
            "PERCENT", "PERCENTN",
            "NEGPAREN");

    // 10^N lookup for N = 0..18.
    private static final double[] POW10 = {
            1e0,  1e1,  1e2,  1e3,  1e4,
            1e5,  1e6,  1e7,  1e8,  1e9,
            1e10, 1e11, 1e12, 1e13, 1e14,
            1e15, 1e16, 1e17, 1e18
    };

    public ByGroup getAsByGroup(IDataTable aTable, IDataTableRow aRow, int... aColumnIndices) throws IndexOutOfBoundsException {
        // Null or empty indices give the shared ByGroup.EMPTY.
        if (CDT.isEmptyOrNull(aColumnIndices)) {
            return ByGroup.EMPTY;
        }
        ByColumn[] cols = new ByColumn[aColumnIndices.length];
        DataTableMeta m = aTable.getMetaData();
        for (int i = 0; i < aColumnIndices.length; i++) {
            final int idx = aColumnIndices[i];
            // The ByColumn entries follow the order of aColumnIndices, and an index out of range
            // throws IndexOutOfBoundsException.
            DataTableColumnMeta meta = m.getColumn(idx);
            IDataValue val = aRow.getDataValue(idx);
            cols[i] = new ByColumn(meta, val);
        }
        return new ByGroup(cols);
    }

    public CombinedDataValue getCombinedDataValue(IDataTableRow aRow, int... aColumns) {
        // Values follow the order of aColumns; repeated columns appear repeatedly.
        IDataValue[] vals = Arrays.stream(aColumns).mapToObj(aRow::getDataValue).toArray(IDataValue[]::new);
        return new CombinedDataValue(vals);
    }

    public FrequencyTable frequencyTable(IDataTable aTable, int... aColumn) {
        DataTableMeta meta = aTable.getMetaData();
        final String[] colNames = Arrays.stream(aColumn).mapToObj(meta::getColumn).map(DataTableColumnMeta::getName).toArray(String[]::new);
        IDataTableIndex index = DataTableIndexFactory.createInstance().createIndex(aTable, false, colNames);
        long blockCount = index.getBlockCount();
        long totalRows = aTable.getRowCount();
        // The int cast only sizes the list.
        List<FrequencyTableRowData> rows = new ArrayList<>((int) blockCount);
        for (long b = 0L; b < blockCount; b++) {
            IDataTableView block = index.getBlock(b);
            // The combined value is read from the block's first row. This relies on every row of
            // an index block sharing the indexed column values.
            long firstRealRow = block.getRealRow(aTable, 0);
            IDataValue[] vals = new IDataValue[aColumn.length];
            for (int c = 0; c < aColumn.length; c++) {
                vals[c] = aTable.getDataValue(firstRealRow, aColumn[c]);
            }
            CombinedDataValue cdv = new CombinedDataValue(vals);
            long count = block.getRowCount(aTable);
            // Percent of all rows in aTable, e.g. 3 of 12 rows gives 25.0. An empty table gives
            // 0.0 instead of a division by zero.
            double percent = (totalRows > 0L) ? ((double) count / (double) totalRows) * 100.0 : 0.0;
            rows.add(new FrequencyTableRowData(cdv, count, percent));
        }
        return new FrequencyTable(rows, aTable, aColumn);
    }

    public FrequencyTable frequencyTable(IDataTable aTable, String... aColumn) {
        DataTableMeta m = aTable.getMetaData();
        final int[] cols = Arrays.stream(aColumn).map(m::getColumn).mapToInt(DataTableColumnMeta::getIndex).toArray();
        return frequencyTable(aTable, cols);
    }

    public IDataTable frequencyTableBy(IDataTable aTable, DataTableColumnMeta[] aByColumns, DataTableColumnMeta... aColumns) {
        // Without by-columns the plain frequency table over the analysed columns is returned as
        // is.
        if (CDT.isEmptyOrNull(aByColumns)) {
            int[] colIds = Arrays.stream(aColumns).mapToInt(DataTableColumnMeta::getIndex).toArray();
            return frequencyTable(aTable, colIds);
        }
        String[] byColNames = Arrays.stream(aByColumns).map(DataTableColumnMeta::getName).toArray(String[]::new);
        List<DataTableColumnMeta> allColLst = new ArrayList<>(Arrays.asList(aByColumns));
        allColLst.addAll(Arrays.asList(aColumns));
        int[] colIds = allColLst.stream().mapToInt(DataTableColumnMeta::getIndex).toArray();
        IDataTableIndex byIndex = DataTableIndexFactory.createInstance().createIndex(aTable, false, byColNames);
        ViewDataTableSupport vs = new ViewDataTableSupport();
        List<FrequencyTable> tbls = new ArrayList<>((int) byIndex.getBlockCount());
        for (long b = 0L; b < byIndex.getBlockCount(); b++) {
            IDataTable groupTable = vs.createViewTable(aTable, byIndex.getBlock(b), null, null);
            // Each group's frequency table counts the by-columns plus the analysed columns over
            // the group view only. The by-values are constant within a group, so the percentages
            // are relative to the group's row count, not the whole table.
            tbls.add(frequencyTable(groupTable, colIds));
        }
        // Order by the by-columns followed by the analysed columns; the
        // by-columns form the group prefix.
        DataTableOrder.DataTableOrderBuilder ob = DataTableOrder.builder();
        for (int colId : colIds) {
            ob.addOrder(aTable.getMetaData().getColumn(colId).getName(), OrderDirection.ASCENDING);
        }
        // The group prefix of the order is exactly the by-columns, which come first in colIds.
        DataTableOrder o = ob.byGroupCount(aByColumns.length).build();
        UnionDataTable udt = new UnionDataTable(tbls);
        return new ViewDataTableSupport().createViewTable(udt, null, o);
    }

    /**
     * Percentile via linear interpolation on a sorted array.
     */
    private double percentile(double[] sorted, double p) {
        if (sorted.length == 0) return Double.NaN;
        double index = (p / 100.0) * (sorted.length - 1);
        int lower = (int) Math.floor(index);
        int upper = (int) Math.ceil(index);
        double fraction = index - lower;
        // An integral index needs no interpolation. With 5 values, p = 25 gives index 1.0 and
        // returns sorted[1]; with 4 values, p = 50 gives 1.5 and averages sorted[1] and sorted[2].
        if (lower == upper) return sorted[lower];
        return sorted[lower] * (1 - fraction) + sorted[upper] * fraction;
    }

    /**
     * Computes descriptive statistics for a single column without format
     * metadata.
     */
    protected Map<DescriptiveStatistic, Double> descriptiveStatistics(IDataTableColumn aColumn) {
        return descriptiveStatistics(aColumn, null);
    }

    protected Map<DescriptiveStatistic, Double> descriptiveStatistics(IDataTableColumn aColumn,
                                                                    @Nullable DataTableColumnMeta aMeta) {
        Map<DescriptiveStatistic, Double> res = new EnumMap<>(DescriptiveStatistic.class);
        // Empty column: only the three counts are present. Callers get null from the map for every
        // other statistic, as they do when all values are missing.
        if (aColumn.getRowCount() == 0L) {
            res.put(DescriptiveStatistic.COUNT, 0.0d);
            res.put(DescriptiveStatistic.COUNT_MISSING, 0.0d);
            res.put(DescriptiveStatistic.COUNT_NOT_MISSING, 0.0d);
            return res;
        }

        // Accumulators over the non-missing values:
        //   sum       — Σ x_i
        //   sumLog    — Σ ln(x_i), NaN once any x_i <= 0
        //   sumRecip  — Σ 1/x_i, NaN once any x_i == 0
        //   maxUsedDigits — largest number of decimal places of any x_i
        double minVal = aColumn.getDataValue(0).getValueAsDouble();
        double maxVal = minVal;
        double sum = 0.0d;
        double sumLog = 0.0d;
        double sumRecip = 0.0d;
        long count = aColumn.getRowCount();
        long countMis = 0L;
        long countNotMis = 0L;
        int maxUsedDigits = 0;

        // First pass: counts, min/max and the sums.
        long start = System.currentTimeMillis();
        for (long i = 0L; i < aColumn.getRowCount(); i++) {
            double val = aColumn.getDataValue(i).getValueAsDouble();
            if (Double.isNaN(val)) {
                countMis++;
            } else {
                countNotMis++;
                int dp = decimalPlaces(val);
                maxUsedDigits = maxUsedDigits > dp ? maxUsedDigits : dp;
                // minVal and maxVal start at row 0, which may be missing (NaN). The NaN checks let
                // the first non-missing value replace them.
                if (minVal > val || Double.isNaN(minVal)) {
                    minVal = val;
                }
                if (maxVal < val || Double.isNaN(maxVal)) {
                    maxVal = val;
                }
                sum += val;
                // Once NaN, the reciprocal and log sums stay NaN.
                if (!Double.isNaN(sumRecip)) {
                    sumRecip = (val != 0.0d) ? (sumRecip + 1.0d / val) : Double.NaN;
                }
                if (!Double.isNaN(sumLog)) {
                    sumLog = (val > 0.0d) ? (sumLog + Math.log(val)) : Double.NaN;
                }
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.log(System.Logger.Level.DEBUG, "First round took {0}ms will use {1} digits.", end - start, maxUsedDigits);

        if (countNotMis == 0L) {
            // All values missing: only the counts are reported.
            res.put(DescriptiveStatistic.COUNT, (double) count);
            res.put(DescriptiveStatistic.COUNT_MISSING, (double) countMis);
            res.put(DescriptiveStatistic.COUNT_NOT_MISSING, 0.0d);
            return res;
        }

        double meanAr = sum / countNotMis;
        // Any value <= 0 makes sumLog NaN and so the geometric mean NaN. For 1, 2, 4 the log sum
        // is ln 8, and exp(ln 8 / 3) = 2.
        double meanGe = !Double.isNaN(sumLog)
                ? Math.exp(sumLog / countNotMis)
                : Double.NaN;
        // Any zero value makes this NaN. For 1, 2, 4 the reciprocal sum is 1.75, giving 3 / 1.75 ≈
        // 1.714.
        double meanHa = !Double.isNaN(sumRecip)
                ? countNotMis / sumRecip
                : Double.NaN;

        // Second pass: squared deviations from the means and collection of
        // the non-missing values for the percentiles.
        double sumSquaredDiffAr = 0.0d;
        double meanLog = sumLog / countNotMis;
        double sumSquaredDiffLog = 0.0d;
        // The non-missing count must fit in an int for this array.
        double[] nonMissVals = new double[(int) countNotMis];
        int filled = 0;
        for (long i = 0L; i < aColumn.getRowCount(); i++) {
            double val = aColumn.getDataValue(i).getValueAsDouble();
            if (!Double.isNaN(val)) {
                nonMissVals[filled++] = val;
                double diffAr = val - meanAr;
                sumSquaredDiffAr += diffAr * diffAr;
                // Geometric std-dev works on the deviations of ln(x); any
                // x <= 0 makes meanLog NaN and so the result NaN.
                double diffLog = Math.log(val) - meanLog;
                sumSquaredDiffLog += diffLog * diffLog;
            }
        }
        // Both passes must see the same values. A column whose contents change between the passes
        // ends here instead of leaving part of the array unfilled.
        if (filled != countNotMis) {
            throw new IllegalStateException(
                    "descriptiveStatistics: pass 1 counted " + countNotMis
                            + " non-missing values but pass 2 filled " + filled);
        }
        // With a single non-missing value the sample divisor is zero, so the sample standard
        // deviations and the sample variance come out NaN, while the population ones are 0.
        double stdDevAritmSamp = Math.sqrt(sumSquaredDiffAr / (countNotMis - 1L));
        double stdDevAritmPop  = Math.sqrt(sumSquaredDiffAr / countNotMis);
        double stdDevGeomSamp  = Math.exp(Math.sqrt(sumSquaredDiffLog / (countNotMis - 1L)));
        double stdDevGeomPop   = Math.exp(Math.sqrt(sumSquaredDiffLog / countNotMis));
        double varSamp = sumSquaredDiffAr / (countNotMis - 1L);
        double varPop  = sumSquaredDiffAr / countNotMis;
        // Effective precision: the smaller of the format's digits and the
        // digits actually used by the values.
        int digits = aMeta != null ? getDigitsFromFormat(aMeta.getDisplayFormat()) : 12;
        // For example, without metadata, values 1.5 and 2.25 give digits 2, so derived results are
        // rounded to 3 places. Only when the values use 12 or more places does roundToDigits leave
        // them unrounded.
        digits = Math.min(maxUsedDigits, digits);
        // Derived results keep one digit more than the effective precision.
        int digitsp1 = digits + 1;
        // MIN, MAX, RANGE, SUM and the counts are stored unrounded; only derived results go
        // through roundToDigits.
        res.put(DescriptiveStatistic.MIN, minVal);
        res.put(DescriptiveStatistic.MAX, maxVal);
        res.put(DescriptiveStatistic.RANGE, maxVal - minVal);
        res.put(DescriptiveStatistic.SUM, sum);
        res.put(DescriptiveStatistic.COUNT, (double) count);
        res.put(DescriptiveStatistic.COUNT_MISSING, (double) countMis);
        res.put(DescriptiveStatistic.COUNT_NOT_MISSING, (double) countNotMis);
        res.put(DescriptiveStatistic.STD_DEVIATION_ARITHM_SAMPLE, roundToDigits(stdDevAritmSamp, digitsp1));
        res.put(DescriptiveStatistic.STD_DEVIATION_ARITHM_POPULATION, roundToDigits(stdDevAritmPop, digitsp1));
        res.put(DescriptiveStatistic.STD_DEVIATION_GEOM_SAMPLE, roundToDigits(stdDevGeomSamp, digitsp1));
        res.put(DescriptiveStatistic.STD_DEVIATION_GEOM_POPULATION, roundToDigits(stdDevGeomPop, digitsp1));
        res.put(DescriptiveStatistic.MEAN_ARITHMETIC, roundToDigits(meanAr, digitsp1));
        res.put(DescriptiveStatistic.MEAN_GEOMETRIC, roundToDigits(meanGe, digitsp1));
        res.put(DescriptiveStatistic.MEAN_HARMONIC, roundToDigits(meanHa, digitsp1));
        res.put(DescriptiveStatistic.VARIANCE_SAMPLE, roundToDigits(varSamp, digitsp1));
        res.put(DescriptiveStatistic.VARIANCE_POPULATION, roundToDigits(varPop, digitsp1));

        // Percentiles from the sorted non-missing values.
        Arrays.sort(nonMissVals);
        res.put(DescriptiveStatistic.PERCENTIL_5, roundToDigits(percentile(nonMissVals, 5.0d), digitsp1));
        res.put(DescriptiveStatistic.Q1, roundToDigits(percentile(nonMissVals, 25.0d), digitsp1));
        res.put(DescriptiveStatistic.MEDIAN, roundToDigits(percentile(nonMissVals, 50.0d), digitsp1));
        res.put(DescriptiveStatistic.Q3, roundToDigits(percentile(nonMissVals, 75.0d), digitsp1));
        res.put(DescriptiveStatistic.PERCENTIL_95, roundToDigits(percentile(nonMissVals, 95.0d), digitsp1));
        return res;
    }

    /**
     * Returns the number of decimal places of {@code aValue} after rounding
     * with {@link DataValueSupport#MC_RND} and stripping trailing zeros.
     * Non-finite and integral values give 0.
     *
     * @return the non-negative number of decimal places
     */
    public static int decimalPlaces(double aValue) {
        if (!Double.isFinite(aValue)) {
            return 0;
        }

        BigDecimal bd = BigDecimal.valueOf(aValue).round(DataValueSupport.MC_RND);
        BigDecimal stripped = bd.stripTrailingZeros();
        int scale = stripped.scale();
        // BigDecimal.valueOf goes through Double.toString, so 0.1 counts as 1 place rather than
        // its binary expansion. Integral values strip to a negative scale (100.0 becomes 1E+2,
        // scale -2), which the max turns into 0.
        return Math.max(scale, 0);
    }

    /**
     * Rounds {@code aValue} to {@code aDigits} decimal places (half-even via
     * {@link Math#rint}); for 12 or more digits the value is returned
     * unchanged.
     */
    private double roundToDigits(double aValue, int aDigits) {
        // Also keeps the POW10 index within 0..18. digits + 1 is never below 1, and large counts
        // from a format or from maxUsedDigits land here.
        if (aDigits >= 12) {
            return aValue;
        }
        double factor = POW10[aDigits];
        // Half-even: 0.125 at 2 digits gives 12.5, which rint turns into 12, so the result is
        // 0.12.
        double res = Math.rint(aValue * factor) / factor;
        // Removes floating-point residue left by the division.
        return DataValueSupport.getAsDoubleCleaned(res);
    }

    // Number of decimal digits given after the '.' of a display format:
    // 12 for a blank format, 0 for a bare '.' on a zero-decimals format,
    // 16 when the digits cannot be determined.
    protected int getDigitsFromFormat(@Nullable String aFormat) {
        if (CDT.isBlankOrNull(aFormat)) {
            return 12;
        }
        String format = Objects.requireNonNull(aFormat);
        int idx = format.indexOf('.');
        if (idx >= 0) {
            String digitsStr = format.substring(idx + 1);
            // No digits after the dot: formats from ZERO_DEFAULT_DECIMALS
            // display 0 decimals.
            if (digitsStr.isEmpty() && hasZeroDefaultDecimals(format.substring(0, idx))) {
                return 0;
            }
            if (!digitsStr.matches("^\\d+$")) {
                return 16;
            }
            // The regex admits only ASCII digits, so parseInt fails only when the number exceeds
            // the int range; that also gives 16.
            try {
                return Integer.parseInt(digitsStr);
            } catch (NumberFormatException e) {
                return 16;
            }
        }
        return 16;  // no dot: digits unknown
    }

    /**
     * Returns {@code true} if the format name, with its trailing width digits
     * stripped, is one of {@link #ZERO_DEFAULT_DECIMALS}; an empty argument
     * gives {@code false}.
     */
    private static boolean hasZeroDefaultDecimals(String aNameAndWidth) {
        if (aNameAndWidth.isEmpty()) {
            return false;
        }
        int end = aNameAndWidth.length();
        // Strips the trailing width, e.g. "COMMA10" becomes "COMMA" and "8" becomes "".
        while (end > 0 && Character.isDigit(aNameAndWidth.charAt(end - 1))) {
            end--;
        }
        // Locale.ROOT keeps the case-insensitive match independent of the default locale.
        String name = aNameAndWidth.substring(0, end).toUpperCase(Locale.ROOT);
        return ZERO_DEFAULT_DECIMALS.contains(name);
    }

    /**
     * Computes descriptive statistics for the given columns of
     * {@code aTable}, one row per column, tagged with {@code aByGroup}.
     *
     * @param aTable the table to analyze
     * @param aByGroup the group the rows belong to
     * @param aColumns names of the columns to compute statistics for
     *
     * @throws IllegalArgumentException if column is not of type DOUBLE or LONG
     */
    protected DescStatTable descStatTable(IDataTable aTable, ByGroup aByGroup, String... aColumns)
            throws IllegalArgumentException {
        List<DescStatRow> rows = new ArrayList<>();
        DataTableMeta m = aTable.getMetaData();
        for (String column : aColumns) {
            DataTableColumnMeta cm = m.getColumn(column);
            DataValueType t = cm.getType();
            if (!CDT.isIn(t, DataValueType.DOUBLE, DataValueType.LONG)) {
                throw new IllegalArgumentException("Column " + cm.getName() + " is not numeric!");
            }
            // Passing the column meta lets its display format cap the rounding precision.
            Map<DescriptiveStatistic, Double> map = descriptiveStatistics(aTable.getColumn(cm.getIndex()), cm);
            rows.add(new DescStatRow(cm.getName(), map));
        }
        return new DescStatTable(m, aByGroup, rows);
    }

    /**
     * Builds a descriptive-statistics table for {@code aTable}, optionally
     * grouped by {@code aByColumnNames}.
     *
     * <p>Without by-columns a single stats table is returned. With by-columns
     * one stats table per group is built and the union is ordered by the
     * by-columns and {@code Column}.
     *
     * @param aTable source table
     * @param aByColumnNames optional group columns
     * @param aColumnsNames columns to analyze (must be DOUBLE or LONG)
     * @return stats table (a sorted view if grouped)
     *
     * @throws IllegalArgumentException if a column type is not numeric
     */
    public IDataTable descStatTable(IDataTable aTable, String @Nullable [] aByColumnNames, String... aColumnsNames)
            throws IllegalArgumentException {
        // Reject non-numeric columns before any grouping work.
        DataTableColumnMeta[] dataCols =
                aTable.getMetaData().getColumns(aColumnsNames).toArray(DataTableColumnMeta[]::new);
        for (DataTableColumnMeta col : dataCols) {
            DataValueType t = col.getType();
            if (!CDT.isIn(t, DataValueType.DOUBLE, DataValueType.LONG)) {
                throw new IllegalArgumentException("Column %s is not numeric!".formatted(col.getName()));
            }
        }

        if (CDT.isEmptyOrNull(aByColumnNames)) {
            return descStatTable(aTable, ByGroup.EMPTY, aColumnsNames);
        }
        // Cannot throw here, since null and empty were handled above; it only narrows the nullable
        // type.
        String[] byColumnNames = Objects.requireNonNull(aByColumnNames);

        DataTableColumnMeta[] byColumns =
                aTable.getMetaData().getColumns(byColumnNames).toArray(DataTableColumnMeta[]::new);
        int[] byColsIds = Arrays.stream(byColumns).mapToInt(DataTableColumnMeta::getIndex).toArray();
        IDataTableIndex byIndex = DataTableIndexFactory.createInstance().createIndex(aTable, false, byColumnNames);
        ViewDataTableSupport vs = new ViewDataTableSupport();
        List<IDataTable> tbls = new ArrayList<>((int) byIndex.getBlockCount());
        for (long b = 0L; b < byIndex.getBlockCount(); b++) {
            IDataTable groupTable = vs.createViewTable(aTable, byIndex.getBlock(b), null, null);
            // The group's values are taken from its first row.
            ByGroup byGrp = getAsByGroup(groupTable, groupTable.getRow(0L), byColsIds);
            tbls.add(descStatTable(groupTable, byGrp, aColumnsNames));
        }
        UnionDataTable udt = new UnionDataTable(tbls);
        DataTableOrder.DataTableOrderBuilder ob = DataTableOrder.builder();
        for (DataTableColumnMeta byColumn : byColumns) {
            ob.addOrder(byColumn.getName(), OrderDirection.ASCENDING);
        }
        ob.addOrder("Column", OrderDirection.ASCENDING);
        // With several analysed columns all by-columns form the group prefix,
        // with a single one the last by-column is left out of it.
        int byGroupCount = (aColumnsNames.length > 1) ? byColumns.length : byColumns.length - 1;
        // For example, by-columns A and B with one analysed column give a group count of 1, with
        // two analysed columns 2.
        DataTableOrder o = ob.byGroupCount(byGroupCount).build();
        return new ViewDataTableSupport().createViewTable(udt, null, o);
    }
}
