package net.ralsania.datatable.values;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Utility class defining the origin (epoch) used for temporal values.
 * <p>
 * The origin defines the zero point from which all temporal values are computed:
 * the date January 1, 1960 is adopted as the zero date.
 */
public final class TemporalOrigin {

    private static final long SECONDS_PER_DAY = 86400L;
    private static final long MILLIS_PER_DAY = SECONDS_PER_DAY * 1000L;

    public static final LocalDate ORIGIN_DATE = LocalDate.of(1960, 1, 1);
    public static final LocalDateTime ORIGIN_DATE_TIME = ORIGIN_DATE.atStartOfDay();
    /**
     * Negative: 1960-01-01 lies 3653 days before 1970-01-01, counting the leap days of 1960, 1964
     * and 1968.
     */
    public static final long ORIGIN_EPOCH_DAY = ORIGIN_DATE.toEpochDay();

    public static final long OFFSET_DAYS = -ORIGIN_EPOCH_DAY;
    /**
     * 3653 × 86400 = 315,619,200 seconds.
     */
    public static final long OFFSET_SECONDS = OFFSET_DAYS * SECONDS_PER_DAY;
    public static final long ORIGIN_EPOCH_MILLI = ORIGIN_EPOCH_DAY * MILLIS_PER_DAY;

    private TemporalOrigin() {
        // utility class
    }
}
