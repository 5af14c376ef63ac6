package net.ralsania.datatable.merge;

import java.text.MessageFormat;

/**
 * The "key column present on one side only" warning.
 */
public final class KeyDropWarning {

    /** {@code {partner} {key} {carrier}}. */
    public static final String TEMPLATE =
            "{0}: key column {1} is present on one side only ({2}) and is ignored";

    private KeyDropWarning() {
    }

    /**
     * @param aLeft Left key column name.
     * @param aRight Right key column name.
     * @return {@code left} when the names are equal, otherwise {@code left/right}.
     */
    public static String keyText(String aLeft, String aRight) {
        // For example, ("USUBJID", "USUBJID") gives "USUBJID", while ("SUBJ", "USUBJID") gives
        // "SUBJ/USUBJID".
        return aLeft.equals(aRight) ? aLeft : aLeft + "/" + aRight;
    }

    /**
     * @param aPartner Merge partner.
     * @param aKey Key display text ({@link #keyText}).
     * @param aCarrier Side carrying the key.
     * @return The formatted warning line.
     */
    public static String format(String aPartner, String aKey, String aCarrier) {
        // The argument order must match the TEMPLATE placeholders: {0} is the partner, {1} the key
        // and {2} the carrier.
        return MessageFormat.format(TEMPLATE, aPartner, aKey, aCarrier);
    }

}
