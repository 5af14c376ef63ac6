package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.DataValueBoolean;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.datatable.values.TemporalOrigin;

import org.jspecify.annotations.Nullable;

/**
 * Converts JDBC result-set cells into {@link IDataValue}s. Pure static toolbox
 * &ndash; no instances, no state.
 * <p>
 * Two directions:
 * <ul>
 * <li>{@link #read} &ndash; kind-driven typed retrieval producing a plain Java
 * value ({@code String}/{@code Long}/{@code Double}/{@code Boolean}/
 * {@link MissingValue}); the temporal kinds are converted to SAS seconds/days
 * here. {@link #toDataValue} then wraps it.</li>
 * <li>{@link #readRaw} &ndash; the raw cell read (no kind coercion), or
 * {@code null} for SQL NULL.</li>
 * </ul>
 * Strings are read right-trimmed and interned; SQL NULL becomes
 * {@link MissingValue#MIS}.
 */
public final class ValueMapper {

	/** 1 billion nanoseconds per second, for the SAS-seconds fraction. */
	private static final double NANOS_PER_SECOND = 1_000_000_000d;

	private ValueMapper() {
		// utility class
	}

	/**
	 * Reads the JDBC cell at {@code aIndex} (1-based) as a PLAIN JAVA VALUE per
	 * {@code aColumn}'s {@link ColumnKind}, SQL NULL yielding {@link MissingValue#MIS}.
	 * Returns {@link String}/{@link Long}/{@link Double}/{@link Boolean} or
	 * {@link MissingValue}; {@link ColumnKind#UNSUPPORTED} yields {@link MissingValue#MIS}.
	 * {@link #toDataValue} converts the result to an {@link IDataValue}.
	 *
	 * @throws IOException for a DECIMAL beyond the double range
	 */
	public static Object read(final ResultSet aRs, final int aIndex, final JdbcColumn aColumn)
			throws SQLException, IOException {
		return switch (aColumn.kind()) {
		case STRING -> {
			final String s = aRs.getString(aIndex);
			// The trimmed string is interned, so equal cell texts share one instance.
			yield (s == null) ? MissingValue.MIS : Objects.requireNonNull(CDT.intern(CDT.trimRight(s)));
		}
		case LONG -> {
			final long l = aRs.getLong(aIndex); // 0 if SQL NULL, then check wasNull
			yield aRs.wasNull() ? MissingValue.MIS : Long.valueOf(l);
		}
		case DOUBLE -> {
			final double d = aRs.getDouble(aIndex);
			// NaN is handed to MissingValue.forNaN, so a NaN cell is never stored as a plain
			// Double.
			yield aRs.wasNull() ? MissingValue.MIS
					: (Double.isNaN(d) ? MissingValue.forNaN(d) : Double.valueOf(DataValueDouble.normalizeForStore(d)));
		}
		case DECIMAL -> {
			final BigDecimal bd = aRs.getBigDecimal(aIndex);
			yield (bd == null) ? MissingValue.MIS
					: Double.valueOf(DataValueDouble.normalizeForStore(decimalToDouble(bd, aColumn.name())));
		}
		case DATE -> { // calendar DATE as LocalDate, to SAS days
			final LocalDate d = aRs.getObject(aIndex, LocalDate.class);
			yield (d == null) ? MissingValue.MIS : Double.valueOf(sasDays(d));
		}
		case DATETIME -> { // UTC-based SAS seconds
			final LocalDateTime dt = readDateTime(aRs, aIndex);
			yield (dt == null) ? MissingValue.MIS : Double.valueOf(sasSeconds(dt));
		}
		case TIME -> { // seconds since midnight
			final LocalTime t = aRs.getObject(aIndex, LocalTime.class);
			// Fractional seconds are kept. For example, 12:00:00.5 gives 43200.5.
			yield (t == null) ? MissingValue.MIS : Double.valueOf(t.toNanoOfDay() / NANOS_PER_SECOND);
		}
		case BOOLEAN -> {
			final boolean b = aRs.getBoolean(aIndex); // false if SQL NULL, then check wasNull
			yield aRs.wasNull() ? MissingValue.MIS : Boolean.valueOf(b);
		}
		// Unsupported columns are never read, and every row yields missing.
		case UNSUPPORTED -> MissingValue.MIS;
		};
	}

	/**
	 * Reads a DateTime cell as a {@code LocalDateTime}. If the driver cannot deliver
	 * one, the cell is read as an {@link OffsetDateTime} instead, normalized to UTC
	 * and stripped of its offset.
	 */
	private static @Nullable LocalDateTime readDateTime(final ResultSet aRs, final int aIndex)
			throws SQLException {
		try {
			return aRs.getObject(aIndex, LocalDateTime.class);
		} catch (final SQLException e) { // fall back to OffsetDateTime
			final OffsetDateTime odt = aRs.getObject(aIndex, OffsetDateTime.class);
			// Shifts to the same instant in UTC before dropping the offset. For example,
			// 2020-01-01T02:00+02:00 becomes 2020-01-01T00:00.
			return (odt == null) ? null : odt.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
		}
	}

	/**
	 * Reads the raw JDBC cell at {@code aIndex} (1-based) with NO kind-driven coercion:
	 * the source's own Java object ({@link String}/{@link Long}/{@link Double}/
	 * {@link BigDecimal}/{@link LocalDate}/{@link LocalDateTime}/{@link LocalTime}/
	 * {@link Boolean}), or {@code null} for SQL NULL. A {@code null} kind reads the
	 * cell via {@code getObject}.
	 */
	public static @Nullable Object readRaw(final ResultSet aRs, final int aIndex, final @Nullable ColumnKind aKind)
			throws SQLException {
		// Without a kind, the driver's default Java mapping is returned as is.
		if (aKind == null) {
			return aRs.getObject(aIndex);
		}
		final Object res = switch (aKind) {
		case STRING -> aRs.getString(aIndex);
		case LONG -> Long.valueOf(aRs.getLong(aIndex));
		case DOUBLE -> Double.valueOf(aRs.getDouble(aIndex));
		case DECIMAL -> aRs.getBigDecimal(aIndex);
		case DATE -> aRs.getObject(aIndex, LocalDate.class);
		case DATETIME -> readDateTime(aRs, aIndex);
		case TIME -> aRs.getObject(aIndex, LocalTime.class);
		case BOOLEAN -> Boolean.valueOf(aRs.getBoolean(aIndex));
		case UNSUPPORTED -> aRs.getObject(aIndex);
		};
		// wasNull reflects only the last getter called, so it must follow the switch. It turns the
		// 0 or false that primitive getters return for SQL NULL into null. For DATETIME after a
		// fallback, it reflects the second read.
		return aRs.wasNull() ? null : res;
	}

	/** Wraps a plain Java value (as per {@link #read}) into an {@link IDataValue}. */
	public static IDataValue toDataValue(final Object aValue) {
		if (aValue instanceof MissingValue mv) { return new DataValueMissing(mv); }
		if (aValue instanceof String s) { return new DataValueString(s); }
		if (aValue instanceof Long l) { return new DataValueLong(l); }
		if (aValue instanceof Double d) { return new DataValueDouble(d); }
		if (aValue instanceof Boolean b) { return new DataValueBoolean(b); }
		// Any other type is stored as its string form. read itself never returns a value that
		// reaches this line.
		return new DataValueString(aValue.toString());
	}

	/**
	 * DECIMAL to double. A value beyond the double range (infinite) is rejected
	 * with an {@link IOException} rather than silently becoming {@code Infinity};
	 * otherwise {@code doubleValue()} rounds to the nearest representable double.
	 */
	public static double decimalToDouble(final BigDecimal aValue, final String aColumn) throws IOException {
		final double d = aValue.doubleValue();
		// doubleValue() yields Infinity only for magnitudes beyond Double.MAX_VALUE. Smaller
		// values are rounded and still accepted.
		if (Double.isInfinite(d)) {
			throw new IOException("The value "
					+ aValue.toPlainString()
					+ " of column "
					+ aColumn
					+ " is beyond the range of a double and cannot be shown.");
		}
		return d;
	}

	// ---- temporal mapping: whole SAS units from the epoch-unit count plus the
	// TemporalOrigin offset, in integer arithmetic before any fraction is added ----

	/**
	 * {@code LocalDate} to SAS days: the epoch day plus the day offset.
	 */
	public static double sasDays(final LocalDate aDate) {
		return aDate.toEpochDay() + TemporalOrigin.OFFSET_DAYS;
	}

	/**
	 * {@code LocalDateTime} to SAS seconds, treating the value as UTC. The
	 * epoch-second count plus the offset is computed exactly as a long; the nanos
	 * are added afterwards as a fraction.
	 */
	public static double sasSeconds(final LocalDateTime aDateTime) {
		// The whole seconds are summed as a long first, so the offset addition itself loses no
		// precision. Only the final conversion to double rounds.
		final long whole = aDateTime.toEpochSecond(ZoneOffset.UTC) + TemporalOrigin.OFFSET_SECONDS;
		return whole + aDateTime.getNano() / NANOS_PER_SECOND;
	}

	/**
	 * SAS days to {@code LocalDate}: the whole number minus the offset, in
	 * integer arithmetic.
	 */
	public static LocalDate fromSasDays(final long aDays) {
		return LocalDate.ofEpochDay(aDays - TemporalOrigin.OFFSET_DAYS);
	}

	/**
	 * SAS seconds to {@code LocalDateTime} (UTC): round the fractional second to the
	 * nearest nanosecond, carry a round-up to a full second over, and subtract the
	 * seconds offset from the whole seconds.
	 */
	public static LocalDateTime fromSasSeconds(final double aSeconds) {
		// Floor, not truncation, keeps the fraction non-negative. For -0.5, whole is -1 and nanos
		// is 500000000, which is the range ofEpochSecond accepts.
		final double whole = Math.floor(aSeconds);
		// Rounding can reach a full second. For 0.9999999999 the product is 999999999.9, which
		// rounds to 1000000000, and the carry below handles that.
		long nanos = Math.round((aSeconds - whole) * NANOS_PER_SECOND);
		long sec = (long) whole - TemporalOrigin.OFFSET_SECONDS;
		if (nanos >= 1_000_000_000L) {
			sec += 1L;
			nanos -= 1_000_000_000L;
		}
		return LocalDateTime.ofEpochSecond(sec, (int) nanos, ZoneOffset.UTC);
	}

	/**
	 * SAS seconds to {@code LocalTime}: the value is rounded to nanoseconds and
	 * wrapped into one day with {@code floorMod}, so values at or past midnight and
	 * negative values land in [0, 86400e9) instead of throwing out of
	 * {@code ofNanoOfDay}.
	 */
	public static LocalTime fromSasTime(final double aSeconds) {
		final long nanos = Math.round(aSeconds * NANOS_PER_SECOND);
		// floorMod keeps negative input inside one day. For -1.0, nanos is -1000000000, which
		// wraps to 86399000000000, that is 23:59:59.
		return LocalTime.ofNanoOfDay(Math.floorMod(nanos, 86_400_000_000_000L));
	}
}
