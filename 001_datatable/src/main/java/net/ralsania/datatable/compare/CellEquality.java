package net.ralsania.datatable.compare;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.IDataValueNumber;

import org.jspecify.annotations.Nullable;

/**
 * Shared per-cell equality predicate driven by a {@link CompareConfig}.
 *
 * <p>Handles null-vs-missing-vs-empty (honouring {@code blankEqualsMissing}) and numeric
 * tolerance (honouring {@code numericTolerance}); everything else falls back to the plain
 * {@link DataValueSupport#compare} equality. Two defined cells of <em>different</em> numeric types
 * are compared <em>numerically</em> rather than structurally when no tolerance is set, using their
 * cleaned {@code double} values.</p>
 */
public class CellEquality {

    private final CompareConfig config;
    private final DataValueSupport valueSupport;

    /**
     * @param aConfig compare config (blank-equals-missing and numeric-tolerance settings)
     */
    public CellEquality(CompareConfig aConfig) {
        this(aConfig, new DataValueSupport());
    }

    /**
     * Variant allowing a caller-supplied {@link DataValueSupport} (e.g. shared across operations).
     *
     * @param aConfig       compare config
     * @param aValueSupport value support used for the structural comparison fallback
     */
    public CellEquality(CompareConfig aConfig, DataValueSupport aValueSupport) {
        this.config = aConfig;
        this.valueSupport = aValueSupport;
    }

    /**
     * Checks two cell values for equality using the configured compare rules.
     *
     * <p>{@link net.ralsania.datatable.values.DataValueFormatted} wrappers are unwrapped first, so
     * formatted cells compare by their native values. With a tolerance configured, two numeric
     * cells compare by their {@code double} values. Without one, two defined numeric cells of
     * different {@link DataValueType}s are compared numerically (see the class docs); all other
     * cases fall back to structural equality.</p>
     *
     * @param aVal1 first value
     * @param aVal2 second value
     * @return {@code true} if the values are considered equal
     */
    public boolean equal(@Nullable IDataValue aVal1, @Nullable IDataValue aVal2) {
        // Blank checks run on the raw values, before unwrapping, so a formatted wrapper is judged
        // blank by its own state.
        boolean mis1 = isBlank(aVal1);
        boolean mis2 = isBlank(aVal2);
        // Two blank cells are equal whatever their types; exactly one blank cell is never equal to
        // a defined one.
        if (mis1 && mis2) {
            return true;
        }
        if (mis1 || mis2) {
            return false;
        }
        // Unwrapping lets formatted numeric cells take the numeric branches below.
        IDataValue v1 = unwrap(aVal1);
        IDataValue v2 = unwrap(aVal2);
        if (v1 instanceof IDataValueNumber n1 && v2 instanceof IDataValueNumber n2) {
            Double tolerance = config.getNumericTolerance();
            if (tolerance != null) {
                // Exact mode (tolerance 0.0) on two LONGs compares as longs — a long cannot be
                // represented exactly as a double above 2^53, so detouring through doubles would
                // turn neighbouring huge LONGs into false equalities
                if (tolerance == 0.0d && v1.getType() == DataValueType.LONG
                        && v2.getType() == DataValueType.LONG) {
                    return n1.getValueAsLong() == n2.getValueAsLong();
                }
                double d1 = n1.getValueAsDouble();
                double d2 = n2.getValueAsDouble();
                // The bound is inclusive. With tolerance 0.1, 1.00 vs 1.05 differ by 0.05 and
                // match, while 1.00 vs 1.20 do not.
                if (tolerance > 0d) {
                    return Math.abs(d1 - d2) <= tolerance;
                }
                // tolerance == 0.0 => exact equality of the double values
                return Double.compare(d1, d2) == 0;
            }
            // Numbers of the same type without a tolerance fall through to the structural
            // comparison.
            if (v1.getType() != v2.getType()) {
                // No tolerance configured: mixed numeric types compare by their cleaned double values
                return Double.compare(DataValueSupport.getAsDoubleCleaned(n1.getValueAsDouble()),
                        DataValueSupport.getAsDoubleCleaned(n2.getValueAsDouble())) == 0;
            }
        }
        return valueSupport.compare(aVal1, aVal2) == 0;
    }

    /**
     * Checks whether a cell counts as blank under the configured equality semantics: when
     * {@link CompareConfig#isBlankEqualsMissing()} is {@code true}, empty or missing cells as
     * decided by {@link DataValueSupport#isEmptyOrMissing}; otherwise {@code null} and
     * missing or invalid cells.
     *
     * @param aVal cell value, may be {@code null}
     */
    public boolean isBlank(@Nullable IDataValue aVal) {
        // The chosen rule changes both the early-return checks in equal and what callers treat as
        // blank.
        if (config.isBlankEqualsMissing()) {
            return DataValueSupport.isEmptyOrMissing(aVal);
        }
        return aVal == null || aVal.isMissingOrInvalid();
    }

    /**
     * Unwraps {@link DataValueFormatted} wrappers to their native values.
     */
    private static @Nullable IDataValue unwrap(@Nullable IDataValue aVal) {
        if (aVal instanceof DataValueFormatted dvf) {
            return dvf.getNativeValue();
        }
        return aVal;
    }
}
