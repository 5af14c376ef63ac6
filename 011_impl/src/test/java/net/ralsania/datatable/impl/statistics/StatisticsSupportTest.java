/*
 * Checks StatisticsSupport's frequency tables and descriptive statistics, mostly on ADSL: five
 * rows, one with a missing AGE. Frequency tests cover value order, percent of all rows, percent
 * within a group, and the sort order of the result. Descriptive tests cover the column layout,
 * worked values, rounding by the data's decimals or its display format, degenerate inputs, and
 * grouping by one by-column.
 */
package net.ralsania.datatable.impl.statistics;

import static net.ralsania.datatable.impl.Tables.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class StatisticsSupportTest {

	static final StatisticsSupport SS = new StatisticsSupport();
	/**
	 * A typed null, meaning no by-columns.
	 */
	static final String[] NONE = null;
	/**
	 * ARM A holds AGE 30, 50 and missing, with N 1, 3, 4. ARM B holds AGE 40 and 20, with N 2 and
	 * 5.
	 */
	static final ColumnCachedDataTable ADSL = table("ADSL", "ARM,SEX,AGE:D,N:L", "A", "F", 30.0, 1L, "B", "M", 40.0, 2L, "A", "M", 50.0, 3L,
		"A", "F", MissingValue.MIS, 4L, "B", "F", 20.0, 5L);

	static DataTableColumnMeta col(String aName) {
		return ADSL.getMetaData().getColumn(aName);
	}

	/**
	 * Looks up the statistic's column by name, so the test does not depend on column positions.
	 */
	static Object stat(IDataTable aTable, int aRow, String aStat) {
		return aTable.getValue(aRow, aTable.getColumnIndex(aStat));
	}

	@Test
	void frequencyCountsValuesInOrderWithPercentOfAllRows() {
		FrequencyTable f = SS.frequencyTable(ADSL, "SEX");
		assertEquals("Freq(ADSL[SEX])", f.getMetaData().getName());
		// F appears 3 times out of 5 rows, which is 60 percent; M appears 2 times, which is 40.
		assertEquals(List.of(row("F", 3L, 60.0), row("M", 2L, 40.0)), rows(f, "SEX", "Count", "Percent"));
		// a missing value forms its own block, sorted first
		assertEquals(List.of(row(MissingValue.MIS, 1L), row(20.0, 1L), row(30.0, 1L), row(40.0, 1L), row(50.0, 1L)), rows(SS.frequencyTable(ADSL, "AGE"), "AGE", "Count"));
		// An empty column gives no rows instead of a row with a zero count.
		assertEquals(0, SS.frequencyTable(table("E", "V:D"), "V").getRowCount());
	}

	@Test
	void frequencyByGroupGivesPercentOfGroupOrderedByGroup() {
		IDataTable f = SS.frequencyTableBy(ADSL, new DataTableColumnMeta[] { col("ARM") }, col("SEX"));
		// Percent is within the ARM group: A has 2 F out of 3, which is 66.67, and B has 1 of 2
		// for each sex, which is 50.
		assertEquals(List.of(row("A", "F", 2L, 2.0 / 3 * 100), row("A", "M", 1L, 1.0 / 3 * 100), row("B", "F", 1L, 50.0), row("B", "M", 1L, 50.0)),
			rows(f, "ARM", "SEX", "Count", "Percent"));
		// The result is sorted by the by-group first, then by the counted column.
		assertEquals("(ARM ASC), SEX ASC", f.getMetaData().getOrder().toString());
		// without by-columns the plain frequency table
		assertInstanceOf(FrequencyTable.class, SS.frequencyTableBy(ADSL, new DataTableColumnMeta[0], col("SEX")));
	}

	@Test
	void descriptiveStatisticsOfAColumn() {
		IDataTable d = SS.descStatTable(ADSL, NONE, "AGE");
		assertEquals(List.of("Column", "COUNT", "COUNT_MISSING", "COUNT_NOT_MISSING", "MIN", "MAX"), names(d).subList(0, 6));
		// The table has 22 columns; only the first twenty are checked below. From the four present
		// ages 20 to 50: sum 140, mean 35, squared deviations 500, sample variance 500/3 = 166.7,
		// population variance 125.
		assertEquals(22, d.getColumnCount());
		// integral values: derived results keep one decimal
		assertEquals(row("AGE", 5.0, 1.0, 4.0, 20.0, 50.0, 30.0, 140.0, 35.0, 33.1, 31.2, 21.5, 27.5, 35.0, 42.5, 48.5, 12.9, 11.2, 166.7, 125.0),
			rows(d, "Column", "COUNT", "COUNT_MISSING", "COUNT_NOT_MISSING", "MIN", "MAX", "RANGE", "SUM", "MEAN_ARITHMETIC", "MEAN_GEOMETRIC",
				"MEAN_HARMONIC", "PERCENTIL_5", "Q1", "MEDIAN", "Q3", "PERCENTIL_95", "STD_DEVIATION_ARITHM_SAMPLE",
				"STD_DEVIATION_ARITHM_POPULATION", "VARIANCE_SAMPLE", "VARIANCE_POPULATION").get(0));
		// SEX holds text, so it cannot be described.
		assertThrows(IllegalArgumentException.class, () -> SS.descStatTable(ADSL, NONE, "SEX"));
	}

	@Test
	void roundingFollowsTheDigitsOfValuesAndDisplayFormat() {
		// Every value has two decimals.
		ColumnCachedDataTable t = table("LB", "V:D", 1.25, 2.5, 3.75);
		// two decimals used: three kept (harmonic mean 2.04545...)
		assertEquals(2.045, stat(SS.descStatTable(t, NONE, "V"), 0, "MEAN_HARMONIC"));
		// A display format sets the digits: 8.1 gives two decimals (2.05) and COMMA10. gives one
		// (2.0). BEST12. leaves the digits to the data, so the result is 2.045.
		for (String[] fmtRes : new String[][] { { "8.1", "2.05" }, { "COMMA10.", "2.0" }, { "BEST12.", "2.045" } }) {
			IDataTable f = t.withMetadata(t.getMetaData().toBuilder().updateColumn(0, t.getMetaData().getColumn(0).withDisplayFormat(fmtRes[0])).build());
			// The format string is the failure message, to show which case failed.
			assertEquals(Double.valueOf(fmtRes[1]), stat(SS.descStatTable(f, NONE, "V"), 0, "MEAN_HARMONIC"), fmtRes[0]);
		}
		// one value: no sample deviation; non-positive values: no geometric, zero: no harmonic mean
		IDataTable one = SS.descStatTable(table("X", "V:D", 5.0), NONE, "V");
		// A single value has zero spread about itself, but the sample deviation would divide by
		// n-1 = 0, so it is missing.
		assertEquals(0.0, stat(one, 0, "STD_DEVIATION_ARITHM_POPULATION"));
		assertInstanceOf(DataValueMissing.class, one.getDataValue(0, one.getColumnIndex("STD_DEVIATION_ARITHM_SAMPLE")));
		IDataTable z = SS.descStatTable(table("X", "V:D", 0.0, 2.0, -2.0), NONE, "V");
		// Zero and -2 rule out the geometric mean, and zero rules out the harmonic mean. The mean
		// and median of 0, 2 and -2 are both 0.
		assertEquals(row(Double.NaN, Double.NaN, 0.0, 0.0), rows(z, "MEAN_GEOMETRIC", "MEAN_HARMONIC", "MEAN_ARITHMETIC", "MEDIAN").get(0));
	}

	@Test
	void descriptiveStatisticsByGroup() {
		IDataTable d = SS.descStatTable(ADSL, new String[] { "ARM" }, "AGE", "N");
		// COUNT includes missing values, but the mean does not. For A: (30+50)/2 = 40, and N gives
		// (1+3+4)/3 = 2.7. For B: 30 and 3.5.
		assertEquals(List.of(row("A", "AGE", 3.0, 40.0), row("A", "N", 3.0, 2.7), row("B", "AGE", 2.0, 30.0), row("B", "N", 2.0, 3.5)),
			rows(d, "ARM", "Column", "COUNT", "MEAN_ARITHMETIC"));
		assertEquals("(ARM ASC), Column ASC", d.getMetaData().getOrder().toString());
		// a single analysed column leaves the last by-column out of the group; an all-missing group has counts only
		IDataTable s = SS.descStatTable(table("LB", "G,V:D", "a", 1.0, "b", MissingValue.MIS, "b", MissingValue.MIS_A), new String[] { "G" }, "V");
		assertEquals(0, s.getMetaData().getOrder().getByGroupCount());
		assertEquals(row("b", 2.0, 2.0, 0.0), rows(s, "G", "COUNT", "COUNT_MISSING", "COUNT_NOT_MISSING").get(1));
		// With no present values, the derived statistics are missing.
		assertTrue(s.getDataValue(1, s.getColumnIndex("MEAN_ARITHMETIC")).isMissingOrInvalid());
	}
}
