package net.ralsania.datatable.manager.jdbc;

import java.sql.Types;
import java.util.Locale;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * How a result-set column is read and displayed: its {@link DataValueType column type} (inferred from
 * the JDBC result-set metadata) plus an optional *display format*.
 *
 * <p>Temporal columns carry a SAS date, datetime, or time display format. Column types the bridge
 * cannot represent are read as {@link #UNSUPPORTED}, which is treated as text.
 */
public enum ColumnKind
{
  /** A character column. */
  STRING( DataValueType.STRING, null ),
  /** An integer column that fits a 64-bit value. */
  LONG( DataValueType.LONG, null ),
  /** A floating-point value (FLOAT, REAL, DOUBLE). */
  DOUBLE( DataValueType.DOUBLE, null ),
  /** A decimal value that is not known to fit a 64-bit integer; read as a double. */
  DECIMAL( DataValueType.DOUBLE, null ),
  /** A SAS date. */
  DATE( DataValueType.DOUBLE, "E8601DA." ),
  /** A SAS datetime. */
  DATETIME( DataValueType.DOUBLE, "E8601DT." ),
  /** A SAS time of day. */
  TIME( DataValueType.DOUBLE, "TIME8." ),
  /** A boolean. */
  BOOLEAN( DataValueType.BOOLEAN, null ),
  /** A column the bridge cannot represent — treated as text. */
  UNSUPPORTED( DataValueType.STRING, null );

  private final DataValueType type;

  private final @Nullable String displayFormat;

  ColumnKind( final DataValueType aType, final @Nullable String aDisplayFormat ) {
    type = aType;
    displayFormat = aDisplayFormat;
  }

  /** The column type the driver materializes. */
  public DataValueType getType() {
    return type;
  }

  /** The SAS display format, or {@code null} for none. */
  public @Nullable String getDisplayFormat() {
    return displayFormat;
  }

  /** Whether this is a numeric measure. */
  public boolean isNumeric() {
    // Type-based, so DECIMAL and the temporal kinds (all stored as DOUBLE) count as numeric, while
    // BOOLEAN and UNSUPPORTED do not.
    return type == DataValueType.DOUBLE || type == DataValueType.LONG;
  }

  /** Whether this is a SAS temporal value. */
  public boolean isTemporal() {
    return this == DATE || this == DATETIME || this == TIME;
  }

  /**
   * The largest decimal exponent a double holds ({@code floor(log10(Double.MAX_VALUE))}, here
   * {@code 308}).
   */
  static final int MAX_DECIMAL_EXPONENT = (int) Math.floor( Math.log10( Double.MAX_VALUE ) );

  /**
   * How far below zero a double's resolution reaches ({@code ceil(log10(Double.MIN_VALUE))}, here
   * {@code -323}).
   */
  static final int MIN_DECIMAL_EXPONENT = (int) Math.ceil( Math.log10( Double.MIN_VALUE ) );

  /**
   * Whether a {@code DECIMAL(precision, scale)} column's values fit in a double.
   *
   * <p>The integer digits ({@code precision - scale}) must stay within {@link #MAX_DECIMAL_EXPONENT}
   * and the scale within the negated {@link #MIN_DECIMAL_EXPONENT}. A column without a reported
   * precision ({@code precision <= 0}) is answered {@code true}.
   */
  public static boolean decimalFitsDouble( final int aPrecision, final int aScale ) {
    // The long cast keeps precision - scale from overflowing int for extreme scales. Example:
    // DECIMAL(38, 10) has 28 integer digits (28 <= 308) and scale 10 (10 <= 323), so it fits.
    return aPrecision <= 0
           || ( (long) aPrecision - aScale <= MAX_DECIMAL_EXPONENT
                && aScale <= - MIN_DECIMAL_EXPONENT );
  }

  /**
   * Classify a column from its {@link Types JDBC type}, dialect-specific type name, and precision /
   * scale (0 where the driver does not report them).
   */
  public static ColumnKind classify( final int aJdbcType, final @Nullable String aTypeName,
                                     final int aPrecision, final int aScale ) {
    // A null type name becomes empty, so a BIGINT without a name reads as LONG. Locale.ROOT keeps
    // the upper-casing independent of the default locale.
    final var name = aTypeName == null ? "" : aTypeName.toUpperCase( Locale.ROOT );
    return switch ( aJdbcType ) {
      case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> LONG;
      // UNSIGNED BIGINT can hold 2^63..2^64-1, above a signed long's range — read it as DECIMAL
      // rather than LONG so no value overflows.
      case Types.BIGINT -> name.contains( "UNSIGNED" ) ? DECIMAL : LONG;

      // An integral decimal whose every digit fits a 64-bit value reads as LONG; a fractional scale,
      // a missing precision, or a width too large for a signed long stays DECIMAL.
      case Types.DECIMAL, Types.NUMERIC ->
        aScale == 0 && aPrecision > 0 && aPrecision <= 18 ? LONG : DECIMAL;
      case Types.FLOAT, Types.REAL, Types.DOUBLE -> DOUBLE;
      case Types.BOOLEAN -> BOOLEAN;
      // A BIT with no reported precision (0) also counts as a single bit.
      case Types.BIT ->
        // A BIT is a boolean only when it is a single bit; a wider BIT(n) is not supported.
        aPrecision <= 1 ? BOOLEAN : UNSUPPORTED;
      case Types.DATE -> DATE;
      case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> DATETIME;
      case Types.TIME, Types.TIME_WITH_TIMEZONE -> TIME;
      case Types.VARCHAR, Types.NVARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR,
           Types.CHAR, Types.NCHAR -> STRING;
      // Any JDBC type not listed above becomes UNSUPPORTED and is read as text.
      default -> UNSUPPORTED;
    };
  }
}
