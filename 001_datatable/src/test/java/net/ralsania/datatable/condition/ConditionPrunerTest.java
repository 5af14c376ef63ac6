/*
 * Checks ConditionPruner.forTable against META. It keeps the parts of a condition tree that fit
 * the table's columns and types, and it reports each dropped part with a reason, its columns and,
 * for IN lists, the removed elements. A tree that fits entirely is returned unchanged and marked
 * complete.
 */
package net.ralsania.datatable.condition;

import static net.ralsania.datatable.condition.ConditionParserTest.META;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.ralsania.datatable.condition.PruneResult.Reason;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.IDataValue;

import org.junit.jupiter.api.Test;

class ConditionPrunerTest {

	/**
	 * JUnit creates a fresh test instance for each test, so each test gets its own pruner.
	 */
	final ConditionPruner pruner = ConditionPruner.forTable(META);

	/**
	 * Parsing without metadata lets unknown columns through, so that the pruner is the part that
	 * rejects them.
	 */
	static ICondition parse(String aText) {
		return new ConditionParser(null).parse(aText);
	}

	@Test
	void fittingTreeIsKeptAsIs() {
		// Nothing is dropped, so the very same instance comes back; a null condition gives the
		// shared EMPTY result.
		ICondition c = parse("Name = 'x' && (Age > 3 || Age IS missing)");
		PruneResult r = pruner.prune(c);
		assertSame(c, r.kept());
		assertTrue(r.complete());
		assertSame(PruneResult.EMPTY, pruner.prune(null));
	}

	@Test
	void missingColumnDropsOnlyItsPart() {
		// Both "other" and the column reference "zz" are unknown, and each gives its own entry.
		// The single surviving condition is respelled and no longer wrapped in a stack.
		PruneResult r = pruner.prune(parse("name = 'x' && other = 1 && age = zz"));
		assertEquals(parse("Name = 'x'"), r.kept());
		assertEquals(2, r.dropped().size());
		assertEquals(Reason.MISSING_COLUMN, r.dropped().get(0).reason());
		assertEquals(List.of("other"), r.dropped().get(0).columns());
		assertEquals(List.of("zz"), r.dropped().get(1).columns());
	}

	@Test
	void lossInsideNegationDropsTheWhole() {
		// Dropping part of a negated AND would change its meaning, so the whole is dropped: first
		// the missing column, then the GROUP entry. A bad IN member under a negation likewise
		// drops everything.
		PruneResult r = pruner.prune(parse("Name = 'x' && other = 1").negate());
		assertNull(r.kept());
		assertEquals(List.of(Reason.MISSING_COLUMN, Reason.GROUP), r.dropped().stream().map(PruneResult.Dropped::reason).toList());
		r = pruner.prune(ConditionNegated.builder().condition(parse("Age IN ('x', 1)")).build());
		assertNull(r.kept());
		// a negation losing nothing keeps its content, respelled
		assertEquals(ConditionNegated.builder().condition(parse("Age = 1")).build(),
			pruner.prune(ConditionNegated.builder().condition(parse("age = 1")).build()).kept());
	}

	@Test
	void typeMismatches() {
		// A string compared with a LONG column, CONTAINS on a LONG column and the comparison of
		// Name with Age all mismatch, giving three drops. A missing marker fits Age, and CONTAINS
		// fits Name.
		PruneResult r = pruner.prune(parse("Age = 'x' || Age CONTAINS 'x' || Name CONTAINS 'x' || Age = .A || Name = Age"));
		assertEquals(parse("Name CONTAINS 'x' || Age = .A"), r.kept());
		assertTrue(r.dropped().stream().allMatch(d -> d.reason() == Reason.TYPE_MISMATCH));
		assertEquals(3, r.dropped().size());
	}

	@Test
	void inDropsBadMembersOneByOne() {
		// The bad member "x" is removed on its own, so the drop is partial and lists it; when no
		// member fits, nothing is kept.
		PruneResult r = pruner.prune(ConditionIn.builder().column("age").values(new IDataValue[] {
			new DataValueLong(1), new DataValueString("x") }).build());
		assertEquals(new ConditionIn("Age", new IDataValue[] { new DataValueLong(1) }, false), r.kept());
		PruneResult.Dropped d = r.dropped().get(0);
		assertTrue(d.partial());
		assertEquals(List.of(new DataValueString("x")), d.elements());
		assertNull(pruner.prune(parse("Age IN ('x', 'y')")).kept());
	}

	@Test
	void namesOnlyPrunerSkipsTypes() {
		// forColumnNames checks only names, so a string against Age survives while the unknown
		// column b is dropped.
		ConditionPruner names = ConditionPruner.forColumnNames(List.of("Age"));
		assertEquals(parse("Age = 'x'"), names.prune(parse("AGE = 'x' && b = 1")).kept());
	}

	@Test
	void rowSelectionsDroppedUnlessKept() {
		// Row selections are dropped by default; dropRowSelections(false) returns them untouched.
		ICondition rows = new ConditionRowIn(false, new long[] { 1 });
		assertEquals(Reason.ROW_SELECTION, pruner.prune(rows).dropped().get(0).reason());
		assertSame(rows, ConditionPruner.forTable(META).dropRowSelections(false).prune(rows).kept());
	}
}
