package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/**
 * How cells become grouping / join key identities: equal identities mean equal keys.
 */
public enum GroupKeyPolicy {
    /** A missing cell keeps its {@link MissingValue} as identity, so it forms a key of its own. */
    KEEP_MISSING_KEYS;

    /**
     * The key identity of a cell: the {@link MissingValue} for a missing cell, a cleaned {@link Double} for a number
     * (so 42 and 42.0 match; a long beyond 2^53 stays a {@link Long}), a string without trailing blanks, else the
     * native value.
     */
    public Object keyIdentity(@Nullable IDataValue aValue) {
        MissingValue mv = missing(aValue);
        if (mv != null) {
            return mv;
        }
        IDataValue v = unwrap(aValue);
        Object raw = v.getValue();
        if (v instanceof IDataValueNumber n) {
            if (v.getType() == DataValueType.LONG && Math.abs(n.getValueAsLong()) > (1L << 53)) {
                return n.getValueAsLong();
            }
            return DataValueSupport.getAsDoubleCleaned(n.getValueAsDouble());
        }
        if (raw instanceof String s) {
            return s.stripTrailing();
        }
        return raw != null ? raw : MissingValue.MIS_UNKNOWN;
    }

    /** The key identity as text ({@link #asTextIdentity(Object)} of {@link #keyIdentity(IDataValue)}). */
    public Object textKeyIdentity(@Nullable IDataValue aValue) {
        return asTextIdentity(keyIdentity(aValue));
    }

    /** Turns a key identity into its text form; a {@link MissingValue} stays as it is. */
    public static Object asTextIdentity(Object aIdentity) {
        if (aIdentity instanceof MissingValue || aIdentity instanceof String) {
            return aIdentity;
        }
        if (aIdentity instanceof Double d) {
            return DataValueSupport.toCleanText(d);
        }
        return aIdentity.toString();
    }

    private static IDataValue unwrap(IDataValue aValue) {
        return aValue instanceof DataValueFormatted dvf ? dvf.getNativeValue() : aValue;
    }

    private static @Nullable MissingValue missing(@Nullable IDataValue aValue) {
        return aValue == null ? MissingValue.MIS_UNKNOWN : DataValueSupport.getMissingValue(aValue);
    }
}
