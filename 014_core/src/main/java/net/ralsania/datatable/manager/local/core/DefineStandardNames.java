package net.ralsania.datatable.manager.local.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.datatable.manager.DefineStandardKeys;

import org.jspecify.annotations.Nullable;

/**
 * Maps an implementation-guide product key or a {@code <setId>ct-<date>} controlled-terminology
 * package id to the standard it declares. An id outside either shape maps to nothing.
 */
final class DefineStandardNames {

    /**
     * One declared standard: its name and version plus the derived OID.
     */
    record Declared(String name, String version, String oid) {}

    /**
     * Publishing-set id, as it appears in a CT package id, to standard name.
     */
    private static final Map<String, String> PUBLISHING_SETS =
            Map.of("sdtm", "SDTM", "adam", "ADaM", "send", "SEND", "cdash", "CDASH", "define-xml",
                    "DEFINE-XML");

    /** A CT package id: the lower-cased publishing set, {@code ct-}, an ISO date. */
    private static final Pattern CT_ID =
            Pattern.compile("([a-z][a-z0-9-]*)ct-(\\d{4}-\\d{2}-\\d{2})");

    private DefineStandardNames() {}

    /**
     * The standard an implementation-guide product key declares, with a
     * {@code STD.<name>.<version>} OID.
     *
     * @param aProductKey
     *            the product key
     *
     * @return the declared standard, or {@code null} for a key {@link DefineStandardKeys} does not
     *         know
     */
    static @Nullable Declared igStandard(String aProductKey) {

        DefineStandardKeys.IgStandard ig = DefineStandardKeys.igStandard(aProductKey);
        return ig == null ? null : declared(ig.name(), ig.version());
    }

    /**
     * The standard a controlled-terminology package id declares, with a
     * {@code STD.CT.<PublishingSet>.<date>} OID.
     *
     * @param aPackageId
     *            the package id, e.g. {@code sdtmct-2025-09-26}
     *
     * @return {@code <PublishingSet>} and {@code <date>}, or {@code null} for any other id
     */
    static @Nullable Declared ctStandard(String aPackageId) {

        // Matching is case-sensitive after trimming, so an upper-case id does not match. The
        // greedy set group backs off to the last ct-, giving sdtm for sdtmct-<date> and define-xml
        // for define-xmlct-<date>. The date is checked only for shape.
        Matcher m = CT_ID.matcher(aPackageId.trim());
        if(!m.matches()) {
            return null;
        }
        String setId = m.group(1);
        // A well-shaped id whose set is not listed, such as qsct-<date>, returns null.
        String publishingSet = PUBLISHING_SETS.get(setId);
        if(publishingSet == null) {
            return null;
        }
        // For example, adamct-<date> gives name ADaM, version <date> and OID STD.CT.ADaM.<date>.
        return new Declared(publishingSet, m.group(2),
                "STD.CT." + publishingSet + "." + m.group(2));
    }

    /**
     * Pairs a name and version with its derived {@code STD.<name>.<version>} OID.
     */
    private static Declared declared(String aName, String aVersion) {

        // The OID is the name and version joined with dots after STD, with no escaping.
        return new Declared(aName, aVersion, "STD." + aName + "." + aVersion);
    }
}
