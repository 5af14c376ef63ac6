/*
 * Wraps a condition as a row predicate, choosing how to evaluate it once in the constructor so
 * that each test call only runs the stored predicate. Stacked and negated conditions become trees
 * of nested filters that all share one support instance. Simple, in, missing and row-in conditions
 * call the matching typed support method, true and false become constant predicates, and any other
 * condition goes to the generic support check.
 */
package net.ralsania.datatable.impl.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionFalse;
import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionMissing;
import net.ralsania.datatable.condition.ConditionNegated;
import net.ralsania.datatable.condition.ConditionRowIn;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ConditionSupport;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;

/**
 * Use this filter to apply a {@link ICondition} to a data table
 */
public class ConditionFilter implements Predicate<IDataTableRow> {

    private final ICondition condition;
    private final ConditionSupport support;
    private final Predicate<IDataTableRow> pred;

    /** Create a {@link ConditionFilter} with default meta */
    public ConditionFilter(ICondition aCondition) {
        this(aCondition, new ConditionSupport());
    }

    /** Create a {@link ConditionFilter} with custom meta */
    public ConditionFilter(ICondition aCondition, DataTableMeta aMeta) {
        this(aCondition, new ConditionSupport(aMeta));
    }

    /** Create a {@link ConditionFilter} with custom {@link ConditionSupport} */
    public ConditionFilter(ICondition aCondition, ConditionSupport aSupport) {
        condition = aCondition;
        support = aSupport;
        // The kind is decided here once, not on each row. The first matching instanceof branch
        // wins, so a condition that matches several of the checked types takes the earlier branch.
        if (condition instanceof ConditionSimple) {
            // single condition (e.g. "age>=18")
            pred = this::testConditionSimple;
        }
        else if (condition instanceof ConditionStacked cs) {
            // Built eagerly: every nested level of a stacked condition is turned into filters
            // recursively at construction time.
            pred = buildStackedPredicate(cs, aSupport);
        }
        else if (condition instanceof ConditionIn) {
            pred = this::testConditionIn;
        }
        else if (condition instanceof ConditionNegated cn) {
            pred = buildNegatedPredicate(cn, aSupport);
        }
        else if (condition instanceof ConditionMissing) {
            pred = this::testConditionMissing;
        }
        else if (condition instanceof ConditionTrue) {
            pred = row -> true;
        }
        else if (condition instanceof ConditionFalse) {
            pred = row -> false;
        }
        else if (condition instanceof ConditionRowIn) {
            pred = this::testConditionRowIn;
        }
        else {
            // any other condition is evaluated generically by the support
            pred = this::testConditionAny;
        }
    }

    /**
     * Precompute a single evaluation predicate for a stacked condition (handles AND/OR and negation).
     */
    private static Predicate<IDataTableRow> buildStackedPredicate(ConditionStacked aCondition, ConditionSupport aSupport) {
        var count = aCondition.getConditionCount();
        var subFilters = new ArrayList<Predicate<IDataTableRow>>(count);
        for (int i = 0; i < count; i++) {
            // Each child filter gets the same support instance, so the whole tree evaluates
            // against one meta.
            subFilters.add(new ConditionFilter(aCondition.getCondition(i), aSupport));
        }

        Predicate<IDataTableRow> base;
        if (aCondition.getOperator() == ConcatOperator.AND) {
            // AND stops at the first child that fails. With zero children the loop never runs and
            // the result is true.
            base = row -> {
                for (var sub : subFilters) {
                    if (!sub.test(row)) {
                        return false;
                    }
                }
                return true;
            };
        }
        else {
            // OR stops at the first child that matches. With zero children the result is false,
            // for example an empty OR rejects every row.
            base = row -> {
                for (var sub : subFilters) {
                    if (sub.test(row)) {
                        return true;
                    }
                }
                return false;
            };
        }
        // Negation wraps the combined result. A negated AND of [a, b] is true as soon as either a
        // or b fails.
        return aCondition.isNegated() ? base.negate() : base;
    }

    /**
     * Precompute the sub-filter predicate for a negated condition.
     */
    private static Predicate<IDataTableRow> buildNegatedPredicate(ConditionNegated aCondition, ConditionSupport aSupport) {
        var inner = new ConditionFilter(aCondition.getCondition(), aSupport);
        // Predicate.negate gives !inner.test(row), so the inner condition keeps its own dispatch.
        return inner.negate();
    }

    @Override
    public boolean test(IDataTableRow aRow) {
        // Only delegates, because every decision about the condition type was made in the
        // constructor.
        return pred.test(aRow);
    }

    private boolean testConditionAny(IDataTableRow aRow) {
        return support.applies(condition, aRow);
    }

    private boolean testConditionSimple(IDataTableRow aRow) {
        // The cast holds because the constructor binds this method only when the condition is a
        // ConditionSimple. The same applies to the other typed test methods below.
        return support.appliesSimple((ConditionSimple) condition, aRow);
    }

    private boolean testConditionIn(IDataTableRow aRow) {
        return support.appliesIn((ConditionIn) condition, aRow);
    }

    private boolean testConditionMissing(IDataTableRow aRow) {
        return support.appliesMissing((ConditionMissing) condition, aRow);
    }

    private boolean testConditionRowIn(IDataTableRow aRow) {
        return support.appliesRowIn((ConditionRowIn) condition, aRow);
    }

}
