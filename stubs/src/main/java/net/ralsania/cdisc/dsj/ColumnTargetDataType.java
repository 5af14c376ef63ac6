// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The {@code targetDataType} of a Dataset-JSON 1.1 column. Only INTEGER and DECIMAL are tokens of the
 * standard; UNKNOWN stands for no token and OTHER for a token the standard does not define.
 */
public enum ColumnTargetDataType
{
  INTEGER, DECIMAL, UNKNOWN, OTHER;

  /** @return the token Dataset-JSON writes, e.g. {@code "integer"} */
  public String toDsjString()
  {
    return name().toLowerCase(Locale.ROOT);
  }

  /** @return the constant for a token, ignoring case and surrounding blanks: UNKNOWN for null or blank text, OTHER for any other token */
  public static ColumnTargetDataType getFor(@Nullable String aToken)
  {
    if (aToken == null || aToken.isBlank())
    {
      return UNKNOWN;
    }
    return switch (aToken.strip().toLowerCase(Locale.ROOT))
    {
      case "integer" -> INTEGER;
      case "decimal" -> DECIMAL;
      default -> OTHER;
    };
  }
}
