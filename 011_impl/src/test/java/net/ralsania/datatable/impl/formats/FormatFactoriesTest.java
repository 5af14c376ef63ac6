/*
 * Checks the SAS and R format factories by formatting values and comparing the text. Most cases go
 * through check as triples of value, format and expected text; the first test applies formats as
 * column display formats of a table instead.
 */
package net.ralsania.datatable.impl.formats;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.Tables;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class FormatFactoriesTest {

	static final SASFormatFactory SAS = SASFormatFactory.getDefault();

	/** Each case: value, format, expected text. */
	static void check(Object... aCases) {
		// Steps through whole triples; the failure message names the format and the value.
		for (int i = 0; i < aCases.length; i += 3) {
			assertEquals(aCases[i + 2], SAS.format(aCases[i], (String) aCases[i + 1]), aCases[i + 1] + " of " + aCases[i]);
		}
	}

	/**
	 * SAS dates count days from 1 January 1960, so day(1960, 1, 2) is 1 and earlier dates are
	 * negative.
	 */
	static double day(int aYear, int aMonth, int aDay) {
		return LocalDate.of(aYear, aMonth, aDay).toEpochDay() - LocalDate.of(1960, 1, 1).toEpochDay();
	}

	@Test
	void sasDatesTimesAndNumbersInATable() {
		// 45296 seconds is 12:34:56; DT puts that time on day 23000, and TM adds half a second.
		ColumnCachedDataTable t = Tables.table("T", "D:D,DT:D,TM:D,N:D", 23000.0, 23000 * 86400.0 + 45296, 45296.5, 1234.5678);
		String[] formats = { "DATE9.", "DATETIME20.", "TIME8.", "COMMA10.2" };
		DataTableMeta.DataTableMetaBuilder b = t.getMetaData().toBuilder();
		for (int c = 0; c < formats.length; c++) {
			b.updateColumn(c, t.getMetaData().getColumn(c).withDisplayFormat(formats[c]));
		}
		// The builder copies the metadata and sets one display format per column; the cast relies
		// on withMetadata returning a ColumnCachedDataTable.
		ColumnCachedDataTable f = (ColumnCachedDataTable) t.withMetadata(b.build());
		// TIME8. rounds 12:34:56.5 up to 12:34:57.
		String[] expected = { "21DEC2022", "21DEC2022:12:34:56", "12:34:57", "1,234.57" };
		for (int c = 0; c < formats.length; c++) {
			assertEquals(expected[c], f.getFormattedDataValue(0, c).getValueAsString());
		}
	}

	@Test
	void dateFamiliesAndWidths() {
		double d = day(1999, 12, 31);
		// The width picks the layout: MMDDYY5. drops the year, 6 drops the separators, 8 keeps a
		// two-digit year and 10 a four-digit year.
		check(d, "MMDDYY5.", "12/31", d, "MMDDYY6.", "123199", d, "MMDDYY8.", "12/31/99", d, "MMDDYY10.", "12/31/1999", d, "DDMMYYP10.", "31.12.1999",
			d, "YYMMDD.", "99-12-31", d, "YYMMDDN8.", "19991231", d, "DATE.", "31DEC99", d, "date3.", "31DEC", d, "DATE20.", "31-DEC-1999", d, "E8601DA.", "1999-12-31",
			d, "WEEKDATE.", "Friday, December 31, 1999", d, "WEEKDATX.", "Friday, 31 December 1999", d, "WORDDATE12.", "Dec 31, 1999",
			d, "MONYY.", "DEC99", d, "YYQ.", "1999Q4", d, "YYQR.", "1999QIV", d, "JULIAN.", "99365", d, "MONTH1.", "C", d, "DOWNAME3.", "Fri");
		// day 0 is a Friday; values are floored to their day
		check(0.0, "WEEKDAY.", "6", -0.5, "DATE9.", "31DEC1959", -1.0, "DTDATE9.", "31DEC1959");
		// week numbers: U counts from the first Sunday, V is ISO 8601
		check(day(2025, 1, 4), "WEEKU2.", "00", day(2025, 1, 5), "WEEKU2.", "01", day(2021, 1, 1), "WEEKV11.", "2020-W53-05", day(2024, 12, 30), "WEEKV11.",
			"2025-W01-01", day(2021, 1, 1), "YYWEEKV8.", "2020-W53");
		// SAS's calendar has no February 29 in 4000; out of range gives asterisks
		check(day(4000, 2, 28) + 1, "DATE9.", "01MAR4000", 1e9, "DATE9.", "*********", 1e9, "XYYMMDD12.", "**********");
		// Null prints a dot, a special missing prints its letter, and an unknown format falls back
		// to plain text.
		check(null, "DATE9.", ".", MissingValue.MIS_A, "DATE9.", ".A", 1.0, "NOSUCH.", "1.0");
		assertNull(SAS.createFormatter("NOSUCH."));
		assertTrue(SAS.isKnownNumericFormat("date9."));
		assertFalse(SAS.isKnownNumericFormat("$DATE9."));
	}

	@Test
	void datetimeAndTimeFamilies() {
		double dt = day(2022, 12, 21) * 86400 + 45296;
		// Narrower DATETIME widths cut the time from the right: 10 keeps hours, 13 keeps minutes,
		// and 7 keeps only the date.
		check(dt, "DATETIME.", "21DEC22:12:34:56", dt, "DATETIME10.", "21DEC22:12", dt, "DATETIME13.", "21DEC22:12:34", dt, "DATETIME7.", "21DEC22",
			dt + 0.25, "DATETIME23.2", "21DEC2022:12:34:56.25", dt, "DATEAMPM.", "21DEC22:12:34:56 PM", dt, "E8601DT.", "2022-12-21T12:34:56",
			dt, "E8601DZ.", "2022-12-21T12:34:56+00:00", dt, "E8601DZ24.", "2022-12-21T12:34:56Z", dt, "B8601DT.", "20221221T123456",
			dt, "MDYAMPM.", "12/21/2022 12:34 PM", dt, "UNXEPOCH.", "1671626096", dt, "DTYYQC.", "22:4");
		// rounding carries into the next day; the AM/PM suffix follows the rounded time
		check(86399.6, "DATETIME20.", "02JAN1960:00:00:00", 13 * 3600 + 5 * 60 + 7.5, "DATEAMPM22.1", "01JAN60:01:05:07.5 PM",
			315619202.5, "UNXEPOCH.", "3", 315619197.5, "UNXEPOCH.", "-3");
		double tm = 45296.789;
		// tm is 12:34:56.789: TIME5. drops the seconds without rounding the minutes, and HHMM8.2
		// shows 34.946 minutes as 34.95. 90000 seconds print as 25 hours with TIME. but as
		// asterisks with E8601TM.
		check(tm, "TIME.", "12:34:57", tm, "TIME12.3", "12:34:56.789", tm, "TIME5.", "12:34", 90000.0, "TIME.", "25:00:00", -3600.0, "TIME.", "-1:00:00",
			tm, "TOD5.", "12:34", 86399.99999, "TOD11.2", "23:59:59.99", 5430.0, "HHMM.", "1:31", tm, "HHMM8.2", "12:34.95", tm, "HOUR4.1", "12.6",
			-7200.0, "HOUR.", "-2", -3.6e9, "HOUR5.", "-10E5",
			tm, "TIMEAMPM.", "12:34:57 PM", tm, "TIMEAMPM5.", "12 PM", -3600.0, "TIMEAMPM.", "11:00:00 PM", tm, "E8601TZ.", "12:34:57+00:00",
			86399.9996, "E8601TM12.3", "00:00:00.000", 90000.0, "E8601TM.", "********");
	}

	@Test
	void numericFormats() {
		// BEST switches to E notation when the width is too narrow (99999.6 in width 5 gives 1E5)
		// and prints an asterisk when even that cannot fit.
		check(1234.5678, "BEST8.", "1234.568", 99999.6, "BEST5.", "1E5", 0.0006, "BEST5.", "6E-4", 0.0000012, "BEST8.", "1.2E-6", 3.7e10, "BEST4.", "37E9",
			-0.3, "BEST1.", "0", -0.7, "BEST1.", "*", 0.96, "BEST2.", "1", 0.5, "BEST3.", "0.5", 1e16, "BEST12.", "1E16", -0.0, "BEST.", "0");
		// 2.675 prints as 2.68 in F4.2, although the nearest double lies just below 2.675.
		check(1234.567, "F6.2", "1234.6", 1234.5678, "8.2", "1234.57", 0.94, "F3.2", ".94", 2.675, "F4.2", "2.68", 12345.0, "4.", "12E3",
			-1.5, "Z6.1", "-001.5", 1234.0, "E7.", "1.2E+03", -1234.0, "E7.", "-1.E+03", 0.0, "E7.", "0.0E+00", 1e-300, "E7.", "1.E-300");
		// HEX and BINARY print the integer part in two's complement (255.9 gives 00FF, -1 gives
		// FFFF), while HEX16. prints the bits of the double itself.
		check(1234.5, "COMMA10.2", "1,234.50", 1234.5, "COMMAX10.2", "1.234,50", -1234.0, "DOLLAR7.", "-$1,234", 12345.0, "COMMA4.", "****",
			0.1234, "PERCENT8.1", "12.3%", -0.125, "PERCENT8.1", "(12.5%)", -1234.5, "NEGPAREN10.", "(1,235)", 0.00001, "PVALUE.", "<.0001",
			0.5, "PVALUE6.0", "0.5000", 255.9, "HEX4.", "00FF", -1.0, "HEX4.", "FFFF", 1.0, "HEX16.", "3FF0000000000000", -2.0, "BINARY4.", "1110");
		// $UPCASE5. upper-cases straße to STRASSE before cutting it to five characters;
		// non-numeric text or NaN under a numeric format prints a dot.
		check("hello", "$3.", "hel", "straße", "$UPCASE5.", "STRAS", "é", "$HEX2.", "E9", null, "$CHAR.", "", null, "BEST.", ".", Double.NaN, "F8.2", ".",
			MissingValue.MIS_Z, "BEST.", ".Z", "x", "BEST.", ".");
	}

	@Test
	void rFormats() {
		RFormatFactory r = RFormatFactory.getInstance();
		IDataValue t = new DataValueDouble(1700000000);
		assertEquals("2022-01-08", r.getFormat("Rdate.").getFormatted(new DataValueDouble(19000)));
		assertEquals("NA", r.getFormat("rdate.").getFormatted(new DataValueDouble(Double.NaN)));
		// a time before the epoch falls on the day before
		assertEquals("1969-12-31", r.getFormat("Rdate.").getFormatted(new DataValueDouble(-0.5)));
		// Rtimestamp. floors fractional seconds, so -1.5 lands on 23:59:58 of the day before.
		assertEquals("1969-12-31T23:59:58Z", r.getFormat("Rtimestamp.").getFormatted(new DataValueDouble(-1.5)));
		assertEquals("2023-11-14T22:13:20Z", r.getFormat("Rtimestamp.").getFormatted(t));
		// A bracketed zone shifts the output, with or without a dot before it; an unknown zone
		// stays UTC, and an unclosed bracket or a missing dot gives no format.
		assertEquals("2023-11-14T23:13:20+01:00", r.getFormat("Rtimestamp[Europe/Berlin]").getFormatted(t));
		assertEquals("2023-11-14T13:13:20-09:00", r.getFormat("RTIMESTAMP.[America/Anchorage]").getFormatted(t));
		assertEquals("1970-01-01T00:00:00Z", r.getFormat("Rtimestamp[No/Where]").getFormatted(new DataValueDouble(0)));
		assertNull(r.getFormat("Rtimestamp[Europe/Berlin"));
		assertNull(r.getFormat("Rdate"));
		assertEquals(ZoneId.of("Europe/Berlin"), RFormatFactory.zoneOf(" Rtimestamp.[Europe/Berlin] "));
		// localSeconds adds the zone offset at that instant: one hour for Berlin at 3600.5.
		assertEquals(7200.5, RFormatFactory.localSeconds(3600.5, ZoneId.of("Europe/Berlin")));
		// the root catalog tries SAS first, then R
		assertEquals("2022-01-08", RootFormatCatalog.getInstance().getFormatFor("Rdate.", net.ralsania.datatable.values.DataValueType.DOUBLE)
			.getFormatted(new DataValueDouble(19000)));
	}
}
