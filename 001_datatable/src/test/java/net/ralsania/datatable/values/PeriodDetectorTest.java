/*
 * Checks splitting a double into integer part, sign, digits before the repeating period, and the
 * period itself.
 */
package net.ralsania.datatable.values;

import static org.junit.jupiter.api.Assertions.*;

import net.ralsania.datatable.values.PeriodDetector.PeriodInfo;

import org.junit.jupiter.api.Test;

class PeriodDetectorTest {

	static PeriodInfo info(int aInt, boolean aNegative, int[] aPre, int... aPeriod) {
		return new PeriodInfo(aInt, aNegative, aPre, aPeriod);
	}

	@Test
	void splitsPreDigitsAndPeriod() {
		// 1/3 is 0.(3) with no pre-digits; 1/6 is 0.1(6) with pre-digit 1 and period 6.
		assertEquals(info(0, false, new int[0], 3), PeriodDetector.analyze(1.0 / 3));
		assertEquals(info(0, false, new int[] { 1 }, 6), PeriodDetector.analyze(1.0 / 6));
	}

	@Test
	void terminatingValues() {
		assertEquals(info(2, true, new int[] { 5 }), PeriodDetector.analyze(-2.5));
		// The binary sum 0.30000000000000004 is still read as the terminating 0.3.
		assertEquals(info(0, false, new int[] { 3 }), PeriodDetector.analyze(0.1 + 0.2));
		PeriodInfo whole = PeriodDetector.analyze(3.0);
		assertFalse(whole.hasPeriod());
		// 3.0 has neither pre-digits nor a period.
		assertEquals(0, whole.preDigits().length);
	}
}
