/*
 * Turns a filter condition into an SQL WHERE fragment with bind parameters, or refuses it with
 * JdbcRefusedException when the database could not reproduce the data browser's result. translate
 * dispatches on the condition type and recurses through stacked and negated conditions. For a
 * single comparison, a predicate for rows whose column holds a value (present) is joined by
 * combine with a NULL arm. Whether a NULL row matches is decided by running the reference
 * semantics on a missing cell, not by SQL's three-valued logic. The helpers and, or and not fold
 * the constant predicates 1=1 and 1=0, so later steps can test isTrue and isFalse and collapse
 * whole branches.
 */
package net.ralsania.datatable.manager.jdbc;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionFalse;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionMissing;
import net.ralsania.datatable.condition.ConditionNegated;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionRowIn;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.IDataValueNumber;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Translates a {@link ICondition} into an SQL fragment with bind parameters.
 *
 * <p>A condition that cannot be reproduced in the database is not translated,
 * it is {@linkplain JdbcRefusedException refused}.
 */
public final class FilterTranslator {

  /** A cell with a missing value. */
  private static final IDataValue MISSING_CELL = new DataValueMissing(MissingValue.MIS);

  /** A cell with an empty string. */
  private static final IDataValue EMPTY_CELL = new DataValueString("");

  /**
   * Day numbers from 0001-01-01 to 9999-12-31, as ValueMapper.sasDays computes them; between and
   * ordering clip bounds to this range or settle the comparison outright, so no date bind lies
   * outside it.
   */
  private static final Domain DATE_DOMAIN
      = new Domain(ValueMapper.sasDays(LocalDate.of(1, 1, 1)), ValueMapper.sasDays(LocalDate.of(9999, 12, 31)));
  /**
   * The same span as DATE_DOMAIN, in ValueMapper.sasSeconds units, ending at the last whole second
   * of 9999-12-31.
   */
  private static final Domain DATETIME_DOMAIN = new Domain(
      ValueMapper.sasSeconds(LocalDateTime.of(1, 1, 1, 0, 0)),
      ValueMapper.sasSeconds(LocalDateTime.of(9999, 12, 31, 23, 59, 59)));
  /**
   * Seconds within one day, from 0 to just below 86400.
   */
  private static final Domain TIME_DOMAIN = new Domain(0.0, 86399.999999999);

  /**
   * Supplies column quoting, bind conversion, text functions and flags such as emptyStringIsNull
   * and maxInListSize.
   */
  private final SqlDialect dialect;
  /**
   * Resolves the column names used in conditions; see column.
   */
  private final JdbcTable table;
  /**
   * The semantics the translation must match: NULL-row outcomes, tolerance bounds for numeric
   * equality, and the epsilon used between columns.
   */
  private final ReferenceSemantics reference = new ReferenceSemantics();

  public FilterTranslator(SqlDialect aDialect, JdbcTable aTable) {
    dialect = aDialect;
    table = aTable;
  }

  /**
   * Translates a condition.
   *
   * @param aCondition the condition, <code>null</code> means no filter
   * @return the {@code WHERE} fragment (without the keyword WHERE)
   * @throws JdbcRefusedException if the condition cannot be translated faithfully
   */
  public Sql translate(@Nullable ICondition aCondition) throws JdbcRefusedException {
    // A null condition yields 1=1, so the caller can always emit a WHERE clause.
    if (aCondition == null || aCondition instanceof ConditionTrue) {
      return new Sql("1=1");
    }
    if (aCondition instanceof ConditionFalse) {
      return new Sql("1=0");
    }
    // Each child is translated first, so one refused child refuses the whole stack. An empty stack
    // folds to 1=0 under OR and 1=1 under AND before any negation.
    if (aCondition instanceof ConditionStacked) {
      ConditionStacked cs = (ConditionStacked) aCondition;
      List<Sql> parts = new ArrayList<>();
      for (ICondition c : cs.getConditions()) {
        parts.add(translate(c));
      }
      Sql res = cs.getOperator() == ConcatOperator.OR ? or(parts) : and(parts);
      return cs.isNegated() ? not(res) : res;
    }
    if (aCondition instanceof ConditionNegated) {
      return not(translate(((ConditionNegated) aCondition).getCondition()));
    }
    if (aCondition instanceof ConditionMissing) {
      ConditionMissing cm = (ConditionMissing) aCondition;
      // Unsupported columns are allowed here because an IS NULL test does not need their values.
      String col = quotedColumn(column(cm.getColumn(), false));
      return new Sql(col + (cm.isNegated() ? " IS NOT NULL" : " IS NULL"));
    }
    if (aCondition instanceof ConditionSimple) {
      return simple((ConditionSimple) aCondition);
    }
    if (aCondition instanceof ConditionIn) {
      ConditionIn ci = (ConditionIn) aCondition;
      Sql in = in(column(ci.getColumn(), true), ci.getValues());
      return ci.isNegated() ? not(in) : in;
    }
    if (aCondition instanceof ConditionRowIn) {
      throw new JdbcRefusedException("A filter on row numbers (e.g. rows with findings) cannot run in the database.");
    }
    throw new JdbcRefusedException(
        "The condition type " + aCondition.getClass().getSimpleName() + " cannot run in the database.");
  }

  /**
   * With IN and NOT_IN mapped to EQ and NE, a column-valued operand goes to columnToColumn;
   * otherwise the condition becomes the present predicate joined with a NULL arm.
   */
  private Sql simple(ConditionSimple aCondition) throws JdbcRefusedException {
    JdbcColumn col = column(aCondition.getColumn(), true);
    ConditionOperator op = aCondition.getOperator();
    IDataValue value = aCondition.getValue();
    // IN and NOT_IN on a single value act as equality and inequality
    if (op == ConditionOperator.IN) {
      op = ConditionOperator.EQ;
    } else if (op == ConditionOperator.NOT_IN) {
      op = ConditionOperator.NE;
    }
    if (value instanceof DataValueVariable) {
      return columnToColumn(col, op, column(((DataValueVariable) value).getValue(), true));
    }
    // Column = ? is never true on NULL in SQL, so the NULL outcome is taken from the reference
    // semantics on a missing cell and added explicitly.
    boolean nullArm = reference.evaluate(MISSING_CELL, value, op);
    Sql present = present(col, op, value);
    return combine(quotedColumn(col), present, nullArm);
  }

  /**
   * Joins the two parts of a translation: the cases with a value to look at,
   * and the ones without.
   *
   * @param aColumn the quoted column
   * @param aPresent the predicate for the cases where the column holds a value
   * @param aNullArm whether a case with a missing value satisfies the condition
   */
  private static Sql combine(String aColumn, Sql aPresent, boolean aNullArm) {
    // Constant present parts collapse. For example, false with a NULL arm gives col IS NULL, and
    // true without one gives col IS NOT NULL.
    if (aPresent.isFalse()) {
      return new Sql(aNullArm ? aColumn + " IS NULL" : "1=0");
    }
    if (aPresent.isTrue()) {
      return new Sql(aNullArm ? "1=1" : aColumn + " IS NOT NULL");
    }
    // With both parts live, col BETWEEN ? AND ? plus a NULL arm becomes (col BETWEEN ? AND ? OR
    // col IS NULL). The parentheses keep the result atomic when it is nested in and, or or not.
    Sql res = new Sql("(").append(aPresent);
    res.append(aNullArm ? " OR " + aColumn + " IS NULL)" : " AND " + aColumn + " IS NOT NULL)");
    return res;
  }

  /**
   * The predicate for the cases where the column holds a value.
   *
   * @param aCol the column
   * @param aOp the operator
   * @param aValue the value
   */
  private Sql present(JdbcColumn aCol, ConditionOperator aOp, IDataValue aValue)
      throws JdbcRefusedException {
    // Non-null when the literal itself is a missing value. No present cell equals it, so EQ
    // matches no present row and NE matches every present row, and the NULL arm from simple covers
    // the NULL rows.
    @Nullable
    MissingValue literalMissing = DataValueSupport.getMissingValue(aValue);
    switch (aOp) {
    case CONTAINS:
    case NOT_CONTAINS:
    case CONTAINS_IC:
    case NOT_CONTAINS_IC:
    case MATCHES:
    case NOT_MATCHES:
      return textOperator(aCol, aOp, aValue);

    case EQ:
      return literalMissing != null ? constant(false) : equal(aCol, aValue);

    case NE:
      return literalMissing != null ? constant(true) : not(equal(aCol, aValue));

    case GT:
    case GE:
    case LT:
    case LE:
      return ordering(aCol, aOp, aValue, literalMissing);
    }
    // Reached for every operator that the switch does not return for.
    throw new JdbcRefusedException("The operator " + aOp + " cannot run in the database.");
  }

  /** An equality with a literal, with the reference semantics. */
  private Sql equal(JdbcColumn aCol, IDataValue aValue) throws JdbcRefusedException {
    // Returns 1=0 when the literal's type cannot match the column, so callers such as in can drop
    // that value.
    Object lit = aValue.getValue();
    String col = quotedColumn(aCol);
    if (aCol.kind() == ColumnKind.STRING) {
      // the data browser compares the trimmed texts
      if (!(lit instanceof String) || !CDT.trimRight((String)lit).equals(lit)
          || ((String)lit).isEmpty() && dialect.emptyStringIsNull()) {
        return new Sql("1=0");
      }
      return new Sql(col + " = ").bind(dialect.stringBind(aCol, (String)lit));
    }
    if (aCol.kind() == ColumnKind.BOOLEAN) {
      return lit instanceof Boolean ? new Sql(col + " = ").bind((Boolean)lit) : new Sql("1=0");
    }
    if (!aCol.kind().isNumeric() || !(lit instanceof Number)) {
      return new Sql("1=0");
    }
    // NaN and infinities are refused. Any other value v becomes the range lowerBound(v) to
    // upperBound(v) from the reference semantics, so every value it treats as equal to v matches.
    double v = finite(((Number)lit).doubleValue());
    return between(aCol, reference.lowerBound(v), reference.upperBound(v));
  }

  /**
   * A comparison that matches every value in a number range, clipped to the
   * domain of a temporal column.
   */
  private Sql between(JdbcColumn aCol, double aLow, double aHigh) {
    String col = quotedColumn(aCol);
    double low = aLow;
    double high = aHigh;
    @Nullable
    Domain domain = temporalDomain(aCol);
    // A range wholly outside the domain matches nothing; otherwise it is cut to the domain, so the
    // bind values stay convertible by bound.
    if (domain != null) {
      if (high < domain.min() || low > domain.max()) {
        return new Sql("1=0");
      }
      low = Math.max(low, domain.min());
      high = Math.min(high, domain.max());
    }
    // Example: the range 99.5 to 101.5 on a DATE column rounds inward to days 100 to 101, which
    // gives BETWEEN. The range 99.9 to 100.1 gives the single day 100 with =. The range 100.4 to
    // 100.6 gives 101 > 100, so it matches nothing.
    if (isIntegral(aCol)) {
      // a date or an integer admits no value between its whole ones
      double lo = Math.ceil(low);
      double hi = Math.floor(high);
      if (lo > hi) {
        return new Sql("1=0");
      }
      if (lo == hi) {
        return new Sql(col + " = ").bind(bound(aCol, lo));
      }
      return new Sql(col + " BETWEEN ").bind(bound(aCol, lo)).append(" AND ").bind(bound(aCol, hi));
    }
    if (low == high) {
      return new Sql(col + " = ").bind(bound(aCol, low));
    }
    return new Sql(col + " BETWEEN ").bind(bound(aCol, low)).append(" AND ").bind(bound(aCol, high));
  }

  /** A comparison by less or greater. */
  private Sql ordering(JdbcColumn aCol, ConditionOperator aOp, IDataValue aValue,
      @Nullable MissingValue aLiteralMissing) throws JdbcRefusedException {
    boolean greater = aOp == ConditionOperator.GT || aOp == ConditionOperator.GE;
    // This early return covers every column kind, before any type check.
    if (aLiteralMissing != null) {
      // an existing value is above a missing value
      return constant(greater);
    }
    String col = quotedColumn(aCol);
    String sqlOp = aOp == ConditionOperator.GT ? " > "
        : aOp == ConditionOperator.GE ? " >= "
        : aOp == ConditionOperator.LT ? " < " : " <= ";
    if (aCol.kind().isNumeric() && aValue instanceof IDataValueNumber) {
      double v = finite(((IDataValueNumber)aValue).getValueAsDouble());
      double lo = reference.lowerBound(v);
      double hi = reference.upperBound(v);
      // GT and LE compare with the upper end of the tolerance range, GE and LT with the lower end
      double bound = aOp == ConditionOperator.GT || aOp == ConditionOperator.LE ? hi : lo;
      @Nullable
      Domain domain = temporalDomain(aCol);
      // A bound above every possible date or time makes every present value smaller, so GT and GE
      // match no present row and LT and LE match all present rows. A bound below the domain gives
      // the opposite result.
      if (domain != null && bound > domain.max()) {
        return constant(!greater);
      }
      if (domain != null && bound < domain.min()) {
        return constant(greater);
      }
      // Example with the bound 100.5: GT becomes > 100, GE becomes >= 101, LT becomes < 101, and
      // LE becomes <= 100. Each has the same whole-number solutions as the fractional comparison.
      if (isIntegral(aCol)) {
        return integralOrdering(aCol, aOp, bound);
      }
      return new Sql(col + sqlOp).bind(bound(aCol, bound));
    }
    if (aCol.kind() == ColumnKind.STRING) {
      String s = aValue.getValueAsString();
      // the database pads blanks, the data browser compares the trimmed values
      if (!CDT.trimRight(s).equals(s)) {
        throw new JdbcRefusedException("Comparing with \"" + s + "\" (trailing blanks) cannot run in the database: "
            + "the database pads blanks, the data browser compares the trimmed values.");
      }
      // When empty strings are stored as NULL, every present text is above the empty string, so GT
      // and GE match all present rows and LT and LE match none.
      if (s.isEmpty() && dialect.emptyStringIsNull()) {
        return constant(greater);
      }
      return new Sql(col + sqlOp).bind(dialect.stringBind(aCol, s));
    }
    // Reached by boolean columns and by numeric columns compared with a non-number. The browser
    // compares these as text, which SQL ordering would not reproduce.
    throw new JdbcRefusedException("Comparing the " + typeWord(aCol) + " column " + aCol.name()
        + " with \"" + aValue.getValueAsString() + "\" by " + aOp
        + " compares the values as text in the data browser, which the database cannot reproduce.");
  }

  private Sql integralOrdering(JdbcColumn aCol, ConditionOperator aOp, double aBound) {
    String col = quotedColumn(aCol);
    switch (aOp) {
    case GT:
      return new Sql(col + " > ").bind(bound(aCol, Math.floor(aBound)));
    case GE:
      return new Sql(col + " >= ").bind(bound(aCol, Math.ceil(aBound)));
    case LT:
      return new Sql(col + " < ").bind(bound(aCol, Math.ceil(aBound)));
    default:
      return new Sql(col + " <= ").bind(bound(aCol, Math.floor(aBound)));
    }
  }

  /**
   * A text operator (contains or regex) on a string column; any other column
   * matches nothing.
   */
  private Sql textOperator(JdbcColumn aCol, ConditionOperator aOp, IDataValue aValue) throws JdbcRefusedException {
    // The NULL arm that simple adds still decides rows where the column is NULL.
    if (aCol.kind() != ColumnKind.STRING) {
      return new Sql("1=0");
    }
    String needle = aValue.getValueAsString();
    // Matching runs on the right-trimmed text, in line with the trimmed comparisons made
    // elsewhere.
    String subject = dialect.rightTrim(quotedColumn(aCol));
    String escape = " ESCAPE '!'";
    Sql pred;
    switch (aOp) {
    case CONTAINS:
    case NOT_CONTAINS:
      // An empty needle is contained in every text. Otherwise LIKE '%needle%' is used, with the
      // wildcard characters escaped by likeContains.
      pred = needle.isEmpty() ? new Sql("1=1") : new Sql(subject + " LIKE ").bind(likeContains(needle)).append(escape);
      break;
    case CONTAINS_IC:
    case NOT_CONTAINS_IC:
      // Both sides are lower-cased: the needle with Locale.ROOT here, and the column by the
      // dialect's caseFold.
      pred = needle.isEmpty() ? new Sql("1=1")
          : new Sql(dialect.caseFold(subject) + " LIKE ").bind(likeContains(needle.toLowerCase(Locale.ROOT)))
              .append(escape);
      break;
    default:
      pred = regex(subject, dialect.regexPattern(needle));
      break;
    }
    boolean negate = aOp == ConditionOperator.NOT_CONTAINS
        || aOp == ConditionOperator.NOT_CONTAINS_IC
        || aOp == ConditionOperator.NOT_MATCHES;
    Sql res = negate ? not(pred) : pred;
    // Example: with NOT_CONTAINS 'x', an empty text does not contain x, so onEmpty is true. The
    // result becomes (subject IS NULL OR (subject IS NOT NULL AND NOT (...))). A constant result
    // needs no such arm.
    if (dialect.emptyStringIsNull() && !res.isTrue() && !res.isFalse()) {
      // the database stores an empty string as NULL, so a NULL text gets the
      // result that the operator gives for an empty string
      boolean onEmpty = reference.evaluate(EMPTY_CELL, aValue, aOp);
      Sql blank = new Sql(subject + " IS NULL");
      Sql nonBlank = and(List.of(new Sql(subject + " IS NOT NULL"), res));
      res = onEmpty ? or(List.of(blank, nonBlank)) : nonBlank;
    }
    return res;
  }

  /** The dialect's regex predicate with the pattern bound to its parameter marker. */
  private Sql regex(String aSubject, String aPattern) {
    // The dialect's predicate must contain at least one '?'. Only the last one is replaced by the
    // bound pattern, and any text after it is kept.
    String predicate = dialect.regexPredicate(aSubject);
    // the last parameter marker of the predicate takes the pattern
    int mark = predicate.lastIndexOf('?');
    return new Sql(predicate.substring(0, mark)).bind(aPattern).append(predicate.substring(mark + 1));
  }

  /**
   * The LIKE pattern for {@code contains}, with '!' as the escape character.
   */
  static String likeContains(String aNeedle) {
    // Each '%', '_' and '!' is prefixed with '!', and the result is wrapped in '%'. For example,
    // 5%_a! becomes %5!%!_a!!%.
    StringBuilder sb = new StringBuilder("%");
    for (int i = 0; i < aNeedle.length(); i++) {
      char c = aNeedle.charAt(i);
      if (c == '%' || c == '_' || c == '!') {
        sb.append('!');
      }
      sb.append(c);
    }
    return sb.append('%').toString();
  }

  /**
   * An IN as an OR of its values, including the value variables and the missing case.
   *
   * @param aCol the column
   * @param aValues the values of the IN, possibly including a value variable
   */
  private Sql in(JdbcColumn aCol, IDataValue[] aValues) throws JdbcRefusedException {
    // Columns named by value variables become separate column-to-column comparisons. A missing
    // literal only feeds the NULL arm. Literals that equal reports as 1=0 are dropped. Plain col =
    // ? pieces are collected into IN lists, while range pieces such as BETWEEN stay as separate OR
    // parts.
    boolean nullArm = false;
    List<Sql> parts = new ArrayList<>();
    List<Sql> variables = new ArrayList<>();
    List<Object> listed = new ArrayList<>();
    for (IDataValue v : aValues) {
      if (v instanceof DataValueVariable) {
        variables.add(columnToColumn(aCol, ConditionOperator.EQ, column(((DataValueVariable)v).getValue(), true)));
        continue;
      }
      // The NULL arm is true when any listed value makes a missing cell match under EQ.
      nullArm |= reference.evaluate(MISSING_CELL, v, ConditionOperator.EQ);
      if (DataValueSupport.getMissingValue(v) != null) {
        continue;
      }
      Sql eq = equal(aCol, v);
      if (eq.isFalse()) {
        continue;
      }
      // a plain "column = ?" can go into an IN list
      Object single = singleBind(eq, quotedColumn(aCol));
      if (single != null) {
        listed.add(single);
      } else {
        parts.add(eq);
      }
    }
    String col = quotedColumn(aCol);
    // The IN lists are split into chunks no larger than the dialect allows. For example, a limit
    // of 1000 with 2500 values gives lists of 1000, 1000 and 500. The floor of 1 keeps the loop
    // advancing even when the dialect reports zero.
    int chunk = Math.max(1, dialect.maxInListSize());
    for (int i = 0; i < listed.size(); i += chunk) {
      List<Object> sub = listed.subList(i, Math.min(listed.size(), i + chunk));
      Sql s = new Sql(col + " IN (");
      for (int j = 0; j < sub.size(); j++) {
        if (j > 0) {
          s.append(", ");
        }
        s.bind(sub.get(j));
      }
      parts.add(s.append(")"));
    }
    // With no values at all, every part folds to 1=0. The variable comparisons bring their own
    // NULL handling, so they join outside combine.
    List<Sql> members = new ArrayList<>();
    members.add(combine(col, or(parts), nullArm));
    members.addAll(variables);
    return or(members);
  }

  /** @return the single bind if aPiece is {@code column = ?}, otherwise <code>null</code> */
  private static @Nullable Object singleBind(Sql aPiece, String aColumn) {
    // Only a piece whose text is exactly the quoted column followed by = ? and that has a single
    // bind qualifies. That bind then joins an IN list in place of the whole piece.
    if (aPiece.binds().size() != 1 || !aPiece.text().equals(aColumn + " = ?")) {
      return null;
    }
    return aPiece.binds().get(0);
  }

  /** A simple comparison between two columns, with the reference semantics. */
  private Sql columnToColumn(JdbcColumn aLeft, ConditionOperator aOp, JdbcColumn aRight)
      throws JdbcRefusedException {
    // Two NULLs count as equal, and a value ranks above a missing one. Both columns are resolved
    // as supported columns by the caller.
    String a = quotedColumn(aLeft);
    String b = quotedColumn(aRight);
    Sql bothNull = new Sql("(" + a + " IS NULL AND " + b + " IS NULL)");
    String bothPresent = a + " IS NOT NULL AND " + b + " IS NOT NULL";
    boolean numeric = aLeft.kind().isNumeric() && aRight.kind().isNumeric();
    // A date or time may only be compared with a column of the same temporal kind. A DATE column
    // counts days and a DATETIME column counts seconds, so their numbers are not comparable.
    if (numeric && !sameNumericFamily(aLeft.kind(), aRight.kind())) {
      throw new JdbcRefusedException("Comparing the columns " + aLeft.name() + " and " + aRight.name()
          + " compares a date or time with a number of another unit, which the database cannot reproduce.");
    }
    boolean text = aLeft.kind() == ColumnKind.STRING && aRight.kind() == ColumnKind.STRING;
    boolean bool = aLeft.kind() == ColumnKind.BOOLEAN && aRight.kind() == ColumnKind.BOOLEAN;
    if (aOp == ConditionOperator.EQ || aOp == ConditionOperator.NE) {
      // Kinds that cannot be compared as values are equal only when both are NULL. NE is the
      // negation of the whole expression, including the both-NULL case.
      Sql eq = numeric || text || bool ? or(
          List.of(bothNull,
              new Sql("(" + bothPresent + " AND ").append(equalPresent(aLeft, aRight)).append(")")))
          : bothNull;
      return aOp == ConditionOperator.EQ ? eq : not(eq);
    }
    if (aOp != ConditionOperator.GT && aOp != ConditionOperator.GE
        && aOp != ConditionOperator.LT && aOp != ConditionOperator.LE) {
      throw new JdbcRefusedException(
          "The operator " + aOp + " between two columns cannot run in the database.");
    }
    // Booleans and mixed kinds are refused for ordering.
    if (!numeric && !text) {
      throw new JdbcRefusedException("Comparing the columns " + aLeft.name() + " and " + aRight.name() + " by " + aOp
          + " compares them as text in the data browser, which the database cannot reproduce.");
    }
    Sql eq = equalPresent(aLeft, aRight);
    boolean greater = aOp == ConditionOperator.GT || aOp == ConditionOperator.GE;
    boolean orEqual = aOp == ConditionOperator.GE || aOp == ConditionOperator.LE;
    Sql strict = new Sql(a + (greater ? " > " : " < ") + b);
    // a value is above a missing one
    Sql presentArm = new Sql("(" + bothPresent + " AND ");
    // A strict comparison must also fail the tolerant equality, so a and b within epsilon are not
    // treated as greater or less. A non-strict comparison accepts either the strict comparison or
    // the tolerant equality.
    if (orEqual) {
      presentArm.append(or(List.of(strict, eq)));
    } else {
      presentArm.append(and(List.of(strict, not(eq))));
    }
    presentArm.append(")");
    String missingArm;
    // GE matches whenever b is NULL, including when both are NULL, since those rows count as
    // equal. GT needs a present and b NULL. LE and LT mirror these with a NULL.
    if (greater) {
      missingArm = orEqual ? b + " IS NULL" : "(" + a + " IS NOT NULL AND " + b + " IS NULL)";
    } else {
      missingArm = orEqual ? a + " IS NULL" : "(" + a + " IS NULL AND " + b + " IS NOT NULL)";
    }
    return or(List.of(presentArm, new Sql(missingArm)));
  }

  private Sql equalPresent(JdbcColumn aLeft, JdbcColumn aRight) {
    String a = quotedColumn(aLeft);
    String b = quotedColumn(aRight);
    // floating point columns, and two LONG columns, compare within the
    // reference epsilon; everything else compares exactly
    boolean floating = aLeft.kind() == ColumnKind.DOUBLE || aLeft.kind() == ColumnKind.DECIMAL
        || aRight.kind() == ColumnKind.DOUBLE || aRight.kind() == ColumnKind.DECIMAL;
    boolean integers = aLeft.kind() == ColumnKind.LONG && aRight.kind() == ColumnKind.LONG;
    // The tolerance is relative: ABS(a - b) <= epsilon * GREATEST(ABS(a), ABS(b)). Without
    // floating kinds or a LONG pair, or when the reference semantics does not use epsilon, = is
    // exact.
    if (!floating && !integers || !reference.isUseEpsilonForEqual()) {
      return new Sql(a + " = " + b);
    }
    if (integers) {
      // Both LONG columns are cast, so the difference and the product with epsilon are computed in
      // the dialect's floating type.
      a = "CAST(" + a + " AS " + dialect.doubleType() + ")";
      b = "CAST(" + b + " AS " + dialect.doubleType() + ")";
    }
    return new Sql("ABS(" + a + " - " + b + ") <= ").bind(reference.getEpsilon())
        .append(" * GREATEST(ABS(" + a + "), ABS(" + b + "))");
  }

  private static boolean sameNumericFamily(ColumnKind aLeft, ColumnKind aRight) {
    // Plain numeric kinds mix freely. A temporal kind matches only the same kind.
    if (!aLeft.isTemporal() && !aRight.isTemporal()) {
      return true;
    }
    return aLeft == aRight;
  }

  /**
   * Refuses unknown names. When aSupportedOnly is set, it also refuses columns whose values cannot
   * be filtered.
   */
  private JdbcColumn column(String aName, boolean aSupportedOnly) throws JdbcRefusedException {
    JdbcColumn c = table.findColumn(aName);
    if (c == null) {
      throw new JdbcRefusedException("The table " + table.getName() + " has no column " + aName + ".");
    }
    if (aSupportedOnly && !c.isSupported()) {
      throw new JdbcRefusedException("The column " + c.name() + " (" + c.typeName() + ") cannot be filtered.");
    }
    return c;
  }

  private String quotedColumn(JdbcColumn aColumn) {
    return dialect.columnValue(aColumn);
  }

  private static boolean isIntegral(JdbcColumn aCol) {
    return aCol.kind() == ColumnKind.LONG || aCol.kind() == ColumnKind.DATE;
  }

  /** @return the interval of the value domain, <code>null</code> for non-temporal columns */
  private static @Nullable Domain temporalDomain(JdbcColumn aCol) {
    switch (aCol.kind()) {
    case DATE:
      return DATE_DOMAIN;
    case DATETIME:
      return DATETIME_DOMAIN;
    case TIME:
      return TIME_DOMAIN;
    default:
      return null;
    }
  }

  /** A number as a bind value of the column's type. */
  private Object bound(JdbcColumn aCol, double aValue) {
    // DATE bounds reach here already rounded by between or integralOrdering, so the long cast
    // drops no fraction. LONG bounds are truncated toward zero.
    switch (aCol.kind()) {
    case DATE:
      return ValueMapper.fromSasDays((long)aValue);
    case DATETIME:
      return ValueMapper.fromSasSeconds(aValue);
    case TIME:
      return ValueMapper.fromSasTime(aValue);
    case LONG:
      return (long)aValue;
    default:
      return dialect.numberBind(aCol, aValue);
    }
  }

  /**
   * NaN and infinite values have no SQL literal that behaves like the reference semantics, so they
   * are refused.
   */
  private static double finite(double aValue) throws JdbcRefusedException {
    if (!Double.isFinite(aValue)) {
      throw new JdbcRefusedException("Comparing with " + aValue + " cannot run in the database.");
    }
    return aValue;
  }

  private static String typeWord(JdbcColumn aCol) {
    return aCol.kind() == ColumnKind.BOOLEAN ? "boolean" : "numeric";
  }

  private static Sql constant(boolean aValue) {
    return new Sql(aValue ? "1=1" : "1=0");
  }

  /**
   * Constants are inverted directly, so the isTrue and isFalse checks done by callers keep
   * working.
   */
  static Sql not(Sql aSql) {
    if (aSql.isTrue()) {
      return new Sql("1=0");
    }
    if (aSql.isFalse()) {
      return new Sql("1=1");
    }
    return new Sql("NOT (").append(aSql).append(")");
  }

  /**
   * Any false part makes the whole result false. True parts are dropped, and an empty list is 1=1.
   */
  static Sql and(List<Sql> aParts) {
    List<Sql> keep = new ArrayList<>();
    for (Sql p : aParts) {
      if (p.isFalse()) {
        return new Sql("1=0");
      }
      if (!p.isTrue()) {
        keep.add(p);
      }
    }
    return join(keep, " AND ", "1=1");
  }

  /**
   * Any true part makes the whole result true. False parts are dropped, and an empty list is 1=0.
   */
  static Sql or(List<Sql> aParts) {
    List<Sql> keep = new ArrayList<>();
    for (Sql p : aParts) {
      if (p.isTrue()) {
        return new Sql("1=1");
      }
      if (!p.isFalse()) {
        keep.add(p);
      }
    }
    return join(keep, " OR ", "1=0");
  }

  /**
   * A single remaining part is returned unwrapped. Two or more are joined and parenthesised.
   */
  private static Sql join(List<Sql> aParts, String aOperator, String aEmpty) {
    if (aParts.isEmpty()) {
      return new Sql(aEmpty);
    }
    if (aParts.size() == 1) {
      return aParts.get(0);
    }
    Sql res = new Sql("(");
    for (int i = 0; i < aParts.size(); i++) {
      if (i > 0) {
        res.append(aOperator);
      }
      res.append(aParts.get(i));
    }
    return res.append(")");
  }

  /**
   * A closed interval of numbers, used to clip temporal bounds.
   */
  private record Domain(double min, double max) {
  }

}
