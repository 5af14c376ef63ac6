package net.ralsania.datatable.manager.jdbc;

import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionSupport;
import net.ralsania.datatable.values.IDataValue;

/**
 * Condition evaluation as the data browser performs it in memory: the <em>reference</em>
 * semantics that database pushdown has to reproduce.
 *
 * <p>This subclass gives access to the protected {@link #compareValues}.</p>
 */
final class ReferenceSemantics extends ConditionSupport {

    /**
     * Decides whether a cell value matches a literal by the rules of the data browser.
     *
     * @param aCell     the cell value
     * @param aLiteral  the literal the cell is compared against
     * @param aOperator the comparison operator
     * @return whether the cell matches
     */
    boolean evaluate(IDataValue aCell, IDataValue aLiteral,
            ConditionOperator aOperator) {
        // Delegates to the inherited rules, so pushdown can be checked against exactly the
        // browser's result.
        return compareValues(aCell, aLiteral, aOperator);
    }

    /**
     * The configured comparison of two numbers for equality — epsilon or exact.
     *
     * @param aValue1 first value
     * @param aValue2 second value
     * @return whether the configuration treats the values as equal
     */
    boolean numericEqual(double aValue1, double aValue2) {
        return isUseEpsilonForEqual()
                ? numericEqualEpsilon(aValue1, aValue2)
                : numericEqualExact(aValue1, aValue2);
    }

    /**
     * The smallest value the configured comparison still matches as equal.
     *
     * @param aValue the condition value
     * @return the lower end of the equality range
     */
    double lowerBound(double aValue) {
        // With epsilon off, eps is 0 and the estimate is aValue itself. Example: 100 with eps 0.01
        // starts at 99, and -100 starts at -101.0101…. For both signs the estimate moves below
        // aValue, and the loops then settle on the edge numericEqual accepts.
        double eps = isUseEpsilonForEqual() ? getEpsilon() : 0.0;
        double lo = aValue >= 0.0 ? aValue * (1 - eps) : aValue / (1 - eps);
        // The relative bound rounds, so it may land a step inside the range.
        while (lo > Double.NEGATIVE_INFINITY && numericEqual(Math.nextDown(lo), aValue)) {
            lo = Math.nextDown(lo);
        }
        // Walk up to the first value that still compares equal.
        while (!numericEqual(lo, aValue)) {
            lo = Math.nextUp(lo);
        }
        return lo;
    }

    /**
     * The largest value the configured comparison still matches as equal.
     *
     * @param aValue the condition value
     * @return the upper end of the equality range
     */
    double upperBound(double aValue) {
        double eps = isUseEpsilonForEqual() ? getEpsilon() : 0.0;
        // Mirror of lowerBound: 100 with eps 0.01 starts at 101.0101…, and -100 at -99.
        double hi = aValue >= 0.0 ? aValue / (1 - eps) : aValue * (1 - eps);
        // Stops at infinity so a range open at the top does not loop forever.
        while (hi < Double.POSITIVE_INFINITY && numericEqual(Math.nextUp(hi), aValue)) {
            hi = Math.nextUp(hi);
        }
        while (!numericEqual(hi, aValue)) {
            hi = Math.nextDown(hi);
        }
        return hi;
    }
}
