/*
 * Checks conversion to data values: longs are produced only when no precision is lost, other
 * target types parse strings strictly, failures give an MIS_ERROR missing value and null gives
 * MIS_UNKNOWN; valuesEqual compares type as well as payload.
 */
package net.ralsania.datatable.values;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class DataValueHelperTest {

	final DataValueHelper helper = new DataValueHelper();
	final IDataValue invalid = new DataValueMissing(MissingValue.MIS_ERROR);

	@Test
	void longConvertsOnlyWithoutLoss() {
		assertEquals(new DataValueLong(7), helper.getAsLong((short) 7));
		assertEquals(new DataValueLong(2), helper.getAsLong(2.0));
		// Whole-valued doubles and a BigDecimal with a zero fraction convert, unlike 2.5.
		assertEquals(new DataValueLong(2), helper.getAsLong(new BigDecimal("2.00")));
		assertEquals(new DataValueLong(12), helper.getAsLong("12"));
		assertEquals(invalid, helper.getAsLong(2.5));
		// 2^63 is one past Long.MAX_VALUE and fails, while -2^63 is exactly Long.MIN_VALUE and
		// converts.
		assertEquals(invalid, helper.getAsLong(0x1p63));
		assertEquals(new DataValueLong(Long.MIN_VALUE), helper.getAsLong(-0x1p63));
		assertEquals(invalid, helper.getAsLong(BigInteger.TWO.pow(63)));
		// The string "12.0" is not parsed as a long, though the double 2.0 is.
		assertEquals(invalid, helper.getAsLong("12.0"));
		assertEquals(new DataValueMissing(MissingValue.MIS_UNKNOWN), helper.getAsLong(null));
	}

	@Test
	void otherTypes() {
		assertEquals(new DataValueDouble(1.5), helper.getAs("1.5", DataValueType.DOUBLE));
		assertEquals(invalid, helper.getAs("x", DataValueType.DOUBLE));
		assertEquals(new DataValueBoolean(true), helper.getAs("TRUE", DataValueType.BOOLEAN));
		// "TRUE" parses ignoring case, but a leading blank fails.
		assertEquals(invalid, helper.getAs(" true", DataValueType.BOOLEAN));
		assertEquals(new DataValueString("3"), helper.getAs(3L, DataValueType.STRING));
		assertEquals(new DataValueVariable("c"), helper.getAs("c", DataValueType.VARIABLE));
		assertEquals(invalid, helper.getAs("x", DataValueType.MISSING));
		assertEquals(invalid, helper.getAs("x", DataValueType.COMPLEX));
	}

	@Test
	void valuesEqualTreatsNullPayloadAsEmpty() {
		assertTrue(DataValueHelper.valuesEqual(null, null));
		assertFalse(DataValueHelper.valuesEqual(new DataValueString("a"), null));
		// Long 1 and double 1 are unequal, so the value type counts.
		assertFalse(DataValueHelper.valuesEqual(new DataValueLong(1), new DataValueDouble(1)));
	}
}
