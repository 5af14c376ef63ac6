/*
 * Evaluates condition trees against table rows and extracts, reduces and removes the
 * equality-style "selection" parts of a condition for one column. The applies method dispatches on
 * the condition type, and every leaf comparison ends in compareValues, whose equality and ordering
 * rules subclasses may override. Column indexes, compiled regex patterns and per-condition IN
 * lookup indexes are cached per instance in concurrent maps. The selection helpers are meant to be
 * chained: getSelectionConditions finds the parts, getSelectionValues or reduceSelection turns
 * them into values, and removeSelectionConditions strips the same parts from the condition.
 */
package net.ralsania.datatable.condition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.IDataValueNumber;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * A support class for conditions offering methods for internal reuse and subclassing.
 */
public class ConditionSupport {

  /**
   * Optional table metadata; without it column indexes resolve to -1 and column-name matching is
   * case-insensitive.
   */
  private final @Nullable DataTableMeta meta;

  /**
   * Relative tolerance used by numericEqualEpsilon when useEpsilonForEqual is set.
   */
  @Getter
  private double epsilon = 1e-12;

  /**
   * Tells whether a condition can actually filter rows: null and TRUE cannot, RowIn and FALSE
   * always can, and other leaves can only if they name a column.
   */
  public static boolean isRealCondition(@Nullable ICondition aCondition) {
    if(aCondition == null) {
      return false;
    }
    if(Objects.equals(aCondition, ConditionTrue.TRUE)) {
      return false;
    }
    if(aCondition instanceof ConditionRowIn) {
      return true;
    }
    if(aCondition instanceof ConditionFalse) {
      return true;
    }
    // A negated TRUE matches nothing, so it counts as real even though TRUE itself does not.
    if(aCondition instanceof ConditionNegated cn) {
      return Objects.equals(cn.getCondition(), ConditionTrue.TRUE) || isRealCondition(cn.getCondition());
    }
    // A stack is real as soon as one child is real, checked recursively.
    if(aCondition instanceof ConditionStacked cs) {
      return cs.getConditionsAsStream().anyMatch(ConditionSupport::isRealCondition);
    }
    return !aCondition.getColumns().isEmpty();
  }

  public void setEpsilon(double aEpsilon) {
    // The negated comparison also rejects NaN, because Double.isFinite is false for it; zero is
    // allowed and makes numericEqualEpsilon accept only exact matches.
    if(aEpsilon < 0 || !Double.isFinite(aEpsilon)) {
      throw new IllegalArgumentException("epsilon must be finite and >= 0: " + aEpsilon);
    }
    this.epsilon = aEpsilon;
  }

  public ConditionSupport() {
    this.meta = null;
  }

  public ConditionSupport(@Nullable DataTableMeta aMeta) {
    this.meta = aMeta;
  }

  protected boolean isColumnNameCaseSensitive() {
    return meta != null && meta.isColumnNameCaseSensitive();
  }

  /**
   * Results from the metadata are cached per column name in colNameMap, so each name is looked up
   * only once per instance.
   */
  public int getColumnIndex(String aColumnName) {
    if(meta != null) {
      return colNameMap.computeIfAbsent(aColumnName, meta::getColumnIndex);
    }
    return -1;
  }

  /**
   * Builds an EQ condition pinning the column to the value this row holds at the column's index.
   */
  public ConditionSimple getAsCondition(IDataTableRow aRow, DataTableColumnMeta aColumn) {
    return ConditionSimple.builder().column(aColumn.getName()).value(aRow.getDataValue(aColumn.getIndex()))
        .operator(ConditionOperator.EQ).build();
  }

  /**
   * Returns null for no columns, the single condition for one column, and otherwise an AND stack
   * that is not negated.
   */
  public @Nullable ICondition getAsCondition(IDataTableRow aRow, Stream<DataTableColumnMeta> aColumns) {
    ICondition[] conds = aColumns.map(c -> getAsCondition(aRow, c)).toArray(ICondition[]::new);
    if(conds.length == 0) {
      return null;
    }
    if(conds.length == 1) {
      return conds[0];
    }
    return ConditionStacked.builder().conditions(conds).operator(ConcatOperator.AND).negated(false).build();
  }


  public @Nullable ICondition getAsCondition(IDataTableRow aRow, DataTableColumnMeta... aColumns) {
    // A null or empty varargs array gives null without touching the row.
    if((aColumns == null) || (aColumns.length == 0)) {
      return null;
    }
    return getAsCondition(aRow, Arrays.stream(aColumns));
  }

  public @Nullable ICondition getAsCondition(IDataTableRow aRow, List<DataTableColumnMeta> aColumns) {
    return getAsCondition(aRow, aColumns.stream());
  }

  /**
   * Collects the parts of a condition that select values for one column, always wrapped in a
   * stack, or null when no safe selection exists.
   */
  public @Nullable ConditionStacked getSelectionConditions(ICondition aCondition, String aColumn) {
    // A single qualifying leaf is wrapped in an AND stack of one, which removeSelectionConditions
    // later matches by its first entry.
    if(isSelectionConditionForColumn(aCondition, aColumn)) {
      return ConditionStacked.builder().addConditions(aCondition).operator(ConcatOperator.AND).build();
    }
    if(aCondition instanceof ConditionStacked cst) {
      // Under negation the children no longer select their values, so nothing is extracted.
      if(cst.isNegated()) {
        return null;
      }
      List<ICondition> selConds = cst.getConditionsAsStream().filter(c -> isSelectionConditionForColumn(c, aColumn))
          .toList();
      // Under AND, any subset of the children narrows the rows, so the filtered children are
      // returned even when that subset is empty. Under OR, they are returned only if every child
      // qualifies, because a row could otherwise pass through another branch. For example, (a = 1
      // OR b = 2) gives null for column a.
      if((cst.getOperator() == ConcatOperator.AND) || (selConds.size() == cst.getConditionCount())) {
        return ConditionStacked.builder().operator(cst.getOperator())
            .conditions(selConds.toArray(ICondition[]::new)).build();
      }
    }
    return null;
  }


  public boolean isSelectionConditionForColumn(ICondition aCondition, String aColumn) {
    if(!isConditionForColumn(aCondition, aColumn)) {
      return false;
    }
    // Only EQ and IN operators count for simple conditions; any ConditionIn counts, negated or
    // not.
    if(aCondition instanceof ConditionSimple cs) {
      return CDT.contains(cs.getOperator(), ConditionOperator.EQ, ConditionOperator.IN);
    }
    return aCondition instanceof ConditionIn;
  }

  public boolean isConditionForColumn(ICondition aCondition, String aColumn) {
    // Without metadata, isColumnNameCaseSensitive is false, so names are compared ignoring case.
    if(isColumnNameCaseSensitive()) {
      return aCondition.getColumns().contains(aColumn);
    } else {
      return CDT.containsIgnoreCase(aColumn, aCondition.getColumns());
    }
  }

  public List<IDataValue> getSelectionValues(ConditionStacked aSelectionCondition) {
    if(aSelectionCondition == null) {
      return Collections.emptyList();
    }
    // Duplicates are merged and the order is not kept. Negated IN values are excluded, so left out.
    Set<IDataValue> vals = new HashSet<>();
    for(ICondition c : aSelectionCondition.getConditions()) {
      // A simple condition adds its value whatever its operator.
      if((c instanceof ConditionIn cin) && !cin.isNegated()) {
        vals.addAll(cin.getValuesAsStream().toList());
      } else if(c instanceof ConditionSimple csim) {
        vals.add(csim.getValue());
      }
    }
    return List.copyOf(vals);
  }

  /**
   * Folds the leaves of a selection stack into one list of values plus a flag; a true flag means
   * the listed values are excluded rather than allowed. LinkedHashSet keeps the values in
   * first-seen order.
   */
  public ReducedSelection reduceSelection(@Nullable ConditionStacked aSelection) {
    if((aSelection == null) || (aSelection.getConditions() == null) || (aSelection.getConditions().length == 0)) {
      return ReducedSelection.EMPTY;
    }
    List<Set<IDataValue>> inSets = new ArrayList<>();
    List<Set<IDataValue>> notInSets = new ArrayList<>();
    for(ICondition c : aSelection.getConditions()) {
      // IN lists split into allowed and excluded sets; simple conditions count only for EQ or IN
      // and become one-value allowed sets; other leaves are ignored.
      if(c instanceof ConditionIn cin) {
        Set<IDataValue> vals = new LinkedHashSet<>(cin.getValuesAsStream().toList());
        if(cin.isNegated()) {
          notInSets.add(vals);
        } else {
          inSets.add(vals);
        }
      } else if((c instanceof ConditionSimple cs)
          && ((cs.getOperator() == ConditionOperator.EQ) || (cs.getOperator() == ConditionOperator.IN))) {
        Set<IDataValue> single = new LinkedHashSet<>();
        single.add(cs.getValue());
        inSets.add(single);
      }
    }
    ConcatOperator op = aSelection.getOperator();
    if(op == ConcatOperator.AND) {
      // AND: a value must be in every allowed set and in no excluded set. Example: IN(1,2,3) AND =
      // 2 AND NOT IN(2) gives {2} minus {2}, an empty allowed list.
      if(!inSets.isEmpty()) {
        Set<IDataValue> result = new LinkedHashSet<>(inSets.get(0));
        for(int i = 1; i < inSets.size(); i++) {
          result.retainAll(inSets.get(i));
        }
        for(Set<IDataValue> s : notInSets) {
          result.removeAll(s);
        }
        return new ReducedSelection(new ArrayList<>(result), false);
      }
      // AND with only exclusions: a value is rejected if any NOT IN lists it, so the exclusions
      // are unioned.
      if(!notInSets.isEmpty()) {
        Set<IDataValue> result = new LinkedHashSet<>();
        for(Set<IDataValue> s : notInSets) {
          result.addAll(s);
        }
        return new ReducedSelection(new ArrayList<>(result), true);
      }
      return ReducedSelection.EMPTY;
    } else {
      // OR with exclusions: a value is rejected only if every NOT IN branch lists it and no
      // allowed set admits it. Example: NOT IN(1,2) OR NOT IN(2,3) OR = 2 gives {2} minus {2}, an
      // empty excluded list, so every value passes.
      if(!notInSets.isEmpty()) {
        Set<IDataValue> result = new LinkedHashSet<>(notInSets.get(0));
        for(int i = 1; i < notInSets.size(); i++) {
          result.retainAll(notInSets.get(i));
        }
        for(Set<IDataValue> s : inSets) {
          result.removeAll(s);
        }
        return new ReducedSelection(new ArrayList<>(result), true);
      }
      // OR with only allowed sets: any branch admits the value, so the sets are unioned.
      if(!inSets.isEmpty()) {
        Set<IDataValue> result = new LinkedHashSet<>();
        for(Set<IDataValue> s : inSets) {
          result.addAll(s);
        }
        return new ReducedSelection(new ArrayList<>(result), false);
      }
      return ReducedSelection.EMPTY;
    }
  }

  /**
   * Removes from a condition the parts that getSelectionConditions extracted, returning TRUE when
   * nothing is left.
   */
  public ICondition removeSelectionConditions(@Nullable ICondition aCondition,
      @Nullable ConditionStacked aSelectionCondition) {
    if(aCondition == null) {
      return ConditionTrue.TRUE;
    }
    if(aSelectionCondition == null) {
      return aCondition;
    }
    if(aCondition instanceof ConditionStacked cs) {
      List<ICondition> conds = new ArrayList<>(cs.getConditionsAsStream().toList());

      // List.remove drops only the first equal child for each selection entry, so duplicates in
      // the original stack survive once per extra copy.
      aSelectionCondition.getConditionsAsStream().forEach(conds::remove);
      if(conds.isEmpty()) {
        return ConditionTrue.TRUE;
      }
      // The rebuilt stack keeps the operator set here and nothing else from the original stack.
      return ConditionStacked.builder().operator(cs.getOperator())
          .conditions(conds.toArray(ICondition[]::new)).build();
    }
    // A non-stacked condition was extracted as a stack of one, so it is removed when it equals
    // that first entry.
    if((aSelectionCondition.getConditionCount() > 0) && aCondition.equals(aSelectionCondition.getCondition(0))) {
      return ConditionTrue.TRUE;
    }
    return aCondition;
  }

  /**
   * Dispatches on the concrete condition type; unknown types throw, and a null condition fails
   * with a NullPointerException when the message calls getClass.
   */
  public boolean applies(ICondition aCondition, IDataTableRow aRow) throws IllegalArgumentException {
    if(aCondition instanceof ConditionSimple cs) {
      return appliesSimple(cs, aRow);
    }
    if(aCondition instanceof ConditionIn ci) {
      return appliesIn(ci, aRow);
    }
    if(aCondition instanceof ConditionStacked cst) {
      return appliesStacked(cst, aRow);
    }
    if(aCondition instanceof ConditionMissing cm) {
      return appliesMissing(cm, aRow);
    }
    if(aCondition instanceof ConditionNegated cn) {
      return appliesNegated(cn, aRow);
    }
    if(aCondition instanceof ConditionTrue) {
      return true;
    }
    if(aCondition instanceof ConditionFalse) {
      return false;
    }
    if(aCondition instanceof ConditionRowIn cri) {
      return appliesRowIn(cri, aRow);
    }
    throw new IllegalArgumentException("Condition of type " + aCondition.getClass().getName() + " not supported!");
  }

  public boolean appliesSimple(ConditionSimple aCondition, IDataTableRow aRow) {
    String colName = aCondition.getColumn();
    int idx = getColumnIndex(colName);
    // A -1 index falls back to looking the column up by name on the row.
    IDataValue colVal = (idx >= 0) ? aRow.getDataValue(idx) : aRow.getDataValue(colName);
    ConditionOperator op = aCondition.getOperator();
    IDataValue compVal = aCondition.getValue();
    // A variable value is resolved against the same row, so a condition can compare a column with
    // another cell of the row.
    if(compVal instanceof DataValueVariable dvv) {
      compVal = aRow.getDataValue(dvv.getValue());
    }
    return compareValues(colVal, compVal, op);
  }

  public boolean appliesMissing(ConditionMissing aCondition, IDataTableRow aRow) {
    String colName = aCondition.getColumn();
    int idx = getColumnIndex(colName);
    IDataValue colVal = (idx >= 0) ? aRow.getDataValue(idx) : aRow.getDataValue(colName);
    // A cell counts as missing when its wrapped value is a MissingValue; negation flips the
    // result.
    boolean missing = colVal.getValue() instanceof MissingValue;
    return aCondition.isNegated() ? !missing : missing;
  }

  /**
   * Caches IN lookup indexes per condition instance; lastInIndex is a one-entry shortcut in front
   * of this map for repeated use of the same condition.
   */
  private final Map<IdentityKey, InIndex> inIndexes = new ConcurrentHashMap<>();

  private @Nullable InIndex lastInIndex;

  // The text lookup shortcut is only safe when no subclass changes the equality semantics.
  private final boolean textIndex = !overridesEquality(getClass());

  /**
   * Walks from the runtime class up to, but not including, ConditionSupport and reports true if
   * any class declares a method with one of the three equality-related names, whatever its
   * parameters.
   */
  private static boolean overridesEquality(Class<?> aClass) {
    for(Class<?> c = aClass; (c != null) && (c != ConditionSupport.class); c = c.getSuperclass()) {
      for(Method m : c.getDeclaredMethods()) {
        String name = m.getName();
        if("compareValues".equals(name) || "isDataValueEqual".equals(name) || "isValueEqual".equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * When this many indexes are cached, the whole map is cleared before the next insert, so it
   * never holds more than this count.
   */
  private static final int MAX_IN_INDEXES = 64;

  /**
   * Matches a cell against an IN list. When the cell is a non-missing String, a hash lookup over
   * the string literals replaces the linear scan, and only the remaining values are compared one
   * by one. Example: for IN("a","b",$c), a cell "b" is found in texts, while a cell 5 is compared
   * with all three values through compareValues.
   */
  public boolean appliesIn(ConditionIn aCondition, IDataTableRow aRow) {
    String colName = aCondition.getColumn();
    int idx = getColumnIndex(colName);
    IDataValue colVal = (idx >= 0) ? aRow.getDataValue(idx) : aRow.getDataValue(colName);
    boolean resIfFound = !aCondition.isNegated();
    InIndex index = inIndex(aCondition);
    String text = textIndex ? literalText(colVal) : null;
    boolean found;
    // The hash lookup gives the same answer as compareValues EQ here because two non-missing
    // strings are compared with String.equals in isValueEqual.
    if(text != null) {
      found = index.texts.contains(text) || anyEqual(colVal, index.rest, aRow);
    } else {
      found = anyEqual(colVal, index.values, aRow);
    }
    return found ? resIfFound : !resIfFound;
  }

  private boolean anyEqual(IDataValue aCell, IDataValue[] aValues, IDataTableRow aRow) {
    for(IDataValue listed : aValues) {
      IDataValue compVal = (listed instanceof DataValueVariable dvv) ? aRow.getDataValue(dvv.getValue()) : listed;
      if(compareValues(aCell, compVal, ConditionOperator.EQ)) {
        return true;
      }
    }
    return false;
  }

  // Looks up the cached index of a condition by identity; the cache is cleared once it gets too large.
  private InIndex inIndex(ConditionIn aCondition) {
    // A read of the last index avoids building an IdentityKey and probing the map when rows are
    // tested in turn against one condition.
    InIndex last = lastInIndex;
    if((last != null) && (last.condition == aCondition)) {
      return last;
    }
    IdentityKey key = new IdentityKey(aCondition);
    InIndex index = inIndexes.get(key);
    if(index == null) {
      index = buildInIndex(aCondition);
      if(inIndexes.size() >= MAX_IN_INDEXES) {
        inIndexes.clear();
      }
      inIndexes.put(key, index);
    }
    lastInIndex = index;
    return index;
  }

  private static InIndex buildInIndex(ConditionIn aCondition) {
    IDataValue[] values = aCondition.getValues();
    Set<String> texts = new HashSet<>();
    List<IDataValue> rest = new ArrayList<>();
    for(IDataValue v : values) {
      // Variables always go to rest because their value depends on the row.
      String text = (v instanceof DataValueVariable) ? null : literalText(v);
      if(text != null) {
        texts.add(text);
      } else {
        rest.add(v);
      }
    }
    return new InIndex(aCondition, values, texts, rest.toArray(IDataValue[]::new));
  }

  /**
   * Returns the plain string of a non-missing String value, or null so the caller uses the linear
   * scan.
   */
  private static @Nullable String literalText(IDataValue aValue) {
    if(DataValueSupport.getMissingValue(aValue) != null) {
      return null;
    }
    return (aValue.getValue() instanceof String str) ? str : null;
  }

  public boolean appliesStacked(ConditionStacked aCondition, IDataTableRow aRow) throws IllegalArgumentException {
    ConcatOperator op = aCondition.getOperator();
    int count = aCondition.getConditionCount();
    // Both branches stop at the first deciding child: an empty AND yields true and an empty OR
    // yields false, before the stack's own negation is applied.
    boolean result = switch(op) {
      case AND -> {
        boolean res = true;
        for(int i = 0; i < count; i++) {
          if(!applies(aCondition.getCondition(i), aRow)) {
            res = false;
            break;
          }
        }
        yield res;
      }
      case OR -> {
        boolean res = false;
        for(int i = 0; i < count; i++) {
          if(applies(aCondition.getCondition(i), aRow)) {
            res = true;
            break;
          }
        }
        yield res;
      }
    };
    return aCondition.isNegated() ? !result : result;
  }

  public boolean appliesNegated(ConditionNegated aCondition, IDataTableRow aRow) throws IllegalArgumentException {
    return !applies(aCondition.getCondition(), aRow);
  }

  public boolean appliesRowIn(ConditionRowIn aCondition, IDataTableRow aRow) throws IllegalArgumentException {
    // Matches on the row's position via getIndex, not on any cell value.
    boolean matches = aCondition.matchesRow(aRow.getIndex());
    return aCondition.isNegated() ? !matches : matches;
  }

  /**
   * EQ and IN share equality, and NE and NOT_IN are its inverse; the text operators apply only
   * when the left value is of type STRING or MISSING, and any other pairing or operator returns
   * false.
   */
  public boolean compareValues(IDataValue aValue1, IDataValue aValue2, ConditionOperator aOperator) {
    if((aOperator == ConditionOperator.EQ) || (aOperator == ConditionOperator.IN)) {
      return isDataValueEqual(aValue1, aValue2);
    }
    if((aOperator == ConditionOperator.NE) || (aOperator == ConditionOperator.NOT_IN)) {
      return !isDataValueEqual(aValue1, aValue2);
    }
    if((aOperator == ConditionOperator.GT) || (aOperator == ConditionOperator.GE) || (aOperator == ConditionOperator.LT)
        || (aOperator == ConditionOperator.LE)) {
      return compareOrdering(aValue1, aValue2, aOperator);
    }
    DataValueType type1 = aValue1.getType();
    if((type1 != DataValueType.STRING) && (type1 != DataValueType.MISSING)) {
      return false;
    }
    String haystack = aValue1.getValueAsString();

    return switch(aOperator) {
      case CONTAINS -> haystack.contains(aValue2.getValueAsString());
      case NOT_CONTAINS -> !haystack.contains(aValue2.getValueAsString());
      case CONTAINS_IC -> (CDT.indexOfIgnoreCase(haystack, aValue2.getValueAsString()) >= 0);
      case NOT_CONTAINS_IC -> (CDT.indexOfIgnoreCase(haystack, aValue2.getValueAsString()) < 0);
      // Matcher.matches requires the whole string to match, not a substring; an invalid regex
      // makes Pattern.compile throw PatternSyntaxException.
      case MATCHES -> {
        Pattern p = getPatternFor(aValue2.getValueAsString());
        yield p.matcher(haystack).matches();
      }
      case NOT_MATCHES -> {
        Pattern p = getPatternFor(aValue2.getValueAsString());
        yield !p.matcher(haystack).matches();
      }
      default -> false;
    };
  }

  /**
   * Orders values with missing values lowest and compares two missing values by their codes masked
   * to 0..255. Two numbers compare as doubles, and anything else compares as strings. The equality
   * flag can override cmp: with epsilon 1e-12, 1.0 against 1.0 + 1e-13 is equal, so GE and LE hold
   * and GT and LT fail, although Double.compare returns -1.
   */
  protected boolean compareOrdering(IDataValue aValue1, IDataValue aValue2, ConditionOperator aOperator) {
    MissingValue mis1 = DataValueSupport.getMissingValue(aValue1);
    MissingValue mis2 = DataValueSupport.getMissingValue(aValue2);
    int cmp;
    boolean equal;
    if((mis1 != null) && (mis2 != null)) {
      cmp = Integer.compare(mis1.getValue() & 0xFF, mis2.getValue() & 0xFF);
      equal = (cmp == 0);
    } else if((mis1 == null) && (mis2 == null)) {
      if((aValue1 instanceof IDataValueNumber num1) && (aValue2 instanceof IDataValueNumber num2)) {
        double dv1 = num1.getValueAsDouble();
        double dv2 = num2.getValueAsDouble();
        equal = useEpsilonForEqual ? numericEqualEpsilon(dv1, dv2) : numericEqualExact(dv1, dv2);
        cmp = Double.compare(dv1, dv2);
      } else {
        // A number against a non-number falls back to lexicographic String.compareTo.
        cmp = aValue1.getValueAsString().compareTo(aValue2.getValueAsString());
        equal = (cmp == 0);
      }
    } else {
      cmp = (mis1 != null) ? -1 : 1;
      equal = false;
    }
    return switch(aOperator) {
      case GE -> equal || (cmp >= 0);
      case GT -> !equal && (cmp > 0);
      case LE -> equal || (cmp <= 0);
      case LT -> !equal && (cmp < 0);
      default -> false;
    };
  }

  protected Pattern getPatternFor(String aPatternString) {
    return patternCache.computeIfAbsent(aPatternString, Pattern::compile);
  }

  /**
   * Two missing values are equal only when they are the same MissingValue instance; a missing
   * value never equals a present one.
   */
  protected boolean isDataValueEqual(IDataValue aValue1, IDataValue aValue2) {
    MissingValue mis1 = DataValueSupport.getMissingValue(aValue1);
    MissingValue mis2 = DataValueSupport.getMissingValue(aValue2);
    if((mis1 == null) && (mis2 == null)) {
      return isValueEqual(aValue1.getValue(), aValue2.getValue());
    } else {
      return (mis1 == mis2);
    }
  }

  /**
   * Numbers of different boxed types compare by their double values, so Integer 2 equals Double
   * 2.0; a number never equals a non-number.
   */
  protected boolean isValueEqual(Object aValue1, Object aValue2) {
    if(aValue1 == null) {
      return (aValue2 == null);
    }
    if(aValue1 instanceof Number n1) {
      if(aValue2 instanceof Number n2) {
        double dv1 = n1.doubleValue();
        double dv2 = n2.doubleValue();
        return useEpsilonForEqual ? numericEqualEpsilon(dv1, dv2) : numericEqualExact(dv1, dv2);
      } else {
        return false;
      }
    }
    return aValue1.equals(aValue2);
  }

  /**
   * Chooses relative-tolerance equality over exact double equality in both equality and ordering.
   */
  @Getter
  @Setter
  private boolean useEpsilonForEqual = true;

  /**
   * Result of reduceSelection: the values plus a flag telling whether they are excluded (true) or
   * allowed (false).
   */
  public record ReducedSelection(List<IDataValue> values, boolean negated) {

    /**
     * No values and not negated, returned when nothing in the selection contributes.
     */
    public static final ReducedSelection EMPTY = new ReducedSelection(List.of(), false);
  }

  private final Map<String, Integer> colNameMap = new ConcurrentHashMap<>();

  // Key comparing conditions by identity instead of equals.
  private record IdentityKey(ConditionIn condition) {

    /**
     * Identity comparison means two equal but distinct conditions get separate cache entries.
     */
    @Override
    public boolean equals(@Nullable Object aOther) {
      return (aOther instanceof IdentityKey k) && (k.condition == condition);
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(condition);
    }
  }

  private static final class InIndex {

    /**
     * Compared by identity against the current condition in the lastInIndex shortcut.
     */
    final ConditionIn condition;

    /**
     * All listed values in order, used when the cell is not a plain string.
     */
    final IDataValue[] values;
    final Set<String> texts;
    /**
     * Variables, missing values and non-string literals, which are compared one by one.
     */
    final IDataValue[] rest;

    InIndex(ConditionIn aCondition, IDataValue[] aValues, Set<String> aTexts, IDataValue[] aRest) {
      this.condition = aCondition;
      this.values = aValues;
      this.texts = aTexts;
      this.rest = aRest;
    }
  }

  /**
   * Each distinct pattern string is compiled once and kept for the life of this instance.
   */
  private final Map<String, Pattern> patternCache = new ConcurrentHashMap<>();

  /**
   * Relative comparison scaled by the larger magnitude. With epsilon 1e-12, 1e6 and 1e6 + 1e-7 are
   * equal (1e-7 <= 1e-6), but 0 and 1e-20 are not (1e-20 > 1e-32), so near zero only exact matches
   * pass. NaN is never equal, since the final test on a NaN difference is false.
   */
  protected boolean numericEqualEpsilon(double aValue1, double aValue2) {
    if(aValue1 == aValue2) {
      return true;
    }
    // Infinities are equal only when identical, which the first check already covers; otherwise
    // the difference would be infinite or NaN.
    if(Double.isInfinite(aValue1) || Double.isInfinite(aValue2)) {
      return false;
    }
    double diff = Math.abs(aValue1 - aValue2);
    double scale = Math.max(Math.abs(aValue1), Math.abs(aValue2));
    return diff <= (epsilon * scale);
  }

  /**
   * Plain double equality: NaN never matches and 0.0 equals -0.0.
   */
  protected boolean numericEqualExact(double aValue1, double aValue2) {
    return (aValue1 == aValue2);
  }

}
