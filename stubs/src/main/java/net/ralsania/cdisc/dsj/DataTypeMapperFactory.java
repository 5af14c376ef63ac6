// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.Nullable;

/**
 * Mappers between ISO 8601 date, datetime and time text and the numbers SAS (days or seconds since
 * 1960-01-01) or Unix (since 1970-01-01) keep for them. A time is seconds since midnight either way.
 */
public class DataTypeMapperFactory
{
  private static final LocalDate SAS_EPOCH = LocalDate.of(1960, 1, 1);
  private static final LocalDate UNIX_EPOCH = LocalDate.of(1970, 1, 1);

  /**
   * @return the SAS mapper for a date, datetime or time written with target type INTEGER, otherwise
   *         null, as the file then holds the values in their own form
   */
  public @Nullable IDataTypeMapper getMapper(ColumnDataType aType, @Nullable ColumnTargetDataType aTarget)
  {
    return aTarget == ColumnTargetDataType.INTEGER && isTemporal(aType) ? new EpochMapper(aType, SAS_EPOCH) : null;
  }

  /** @return the mapper for Unix day or second counts of a date, datetime or time */
  public IDataTypeMapper getUnixEpochMapper(ColumnDataType aType)
  {
    if (!isTemporal(aType))
    {
      throw new IllegalArgumentException("No epoch mapping for " + aType);
    }
    return new EpochMapper(aType, UNIX_EPOCH);
  }

  private static boolean isTemporal(ColumnDataType aType)
  {
    return aType == ColumnDataType.DATE || aType == ColumnDataType.DATETIME || aType == ColumnDataType.TIME;
  }

  private record EpochMapper(ColumnDataType type, LocalDate epoch) implements IDataTypeMapper
  {
    /**
     * ISO text to a count: a Long, or a Double where the text has a fraction of a second. Numbers pass
     * as they are, blank text gives null; a datetime's offset is dropped, keeping its wall clock.
     */
    @Override
    public @Nullable Object mapValueToTargetType(@Nullable Object aValue)
    {
      if (aValue == null || aValue instanceof Number)
      {
        return aValue;
      }
      String text = aValue.toString().strip();
      if (text.isEmpty())
      {
        return null;
      }
      int t = text.indexOf('T');
      return switch (type)
      {
        case DATE -> ChronoUnit.DAYS.between(epoch, LocalDate.parse(t < 0 ? text : text.substring(0, t), DateTimeFormatter.ISO_DATE));
        case TIME ->
        {
          LocalTime lt = LocalTime.parse(t < 0 ? text : text.substring(t + 1), DateTimeFormatter.ISO_TIME);
          yield count(lt.toSecondOfDay(), lt.getNano());
        }
        default ->
        {
          LocalDateTime ldt = t < 0 ? LocalDate.parse(text, DateTimeFormatter.ISO_DATE).atStartOfDay()
            : LocalDateTime.parse(text, DateTimeFormatter.ISO_DATE_TIME);
          Duration d = Duration.between(epoch.atStartOfDay(), ldt);
          yield count(d.getSeconds(), d.getNano());
        }
      };
    }

    private static Object count(long aSeconds, int aNanos)
    {
      return aNanos == 0 ? (Object) aSeconds : (Object) (aSeconds + aNanos / 1e9);
    }

    /**
     * A count to ISO text: days are floored, seconds kept to the microsecond; a time outside one day is
     * written as its time of day. Non-finite numbers give null, anything but a number passes as it is.
     */
    @Override
    public @Nullable Object mapValueFromTargetType(Object aValue)
    {
      if (!(aValue instanceof Number n))
      {
        return aValue;
      }
      double v = n.doubleValue();
      if (!Double.isFinite(v))
      {
        return null;
      }
      double secs = Math.floor(v);
      if (type == ColumnDataType.DATE)
      {
        return epoch.plusDays((long) secs).format(DateTimeFormatter.ISO_LOCAL_DATE);
      }
      LocalDateTime ldt = epoch.atStartOfDay().plusSeconds((long) secs).plusNanos(Math.round((v - secs) * 1e6) * 1000);
      return type == ColumnDataType.TIME ? ldt.toLocalTime().format(DateTimeFormatter.ISO_LOCAL_TIME)
        : ldt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }
  }
}
