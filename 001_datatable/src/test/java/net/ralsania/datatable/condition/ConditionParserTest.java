/*
 * Checks how ConditionParser turns condition text into ICondition trees, both without metadata and
 * with a small table description. Without metadata, numbers become doubles, unquoted right sides
 * become column references and .x forms become missing markers. With metadata, column names are
 * checked and respelled, and literals take the column's type. Malformed text throws
 * IllegalArgumentException.
 */
package net.ralsania.datatable.condition;

import static org.junit.jupiter.api.Assertions.*;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class ConditionParserTest {

	/**
	 * Two columns: Name with no type given and Age of type LONG. ConditionPrunerTest imports this
	 * field statically, so changing it affects that test too.
	 */
	static final DataTableMeta META = DataTableMeta.builder().name("T").columns(new DataTableColumnMeta[] {
		DataTableColumnMeta.builder().index(0).name("Name").build(),
		DataTableColumnMeta.builder().index(1).name("Age").type(DataValueType.LONG).build() }).build();

	/**
	 * A parser without metadata checks no column names and reads every number as a double, e.g.
	 * "1" as DataValueDouble(1).
	 */
	static ICondition parse(String aText) {
		return new ConditionParser(null).parse(aText);
	}

	static ConditionSimple simple(String aCol, ConditionOperator aOp, IDataValue aValue) {
		return ConditionSimple.builder().column(aCol).operator(aOp).value(aValue).build();
	}

	@Test
	void emptyInputGivesNull() {
		assertNull(parse(""));
		assertNull(parse("   "));
	}

	@Test
	void simpleForms() {
		// Both == and = give EQ; ".5" reads as the number 0.5, while ".b" below reads as the
		// marker .B, so a letter after the dot selects a marker.
		assertEquals(simple("a", ConditionOperator.EQ, new DataValueDouble(1)), parse("a == 1"));
		assertEquals(simple("a", ConditionOperator.GE, new DataValueDouble(-2.5)), parse("a>=-2.5"));
		assertEquals(simple("a", ConditionOperator.LT, new DataValueDouble(0.5)), parse("a < .5"));
		assertEquals(simple("a", ConditionOperator.NE, new DataValueString("x y")), parse("a != 'x y'"));
		assertEquals(simple("a", ConditionOperator.EQ, new DataValueVariable("b")), parse("a = b"));
		assertEquals(simple("a", ConditionOperator.EQ, new DataValueMissing(MissingValue.MIS_B)), parse("a = .b"));
	}

	@Test
	void missingForms() {
		// The keywords are case-insensitive; "IS NOT" without MISSING after it throws.
		assertEquals(ConditionMissing.builder().column("a").build(), parse("a is missing"));
		assertEquals(ConditionMissing.builder().column("a").negated(true).build(), parse("a IS NOT Missing"));
		assertThrows(IllegalArgumentException.class, () -> parse("a IS NOT"));
	}

	@Test
	void inListTakesColumnTypeOrDouble() {
		// Without metadata, the list holds a string, a double and a marker. With META, "age" is
		// respelled to "Age" and 3 becomes a long; a string in the LONG column and an unclosed
		// list both throw.
		ConditionIn in = (ConditionIn) parse("a IN ('x', 2, .A)");
		assertArrayEquals(new IDataValue[] { new DataValueString("x"), new DataValueDouble(2), new DataValueMissing(MissingValue.MIS_A) },
			in.getValues());
		in = (ConditionIn) new ConditionParser(META).parse("age IN (3)");
		assertEquals("Age", in.getColumn());
		assertArrayEquals(new IDataValue[] { new DataValueLong(3) }, in.getValues());
		assertThrows(IllegalArgumentException.class, () -> new ConditionParser(META).parse("Age IN ('x')"));
		assertThrows(IllegalArgumentException.class, () -> parse("a IN ('x'"));
	}

	@Test
	void metaChecksAndRespellsColumns() {
		// Column names match case-insensitively on both sides and take the metadata spelling; an
		// unknown name on either side throws.
		ConditionParser p = new ConditionParser(META);
		assertEquals(simple("Name", ConditionOperator.EQ, new DataValueVariable("Age")), p.parse("NAME = age"));
		assertThrows(IllegalArgumentException.class, () -> p.parse("other = 1"));
		assertThrows(IllegalArgumentException.class, () -> p.parse("Name = other"));
	}

	@Test
	void combinationNeedsParenthesesToMix() {
		// && and AND chain into one flat stack of three. A parenthesised group nests as its own
		// stack, redundant parentheses collapse, and mixing && with || without parentheses throws,
		// as do lowercase "and" and an unclosed group.
		ConditionStacked and = (ConditionStacked) parse("a=1 && b=2 AND c=3");
		assertEquals(ConcatOperator.AND, and.getOperator());
		assertEquals(3, and.getConditionCount());
		ConditionStacked or = (ConditionStacked) parse("(a=1 && b=2) || c=3");
		assertEquals(ConcatOperator.OR, or.getOperator());
		assertEquals(ConcatOperator.AND, ((ConditionStacked) or.getCondition(0)).getOperator());
		assertEquals(simple("c", ConditionOperator.EQ, new DataValueDouble(3)), or.getCondition(1));
		assertEquals(parse("a=1"), parse("((a=1))"));
		assertThrows(IllegalArgumentException.class, () -> parse("a=1 && b=2 || c=3"));
		assertThrows(IllegalArgumentException.class, () -> parse("a=1 and b=2"));
		assertThrows(IllegalArgumentException.class, () -> parse("(a=1 && b=2"));
	}

	@Test
	void errorsNameTheOffset() {
		// Offset 6 is where the stray "b" starts in "a = 1 b = 2". An unclosed quote, an unknown
		// operator and a missing right side also throw.
		var ex = assertThrows(IllegalArgumentException.class, () -> parse("a = 1 b = 2"));
		assertTrue(ex.getMessage().endsWith("near 6"), ex.getMessage());
		assertThrows(IllegalArgumentException.class, () -> parse("a = 'x"));
		assertThrows(IllegalArgumentException.class, () -> parse("a ~ 1"));
		assertThrows(IllegalArgumentException.class, () -> parse("a ="));
	}
}
