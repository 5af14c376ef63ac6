package net.ralsania.datatable.impl.formats;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Formats R-exported doubles, which store date and timestamp columns as plain days / seconds since the Unix epoch.
 * Implemented: {@code Rdate.} (days since 1970-01-01 as an ISO date) and {@code Rtimestamp[TZ]}
 * (epoch seconds as an ISO yyyy-MM-ddTHH:mm:ss±HH:MM string).
 *
 * @see IDataFormat
 */
public final class RFormatFactory {

  /**
   * Singleton
   */
  private static final RFormatFactory INSTANCE = new RFormatFactory();

  /**
   * @return The singleton instance of this class.
   */
  public static RFormatFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Private default constructor
   */
  private RFormatFactory() {
  }

  /**
   * Extract a known format instance, if possible.
   *
   * @param aRawFormatSpec The raw spec for the format, may be null.
   *
   * @return {@link IDataFormat} if possible, else null.
   */
  public @Nullable IDataFormat getFormat(@Nullable String aRawFormatSpec) {
    // Null or blank specs yield no format.
    if (CDT.isBlankOrNull(aRawFormatSpec)) {
      return null;
    }
    final String formatSpec = Objects.requireNonNull(aRawFormatSpec);
    // Exact, case-insensitive match. "Rdate" without the dot is not recognised.
    if ("Rdate.".equalsIgnoreCase(formatSpec)) {
      return new RDateFormat();
    }
    // -- R timestamps :: the format may carry the zone of the source instant (UTC when unknown),
    //    e.g. "Rtimestamp[America/Anchorage]".
    if (formatSpec.equalsIgnoreCase("Rtimestamp.")) {
      // The plain form names no zone, so the timestamps are rendered in UTC.
      return new RTimestampFormat(formatSpec, "UTC");
    }
    // accepted forms with zone: "Rtimestamp.[TZ]" and "Rtimestamp[TZ]"
    for (String head : new String[] { "Rtimestamp.[", "Rtimestamp[" }) {
      // Heads are matched case-insensitively. The first head that matches decides, so a matched
      // prefix without the closing bracket returns null rather than trying the other form.
      if (formatSpec.regionMatches(true, 0, head, 0, head.length())) {
        // "Rtimestamp[]" passes with an empty zone, which resolves to UTC.
        if (formatSpec.length() > head.length() && formatSpec.endsWith("]")) {
          String tz = formatSpec.substring(head.length(), formatSpec.length() - 1); // may be empty -> UTC
          return new RTimestampFormat(formatSpec, tz);
        }
        // a format spec without the closing bracket is not parsed
        return null;
      }
    }
    return null;
  }

  /* ---- zone / time helpers ---- */

  /**
   * Resolves the zone an R format names (e.g. {@code Rtimestamp[America/Anchorage]}); UTC when the spec names no (or
   * an unresolvable) zone, e.g. the plain {@code Rtimestamp.}.
   *
   * @param aFormat The format spec (e.g. {@code Rtimestamp[America/Anchorage]}), may be {@code null}.
   *
   * @return The zone (never {@code null}).
   */
  public static ZoneId zoneOf(@Nullable String aFormat) {
    if (aFormat == null) {
      return ZoneOffset.UTC;
    }
    String spec = aFormat.strip();
    int open = spec.indexOf('[');
    // The spec is stripped first, unlike in getFormat. The zone is whatever lies between the first
    // '[' and the final ']', e.g. "Rtimestamp.[Europe/Berlin]" gives Europe/Berlin.
    if (open >= 0 && spec.endsWith("]") && spec.regionMatches(true, 0, "Rtimestamp", 0, "Rtimestamp".length())) {
      return zoneOrUtc(spec.substring(open + 1, spec.length() - 1));
    }
    return ZoneOffset.UTC; // e.g. a plain Rtimestamp.
  }

  /**
   * Shifts Unix epoch seconds by the offset of {@code aZone} in effect at that instant, giving local wall-clock seconds.
   *
   * @param aUnixSeconds Seconds since the Unix epoch (UTC).
   * @param aZone The zone to shift into.
   *
   * @return The local seconds.
   */
  public static double localSeconds(double aUnixSeconds, ZoneId aZone) {
    long whole = (long) Math.floor(aUnixSeconds);
    // The offset is taken at the floored UTC instant and the fraction is kept. For example, 3600.5
    // in a zone at +01:00 gives 7200.5.
    return aUnixSeconds + aZone.getRules().getOffset(Instant.ofEpochSecond(whole)).getTotalSeconds();
  }

  /**
   * Resolves a zone name, defaulting to UTC when empty or unknown.
   *
   * @param aTimeZone The zone name (e.g. {@code UTC}, {@code Europe/Berlin}), may be empty or unknown.
   *
   * @return The zone (never {@code null}).
   */
  private static ZoneId zoneOrUtc(String aTimeZone) {
    try {
      // ZoneId.of throws DateTimeException, a RuntimeException, for empty or unknown names. It
      // also accepts offset ids such as "+02:00".
      return ZoneId.of(aTimeZone);
    } catch (RuntimeException e) {
      return ZoneOffset.UTC; // empty or unknown zone name -> UTC
    }
  }

  /**
   * {@code Rdate.} :: R {@code Date} day-numbers (days since 1970-01-01) formatted as an ISO calendar date; a missing
   * (NaN) value is written as {@link MissingValue#NA}.
   */
  private static final class RDateFormat implements IDataFormat {
    @Override
    public String getName() {
      return "Rdate.";
    }

    @Override
    public String getFormatted(IDataValue aValue) throws IllegalArgumentException {
      double val = aValue.getValueAsDouble();
      if (Double.isNaN(val)) {
        return MissingValue.NA.toString();
      }
      // The value is floored as R does: 0 gives 1970-01-01, 1.9 gives 1970-01-02, -0.5 gives
      // 1969-12-31. Infinite or huge values make ofEpochDay throw DateTimeException.
      return LocalDate.ofEpochDay((long) Math.floor(val)).toString();
    }

    public boolean isCategorical() {
      return false;
    }
  }

  /**
   * {@code Rtimestamp[TZ]} :: R {@code POSIXct} epoch seconds formatted as an ISO yyyy-MM-ddTHH:mm:ss±HH:MM string in
   * {@code TZ}; a missing (NaN) value is written as {@link MissingValue#NA}.
   */
  private static class RTimestampFormat implements IDataFormat {

    private final String name;
    private final ZoneId timeZone;

    RTimestampFormat(String aName, String aTimeZone) {
      name = aName;
      timeZone = zoneOrUtc(aTimeZone);  // resolved once, not per formatted value
    }

    @Override
    public String getName() {
      // Falls back to the plain spec name when no name was given.
      return name != null ? name : "Rtimestamp.";
    }

    @Override
    public String getFormatted(IDataValue aValue) throws IllegalArgumentException {
      double val = aValue.getValueAsDouble();
      if (Double.isNaN(val)) {
        return MissingValue.NA.toString();
      }
      // Fractional seconds are floored as R does, e.g. -1.5 becomes -2.
      Instant instant = Instant.ofEpochSecond((long) Math.floor(val));
      // Only the offset is printed, not the region id. A zero offset prints as "Z", e.g. 0 in UTC
      // gives 1970-01-01T00:00:00Z.
      return instant.atZone(timeZone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    public boolean isCategorical() {
      return false;
    }
  }

}
