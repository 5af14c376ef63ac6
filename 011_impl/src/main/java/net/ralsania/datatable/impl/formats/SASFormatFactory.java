package net.ralsania.datatable.impl.formats;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.values.MissingValue;
import net.ralsania.datatable.values.TemporalOrigin;

import org.jspecify.annotations.Nullable;

/**
 * Factory for creating SAS format processors.
 * <p>
 * Supports common SAS numeric, temporal, and character formats with
 * reasonable correspondence to SAS's behavior.
 */
@SuppressWarnings({"PMD.GodClass", "PMD.AvoidDuplicateLiterals"})
public class SASFormatFactory
{
  /**
   * Default package-private constructor for testing and creating non-singleton instances.
   */
  SASFormatFactory()
  {
    super();
  }

  /**
   * Default singleton instance for simple use-cases without configuration.
   */
  private static final SASFormatFactory DEFAULT_INSTANCE = new SASFormatFactory();

  /**
   * Interface for SAS format conversion.
   */
  public interface SASFormatter
  {
    /**
     * Format a value according to the SAS format.
     *
     * @param aValue the value to format
     * @return the formatted string representation
     */
    String format(final Object aValue);

    /**
     * Checks if this is the default formatter.
     *
     * @return {@code true} when this is a default formatter
     */
    default boolean isDefaultFormat()
    {
      return false;
    }
    /**
     * The conversion used for formatting
     *
     * @return formatting convention
     */
    String getName();

    /**
     * Get the width parameter of this format.
     *
     * @return width or 0 if not specified
     */
    default int getWidth()
    {
      return 0;
    }

    /**
     * Get the decimals parameter of this format.
     *
     * @return decimals or 0 if not specified
     */
    default int getDecimals()
    {
      return 0;
    }
  }

  // Keyed by the upper-cased spec, so best12. and BEST12. share one formatter. Unrecognised specs
  // are cached too, so each distinct spec string adds one entry.
  private final Map<String, SASFormatter> formatterCache = new ConcurrentHashMap<>();

  // The groups are the $ prefix, the name, the width, the dot part and the decimals. A name cannot
  // end in a digit, so trailing digits become the width: BEST12.3 gives BEST, 12 and 3. Every
  // group is optional, so a lone "." parses as type F.
  private final Pattern formatPattern =
      Pattern.compile("(\\$?)([A-Z_][A-Z_0-9]*[A-Z_]|[A-Z_])?(\\d*)(\\.(\\d+)?)?", Pattern.CASE_INSENSITIVE);

  /**
   * The SAS date epoch.
   */
  static final LocalDate SAS_DATE_EPOCH = TemporalOrigin.ORIGIN_DATE;

  /**
   * The SAS datetime epoch.
   */
  static final LocalDateTime SAS_DATETIME_EPOCH = TemporalOrigin.ORIGIN_DATE_TIME;

  /**
   * Flag to use default formatter when format not found.
   */
  @Setter
  @Getter
  private boolean useDefaultFormat = false;

  /**
   * The default instance for SAS format calculations.
   *
   * @return A SASFormatFactory instance
   */
  public static SASFormatFactory getDefault()
  {
    // The setter on this shared instance changes the result of createFormatter for every user of
    // getDefault().
    return DEFAULT_INSTANCE;
  }

  /**
   * Create a formatter for the given SAS format.
   *
   * @param formatSpec the SAS format specification (may be null or empty)
   * @return formatter or null if format not recognized or null/empty spec
   */
  public @Nullable SASFormatter createFormatter(final @Nullable String formatSpec)
  {
    if (formatSpec == null || formatSpec.isEmpty())
    {
      return null;
    }

    // The default formatter is cached even when it is withheld below. Unlike isKnownNumericFormat,
    // the spec is not stripped, so a surrounding blank fails the pattern.
    final SASFormatter res =
        formatterCache.computeIfAbsent(formatSpec.toUpperCase(Locale.ROOT), this::buildFormatter);

    // only return if we accept a default formatter, otherwise explicitly return null
    return useDefaultFormat || !res.isDefaultFormat() ? res : null;
  }


  /**
   * Format a value using the SAS format.
   *
   * @param value the value to format (numeric or character)
   * @param formatSpec the SAS format specification
   * @return formatted string
   */
  public String format(final Object value, final String formatSpec)
  {
    final SASFormatter formatter = createFormatter(formatSpec);
    // With useDefaultFormat off, unknown formats also arrive here as null; a null value then
    // prints as the text null.
    if (formatter == null)
    {
      // No format specified or format not recognized - return default toString()
      return String.valueOf(value);
    }

    return formatter.format(value);
  }

  /**
   * Returns {@code true} when {@code aFormat} is a non-character format
   * that this factory resolves to a real (non-default) formatter. A
   * character format ({@code $}-prefixed) is never numeric; date, time and
   * datetime formats count as numeric.
   *
   * @param aFormat a SAS format name, may be {@code null}
   * @return {@code true} for a known numeric format
   */
  public boolean isKnownNumericFormat(final @Nullable String aFormat)
  {
    if (aFormat == null)
    {
      return false;
    }

    final String spec = aFormat.strip();
    if (spec.isEmpty() || spec.startsWith("$"))
    {
      return false;
    }

    return !resolve(spec).isDefaultFormat();
  }

  /**
   * Returns {@code true} when {@code aFormat} is a numeric-only format. Names
   * in the SAS 9.4 roster are decided by the roster; other names fall back to
   * {@link #isKnownNumericFormat(String)}. Character formats, unparsable
   * specifications and blanks are excluded.
   *
   * @param aFormat a SAS format name, may be {@code null}
   * @return {@code true} for a numeric-only format
   */
  @SuppressWarnings("PMD.CyclomaticComplexity")

  public boolean isNumericOnlyFormat(final @Nullable String aFormat)
  {
    if (aFormat == null)
    {
      return false;
    }

    final String spec = aFormat.strip();
    if (spec.isEmpty() || spec.startsWith("$"))
    {
      return false;
    }

    final Matcher m = formatPattern.matcher(spec);
    if (!m.matches())
    {
      return false;
    }

    // Group 2 is null for a spec like 12.2, which then goes to the resolver as F.
    final String name = m.group(2);
    if (name != null && Sas94NumericFormatRoster.isSasName(name))
    {
      return Sas94NumericFormatRoster.isNumericOnly(name);
    }

    // not a SAS 9.4 roster name - fall back to the conventions resolver
    return isKnownNumericFormat(spec);
  }

  private SASFormatter resolve(final String aSpec)
  {
    return formatterCache.computeIfAbsent(aSpec.toUpperCase(Locale.ROOT), this::buildFormatter);
  }

  /**
   * Build a formatter for the given format specification.
   */
  private SASFormatter buildFormatter(final String formatSpec)
  {
    final Matcher m = formatPattern.matcher(formatSpec);
    if (!m.matches())
    {
      // unparsable specification: fall back to toString()
      return new DefaultToStringFormatter(formatSpec);
    }

    final boolean isCharacter = "$".equals(m.group(1));
    final String typeGroup = m.group(2);
    String type = typeGroup == null ? "" : typeGroup.toUpperCase(Locale.ROOT);
    // Default type if no format name specified
    if (type.isEmpty())
    {
      // A spec without a name such as 12.2 reads as F, and $10. reads as CHAR with width 10.
      type = isCharacter ? "CHAR" : "F";
    }

    final String widthStr = m.group(3);
    int width = 0;
    if (widthStr != null && !widthStr.isBlank())
    {
      // A digit run beyond the int range throws NumberFormatException here. computeIfAbsent then
      // stores nothing, and the exception propagates.
      width = Integer.parseInt(m.group(3));
    }
    final String dotPart = m.group(4);
    int decimals;
    if (dotPart != null && dotPart.startsWith("."))
    {
      if (m.group(5) == null || m.group(5).isEmpty())
      {
        // Plain "." means use default (0) decimals
        decimals = 0;
      }
      else
      {
        decimals = Integer.parseInt(m.group(5));
      }
    }
    else
    {
      decimals = 0;
    }

    final String name = formatSpec.toUpperCase(Locale.ROOT);
    // Create appropriate formatter based on type
    if (isCharacter)
    {
      return createCharacterFormatter(name, type, width);
    }
    else
    {
      return createNumericFormatter(name, type, width, decimals);
    }
  }

  /**
   * Determines the correct width of a field.
   *
   * @param aWidth specified width by format definition.
   * @param aMin minimum allowed value
   * @param aDefault default width
   * @param aMax maximum allowed value
   * @return the default value when the provided value is not positive, the
   *         minimum or maximum allowed value when the provided value is out of
   *         range, otherwise the provided value.
   */
  @SuppressWarnings("PMD.AvoidReassigningParameters")
  private int correctWidth(int aWidth, int aMin, final int aDefault, final int aMax)
  {
    // 0 counts as unspecified, so an explicit 0 also gets the default: PVALUE6.0 still shows 4
    // decimals.
    if (aWidth <= 0)
    {
      return aDefault;
    }
    if (aWidth < aMin)
    {
      return aMin;
    }
    if (aWidth > aMax)
    {
      return aMax;
    }
    return aWidth;
  }

  /**
   * Create a numeric formatter.
   */
  @SuppressWarnings("PMD.ConfusingTernary")
  private SASFormatter createNumericFormatter(final String name, final String type, int width, int decimals)
  {
    final SASFormatter formatter;
    switch (type)
    {
      case "BEST":
        width = correctWidth(width, 1, 12, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new BestFormatter(name, width, decimals);
        break;
      case "F":
        width = correctWidth(width, 1, 1, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new FixedFormatter(name, width, decimals);
        break;
      case "Z":
        width = correctWidth(width, 1, 1, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new ZeroPaddedFormatter(name, width, decimals);
        break;
      case "E":
        // minimum 7 leaves room for a digit, the point and a signed two-digit exponent
        width = correctWidth(width, 7, 12, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new ScientificFormatter(name, width, decimals);
        break;
      case "COMMA":
      case "COMMAX":
        width = correctWidth(width, 1, 6, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new CommaFormatter(name, width, decimals, type.equals("COMMAX"));
        break;
      case "DOLLAR":
      case "DOLLARX":
        // minimum 2 leaves room for the dollar sign and a digit
        width = correctWidth(width, 2, 6, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new DollarFormatter(name, width, decimals, type.equals("DOLLARX"));
        break;
      case "EURO":
      case "EUROX":
        width = correctWidth(width, 1, 6, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new EuroFormatter(name, width, decimals, type.equals("EUROX"));
        break;
      case "PERCENT":
        width = correctWidth(width, 4, 6, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new PercentFormatter(name, width, decimals, true);
        break;
      case "PERCENTN":
        width = correctWidth(width, 4, 6, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new PercentFormatter(name, width, decimals, false);
        break;
      case "NEGPAREN":
        width = correctWidth(width, 1, 6, 32);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new NegParenFormatter(name, width, decimals);
        break;
      case "HEX":
        width = correctWidth(width, 1, 8, 16);
        decimals = 0; // HEX does not accept decimal
        formatter = new HexFormatter(name, width, decimals);
        break;
      case "BINARY":
      case "BIN":
        width = correctWidth(width, 1, 8, 64);
        decimals = correctWidth(decimals, 0, 0, 31);
        formatter = new BinaryFormatter(name, width, decimals);
        break;
      case "PVALUE":
        width = correctWidth(width, 3, 6, 32);
        decimals = correctWidth(decimals, 1, 4, 30);
        formatter = new PValueFormatter(name, width, decimals);
        break;
      default:
        // date, time and datetime formats; anything else falls back to toString()
        final SASFormatter temporal = SasTemporalFormatters.create(name, type, width, decimals);
        // An unknown name still yields a cached formatter, marked default so createFormatter can
        // withhold it.
        formatter = temporal != null ? temporal : new DefaultToStringFormatter(name);
        break;
    }

    return formatter;
  }

  /**
   * Create a character formatter.
   */
  private SASFormatter createCharacterFormatter(final String name, final String type, final int width)
  {
    final SASFormatter formatter;
    switch (type)
    {
      case "CHAR":
        formatter = new CharFormatter(name, correctWidth(width, 1, 1, 32767));
        break;
      case "UPCASE":
        formatter = new UpcaseFormatter(name, correctWidth(width, 1, 8, 32767));
        break;
      case "HEX":
        formatter = new CharHexFormatter(name, correctWidth(width, 1, 2, 32767));
        break;
      default:
        formatter = new DefaultToStringFormatter(name);
        break;
    }
    return formatter;
  }

  // ============================================================================
  // Formatter implementations
  // ============================================================================

  /**
   * A SASFormatter that generates the {@code toString()} results of the
   * objects it's invoked with.
   */
  @AllArgsConstructor(access = AccessLevel.PACKAGE)
  private static class DefaultToStringFormatter implements SASFormatter
  {
    /**
     * The name of this format
     */
    @Getter
    private final String name;

    @Override
    public boolean isDefaultFormat()
    {
      // This marker is what createFormatter and isKnownNumericFormat test.
      return true;
    }

    @Override
    public String format(final Object aValue)
    {
      return String.valueOf(aValue);
    }
  }

  /**
   * Base for the numeric formatters. Null, NaN, infinite and non-numeric
   * values format as the standard missing value; a {@link MissingValue}
   * formats as itself.
   */
  abstract static class AbstractNumericFormatter implements SASFormatter
  {
    @Getter
    private final String name;

    @Getter
    private final int width;

    @Getter
    private final int decimals;

    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimal places
     * @see SASFormatFactory.SASFormatter#getDecimals()
     * @see SASFormatFactory.SASFormatter#getWidth()
     */
    AbstractNumericFormatter(final String name, final int width, final int decimals)
    {
      this.name = name;
      this.width = width;
      this.decimals = decimals;
    }

    /**
     * @param aFormat the formatter to use
     * @param aValue the value to format
     * @return the format output
     */
    static String formatShared(final DecimalFormat aFormat, final double aValue)
    {
      // DecimalFormat is not thread-safe, and each instance lives in a formatter that is cached
      // and shared across threads. Calls on one instance are therefore serialised.
      synchronized (aFormat)
      {
        return aFormat.format(aValue);
      }
    }

    @Override
    public String format(final Object value)
    {
      // A BigDecimal or BigInteger beyond the double range becomes infinite and also formats as
      // missing.
      if (value == null)
      {
        return MissingValue.MIS.toString();
      }
      else if (value instanceof final Number n)
      {
        final double d = n.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d))
        {
          return MissingValue.MIS.toString();
        }
        else
        {
          return formatNumber(d);
        }
      }
      else if (value instanceof final MissingValue mv)
      {
        return mv.toString();
      }
      else
      {
        return MissingValue.MIS.toString();
      }
    }

    /**
     * @param value the finite Java double to format
     * @return the value formatted according to the implementation rules.
     */
    abstract String formatNumber(final double value);

    /**
     * Generates the SAS 'too big' value.
     *
     * @param aWidth the desired width
     * @return asterisks of the desired width
     */
    String asterisks(final int aWidth)
    {
      return "*".repeat(aWidth);
    }

    /**
     * Returns the passed string when it fits in {@code aWidth}, a string of
     * asterisks of the requested width if it does not.
     *
     * @param result the string to return when it fits
     * @param aWidth the maximum allowed length
     * @return the original string, or a string of width number of asterisks
     */
    String checkWidth(final String result, final int aWidth)
    {
      // Overflow replaces the whole field, not just the excess: 12345 in width 4 gives ****.
      return result.length() > aWidth ? asterisks(aWidth) : result;
    }
  }

  /**
   * Base for the character formatters. Values are converted with
   * {@code String.valueOf}, passed to the implementation and truncated to
   * {@code width} characters; {@code null} formats to an empty string.
   */
  private abstract static class AbstractCharFormatter implements SASFormatter
  {
    @Getter
    final String name;

    @Getter
    final int width;

    /**
     *
     * @param name the format's name
     * @param width the value's width
     */
    AbstractCharFormatter(final String name, final int width)
    {
      this.name = name;
      this.width = width;
    }

    /** {@inheritDoc} */
    @Override
    public String format(final Object value)
    {
      if (value == null)
      {
        return "";
      }

      final String s = formatString(String.valueOf(value));
      // The cut comes after formatString, so the width limits the produced text, such as hex
      // digits, rather than the input.
      return s.length() > width ? s.substring(0, width) : s;
    }

    /**
     * Format the given string according to the implementation rules
     *
     * @param value the string to format
     * @return the formatted string
     */
    abstract String formatString(final String value);
  }

  /**
   * BEST: the most precise representation that fits in {@code width},
   * capped at 15 significant positions.
   */
  static class BestFormatter extends AbstractNumericFormatter
  {
    BestFormatter(final String name, final int width, final int decimals)
    {
      super(name, width, decimals);
    }

    @Override
    protected String formatNumber(final double value)
    {
      return SasNumericText.best(value, getWidth());
    }
  }

  /**
   * F: fixed decimals, fewer decimals if the value does not fit in
   * {@code width}, best.{@code width} fallback if even that does not fit.
   */
  private static class FixedFormatter extends AbstractNumericFormatter
  {
    FixedFormatter(final String name, final int width, final int decimals)
    {
      super(name, width, decimals);
    }

    @Override
    protected String formatNumber(final double value)
    {
      return SasNumericText.fixed(value, getWidth(), getDecimals());
    }
  }

  /**
   * Z: like F, but left-padded with zeros to exactly {@code width}.
   */
  private static class ZeroPaddedFormatter extends AbstractNumericFormatter
  {
    ZeroPaddedFormatter(final String name, final int width, final int decimals)
    {
      super(name, width, decimals);
    }

    @Override
    protected String formatNumber(final double value)
    {
      return SasNumericText.zeroPadded(value, getWidth(), getDecimals());
    }
  }

  /**
   * E: scientific notation, as many mantissa digits as the width allows.
   */
  private static class ScientificFormatter extends AbstractNumericFormatter
  {
    ScientificFormatter(final String name, final int width, final int decimals)
    {
      super(name, width, decimals);
    }

    @Override
    protected String formatNumber(final double value)
    {
      return SasNumericText.scientific(value, getWidth());
    }
  }

  /**
   * The number rendering of the E, F, Z and BEST formats. Every value is
   * decoded once into decimal digits by {@link #base(double)} and all forms
   * render from those digits, so the formats agree with each other.
   *
   * <p>BEST carries at most 15 significant positions, F works below a
   * 15-digit ceiling and E carries at most 14 digits after the point.</p>
   */
  static final class SasNumericText
  {
    /** significant positions a BEST value may carry ahead of an E notation */
    private static final int BEST_POSITIONS = 15;

    /** significant digits F and the rounding of long mantissas work with */
    private static final int FIXED_DIGITS = 15;

    /** digits the E notation and small BEST values carry */
    private static final int E_DIGITS = 14;

    /** smallest room for which BEST may switch to its short E notation */
    private static final int BEST_SMALL_E_WIDTH = 5;

    /** decimal image of a double, truncated to 40 significant digits */
    private static final MathContext EXACT = new MathContext(40, RoundingMode.DOWN);

    private SasNumericText()
    {
    }

    /**
     * The source value of a rendering: the digits of the value, nudged up by
     * one ulp for normal values (unless that overflows) and truncated to 40
     * significant digits.
     */
    private static BigDecimal base(final double aValue)
    {
      // Doubles such as 2.675 are stored just below the decimal they were written as
      // (2.67499999...). Stepping up one ulp makes HALF_UP round them to 2.68, as written. Zero,
      // subnormals and negative input are never nudged; the callers pass absolute values.
      final double up = aValue >= Double.MIN_NORMAL ? Math.nextUp(aValue) : aValue;

      // nextUp(Double.MAX_VALUE) is infinite, hence the fallback to the un-nudged value. A
      // double's exact expansion can run to hundreds of digits. Truncating DOWN at 40 keeps far
      // more than the at most 15 digits any rendering keeps, and cannot flip a HALF_UP decision at
      // those positions.
      return new BigDecimal(Double.isInfinite(up) ? aValue : up)
          .round(EXACT);
    }

    /** decimal exponent of the leading significant digit */
    private static int leadExp(final BigDecimal b)
    {
      // Examples: 123.45 (unscaled 12345, scale 2) gives 5 - 2 - 1 = 2; 0.00123 (unscaled 123,
      // scale 5) gives 3 - 5 - 1 = -3.
      return b.precision() - b.scale() - 1;
    }

    /** sign-less decimal string with {@code d} fractional places, digits below 10^pcap truncated */
    private static String plain(final double a, final int d, final int pcap)
    {
      if (a == 0.0)
      {
        // Zero comes out with d places: d 2 gives 0.00 and d 0 gives 0.
        return BigDecimal.ZERO.setScale(d).toPlainString();
      }

      // Example: 123456789012345678 (leading exponent 17) with pcap 3 and d 2. The ceiling branch
      // is skipped, digits below 10^3 are cut to 123456789012345000, then widened to
      // 123456789012345000.00. That widening never rounds, because -d < pcap means d > -pcap.
      final BigDecimal b = base(a);

      // rounding position at or above the ceiling: plain rounding
      if (-d >= pcap)
      {
        return b.setScale(d, RoundingMode.HALF_UP).toPlainString();
      }

      // below the ceiling: keep the leading digits, drop the rest
      return b.setScale(-pcap, RoundingMode.DOWN).setScale(d).toPlainString();
    }

    /** strips trailing fractional zeros and a dangling point: {@code 2.50} to {@code 2.5} */
    private static String strip(final String t)
    {
      // Without a point the trailing zeros are integer digits (100 stays 100). With a point, the
      // scan always stops at it at the latest.
      if (t.indexOf('.') < 0)
      {
        return t;
      }

      int end = t.length();
      while (t.charAt(end - 1) == '0')
      {
        end--;
      }

      if (t.charAt(end - 1) == '.')
      {
        end--;
      }

      return t.substring(0, end);
    }

    /** digits, then the exponent of its leading digit - like {@code leadExp}, per value */
    private record Mantissa(String digits, int exponent)
    {
    }

    /**
     * {@code n} mantissa digits (leading digit first, zero-padded) with the
     * exponent of the {@link #leadExp(BigDecimal)} convention. Up to 14
     * digits round HALF_UP directly; longer mantissas round HALF_UP to 15
     * digits, then truncate to 14.
     */
    private static Mantissa mantissa(final double a, final int n)
    {
      final BigDecimal b = base(a);
      final BigDecimal r = n <= E_DIGITS
          ? b.round(new MathContext(n, RoundingMode.HALF_UP))
          : b.round(new MathContext(FIXED_DIGITS, RoundingMode.HALF_UP))
              .round(new MathContext(E_DIGITS, RoundingMode.DOWN));

      // The n > 14 path keeps only 14 digits, so padding with zeros brings the string to exactly n
      // digits.
      final StringBuilder digits = new StringBuilder(r.unscaledValue().toString());
      while (digits.length() < n)
      {
        digits.append('0');
      }

      // The exponent is read after rounding so a carry shows: 9.96 at two digits becomes 10 with
      // exponent 1.
      return new Mantissa(digits.toString(), leadExp(r));
    }

    /** E body for a {@code room} character budget (sign excluded), or {@code null} */
    @SuppressWarnings("PMD.AvoidBranchingStatementAsLastInLoop")

    private static @Nullable String bestE(final double a, final int room)
    {
      final int e = leadExp(base(a));
      // b is the mantissa budget: room minus the E and the exponent text, whose minus sign counts.
      // Example: 0.0006 with room 5 gives e -4 and b = 5 - 1 - 2 = 2.
      final int b = room - 1 - Integer.toString(e).length();
      if (b < 1)
      {
        return null;
      }

      // enough room for a mantissa with a point
      if (b >= 4)
      {
        // b - 1 digits plus the point fill exactly b characters; trailing zeros are then stripped.
        final Mantissa m = mantissa(a, b - 1);
        final String t = strip(m.digits().charAt(0) + "." + m.digits().substring(1)) + "E" + m.exponent();
        return t.length() <= room ? t : null;
      }

      // short forms: integer mantissa, exponent shifted accordingly
      int k = b;
      // One more mantissa digit lowers the written exponent by one. When that drops a character
      // (10 to 9), the extra digit costs nothing. Example: 3.7E10 in BEST4 gives e 10 and b 1; k
      // becomes 2 and the result is 37E9.
      if (Integer.toString(e - k).length() < Integer.toString(e - k + 1).length())
      {
        k++;
      }

      for (; k >= 1; k--)
      {
        final Mantissa m = mantissa(a, k);
        String digits = m.digits();
        int end = digits.length();
        // Trailing zeros of the integer mantissa are dropped and the exponent raised to match,
        // keeping at least one digit. So 100 at exponent 5 prints as 1E5.
        while (end > 1 && digits.charAt(end - 1) == '0')
        {
          end--;
        }

        final String t = digits.substring(0, end) + "E" + (m.exponent() - end + 1);
        if (t.length() <= room)
        {
          return t;
        }
      }

      return null;
    }

    /** BEST: the most precise representation that fits in {@code w} */
    static String best(final double v, final int w)
    {
      // -0.0 == 0.0 holds, so negative zero also prints as 0, even in width 1.
      if (v == 0.0)
      {
        // a zero is always written as 0
        return "0";
      }

      final boolean negative = v < 0.0;
      final double a = Math.abs(v);
      final int room = negative ? w - 1 : w;
      final String sign = negative ? "-" : "";
      final int e = leadExp(base(a));

      if (e >= 0)
      {
        // integer part first; cap the digits to BEST_POSITIONS figures
        final int intLen = e + 1;
        // d is the room left after the integer digits and the point, and pcap limits the result to
        // 15 significant figures. Example: 1234.5678 in BEST8 gives intLen 4, d 3 and 1234.568.
        // When rounding carries (99999.6 in BEST5 gives 100000, six characters), the E form 1E5 is
        // used instead.
        final int d = Math.max(0, room - intLen - 1);
        final String t = strip(plain(a, d, intLen - BEST_POSITIONS));

        if (t.length() <= room)
        {
          return sign + t;
        }

        final String et = bestE(a, room);
        return et != null ? sign + et : "*".repeat(w);
      }

      // Only reached for a negative value in width 1. Example: -0.3 gives 0 and -0.7 gives a
      // single asterisk.
      if (room <= 0)
      {
        // no room for digits beside the sign: only values rounding to zero fit
        return "0".equals(plain(a, 0, 0)) ? "0" : "*".repeat(w);
      }

      // very small values use the E notation when there is room for it
      if (e < -BEST_SMALL_E_WIDTH && room >= 5)
      {
        // Example: 0.0000012 (e -6) in BEST8 gives 1.2E-6.
        final String et = bestE(a, room);
        return et != null ? sign + et : "*".repeat(w);
      }

      // with room >= 4 the leading integer "0" is kept
      final boolean lead = room >= 4;
      // d counts the fractional places that fit after "0." or after a bare "."; digits below
      // 10^-14 are cut.
      final int d = lead ? room - 2 : room - 1;
      final String t = plain(a, d, -E_DIGITS);

      final int point = t.indexOf('.');
      final String intPart = point < 0 ? t : t.substring(0, point);
      final String frac = point < 0 ? "" : t.substring(point + 1);

      if (!"0".equals(intPart))
      {
        // rounding carried the value into the integer part
        final String r = strip(t);
        // Example: 0.96 in BEST2 rounds to 1.0 and is written as 1.
        return (sign + r).length() <= w ? sign + r : "*".repeat(w);
      }

      // fractional digits without trailing zeros
      int end = frac.length();
      while (end > 0 && frac.charAt(end - 1) == '0')
      {
        end--;
      }

      String digits = frac.substring(0, end);

      // only the last fractional place is significant: prefer an E notation
      // of the same leading exponent when it fits
      if (room >= 5 && !digits.isEmpty() && -d == e + 1)
      {
        // -d == e + 1 means the last kept place sits one above the leading digit, so the fraction
        // shows only a rounded-up 1. Example: 0.0006 in BEST5 renders as 0.001 here, and 6E-4 is
        // returned instead.
        final String et = bestE(a, room);
        if (et != null)
        {
          final int x = et.indexOf('E');
          // The E form is taken only if at most two digits precede the E and its leading digit
          // keeps exponent e, so no carry happened in bestE. For 6E-4: x is 1 and -4 + 1 - 1 = -4.
          if (x <= 2 && Integer.parseInt(et.substring(x + 1)) + x - 1 == e)
          {
            return sign + et;
          }
        }
      }

      if (digits.isEmpty())
      {
        // the value rounded away to zero: use the E notation where it fits
        if (room >= 5)
        {
          final String et = bestE(a, room);
          return et != null ? sign + et : "*".repeat(w);
        }

        return !lead && d != 0 ? "0" : sign + "0";
      }

      String r = "." + digits;
      // Example: 0.5 in BEST3 gives d 2 and 0.50, then digits 5. ".5" still leaves space for the
      // leading 0, so the result is 0.5.
      if (lead || r.length() + 1 <= room)
      {
        r = "0" + r;
      }

      return sign + r;
    }

    /** F: fixed decimals, fewer if needed to fit, BEST fallback */
    static String fixed(final double v, final int w, final int d)
    {
      final double a = Math.abs(v);
      // -0.0 is not below 0.0, so negative zero is written without a sign.
      final String sign = v < 0.0 ? "-" : "";

      // digits below the 15th significant one are truncated
      final int pcap = a == 0.0 ? 0 : leadExp(base(a)) + 1 - FIXED_DIGITS;

      // Decimals are dropped one at a time until the text fits. Example: 1234.567 in F6.2 gives
      // 1234.57, which is 7 characters, so 1234.6 is returned. 0.94 in F3.2 becomes .94.
      for (int dd = d; dd >= 0; dd--)
      {
        final String t = plain(a, dd, pcap);
        if (sign.length() + t.length() <= w)
        {
          return sign + t;
        }

        // drop the leading zero: 0.94 becomes .94
        if (t.startsWith("0.") && sign.length() + t.length() - 1 <= w)
        {
          return sign + t.substring(1);
        }
      }

      // Not even the integer part fits: BEST decides between E notation and asterisks.
      return best(v, w);
    }

    /**
     * Z: F, zero padded to exactly {@code w}. Results that already fill the
     * width or overflowed to asterisks are returned unchanged.
     */
    static String zeroPadded(final double v, final int w, final int d)
    {
      final String t = fixed(v, w, d);
      if (t.indexOf('*') >= 0 || t.indexOf('E') >= 0 || t.length() >= w)
      {
        return t;
      }

      // Zeros go between the sign and the digits: -1.5 in Z6.1 gives -001.5.
      final boolean negative = t.startsWith("-");
      final String body = negative ? t.substring(1) : t;
      return (negative ? "-" : "") + "0".repeat(w - t.length()) + body;
    }

    /** E: scientific notation with as many decimals as the width allows */
    static String scientific(final double v, final int w)
    {
      final boolean negative = v < 0.0;
      final double a = Math.abs(v);

      // the width minus sign, leading digit, point and a signed two-digit exponent
      int dec = w - 7;
      // With no sign, width 7 has a spare place for one decimal: 1234 in E7 gives 1.2E+03. A
      // negative value in width 7 gets no decimals: -1.E+03.
      if (!negative && dec == 0)
      {
        dec = 1;
      }

      while (true)
      {
        final String digits;
        final int e;

        // Zero has no leading digit and is written with exponent +00, for example 0.0E+00 in E7.
        if (a == 0.0)
        {
          digits = "0".repeat(dec + 1);
          e = 0;
        }
        else
        {
          final Mantissa m = mantissa(a, dec + 1);
          digits = m.digits();
          e = m.exponent();
        }

        final String exp = Integer.toString(Math.abs(e));
        final String t = (negative ? "-" : "")
            + digits.charAt(0) + "." + digits.substring(1)
            + "E" + (e < 0 ? "-" : "+") + (exp.length() < 2 ? "0" + exp : exp);

        // A three-digit exponent adds a character, so decimals are given up one at a time. 1E-300
        // in E7 gives 1.E-300 at no decimals; the negative value becomes asterisks.
        if (t.length() <= w)
        {
          return t;
        }

        // no decimals left to drop
        if (dec == 0)
        {
          return "*".repeat(w);
        }
        dec--;
      }
    }
  }

  /**
   * COMMA / COMMAX: thousands grouping of the integer part with fixed
   * decimals; COMMAX swaps the grouping and decimal separators. Results
   * wider than {@code w} become asterisks.
   */
  private static class CommaFormatter extends AbstractNumericFormatter
  {
    private final DecimalFormat formatter;

    private final boolean swapSeparators;

    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimals
     * @param swapSeparators {@code true} to swap the grouping and decimal
     *                       separators, {@code false} for the default.
     */
    CommaFormatter(final String name, final int width, final int decimals, final boolean swapSeparators)
    {
      super(name, width, decimals);
      this.swapSeparators = swapSeparators;
      // Locale.US symbols fix the separators to , and . regardless of the default locale, which
      // the COMMAX swap depends on.
      final StringBuilder pattern = new StringBuilder("#,##0");
      if (decimals > 0)
      {
        pattern.append('.').append("0".repeat(decimals));
      }
      final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
      formatter = new DecimalFormat(pattern.toString(), symbols);
      formatter.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    protected String formatNumber(final double value)
    {
      String result = formatShared(formatter, value);
      // X is a placeholder that never occurs in this output. Example: 1234.5 in COMMAX10.2 gives
      // 1,234.50, swapped to 1.234,50.
      if (swapSeparators)
      {
        // swap grouping and decimal separators
        result = result.replace(",", "X").replace(".", ",").replace("X", ".");
      }

      return checkWidth(result, getWidth());
    }
  }

  /**
   * DOLLAR / DOLLARX: COMMA plus the {@code $} prefix; the prefix counts
   * into the width.
   */
  private static class DollarFormatter extends AbstractNumericFormatter
  {
    private final DecimalFormat formatter;

    private final boolean swapSeparators;

    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimals
     * @param swapSeparators {@code true} to swap the grouping and decimal
     *                       separators, {@code false} for the default.
     */
    DollarFormatter(final String name, final int width, final int decimals, final boolean swapSeparators)
    {
      super(name, width, decimals);
      this.swapSeparators = swapSeparators;
      // $ is no DecimalFormat pattern symbol and is copied as is; a negative value prints as
      // -$1,234, and the $ counts into the width.
      final StringBuilder pattern = new StringBuilder("$#,##0");
      if (decimals > 0)
      {
        pattern.append('.').append("0".repeat(decimals));
      }
      final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
      formatter = new DecimalFormat(pattern.toString(), symbols);
      formatter.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    protected String formatNumber(final double value)
    {
      String result = formatShared(formatter, value);
      if (swapSeparators)
      {
        // swap grouping and decimal separators
        result = result.replace(",", "X").replace(".", ",").replace("X", ".");
      }

      return checkWidth(result, getWidth());
    }
  }

  /**
   * EURO / EUROX: COMMA plus the Euro sign; EUROX swaps the separators.
   */
  private static class EuroFormatter extends AbstractNumericFormatter
  {
    private final DecimalFormat formatter;

    private final boolean swapSeparators;

    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimals
     * @param swapSeparators {@code true} to swap the grouping and decimal
     *                       separators, {@code false} for the default.
     */
    EuroFormatter(final String name, final int width, final int decimals, final boolean swapSeparators)
    {
      super(name, width, decimals);
      this.swapSeparators = swapSeparators;
      final StringBuilder pattern = new StringBuilder("\u20ac#,##0");
      if (decimals > 0)
      {
        pattern.append('.').append("0".repeat(decimals));
      }
      final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
      formatter = new DecimalFormat(pattern.toString(), symbols);
      formatter.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    protected String formatNumber(final double value)
    {
      String result = formatShared(formatter, value);
      if (swapSeparators)
      {
        // swap grouping and decimal separators
        result = result.replace(",", "X").replace(".", ",").replace("X", ".");
      }

      return checkWidth(result, getWidth());
    }
  }

  /**
   * PERCENT / PERCENTN: value times 100, fixed decimals and a {@code %}
   * sign. {@code PERCENT} additionally encloses negative values in
   * parentheses.
   */
  private static class PercentFormatter extends AbstractNumericFormatter
  {
    private final DecimalFormat formatter;

    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimals
     * @param parenthesiseNegatives {@code true} to enclose negative values with parenthesis
     */
    PercentFormatter(final String name, final int width, final int decimals, final boolean parenthesiseNegatives)
    {
      super(name, width, decimals);
      final StringBuilder pattern = new StringBuilder("0");
      if (decimals > 0)
      {
        pattern.append('.').append("0".repeat(decimals));
      }
      // % makes DecimalFormat multiply by 100: 0.1234 with one decimal gives 12.3%.
      pattern.append('%');

      if (parenthesiseNegatives)
      {
        final String positive = pattern.toString();
        // DecimalFormat uses only the prefix and suffix of a negative subpattern, so -0.125 with
        // one decimal gives (12.5%).
        pattern.append(";(").append(positive).append(')');
      }

      final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
      formatter = new DecimalFormat(pattern.toString(), symbols);
      formatter.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    protected String formatNumber(final double value)
    {
      return checkWidth(formatShared(formatter, value), getWidth());
    }
  }

  /**
   * NEGPAREN: like COMMA, but negative values are enclosed in
   * parentheses — the enclosure counts into {@code w}.
   */
  private static class NegParenFormatter extends AbstractNumericFormatter
  {
    private final DecimalFormat formatter;

    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimals
     */
    NegParenFormatter(final String name, final int width, final int decimals)
    {
      super(name, width, decimals);
      final StringBuilder pattern = new StringBuilder("#,##0");
      if (decimals > 0)
      {
        pattern.append('.').append("0".repeat(decimals));
      }
      final String positive = pattern.toString();
      // Example: -1234.5 with no decimals gives (1,235) under HALF_UP, and the parentheses count
      // into the width.
      pattern.append(";(").append(positive).append(')');
      final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
      formatter = new DecimalFormat(pattern.toString(), symbols);
      formatter.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    protected String formatNumber(final double value)
    {
      return checkWidth(formatShared(formatter, value), getWidth());
    }
  }

  /**
   * PVALUE: fixed decimals (default 4); values below the threshold
   * 10<sup>-decimals</sup> are written as {@code <} followed by the
   * threshold without its leading zero.
   */
  private static class PValueFormatter extends AbstractNumericFormatter
  {
    private final DecimalFormat formatter;

    private final double threshold;

    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimals
     */
    PValueFormatter(final String name, final int width, final int decimals)
    {
      super(name, width, decimals);
      this.threshold = Math.pow(10.0, -decimals);
      final StringBuilder pattern = new StringBuilder("0.");
      pattern.append("0".repeat(decimals));
      final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
      formatter = new DecimalFormat(pattern.toString(), symbols);
      formatter.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    protected String formatNumber(final double value)
    {
      final String result;
      // Negative values are below the threshold as well. With the default 4 decimals, anything
      // under 0.0001 prints as <.0001, six characters, exactly the default width.
      if (value < this.threshold)
      {
        final String t = formatShared(formatter, threshold);
        result = "<" + (t.startsWith("0.") ? t.substring(1) : t);
      }
      else
      {
        result = formatShared(formatter, value);
      }

      return checkWidth(result, getWidth());
    }
  }

  /**
   * HEX: uppercase hex, width 1 to 16. Width 16 formats the raw IEEE-754
   * bit pattern as 16 hex digits; smaller widths format the integer value
   * via a long cast, masked and zero padded to the width.
   */
  private static class HexFormatter extends AbstractNumericFormatter
  {
    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimals
     */
    HexFormatter(final String name, final int width, final int decimals)
    {
      super(name, width, decimals);
    }

    @Override
    protected String formatNumber(final double value)
    {
      final int width = getWidth();
      if (width == 16)
      {
        // Width 16 must return before the mask, because 1L << 64 would shift by 0 and give a mask
        // of 0.
        return String.format("%016X", Double.doubleToRawLongBits(value));
      }

      // values outside the long range are clamped by the cast
      long bits = (long) value;
      if (width < 16)
      {
        // The mask keeps the low width*4 bits of the two's complement long. -1 in HEX4 gives FFFF,
        // and 255.9 truncates to 255 and gives FF.
        bits &= (1L << (width * 4)) - 1;
      }
      final String hex = Long.toHexString(bits).toUpperCase(Locale.ROOT);
      // Pads to the width via a blank-padded %Ns, then turns the blanks into zeros; the hex text
      // holds no blanks itself.
      return ("%" + width + "s").formatted(hex).replace(' ', '0');
    }
  }

  /**
   * BINARY / BIN: binary representation of the integer value, width 1 to 64,
   * masked and zero padded to the width.
   */
  private static class BinaryFormatter extends AbstractNumericFormatter
  {
    /**
     * @param name the format name
     * @param width the width
     * @param decimals the number of decimals
     */
    BinaryFormatter(final String name, final int width, final int decimals)
    {
      super(name, width, decimals);
    }

    @Override
    protected String formatNumber(final double value)
    {
      final int width = getWidth();
      // the value is truncated to a long, as in HexFormatter
      long bits = (long) value;
      // Java shifts a long by the count mod 64, so 1L << 64 would be 1 and the mask 0. That is why
      // width 64 stays unmasked. Example: -2 in BINARY4 gives 1110; decimals are never used.
      if (width < 64)
      {
        bits &= (1L << width) - 1;
      }
      final String binary = Long.toBinaryString(bits);
      return ("%" + width + "s").formatted(binary).replace(' ', '0');
    }
  }

  /**
   * CHAR: the string as is, cut to {@code width} characters.
   */
  private static class CharFormatter extends AbstractCharFormatter
  {
    /**
     * @param name the format name
     * @param width the width
     */
    CharFormatter(final String name, final int width)
    {
      super(name, width);
    }

    @Override
    protected String formatString(final String value)
    {
      return value;
    }
  }

  /**
   * $UPCASEw.: the string cut to {@code width} characters and uppercased.
   */
  private static class UpcaseFormatter extends AbstractCharFormatter
  {
    /**
     * @param name the format name
     * @param width the width
     */
    UpcaseFormatter(final String name, final int width)
    {
      super(name, width);
    }

    @Override
    protected String formatString(final String value)
    {
      // Cutting before uppercasing bounds the work. The base class cuts again because uppercasing
      // can lengthen text (ß becomes SS).
      if (value.length() > width)
      {
        return value.substring(0, width).toUpperCase(Locale.ROOT);
      }
      else
      {
        return value.toUpperCase(Locale.ROOT);
      }
    }
  }

  /**
   * $HEXw.: the ISO-8859-1 bytes of the string as uppercase hex digits,
   * cut to {@code width} characters.
   */
  private static class CharHexFormatter extends AbstractCharFormatter
  {
    /**
     * @param name the format name
     * @param width the width
     */
    CharHexFormatter(final String name, final int width)
    {
      super(name, width);
    }

    @Override
    protected String formatString(final String value)
    {
      final StringBuilder hex = new StringBuilder();
      // Characters outside ISO-8859-1 become the charset's replacement byte. %02X writes a
      // negative byte as its unsigned value (é as E9). Each character yields two digits, so $HEX2.
      // shows only the first character.
      for (final byte b : value.getBytes(StandardCharsets.ISO_8859_1))
      {
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    }
  }
}
