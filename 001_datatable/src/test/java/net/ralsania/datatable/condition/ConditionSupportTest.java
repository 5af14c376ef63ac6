/*
 * Runs ConditionSupport against a three-row in-memory table to check row matching. It covers
 * numeric comparison across types, missing values sorting first, the text operators, IN lists,
 * stacked conditions and row selections. It also covers epsilon equality, real-condition
 * detection, and extracting and reducing the selections on a single column.
 */
package net.ralsania.datatable.condition;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class ConditionSupportTest {

	/**
	 * Four columns: Name and Other with no type given, Age as LONG and Score as DOUBLE.
	 */
	static final DataTableMeta META = DataTableMeta.builder().name("T").columns(new DataTableColumnMeta[] {
		DataTableColumnMeta.builder().index(0).name("Name").build(),
		DataTableColumnMeta.builder().index(1).name("Age").type(DataValueType.LONG).build(),
		DataTableColumnMeta.builder().index(2).name("Score").type(DataValueType.DOUBLE).build(),
		DataTableColumnMeta.builder().index(3).name("Other").build() }).build();

	/**
	 * Row 0 has equal Name and Other. Row 1 has Age marker .A. Row 2 has a NaN Score, which reads
	 * as missing, and an Other that differs from its Name only in case.
	 */
	static final Object[][] ROWS = { { "Ann", 30L, 1.0, "Ann" }, { "bob", MissingValue.MIS_A, 2.5, "x" }, { "Cy", 40L, Double.NaN, "cy" } };

	/**
	 * getValue indexes ROWS directly, so the row count and values always follow the array.
	 */
	static final IDataTable TABLE = new IDataTable() {
		@Override
		public DataTableMeta getMetaData() {
			return META;
		}

		@Override
		public long getRowCount() {
			return ROWS.length;
		}

		@Override
		public Object getValue(long aRow, int aColumn) {
			return ROWS[(int) aRow][aColumn];
		}
	};

	/**
	 * setUseEpsilonForEqual(false) in epsilonEquality does not leak into other tests, because
	 * JUnit builds a new instance for each test.
	 */
	final ConditionSupport support = new ConditionSupport(META);

	/**
	 * Evaluates the condition row by row and collects the indices of the rows it matches.
	 */
	List<Long> rows(ConditionSupport aSupport, ICondition aCondition) {
		return TABLE.getRows().filter(r -> aSupport.applies(aCondition, r)).map(r -> r.getIndex()).toList();
	}

	/**
	 * Parses with META, so numbers compared with Age become longs.
	 */
	List<Long> rows(String aCondition) {
		return rows(support, new ConditionParser(META).parse(aCondition));
	}

	@Test
	void comparesNumbersAcrossTypesAndMissingFirst() {
		// Age < 0 matches row 1, because a missing value orders below every number; Age < .B
		// matches .A because code 65 < 66. Name = Other compares the two columns per row and
		// matches only row 0, because "Cy" and "cy" differ. A support without metadata still finds
		// lowercase "age", and the double 30 equals the long 30.
		assertEquals(List.of(0L), rows("Age = 30"));
		assertEquals(List.of(1L), rows("Age < 0"));
		assertEquals(List.of(1L), rows("Age < .B"));
		assertEquals(List.of(1L), rows("Age = .A"));
		assertEquals(List.of(2L), rows("Score IS missing"));
		assertEquals(List.of(0L, 1L), rows("Score IS NOT missing"));
		assertEquals(List.of(0L), rows("Name = Other"));
		assertEquals(List.of(0L), rows(new ConditionSupport(), new ConditionParser(null).parse("age = 30")));
	}

	@Test
	void textOperatorsOnlyOnText() {
		// CONTAINS is case-sensitive ("o" only in "bob"), while CONTAINS_IC finds "C" only in
		// "Cy". On the LONG column, CONTAINS matches nothing and NOT_CONTAINS matches only row 1,
		// where Age is missing. MATCHES needs the whole text to match, so 'A' misses "Ann".
		assertEquals(List.of(1L), rows("Name CONTAINS 'o'"));
		assertEquals(List.of(2L), rows("Name CONTAINS_IC 'C'"));
		assertEquals(List.of(), rows("Age CONTAINS '3'"));
		assertEquals(List.of(1L), rows("Age NOT_CONTAINS '3'"));
		assertEquals(List.of(0L, 2L), rows("Name MATCHES '[A-Z].*'"));
		assertEquals(List.of(), rows("Name MATCHES 'A'"));
	}

	@Test
	void inListsAndEqualityOverride() {
		// IN equality is case-sensitive, so 'cy' misses "Cy", and a number and a marker can share
		// one list. Negating the IN gives the other rows. Overriding isValueEqual changes IN
		// matching, so 'ann' and 'cy' then match rows 0 and 2.
		assertEquals(List.of(0L), rows("Name IN ('Ann', 'cy')"));
		assertEquals(List.of(1L, 2L), rows("Age IN (40, .A)"));
		assertEquals(List.of(1L, 2L), rows(support, new ConditionParser(META).parse("Name IN ('Ann')").negate()));
		ConditionSupport ic = new ConditionSupport(META) {
			@Override
			protected boolean isValueEqual(Object aValue1, Object aValue2) {
				return aValue1 instanceof String s ? s.equalsIgnoreCase(String.valueOf(aValue2)) : super.isValueEqual(aValue1, aValue2);
			}
		};
		assertEquals(List.of(0L, 2L), rows(ic, new ConditionParser(META).parse("Name IN ('ann', 'cy')")));
	}

	@Test
	void stackedAndRowSelections() {
		// The OR matches rows 1 and 2. Score < 2 then keeps row 2, whose NaN Score sorts below 2,
		// and drops row 1 with 2.5. An empty AND matches all rows and an empty OR none; the order
		// of the row list does not matter.
		assertEquals(List.of(2L), rows("(Age > 35 || Name = 'bob') && Score < 2"));
		assertEquals(List.of(0L), rows(support, new ConditionParser(META).parse("Age > 35 || Name = 'bob'").negate()));
		assertEquals(List.of(0L, 1L, 2L), rows(support, new ConditionStacked(null, ConcatOperator.AND, false)));
		assertEquals(List.of(), rows(support, new ConditionStacked(null, ConcatOperator.OR, false)));
		ConditionRowIn rowIn = new ConditionRowIn(false, new long[] { 2, 0 });
		assertEquals(List.of(0L, 2L), rows(support, rowIn));
		assertEquals(List.of(1L), rows(support, rowIn.negate()));
		assertEquals(List.of(), rows(support, ConditionTrue.TRUE.negate()));
	}

	@Test
	void epsilonEquality() {
		// near is 1 + 1e-13. With epsilon, near counts as EQ and not GT; without it, EQ fails and
		// GT holds. A negative or NaN epsilon is rejected.
		IDataValue one = new DataValueDouble(1.0), near = new DataValueDouble(1.0 + 1e-13);
		assertTrue(support.compareValues(one, near, ConditionOperator.EQ));
		assertFalse(support.compareValues(near, one, ConditionOperator.GT));
		assertTrue(support.compareValues(one, near, ConditionOperator.GE));
		support.setUseEpsilonForEqual(false);
		assertFalse(support.compareValues(one, near, ConditionOperator.EQ));
		assertTrue(support.compareValues(near, one, ConditionOperator.GT));
		assertThrows(IllegalArgumentException.class, () -> support.setEpsilon(-1));
		assertThrows(IllegalArgumentException.class, () -> support.setEpsilon(Double.NaN));
	}

	@Test
	void realConditions() {
		// A stack of only TRUE is no real condition, while FALSE, an empty row list and a negation
		// all are.
		assertFalse(ConditionSupport.isRealCondition(null));
		assertFalse(ConditionSupport.isRealCondition(new ConditionStacked(new ICondition[] { ConditionTrue.TRUE }, null, false)));
		assertTrue(ConditionSupport.isRealCondition(ConditionFalse.FALSE));
		assertTrue(ConditionSupport.isRealCondition(new ConditionRowIn(false, new long[0])));
		assertTrue(ConditionSupport.isRealCondition(ConditionNegated.builder().condition(new ConditionParser(null).parse("a = 1")).build()));
	}

	/**
	 * Builds an IN or NOT IN on Name from plain strings.
	 */
	static ConditionIn in(boolean aNegated, String... aValues) {
		return new ConditionIn("Name", List.of(aValues).stream().map(DataValueString::new).toArray(IDataValue[]::new), aNegated);
	}

	@Test
	void selections() {
		// Only the top-level AND parts on Name are collected, matched case-insensitively, and
		// removing them leaves Age > 3. An OR or a negated tree gives null.
		ConditionParser p = new ConditionParser(META);
		ICondition c = p.parse("Name = 'Ann' && Age > 3 && Name IN ('Cy')");
		ConditionStacked sel = support.getSelectionConditions(c, "name");
		assertEquals(p.parse("Name = 'Ann' && Name IN ('Cy')"), sel);
		assertEquals(p.parse("Age > 3"), ((ConditionStacked) support.removeSelectionConditions(c, sel)).getCondition(0));
		assertNull(support.getSelectionConditions(p.parse("Name = 'Ann' || Age = 3"), "Name"));
		assertNull(support.getSelectionConditions(c.negate(), "Name"));
		// AND: {a,b,c} ∩ {b,c,d} minus {c} leaves {b}, not negated. OR: NOT IN (a,b) or IN (a)
		// admits everything but b, so the result is b, negated.
		var and = ConditionStacked.builder().operator(ConcatOperator.AND).conditions(new ICondition[] { in(false, "a", "b", "c"),
			in(false, "b", "c", "d"), in(true, "c") }).build();
		assertEquals(new ConditionSupport.ReducedSelection(List.of(new DataValueString("b")), false), support.reduceSelection(and));
		var or = ConditionStacked.builder().operator(ConcatOperator.OR).conditions(new ICondition[] { in(true, "a", "b"), in(false, "a") })
			.build();
		assertEquals(new ConditionSupport.ReducedSelection(List.of(new DataValueString("b")), true), support.reduceSelection(or));
		// a NOT IN part is no selected value
		assertEquals(List.of(new DataValueString("a")), support.getSelectionValues(ConditionStacked.builder().operator(ConcatOperator.AND)
			.conditions(new ICondition[] { in(false, "a"), in(true, "b") }).build()));
		// The condition built from row 0's Name and Age matches only row 0; with no columns given,
		// no condition is built.
		ICondition fromRow = support.getAsCondition(TABLE.getRow(0), META.getColumn(0), META.getColumn(1));
		assertEquals(List.of(0L), rows(support, fromRow));
		assertNull(support.getAsCondition(TABLE.getRow(0)));
	}
}
