package net.ralsania.datatable.impl.formats;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/**
 * The SAS **date**, **datetime** and **time** formats: a registry of format
 * families by name, each with its width range and a renderer.
 *
 * A date value counts days, a datetime value seconds, since
 * {@link SASFormatFactory#SAS_DATE_EPOCH}; a time value counts seconds. Most
 * families render values outside the supported day range as asterisks. SAS's
 * calendar has no leap day in years divisible by 4000, and
 * {@link #civil(long)} follows it.
 */
@SuppressWarnings("nls")
final class SasTemporalFormatters {

	private static final LocalDate SAS_DATE_EPOCH = SASFormatFactory.SAS_DATE_EPOCH;

	/** The supported range of SAS day numbers. */
	static final long MIN_DAY = -138061;
	static final long MAX_DAY = 6589335;

	private static final String[] MONTH_UPPER = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	private static final String[] MONTH_LONG = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

	/**
	 * Index 0 is empty so that weekdays 1..7 index directly; ROMAN_QUARTER does the same for
	 * quarters 1..4.
	 */
	private static final String[] DAY_LONG = { "", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	private static final String[] ROMAN_QUARTER = { "", "I", "II", "III", "IV" };

	/**
	 * The calendar fields of a day.
	 *
	 * @param year year
	 * @param month 1..12
	 * @param day day of month
	 * @param dayOfYear day of year in SAS's calendar
	 * @param weekday 1 (Sunday) .. 7 (Saturday)
	 */
	record Civil(int year, int month, int day, int dayOfYear, int weekday) {

		String mon() {
			return MONTH_UPPER[month - 1];
		}

		String mon3() {
			// A mixed-case abbreviation taken from the long name, unlike the uppercase mon().
			return MONTH_LONG[month - 1].substring(0, 3);
		}

		String monthLong() {
			return MONTH_LONG[month - 1];
		}

		String day3() {
			return DAY_LONG[weekday].substring(0, 3);
		}

		String dayLong() {
			return DAY_LONG[weekday];
		}

		int quarter() {
			return (month - 1) / 3 + 1;
		}

		/** {@code YY}: the last two digits of the year. */
		String yy() {
			return pad2(year % 100);
		}

		/** {@code YYYY}: four digits, or an all-asterisk field past 9999. */
		String yyyy() {
			return year <= 9999 ? pad4(year) : "****";
		}

		/**
		 * The year as four digits up to 9999, the full year beyond when it
		 * fits, else an asterisk field.
		 *
		 * @param aAvail character positions available for the year
		 */
		String yearGrowing(int aAvail) {
			if (year <= 9999) {
				return pad4(year);
			}
			String digits = Integer.toString(year);
			return digits.length() <= aAvail ? digits : "****";
		}

		String dd() {
			return pad2(day);
		}

		String mm() {
			return pad2(month);
		}

	}

	@FunctionalInterface
	interface Renderer {

		/**
		 * @param value the stored DATE/DATETIME/TIME value
		 * @param width the output width
		 * @param decimals the format's decimal count
		 */
		String render(double value, int width, int decimals);
	}

	@FunctionalInterface
	private interface DateRenderer {

		String render(Civil aCivil, int width);
	}

	record Family(String name, String kind, int minWidth, int defaultWidth,
			int maxWidth, Renderer renderer) {
	}

	private static final Map<String, Family> FAMILIES = new HashMap<>();

	static final Set<String> DATE_NAMES;
	static final Set<String> DATETIME_NAMES;
	static final Set<String> TIME_NAMES;

	static {
		// Static initialisers run in textual order, so SCALE, UNXEPOCH_BEST and the other
		// non-constant fields declared below this block are still unassigned while it runs.
		// Registration may only build lambdas; a renderer called from here would find those fields
		// null. FAMILIES is declared above the block, so it exists before the first register call.
		registerDateFamilies();
		registerDatetimeFamilies();
		registerTimeFamilies();
		DATE_NAMES = namesOfKind("date");
		DATETIME_NAMES = namesOfKind("datetime");
		TIME_NAMES = namesOfKind("time");
	}

	private SasTemporalFormatters() {
	}

	private static Set<String> namesOfKind(String aKind) {
		Set<String> names = new TreeSet<>();
		for (Family f : FAMILIES.values()) {
			if (f.kind().equals(aKind)) {
				names.add(f.name());
			}
		}
		return Collections.unmodifiableSet(names);
	}

	/** Every registered name, uppercase, sorted. */
	static Set<String> allNames() {
		Set<String> all = new TreeSet<>(DATE_NAMES);
		all.addAll(DATETIME_NAMES);
		all.addAll(TIME_NAMES);
		return Collections.unmodifiableSet(all);
	}

	/** {@code "date"} / {@code "datetime"} / {@code "time"}, or {@code null}. */
	static @Nullable String kindOf(String aName) {
		if (DATE_NAMES.contains(aName)) {
			return "date";
		}
		if (DATETIME_NAMES.contains(aName)) {
			return "datetime";
		}
		if (TIME_NAMES.contains(aName)) {
			return "time";
		}
		return null;
	}

	/**
	 * The civil calendar fields of a day, or {@code null} outside the
	 * supported day range.
	 */
	static @Nullable Civil civil(long aDay) {
		if (aDay < MIN_DAY || aDay > MAX_DAY) {
			return null;
		}
		// LocalDate counts February 29 in years divisible by 4000 and SAS does not, so from the
		// first such date the epoch-plus-days result lags one day per skipped leap day. Example:
		// the SAS day after 4000-02-28 first maps to 4000-02-29; skippedLeapDays gives 1 and the
		// corrected date is 4000-03-01.
		LocalDate d = SAS_DATE_EPOCH.plusDays(aDay);
		int skipped = skippedLeapDays(d);
		LocalDate corrected = SAS_DATE_EPOCH.plusDays(aDay + skipped);
		int again = skippedLeapDays(corrected);
		if (again != skipped) {
			// a run of skipped days can carry the date across a further leap day
			corrected = SAS_DATE_EPOCH.plusDays(aDay + again);
		}
		// The weekday comes from the raw day count, not the corrected date, so the skipped leap
		// days never shift the seven-day cycle. Day 0 gives 6 (Friday), day -1 gives 5 (Thursday).
		int weekday = Math.floorMod(aDay + 5, 7) + 1;
		int dayOfYear = corrected.getDayOfYear();
		if (corrected.getYear() % 4000 == 0 && corrected.getMonthValue() > 2) {
			// SAS has no February 29 in years divisible by 4000, so the days
			// after February count one less
			dayOfYear--;
		}
		return new Civil(corrected.getYear(), corrected.getMonthValue(), corrected.getDayOfMonth(), dayOfYear, weekday);
	}

	/**
	 * The number of February 29ths in years divisible by 4000 up to
	 * {@code aDate}: leap days of the proleptic Gregorian calendar that SAS's
	 * calendar does not have.
	 */
	private static int skippedLeapDays(LocalDate aDate) {
		int count = 0;
		for (int y = 4000; y <= aDate.getYear(); y += 4000) {
			if (!aDate.isBefore(LocalDate.of(y, 2, 29))) {
				count++;
			}
		}
		return count;
	}

	/** An all-asterisk field of the given width. */
	static String stars(int aWidth) {
		return "*".repeat(aWidth);
	}

	static String pad2(int aValue) {
		return aValue < 10 ? "0" + aValue : Integer.toString(aValue);
	}

	static String pad3(int aValue) {
		String s = Integer.toString(aValue);
		return s.length() >= 3 ? s : "000".substring(s.length()) + s;
	}

	static String pad4(int aValue) {
		String s = Integer.toString(aValue);
		return s.length() >= 4 ? s : "0000".substring(s.length()) + s;
	}

	private static String truncate(String aText, int aWidth) {
		return aText.length() <= aWidth ? aText : aText.substring(0, aWidth);
	}

	// --- registration --------------------------------------------------------

	private static void date(String aName, int aMin, int aDefault, int aMax, DateRenderer aRenderer) {
		register(aName, "date", aMin, aDefault, aMax, dateValue(aRenderer));
	}

	private static void register(String aName, String aKind, int aMin, int aDefault, int aMax, Renderer aRenderer) {
		// Each name is registered once; a duplicate fails class initialisation.
		if (FAMILIES.put(aName, new Family(aName, aKind, aMin, aDefault, aMax, aRenderer)) != null) {
			throw new IllegalStateException("registered twice: " + aName);
		}
	}

	/** A date family renders the whole-day part of a date value. */
	private static Renderer dateValue(DateRenderer aRenderer) {
		return (v, w, d) -> {
			// Flooring puts -0.5 on day -1 and 0.9 on day 0.
			Civil c = civil((long) Math.floor(v));
			return c == null ? stars(w) : aRenderer.render(c, w);
		};
	}

	// --- rounding and clock helpers -------------------------------------------

	private static final int MAX_DECIMALS = 9;

	/** Powers of ten for {@code 0..MAX_DECIMALS} decimals. */
	private static final long[] SCALE = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

	private static final long SECONDS_PER_DAY = 86400;

	private static final int UNXEPOCH_MAX_WIDTH = 32;

	/** The BEST formatters behind {@code UNXEPOCH}, indexed by width. */
	private static final SASFormatFactory.BestFormatter[] UNXEPOCH_BEST = unxepochBest();

	private static SASFormatFactory.BestFormatter[] unxepochBest() {
		SASFormatFactory.BestFormatter[] best = new SASFormatFactory.BestFormatter[UNXEPOCH_MAX_WIDTH + 1];
		for (int w = 1; w <= UNXEPOCH_MAX_WIDTH; w++) {
			best[w] = new SASFormatFactory.BestFormatter("UNXEPOCH", w, 0);
		}
		return best;
	}

	private static int clampDecimals(int aDecimals) {
		return Math.max(0, Math.min(aDecimals, MAX_DECIMALS));
	}

	/**
	 * A value split into its whole part and its fraction, rounded half up to
	 * a number of decimals and expressed in {@code SCALE[decimals]} units.
	 */
	private record Rounded(long whole, long fraction) {
	}

	/** Rounds and splits a value, or {@code null} for NaN and huge values. */
	private static @Nullable Rounded roundSplit(double aValue, int aDecimals) {
		double floor = Math.floor(aValue);
		// The 4.0E18 bound keeps the cast within long range, with room left for the carry below.
		if (Double.isNaN(floor) || Math.abs(floor) >= 4.0E18) {
			return null;
		}
		long scale = SCALE[aDecimals];
		long whole = (long) floor;
		// The split is taken against the floor, so a negative value has a lower whole part and a
		// positive fraction: -1.25 at one decimal gives whole -2, fraction 8.
		long fraction = (long) Math.floor((aValue - floor) * scale + 0.5);
		// A fraction that rounds up to a full unit carries into the whole part: 12.9996 at three
		// decimals gives 1000 units, stored as whole 13 and fraction 0. The fraction therefore
		// always lies in 0..scale-1.
		if (fraction >= scale) {
			whole += 1;
			fraction -= scale;
		}
		return new Rounded(whole, fraction);
	}

	/**
	 * Rounds a value to {@code aDecimals} and expresses it in
	 * {@code aDecimals}-digit units, or {@link Long#MIN_VALUE} when it cannot
	 * be represented.
	 */
	private static long roundUnits(double aValue, int aDecimals) {
		Rounded r = roundSplit(aValue, aDecimals);
		// The bound keeps whole * scale + fraction below 4E18. At three decimals, wholes of 4E15
		// or more give Long.MIN_VALUE.
		if (r == null || Math.abs(r.whole()) >= 4000000000000000000L / SCALE[aDecimals]) {
			return Long.MIN_VALUE;
		}
		return r.whole() * SCALE[aDecimals] + r.fraction();
	}

	/** The fraction digits, zero-padded to {@code aDecimals}, or {@code ""} at 0 decimals. */
	private static String fraction(long aUnits, int aDecimals) {
		if (aDecimals == 0) {
			return "";
		}
		String digits = Long.toString(aUnits);
		// Needs 0 <= aUnits < 10^aDecimals, which Rounded guarantees; a longer digit string would
		// give repeat a negative count and throw. Example: 5 units at three decimals print "005".
		return "0".repeat(aDecimals - digits.length()) + digits;
	}

	/**
	 * {@code hh:mm:ss.fff} from a second of day and a fraction in
	 * {@code aDecimals}-digit units; {@code aPadHour} pads the hour to two
	 * digits.
	 */
	private static String clock(long aSecondOfDay, long aFraction, int aDecimals, boolean aPadHour) {
		// Hours are not wrapped at 24. TIME passes any whole second count, so 90000 prints
		// "25:00:00". Minutes and seconds are always two digits.
		long h = aSecondOfDay / 3600;
		long m = aSecondOfDay % 3600 / 60;
		long s = aSecondOfDay % 60;
		String hour = aPadHour ? pad2((int) h) : Long.toString(h);
		return hour + ":" + pad2((int) m) + ":" + pad2((int) s) + (aDecimals > 0 ? "." + fraction(aFraction, aDecimals) : "");
	}

	/** A {@code hhmmss} basic ISO 8601 time followed by the fraction digits, zoneless. */
	private static String basicClock(long aSecondOfDay, long aFraction, int aDecimals, boolean aPadHour) {
		long h = aSecondOfDay / 3600;
		String hour = aPadHour ? pad2((int) h) : Long.toString(h);
		return hour + pad2((int) (aSecondOfDay % 3600 / 60)) + pad2((int) (aSecondOfDay % 60)) + fraction(aFraction, aDecimals);
	}

	/** The 12-hour clock: 12 for hour zero and twelve. */
	private static int twelveHour(long aHour) {
		// Hours 0 and 12 give 12, and 13 gives 1. The hour is taken modulo 12, so 24 also gives
		// 12.
		int h = (int) (aHour % 12);
		return h == 0 ? 12 : h;
	}

	// --- datetime formats -----------------------------------------------------

	private static void datetime(String aName, int aMin, int aDefault, int aMax, Renderer aRenderer) {
		register(aName, "datetime", aMin, aDefault, aMax, aRenderer);
	}

	/** A date family applied to the day of a datetime value. */
	private static Renderer datetimeDate(DateRenderer aRenderer) {
		return (v, w, d) -> {
			// The value is floored before the day division, so -1 second falls on day -1 and
			// 86399.9 stays on day 0.
			Civil c = civil(Math.floorDiv((long) Math.floor(v), SECONDS_PER_DAY));
			return c == null ? stars(w) : aRenderer.render(c, w);
		};
	}

	/**
	 * Rounds a datetime value to {@code aDecimals} and renders its day, second
	 * of day and fraction; asterisks when the value is out of range.
	 */
	private static String wholeRounded(double v, int w, int aDecimals, DatetimeRenderer aRenderer) {
		// The date is taken after rounding, so a carry can move it: 86399.6 at 0 decimals becomes
		// second 86400, which is 00:00:00 of the next day.
		Rounded r = roundSplit(v, aDecimals);
		if (r == null) {
			return stars(w);
		}
		Civil c = civil(Math.floorDiv(r.whole(), SECONDS_PER_DAY));
		return c == null ? stars(w) : aRenderer.render(c, Math.floorMod(r.whole(), SECONDS_PER_DAY), r.fraction(), aDecimals, w);
	}

	/**
	 * Takes the day from the floored value and rounds only the time of day
	 * within it, so rounding never moves the date.
	 */
	private static String dateFloorTimeRounded(double v, int w, int aDecimals, DatetimeRenderer aRenderer) {
		long day = Math.floorDiv((long) Math.floor(v), SECONDS_PER_DAY);
		Civil c = civil(day);
		if (c == null) {
			return stars(w);
		}
		// The time of day is rounded on its own and not capped, so a value just before midnight
		// can reach second 86400 while keeping the floored date. Renderers reached through this
		// path receive 86400 in that case.
		long units = roundUnits(v - day * 86400.0, aDecimals);
		long scale = SCALE[aDecimals];
		return aRenderer.render(c, units / scale, units % scale, aDecimals, w);
	}

	@FunctionalInterface
	private interface DatetimeRenderer {

		/** {@code aFraction} is already scaled to {@code aDecimals} digits. */
		String render(Civil aCivil, long aSecondOfDay, long aFraction, int aDecimals, int width);
	}

	private static void registerDatetimeFamilies() {
		// Decimals are clamped to 0..9 here because create passes them through unchecked, and
		// SCALE has only ten entries.
		datetime("DATETIME", 7, 16, 40, (v, w, d) -> renderDatetime(v, w, clampDecimals(d), false));
		datetime("DATEAMPM", 7, 19, 40, (v, w, d) -> renderDatetime(v, w, clampDecimals(d), true));

		// --- ISO 8601 zoned/unzoned, basic and extended ---------------------

		datetime("B8601DT", 15, 19, 26, (v, w, d) -> renderBasicIsoDatetime(v, w, clampDecimals(d), null));
		datetime("B8601DZ", 20, 26, 35, (v, w, d) -> renderBasicIsoDatetime(v, w, clampDecimals(d), "+0000"));
		datetime("E8601DT", 16, 19, 26, (v, w, d) -> renderIsoDatetime(v, w, clampDecimals(d)));
		datetime("IS8601DT", 19, 19, 26, (v, w, d) -> renderIsoDatetime(v, w, clampDecimals(d)));
		datetime("E8601DZ", 20, 26, 35, (v, w, d) -> renderIsoDatetimeZone(v, w, clampDecimals(d)));
		datetime("IS8601DZ", 20, 26, 35, (v, w, d) -> renderIsoDatetimeZone(v, w, clampDecimals(d)));

		// --- date formats applied to datetime values ------------------------

		datetime("DTDATE", 5, 7, 9, datetimeDate(SasTemporalFormatters::renderDate));
		datetime("DTMONYY", 5, 5, 7, datetimeDate((c, w) -> c.mon() + (w <= 6 ? c.yy() : c.yyyy())));
		datetime("DTYEAR", 2, 4, 4, datetimeDate((c, w) -> w <= 3 ? c.yy() : c.yyyy()));
		datetime("DTWKDATX", 3, 29, 37, datetimeDate((c, w) -> truncate(renderWeekdate(c, w, true), w <= 14 ? w : w - 1)));
		datetime("DTYYQC", 4, 4, 6, datetimeDate((c, w) -> (w <= 5 ? c.yy() : c.yyyy()) + ":" + c.quarter()));
		datetime("B8601DN", 8, 10, 10, datetimeDate((c, w) -> c.year() > 9999 ? stars(w) : pad4(c.year()) + c.mm() + c.dd()));
		datetime("E8601DN", 10, 10, 10, datetimeDate(SasTemporalFormatters::renderIsoDate));
		datetime("IS8601DN", 10, 10, 10, datetimeDate(SasTemporalFormatters::renderIsoDate));

		// --- date plus time of day -------------------------------------------

		datetime("MDYAMPM", 8, 19, 40, (v, w, d) -> dateFloorTimeRounded(v, w, 0, (c, sod, f, dd, ww) -> renderMdyAmPm(c, sod, ww)));
		datetime("TWMDY", 15, 35, 35, (v, w, d) -> {
			// a day outside the supported range prints missing-value dots
			long day = Math.floorDiv((long) Math.floor(v), SECONDS_PER_DAY);
			if (civil(day) == null) {
				return w <= 20 ? "." : ". .";
			}
			return dateFloorTimeRounded(v, w, 0, (c, sod, f, dd, ww) -> renderTwmdy(c, sod, ww));
		});

		// UNXEPOCH: seconds since 1970-01-01, rounded half away from zero and
		// printed by BEST at the same width
		datetime("UNXEPOCH", 1, 12, UNXEPOCH_MAX_WIDTH, (v, w, d) -> {
			// 315619200 is 3653 days of 86400 seconds.
			double unix = v - 315619200.0;
			// Half away from zero: 2.5 gives 3 and -2.5 gives -3, unlike the half-up rounding of
			// roundSplit.
			double rounded = unix < 0 ? -Math.floor(-unix + 0.5) : Math.floor(unix + 0.5);
			// The width comes from correctWidth, so it lies in 1..32 and always indexes a built
			// formatter; slot 0 stays empty.
			return UNXEPOCH_BEST[w].formatNumber(rounded);
		});
	}

	/** DATETIME/DATEAMPM: the date, a colon and as much of the time as fits. */
	private static String renderDatetime(double v, int w, int d, boolean aAmPm) {
		if (d == 0) {
			return wholeRounded(v, w, 0, (c1, sod1, f, dd, ww) -> datetimeBand(c1, sod1, ww, aAmPm));
		}
		Rounded r = roundSplit(v, d);
		if (r == null) {
			return stars(w);
		}
		long day = Math.floorDiv(r.whole(), SECONDS_PER_DAY);
		Civil c = civil(day);
		if (c == null) {
			return stars(w);
		}
		long sod = Math.floorMod(r.whole(), SECONDS_PER_DAY);
		long frac = r.fraction();
		// The suffix follows the rounded second of day, so a carry past 11:59:59 turns AM into PM.
		String suffix = aAmPm ? sod / 3600 < 12 ? " AM" : " PM" : "";
		// The padded 24-hour hour is replaced by the padded 12-hour one; substring(2) keeps
		// ":mm:ss.fff". Example: 13:05:07.5 becomes "01:05:07.5 PM".
		String time = aAmPm ? pad2(twelveHour(sod / 3600)) + clock(sod, frac, d, true).substring(2) : clock(sod, frac, d, true);
		String full = c.dd() + c.mon() + c.yyyy() + ":" + time + suffix;
		if (full.length() <= w) {
			return full;
		}
		String two = c.dd() + c.mon() + c.yy() + ":" + time + suffix;
		if (two.length() <= w) {
			return two;
		}
		// drop fraction digits from the end, keeping the suffix
		int fractionAt = two.length() - suffix.length() - d;
		for (int k = d - 1; k >= 0; k--) {
			String cut = two.substring(0, fractionAt + k) + suffix;
			if (cut.length() <= w) {
				return cut;
			}
		}
		// no fraction fits: fall back to the whole-second bands of the day
		long rounded = roundUnits(v - day * 86400.0, 0);
		if (!aAmPm || w <= 12) {
			rounded = Math.min(rounded, 86399);
		}
		return datetimeBand(c, rounded, w, aAmPm);
	}

	/** The decimals-0 band of a datetime's time tail. */
	private static String datetimeBand(Civil c, long aSecondOfDay, int w, boolean aAmPm) {
		// Width bands: up to 8 gives ddMONyy and 9 gives ddMONyyyy. From 10 the hour is added,
		// then minutes, seconds and a four-digit year as the width grows.
		if (w <= 8) {
			return c.dd() + c.mon() + c.yy();
		}
		if (w == 9) {
			return c.dd() + c.mon() + c.yyyy();
		}
		long hour = aSecondOfDay / 3600;
		String hhmmss = clock(aSecondOfDay, 0, 0, true);
		if (w <= 12) {
			return c.dd() + c.mon() + c.yy() + ":" + pad2((int) hour);
		}
		if (!aAmPm) {
			return w <= 15
				? c.dd() + c.mon() + c.yy() + ":" + hhmmss.substring(0, 5) // up to width 15 the seconds are dropped
				: w <= 18 ? c.dd() + c.mon() + c.yy() + ":" + hhmmss : c.dd() + c.mon() + c.yyyy() + ":" + hhmmss;
		}
		String suffix = hour < 12 ? " AM" : " PM";
		String time = pad2(twelveHour(hour)) + hhmmss.substring(2);
		if (w <= 15) {
			return c.dd() + c.mon() + c.yy() + ":" + time.substring(0, 2) + suffix;
		}
		if (w <= 18) {
			return c.dd() + c.mon() + c.yy() + ":" + time.substring(0, 5) + suffix;
		}
		if (w <= 21) {
			return c.dd() + c.mon() + c.yy() + ":" + time + suffix;
		}
		return c.dd() + c.mon() + c.yyyy() + ":" + time + suffix;
	}

	/** E8601DT/IS8601DT: {@code YYYY-MM-DDThh:mm:ss.fff}, dropping decimals to fit. */
	private static String renderIsoDatetime(double v, int w, int d) {
		long floor = (long) Math.floor(v);
		// before 10:00 the hour may drop its leading zero
		boolean bareHour = Math.floorMod(floor, SECONDS_PER_DAY) / 3600 < 10;
		if (d == 0) {
			return wholeRounded(v, w, 0, (c1, sod, f, dd1, ww) -> isoDatetimeForm(c1, sod, 0, 0, ww, bareHour));
		}
		long day = Math.floorDiv(floor, SECONDS_PER_DAY);
		Civil c = civil(day);
		if (c == null) {
			return stars(w);
		}
		for (int dd = d; dd >= 0; dd--) {
			long units = roundUnits(v - day * 86400.0, dd);
			long scale = SCALE[dd];
			// A round-up at 23:59:59 wraps to 00:00 through floorMod, while the date stays on the
			// floored day.
			String s = isoDatetimeForm(c, Math.floorMod(units / scale, SECONDS_PER_DAY), units % scale, dd, w, bareHour);
			if (!s.isEmpty()) {
				return s;
			}
		}
		throw new IllegalStateException("unreachable: the 16-character form always fits");
	}

	/**
	 * One ISO 8601 datetime at {@code dd} decimals: the padded hour, else the
	 * bare hour, else at 0 decimals the first 16 characters; {@code ""} when
	 * nothing fits.
	 */
	private static String isoDatetimeForm(Civil c, long aSecondOfDay, long aFraction, int dd, int w, boolean aBareHour) {
		if (c.year() > 9999) {
			return stars(w);
		}
		String date = pad4(c.year()) + "-" + c.mm() + "-" + c.dd() + "T";
		String padded = date + clock(aSecondOfDay, aFraction, dd, true);
		if (padded.length() <= w) {
			return padded;
		}
		if (aBareHour) {
			String bare = date + clock(aSecondOfDay, aFraction, dd, false);
			if (bare.length() <= w) {
				return bare;
			}
		}
		// At 0 decimals the cut keeps YYYY-MM-DDThh:mm, 16 characters. Every width these families
		// allow is at least 16, so the loop in renderIsoDatetime never passes its last decimal
		// count.
		return dd == 0 ? padded.substring(0, 16) : "";
	}

	/**
	 * E8601DZ/IS8601DZ: {@code YYYY-MM-DDThh:mm:ss.fff+00:00}, else with a
	 * {@code Z}, dropping decimals until one fits.
	 */
	private static String renderIsoDatetimeZone(double v, int w, int d) {
		for (int dd = d; dd >= 0; dd--) {
			int decimals = dd;
			// Each pass rounds afresh at fewer decimals, so the seconds, and even the date, can
			// differ between passes. An empty string tells the loop the stamp did not fit.
			String s = wholeRounded(v, w, dd, (c, sod, f, x, ww) -> {
				if (c.year() > 9999) {
					return stars(ww);
				}
				String stamp = pad4(c.year()) + "-" + c.mm() + "-" + c.dd() + "T" + clock(sod, f, decimals, true);
				// At 0 decimals the stamp is 19 characters and the minimum width is 20, so the Z
				// form always fits there.
				if (stamp.length() + 6 <= ww) {
					return stamp + "+00:00";
				}
				return stamp.length() + 1 <= ww ? stamp + "Z" : "";
			});
			if (!s.isEmpty()) {
				return s;
			}
		}
		return stars(w);
	}

	/** B8601DT/B8601DZ: {@code YYYYMMDDThhmmss} and fraction digits, with the zone or {@code Z}. */
	private static String renderBasicIsoDatetime(double v, int w, int d, @Nullable String aZone) {
		for (int dd = d; dd >= 0; dd--) {
			int decimals = dd;
			String s = wholeRounded(v, w, dd, (c, sod, f, x, ww) -> {
				if (c.year() > 9999) {
					return stars(ww);
				}
				// At 0 decimals the basic stamp is 15 characters. That matches the B8601DT
				// minimum, and with "+0000" it matches the B8601DZ minimum of 20.
				String stamp = pad4(c.year()) + c.mm() + c.dd() + "T" + basicClock(sod, f, decimals, true);
				if (aZone == null) {
					return stamp.length() <= ww ? stamp : "";
				}
				if (stamp.length() + aZone.length() <= ww) {
					return stamp + aZone;
				}
				// fall back to a bare Z
				return stamp.length() + 1 <= ww ? stamp + "Z" : "";
			});
			if (!s.isEmpty()) {
				return s;
			}
		}
		return stars(w);
	}

	/** MDYAMPM: {@code m/d/yy}, then the 12-hour time as the width allows. */
	private static String renderMdyAmPm(Civil c, long aSecondOfDay, int w) {
		// The two-digit year is space-padded, not zero-padded: 2005 gives " 5". Month and day are
		// not padded at all.
		String yy = c.year() % 100 < 10 ? " " + c.year() % 100 : Integer.toString(c.year() % 100);
		String date = c.month() + "/" + c.day() + "/";
		if (w <= 16) {
			return date + yy;
		}
		long hour = aSecondOfDay / 3600;
		int h12 = twelveHour(hour);
		// Taking the hour modulo 24 keeps a rounded-up second 86400 on AM.
		String time = (h12 < 10 ? " " + h12 : Integer.toString(h12)) + ":" + pad2((int) (aSecondOfDay % 3600 / 60)) + (hour % 24 < 12 ? " AM" : " PM");
		return date + (w <= 18 ? yy : c.yyyy()) + " " + time;
	}

	/** TWMDY: the weekday and date, preceded by the time of day from width 21 on. */
	private static String renderTwmdy(Civil c, long aSecondOfDay, int w) {
		if (w <= 20) {
			return truncate(c.day3() + ", " + c.mon3() + " " + c.day() + ", " + c.yy(), w);
		}
		// the hour is not zero-padded
		String time = aSecondOfDay / 3600 + ":" + pad2((int) (aSecondOfDay % 3600 / 60)) + " ";
		// From width 23 to 28 the year is cut to its first four digits.
		String year = w <= 22 ? c.yy() : w <= 28 ? truncate(Integer.toString(c.year()), 4) : Integer.toString(c.year());
		String day = w <= 28 ? c.day3() : c.dayLong();
		String month = w <= 34 ? c.mon3() : c.monthLong();
		return truncate(time + day + ", " + month + " " + c.day() + ", " + year, w);
	}

	//
	// --- date formats ----------------------------------------------------------
	//

	private static void registerDateFamilies() {
		date("DATE", 5, 7, 11, SasTemporalFormatters::renderDate);
		for (String base : new String[] { "DDMMYY", "MMDDYY", "YYMMDD" }) {
			// the plain name separates with '/', except YYMMDD with '-'
			date(base, 2, 8, 10, threeParts(base, base.startsWith("YY") ? '-' : '/'));
			date(base + "B", 2, 8, 10, threeParts(base, ' '));
			date(base + "C", 2, 8, 10, threeParts(base, ':'));
			date(base + "D", 2, 8, 10, threeParts(base, '-'));
			date(base + "P", 2, 8, 10, threeParts(base, '.'));
			date(base + "S", 2, 8, 10, threeParts(base, '/'));
			// The N variants have no separators; the four-digit year appears from width 8 on.
			date(base + "N", 2, 8, 8, threePartsNoSeparator(base));
		}
		date("B8601DA", 8, 10, 10, (c, w) -> c.year() > 9999 ? stars(w) : pad4(c.year()) + c.mm() + c.dd());
		date("E8601DA", 10, 10, 10, SasTemporalFormatters::renderIsoDate);
		date("IS8601DA", 10, 10, 10, SasTemporalFormatters::renderIsoDate);
		register("XYYMMDD", "date", 6, 8, 12, (v, w, d) -> {
			Civil c = civil((long) Math.floor(v));
			if (c == null) {
				// Out-of-range values print at most ten asterisks, even in wider fields.
				return stars(Math.min(w, 10));
			}
			if (w <= 7) {
				return c.yy() + c.mm() + c.dd();
			}
			if (w <= 9) {
				return c.yy() + "-" + c.mm() + "-" + c.dd();
			}
			return c.yyyy() + "-" + c.mm() + "-" + c.dd();
		});
		date("MONYY", 5, 5, 7, (c, w) -> c.mon() + (w <= 6 ? c.yy() : c.yyyy()));
		date("YEAR", 2, 4, 32, (c, w) -> {
			if (w <= 3) {
				return c.yy();
			}
			String digits = Integer.toString(c.year());
			return digits.length() <= w ? digits : stars(w);
		});
		// suffix and separator of the year-month, month-year and year-quarter families
		for (String[] x : new String[][] { { "", "M" }, { "C", ":" }, { "D", "-" }, { "P", "." }, { "S", "/" } }) {
			String sep = x[1];
			date("YYMM" + x[0], 5, 7, 32, (c, w) -> {
				if (w <= 6) {
					return c.yy() + sep + c.mm();
				}
				// yearGrowing gets the width left after the separator and the two-digit month, so
				// width 9 allows a six-digit year.
				return (w == 7 ? c.yyyy() : c.yearGrowing(w - 3)) + sep + c.mm();
			});
			date("MMYY" + x[0], 5, 7, 32, (c, w) -> c.mm() + sep + (w <= 6 ? c.yy() : c.yyyy()));
			// The plain YYQ family separates with Q: the third quarter of 2024 prints 2024Q3 or
			// 24Q3.
			String qsep = x[0].isEmpty() ? "Q" : sep;
			date("YYQ" + x[0], 4, 6, 32, (c, w) -> {
				String q = Integer.toString(c.quarter());
				if (w <= 5) {
					return c.yy() + qsep + q;
				}
				return (w == 6 ? c.yyyy() : c.yearGrowing(w - 2)) + qsep + q;
			});
		}
		date("YYMMN", 4, 6, 32, (c, w) -> {
			if (w <= 5) {
				return c.yy() + c.mm();
			}
			return (w == 6 ? c.yyyy() : c.yearGrowing(w - 2)) + c.mm();
		});
		date("MMYYN", 4, 6, 32, (c, w) -> c.mm() + (w <= 5 ? c.yy() : c.yyyy()));
		date("YYMON", 5, 7, 32, (c, w) -> {
			if (w <= 6) {
				return c.yy() + c.mon();
			}
			return (w == 7 ? c.yyyy() : c.yearGrowing(w - 3)) + c.mon();
		});
		date("YYQN", 3, 5, 32, (c, w) -> {
			String q = Integer.toString(c.quarter());
			if (w <= 4) {
				return c.yy() + q;
			}
			return (w == 5 ? c.yyyy() : c.yearGrowing(w - 1)) + q;
		});
		date("YYQZ", 4, 4, 6, (c, w) -> (w <= 5 ? c.yy() : c.yyyy()) + pad2(c.quarter()));
		date("QTR", 1, 1, 32, (c, w) -> Integer.toString(c.quarter()));
		date("QTRR", 3, 3, 32, (c, w) -> ROMAN_QUARTER[c.quarter()]);
		for (String[] x : new String[][] { { "YYQR", "Q" }, { "YYQRC", ":" }, { "YYQRD", "-" }, { "YYQRN", "" }, { "YYQRP", "." },
				{ "YYQRS", "/" } }) {
			String sep = x[1];
			date(x[0], x[1].isEmpty() ? 5 : 6, x[1].isEmpty() ? 7 : 8, 32, (c, w) -> renderRomanQuarter(c, w, sep));
		}
		date("DAY", 2, 2, 32, (c, w) -> Integer.toString(c.day()));
		date("JULDAY", 3, 3, 32, (c, w) -> Integer.toString(c.dayOfYear()));
		date("WEEKDAY", 1, 1, 32, (c, w) -> Integer.toString(c.weekday()));
		// at width 1 the month is a hexadecimal digit
		date("MONTH", 1, 2, 32,
				(c, w) -> w == 1 ? Integer.toHexString(c.month()).toUpperCase(Locale.ROOT) : Integer.toString(c.month()));
		date("JULIAN", 5, 5, 7,
				(c, w) -> w <= 6 ? c.yy() + pad3(c.dayOfYear())
						: c.year() <= 9999 ? pad4(c.year()) + pad3(c.dayOfYear()) : stars(w));
		date("JULDATE", 5, 7, 32, (c, w) -> {
			if (w <= 6) {
				return c.yy() + pad3(c.dayOfYear());
			}
			String digits = Integer.toString(c.year()) + pad3(c.dayOfYear());
			if (c.year() <= 9999) {
				return pad4(c.year()) + pad3(c.dayOfYear());
			}
			return digits.length() <= w ? digits : stars(w);
		});
		date("DOWNAME", 1, 9, 32, (c, w) -> truncate(c.dayLong(), w));
		date("MONNAME", 1, 9, 32, (c, w) -> truncate(c.monthLong(), w));
		date("WEEKDATE", 3, 29, 37, (c, w) -> truncate(renderWeekdate(c, w, false), w));
		date("WEEKDATX", 3, 29, 37, (c, w) -> truncate(renderWeekdate(c, w, true), w <= 14 ? w : w - 1));
		date("WORDDATE", 3, 18, 32, (c, w) -> truncate(renderWorddate(c, w, false), w));
		date("WORDDATX", 3, 18, 32, (c, w) -> truncate(renderWorddate(c, w, true), w <= 11 ? w : w - 1));
		for (char kind : new char[] { 'U', 'V', 'W' }) {
			date("WEEK" + kind, 2, 11, 200, (c, w) -> renderWeek(c, w, kind, false));
			date("YYWEEK" + kind, 2, 7, 8, (c, w) -> renderWeek(c, w, kind, true));
		}
	}

	/** DATE: {@code ddMON}, {@code ddMONyy}, {@code ddMONyyyy} or {@code dd-MON-yyyy}. */
	private static String renderDate(Civil c, int w) {
		if (w <= 6) {
			return c.dd() + c.mon();
		}
		if (w <= 8) {
			return c.dd() + c.mon() + c.yy();
		}
		if (w <= 10) {
			return c.dd() + c.mon() + c.yyyy();
		}
		return c.dd() + "-" + c.mon() + "-" + c.yyyy();
	}

	/** {@code YYYY-MM-DD}, or asterisks past year 9999. */
	private static String renderIsoDate(Civil c, int w) {
		return c.year() > 9999 ? stars(w) : pad4(c.year()) + "-" + c.mm() + "-" + c.dd();
	}

	/** Day, month and year in the order the family name gives. */
	private static String[] parts(String aOrder, Civil c, boolean aFourDigitYear) {
		String year = aFourDigitYear ? c.yyyy() : c.yy();
		String[] ss;
		switch (aOrder) {
			case "DDMMYY":
				ss = new String[] { c.dd(), c.mm(), year };
				break;
			case "MMDDYY":
				ss = new String[] { c.mm(), c.dd(), year };
				break;
			default:
				ss = new String[] { year, c.mm(), c.dd() };
				break;
		}
		return ss;
	}

	/** The three parts with a separator, fewer parts or none at narrow widths. */
	private static DateRenderer threeParts(String aOrder, char aSeparator) {
		return (c, w) -> {
			// The four-digit year appears from width 10 on. For MMDDYY: width 5 gives 12/31, 6
			// gives 123199, 8 gives 12/31/99 and 10 gives 12/31/1999.
			String[] p = parts(aOrder, c, w >= 10);
			if (w <= 3) {
				return p[0];
			}
			if (w == 4) {
				return p[0] + p[1];
			}
			if (w == 5) {
				return p[0] + aSeparator + p[1];
			}
			if (w <= 7) {
				return p[0] + p[1] + p[2];
			}
			return p[0] + aSeparator + p[1] + aSeparator + p[2];
		};
	}

	private static DateRenderer threePartsNoSeparator(String aOrder) {
		return (c, w) -> {
			String[] p = parts(aOrder, c, w >= 8);
			if (w <= 3) {
				return p[0];
			}
			if (w <= 5) {
				return p[0] + p[1];
			}
			return p[0] + p[1] + p[2];
		};
	}

	/** YYQR*: the year, the separator and the quarter in Roman numerals. */
	private static String renderRomanQuarter(Civil c, int w, String aSeparator) {
		String tail = aSeparator + ROMAN_QUARTER[c.quarter()];
		String full = Integer.toString(c.year());
		if (c.year() <= 9999) {
			full = pad4(c.year());
		}
		if (full.length() + tail.length() <= w) {
			return full + tail;
		}
		if (c.year() > 9999 && 4 + tail.length() <= w) {
			return "****" + tail;
		}
		return c.yy() + tail;
	}

	/** WEEKDATE/WEEKDATX: the weekday, then the full date from width 15 on. */
	private static String renderWeekdate(Civil c, int w, boolean aDayFirst) {
		if (w <= 8) {
			return c.day3();
		}
		if (w <= 14) {
			return c.dayLong();
		}
		String year = w <= 16 ? c.yy() : Integer.toString(c.year());
		String day = w <= 22 ? c.day3() : c.dayLong();
		String month = w <= 28 ? c.mon3() : c.monthLong();
		if (aDayFirst) {
			return day + ", " + c.day() + " " + month + " " + year;
		}
		return day + ", " + month + " " + c.day() + ", " + year;
	}

	/** WORDDATE/WORDDATX: the month, then the full date from width 12 on. */
	private static String renderWorddate(Civil c, int w, boolean aDayFirst) {
		if (w <= 8) {
			return c.mon3();
		}
		if (w <= 11) {
			return c.monthLong();
		}
		String month = w <= 17 ? c.mon3() : c.monthLong();
		String year = Integer.toString(c.year());
		if (aDayFirst) {
			return c.day() + " " + month + " " + year;
		}
		return month + " " + c.day() + ", " + year;
	}

	/**
	 * WEEKU/WEEKV/WEEKW and the YYWEEK families: the week number (U: weeks
	 * starting on Sunday, W: on Monday, V: ISO 8601 weeks), with the year and
	 * the weekday as the width allows.
	 */
	private static String renderWeek(Civil c, int w, char aKind, boolean aYearWeekOnly) {
		int weekday;
		int weekYear;
		int week;
		if (aKind == 'V') {
			// Converts weekday 1 = Sunday to ISO, where 1 is Monday and 7 is Sunday.
			weekday = (c.weekday() + 5) % 7 + 1;
			weekYear = c.year();
			// A result of 0 means the day precedes the year's first ISO week. Example: 1 January
			// on a Friday gives (1 - 5 + 10) / 7 = 0.
			week = (c.dayOfYear() - weekday + 10) / 7;
			if (week < 1) {
				// the day belongs to the last week of the previous year
				weekYear = c.year() - 1;
				// Subtracting the previous year's length gives that year's January 1 weekday
				// modulo 7; isoWeeksInYear normalises it with floorMod.
				week = isoWeeksInYear(weekYear, isoWeekdayOfJanuary1(c) - daysInYear(weekYear));
			} else if (week > isoWeeksInYear(c.year(), isoWeekdayOfJanuary1(c))) {
				// the day belongs to week 1 of the next year
				weekYear = c.year() + 1;
				week = 1;
			}
		} else {
			weekYear = c.year();
			weekday = aKind == 'U' ? c.weekday() : (c.weekday() + 5) % 7 + 1;
			// weekStart is the day of year of the week's first day, and days before the year's
			// first Sunday (U) or Monday (W) are week 0. Example under U with 1 January a
			// Wednesday: weekStart is -2, giving week 0, and Sunday 5 January starts week 1.
			int weekStart = c.dayOfYear() - (weekday - 1);
			week = weekStart > 0 ? (weekStart - 1) / 7 + 1 : 0;
		}
		String yy = pad2(Math.floorMod(weekYear, 100));
		// Years past 9999 keep only their last four digits.
		String yyyy = pad4(Math.floorMod(weekYear, 10000));
		String ww = pad2(week);
		if (w == 2) {
			return ww;
		}
		if (w <= 4) {
			return "W" + ww;
		}
		if (w <= 6) {
			return yy + "W" + ww;
		}
		if (aYearWeekOnly) {
			return w == 7 ? yyyy + "W" + ww : yyyy + "-W" + ww;
		}
		String dd = pad2(weekday);
		if (w <= 8) {
			return yy + "W" + ww + dd;
		}
		if (w <= 10) {
			return yyyy + "W" + ww + dd;
		}
		return yyyy + "-W" + ww + "-" + dd;
	}

	/** The ISO weekday (1 = Monday) of January 1 of the day's year. */
	private static int isoWeekdayOfJanuary1(Civil c) {
		int iso = (c.weekday() + 5) % 7 + 1;
		// Steps back dayOfYear - 1 days: 10 January on a Wednesday gives Monday for 1 January.
		return Math.floorMod(iso - 1 - (c.dayOfYear() - 1), 7) + 1;
	}

	/** 53 when January 1 is a Thursday, or a Wednesday in a leap year; else 52. */
	private static int isoWeeksInYear(int aYear, int aJanuary1Weekday) {
		int jan1 = Math.floorMod(aJanuary1Weekday - 1, 7) + 1;
		return jan1 == 4 || jan1 == 3 && isLeapYear(aYear) ? 53 : 52;
	}

	/** Gregorian leap years, except those divisible by 4000. */
	private static boolean isLeapYear(int aYear) {
		// This matches civil's calendar, which has no leap day in years divisible by 4000.
		return aYear % 4 == 0 && (aYear % 100 != 0 || aYear % 400 == 0) && aYear % 4000 != 0;
	}

	private static int daysInYear(int aYear) {
		return isLeapYear(aYear) ? 366 : 365;
	}

	// --- time formats ---------------------------------------------------------

	private static void time(String aName, int aMin, int aDefault, int aMax, Renderer aRenderer) {
		register(aName, "time", aMin, aDefault, aMax, aRenderer);
	}

	private static void registerTimeFamilies() {
		time("TIME", 2, 8, 20, (v, w, d) -> renderTime(v, w, clampDecimals(d)));
		time("TOD", 2, 8, 20, (v, w, d) -> renderTimeOfDay(v, w, clampDecimals(d)));
		time("HHMM", 2, 5, 20, (v, w, d) -> renderMinutesChopped(v, w, clampDecimals(d), /* minutes */ 60));
		time("MMSS", 2, 5, 20, (v, w, d) -> renderMinutesChopped(v, w, clampDecimals(d), /* seconds */ 1));
		time("HOUR", 2, 2, 20, (v, w, d) -> renderHours(v, w, clampDecimals(d)));
		time("TIMEAMPM", 2, 11, 20, (v, w, d) -> renderTimeAmPm(v, w, clampDecimals(d)));

		// --- ISO 8601 zoned/unzoned, basic and extended ---------------------
		time("E8601TM", 8, 8, 15, (v, w, d) -> renderIsoTime(v, w, clampDecimals(d), false, null)); // E8601TM: hh:mm:ss.fff
		time("IS8601TM", 8, 8, 15, (v, w, d) -> renderIsoTime(v, w, clampDecimals(d), false, null));
		time("B8601TM", 6, 8, 15, (v, w, d) -> renderIsoTime(v, w, clampDecimals(d), true, null));
		time("E8601TZ", 9, 14, 20, (v, w, d) -> renderIsoTime(v, w, clampDecimals(d), false, "+00:00"));
		time("IS8601TZ", 9, 14, 20, (v, w, d) -> renderIsoTime(v, w, clampDecimals(d), false, "+00:00"));
		time("B8601TZ", 9, 14, 20, (v, w, d) -> renderIsoTime(v, w, clampDecimals(d), true, "+0000"));
	}

	/** TIME: {@code h:mm:ss.fff}, dropping decimals, then seconds, then minutes to fit. */
	private static String renderTime(double v, int w, int d) {
		String sign = v < 0 ? "-" : "";
		double a = Math.abs(v);
		for (int dd = d; dd >= 0; dd--) {
			Rounded r = roundSplit(a, dd);
			if (r == null) {
				return stars(w);
			}
			String s = sign + clock(r.whole(), r.fraction(), dd, false);
			if (s.length() <= w) {
				return s;
			}
		}
		// When no decimal count fits, the fallbacks are h:mm, then h, then asterisks.
		long seconds = roundUnits(a, 0);
		String hm = sign + seconds / 3600 + ":" + pad2((int) (seconds % 3600 / 60));
		if (hm.length() <= w) {
			return hm;
		}
		String h = sign + seconds / 3600;
		return h.length() <= w ? h : stars(w);
	}

	/** TOD: the time within the day, {@code hh:mm:ss.fff}. */
	private static String renderTimeOfDay(double v, int w, int d) {
		// the seconds within the value's day
		long day = Math.floorDiv((long) Math.floor(v), SECONDS_PER_DAY);
		if (day < MIN_DAY || day > MAX_DAY) {
			return stars(w);
		}
		double a = v - day * 86400.0;
		for (int dd = d; dd >= 0; dd--) {
			long scale = SCALE[dd];
			// Capping at the last unit of the day means rounding never shows 24:00. At 2 decimals
			// the cap is 8639999, printed as 23:59:59.99.
			long units = Math.min(roundUnits(a, dd), SECONDS_PER_DAY * scale - 1);
			String padded = clock(units / scale, units % scale, dd, true);
			if (padded.length() <= w) {
				return padded;
			}
			String bare = clock(units / scale, units % scale, dd, false);
			if (bare.length() <= w) {
				return bare;
			}
		}
		long seconds = Math.min(roundUnits(a, 0), 86399);
		long hour = seconds / 3600;
		String hhmm = pad2((int) hour) + ":" + pad2((int) (seconds % 3600 / 60));
		if (hhmm.length() <= w) {
			return hhmm;
		}
		// the hour unpadded
		String hmm = hour + ":" + pad2((int) (seconds % 3600 / 60));
		if (hmm.length() <= w) {
			return hmm;
		}
		return pad2((int) hour);
	}

	/**
	 * HHMM/MMSS: the value in minutes (or seconds) as {@code h:mm} (or
	 * {@code m:ss}) with a fraction, cut to the width, then the leading part
	 * alone.
	 */
	private static String renderMinutesChopped(double v, int w, int d, double aUnitSeconds) {
		String sign = v < 0 ? "-" : "";
		// For HHMM the value becomes minutes and the fraction is of a minute; MMSS uses seconds.
		// Example: 5430 s is 90.5 minutes, which rounds to 91 at 0 decimals and prints 1:31.
		Rounded r = roundSplit(Math.abs(v) / aUnitSeconds, d);
		if (r == null) {
			return stars(w);
		}
		long whole = r.whole();
		String head = sign + whole / 60 + ":" + pad2((int) (whole % 60));
		String full = head + (d > 0 ? "." + fraction(r.fraction(), d) : "");
		if (full.length() <= w) {
			return full;
		}
		if (head.length() <= w) {
			// When the head fits but the fraction does not, the text is cut at the width, which
			// can leave a trailing decimal point.
			return full.substring(0, w);
		}
		String leading = sign + whole / 60;
		// The last fallback is two asterisks whatever the width.
		return leading.length() <= w ? leading : "**";
	}

	/** HOUR: hours with decimals, dropping decimals to fit, then E notation. */
	private static String renderHours(double v, int w, int d) {
		String sign = v < 0 ? "-" : "";
		double hours = Math.abs(v) / 3600.0;
		for (int dd = d; dd >= 0; dd--) {
			Rounded r = roundSplit(hours, dd);
			if (r == null) {
				return stars(w);
			}
			String s = sign + r.whole() + (dd > 0 ? "." + fraction(r.fraction(), dd) : "");
			if (s.length() <= w) {
				return s;
			}
		}
		int digits = w - 2 - sign.length();
		if (digits < 1 || hours < 1.0) {
			return stars(w);
		}
		// a mantissa of w - 2 digits and a decimal exponent
		int exponent = (int) Math.floor(Math.log10(hours)) - digits + 1;
		long mantissa = Math.round(hours / Math.pow(10.0, exponent));
		if (Long.toString(mantissa).length() > digits) {
			mantissa /= 10;
			exponent++;
		}
		String s = sign + mantissa + "E" + exponent;
		return s.length() <= w ? s : stars(w);
	}

	/** TIMEAMPM: the 12-hour time of day with {@code AM}/{@code PM}, as much as fits. */
	private static String renderTimeAmPm(double v, int w, int d) {
		// Reduces the value to the time within its day by flooring, so -3600 gives 82800, which is
		// 11 PM.
		double a = v - Math.floor(v / SECONDS_PER_DAY) * SECONDS_PER_DAY;
		if (d == 0) {
			long seconds = Math.floorMod(roundUnits(a, 0), SECONDS_PER_DAY);
			long hour = seconds / 3600;
			return amPmBands(twelveHour(hour), seconds, hour < 12 ? " AM" : " PM", w);
		}
		for (int dd = d; dd >= 1; dd--) {
			long units = roundUnits(a, dd);
			long sod = Math.floorMod(units / SCALE[dd], SECONDS_PER_DAY);
			long hour = sod / 3600;
			String s = twelveHour(hour) + clock(sod, units % SCALE[dd], dd, true).substring(2) + (hour < 12 ? " AM" : " PM");
			if (s.length() <= w) {
				return s;
			}
		}
		// no fraction fits: whole seconds, the hour and suffix taken before rounding
		long unroundedHour = (long) Math.floor(a) / 3600;
		long seconds = roundUnits(a, 0);
		long carry = seconds / 3600 - unroundedHour;
		return amPmBands(twelveHour(unroundedHour) + (int) carry, seconds, unroundedHour < 12 ? " AM" : " PM", w);
	}

	/** {@code h:mm:ss AM}, {@code h:mm AM}, {@code h AM} or just {@code AM}, as the width allows. */
	private static String amPmBands(int aHour12, long aSeconds, String aSuffix, int w) {
		String hms = aHour12 + ":" + pad2((int) (aSeconds % 3600 / 60)) + ":" + pad2((int) (aSeconds % 60)) + aSuffix;
		if (w >= 10 && hms.length() <= w) {
			return hms;
		}
		String hm = aHour12 + ":" + pad2((int) (aSeconds % 3600 / 60)) + aSuffix;
		if (w >= 7 && hm.length() <= w) {
			return hm;
		}
		String h = aHour12 + aSuffix;
		// The bands need widths of at least 10, 7 and 5. The narrowest output is AM or PM without
		// the space.
		return w >= 5 && h.length() <= w ? h : aSuffix.substring(1);
	}

	/** E8601TM/B8601TM/E8601TZ/B8601TZ: the ISO 8601 time, dropping decimals to fit. */
	private static String renderIsoTime(double v, int w, int d, boolean aBasic, @Nullable String aZone) {
		// times outside one day print asterisks
		if (v < 0 || v >= SECONDS_PER_DAY) {
			return stars(w);
		}
		for (int dd = d; dd >= 0; dd--) {
			long units = roundUnits(v, dd);
			// The range check happens before rounding, so 86399.9996 at three decimals wraps
			// through floorMod to 00:00:00.000.
			long sod = Math.floorMod(units / SCALE[dd], SECONDS_PER_DAY);
			long frac = units % SCALE[dd];
			String padded = aBasic ? basicClock(sod, frac, dd, true) : clock(sod, frac, dd, true);
			if (aZone != null) {
				// the zone, else a bare Z
				if (padded.length() + aZone.length() <= w) {
					return padded + aZone;
				}
				if (padded.length() + 1 <= w) {
					return padded + "Z";
				}
			} else {
				// the padded hour, else the bare hour
				if (padded.length() <= w) {
					return padded;
				}
				String bare = aBasic ? basicClock(sod, frac, dd, false) : clock(sod, frac, dd, false);
				if (bare.length() <= w) {
					return bare;
				}
			}
		}
		return stars(w);
	}

	//
	// --- the formatter --------------------------------------------------------
	//

	private static final class TemporalFormatter extends SASFormatFactory.AbstractNumericFormatter {

		private final Renderer renderer;

		TemporalFormatter(String aName, int aWidth, int aDecimals, Renderer aRenderer) {
			super(aName, aWidth, aDecimals);
			renderer = aRenderer;
		}

		@Override
		String formatNumber(double aValue) {
			return renderer.render(aValue, getWidth(), getDecimals());
		}

	}

	/** Clamps the width to the family's range; 0 or less means the default width. */
	private static int correctWidth(int aWidth, int aMin, int aDefault, int aMax) {
		// Example for DATE (5, 7, 11): width 0 gives 7, 3 gives 5 and 20 gives 11.
		if (aWidth <= 0) {
			return aDefault;
		}
		if (aWidth < aMin) {
			return aMin;
		}
		if (aWidth > aMax) {
			return aMax;
		}
		return aWidth;
	}

	/** A date/datetime/time formatter for a registered name, or {@code null}. */
	static SASFormatFactory.@Nullable SASFormatter create(String name, String type, int width, int decimals) {
		// The lookup is by the exact registered name, uppercase and case-sensitive; name only
		// labels the formatter.
		Family family = FAMILIES.get(type);
		if (family != null) {
			return new TemporalFormatter(name, correctWidth(width, family.minWidth(), family.defaultWidth(), family.maxWidth()), decimals, family.renderer());
		}
		return null;
	}

}
