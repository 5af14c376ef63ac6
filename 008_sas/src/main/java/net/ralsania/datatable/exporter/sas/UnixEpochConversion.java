package net.ralsania.datatable.exporter.sas;

import java.time.DateTimeException;
import java.time.ZoneId;

import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.formats.DisplayFormatCategory;
import net.ralsania.datatable.impl.formats.RFormatFactory;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.TemporalOrigin;

import org.jspecify.annotations.Nullable;

/** Converts unix-epoch temporal values to the SAS epoch. */
public final class UnixEpochConversion {
    private final boolean date;
    private final ZoneId zone;

    private UnixEpochConversion(boolean aDate, ZoneId aZone) {
        date = aDate;
        zone = aZone;
    }

    /**
     * {@code null} when the column is not a numeric unix-epoch temporal.
     */
    public static @Nullable UnixEpochConversion forColumn(IDataTableColumnMeta aColumn) {
        // String columns are never converted, even when their display format is a unix-epoch one.
        if (aColumn.getType() == DataValueType.STRING) {
            return null;
        }
        String format = aColumn.getDisplayFormat();
        DisplayFormatCategory kind = DisplayFormatCategory.classify(format);
        if (!kind.isUnixEpoch()) {
            return null;
        }
        // Only DATE_UNIX values are day counts; the other unix-epoch kinds are seconds, converted
        // through the format's zone into local seconds.
        boolean isDate = kind == DisplayFormatCategory.DATE_UNIX;
        // dates use UTC; other temporal formats take their zone from the format
        return new UnixEpochConversion(isDate, isDate ? ZoneId.of("UTC") : RFormatFactory.zoneOf(format));
    }

    /**
     * Converts a unix value to the SAS epoch; non-numeric or non-finite values pass through.
     */
    public @Nullable Object apply(@Nullable Object aValue) {
        if (!(aValue instanceof Number n)) {
            return aValue;
        }
        double v = n.doubleValue();
        // NaN passes through with its payload intact, so SAS missing-value NaNs built for missing
        // values survive conversion.
        if (!Double.isFinite(v)) {
            return aValue;
        }
        if (date) {
            // Fractional days are kept; the result is always a Double, whatever Number type came
            // in.
            return v + TemporalOrigin.OFFSET_DAYS;
        }
        try {
            return RFormatFactory.localSeconds(v, zone) + TemporalOrigin.OFFSET_SECONDS;
        } catch (DateTimeException e) {
            return aValue;
        }
    }
}
