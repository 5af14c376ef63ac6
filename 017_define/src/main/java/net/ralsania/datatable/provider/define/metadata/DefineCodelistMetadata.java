package net.ralsania.datatable.provider.define.metadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.ralsania.cdisc.define.Alias;
import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListItem;
import net.ralsania.cdisc.define.CommentDef;
import net.ralsania.cdisc.define.DefineSupport;
import net.ralsania.cdisc.define.EnumeratedItem;
import net.ralsania.cdisc.define.ExternalCodeList;
import net.ralsania.cdisc.define.Standard;
import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.Nullable;

/**
 * Projection of Define-XML CodeList characteristics as format metadata.
 *
 * <p>Keys: oid, dataType, sasFormatName, nciCode, standard, …; see {@link #keys()}.</p>
 *
 * <p>Build cost: {@link #of(DefineSupport)} resolves every {@link Standard} and
 * {@link CommentDef} into a small per-Define pool once; {@link #of(CodeList)} then projects
 * each CodeList into its own small map in O(|CodeList|).</p>
 */
public final class DefineCodelistMetadata {

    /** Key prefix applied by {@link #prefixed(CodeList)}. */
    public static final String PREFIX = "format.";

    public static final String DISPLAY_NAME = "displayName";

    public static final String OID = "oid";

    public static final String DATA_TYPE = "dataType";

    public static final String SAS_FORMAT_NAME = "sasFormatName";

    public static final String NCI_CODE = "nciCode";

    /** Rendered standard (name, publishing set, type and version — OID fallback). */
    public static final String STANDARD = "standard";

    public static final String STANDARD_OID = "standardOid";

    /** Present only when flagged non-standard — the flag's presence IS the information. */
    public static final String NON_STANDARD = "nonStandard";

    /** Count of {@code ExtendedValue="Yes"} items; absent when zero. */
    public static final String EXTENDED_VALUES = "extendedValues";

    /** Rendered comment (the comment-def's Description). */
    public static final String COMMENT = "comment";

    public static final String DICTIONARY = "dictionary";

    public static final String DICTIONARY_VERSION = "dictionaryVersion";

    static final String NCI_CODE_CONTEXT = "nci:ExtCodeID";
    /**
     * Listed in the same order as the keys are inserted by of(CodeList); a new key needs adding in
     * both places.
     */
    private static final List<String> KEYS = List.of(DISPLAY_NAME, OID, DATA_TYPE, SAS_FORMAT_NAME,
            NCI_CODE, STANDARD, STANDARD_OID, NON_STANDARD, EXTENDED_VALUES, COMMENT,
            DICTIONARY, DICTIONARY_VERSION);

    private final Map<String, Standard> standardsByOid;

    private final Map<String, CommentDef> commentsByOid;

    /**
     * Counts every projection, including those made through prefixed(), and stays correct under
     * concurrent calls.
     */
    private final AtomicLong builds = new AtomicLong();

    private DefineCodelistMetadata(Map<String, Standard> aStandards, Map<String, CommentDef> aComments) {
        standardsByOid = aStandards;
        commentsByOid = aComments;
    }

    /** Resolve the shared per-Define pools once; per-codelist projection is then O(|CodeList|). */
    public static DefineCodelistMetadata of(DefineSupport aDefine) {
        Map<String, Standard> standards = new HashMap<>();
        aDefine.getStandards().forEach(std -> {
            if (std.getOid() != null) {
                // With duplicate OIDs the first definition wins.
                standards.putIfAbsent(std.getOid(), std);
            }
        });
        Map<String, CommentDef> comments = new HashMap<>();
        aDefine.getCommentDefs().forEach(cd -> {
            if (cd.getOid() != null) {
                comments.putIfAbsent(cd.getOid(), cd);
            }
        });
        return new DefineCodelistMetadata(standards, comments);
    }

    /** The complete key set of the {@link #of(CodeList)} map (unprefixed). */
    public static List<String> keys() {
        return KEYS;
    }

    /** Number of {@link #of(CodeList)} projections performed. */
    long builds() {
        return builds.get();
    }

    /** Unprefixed metadata map of a codelist. Blank attributes are omitted. */
    public Map<String, String> of(CodeList aCodelist) {
        builds.incrementAndGet();
        // A LinkedHashMap, so keys come out in the order of keys().
        Map<String, String> res = new LinkedHashMap<>();
        put(res, DISPLAY_NAME, aCodelist.getName());
        put(res, OID, aCodelist.getOid());
        put(res, DATA_TYPE, aCodelist.getDataType());
        put(res, SAS_FORMAT_NAME, aCodelist.getSasFormatName());
        put(res, NCI_CODE, nciCode(aCodelist));
        String stdOid = aCodelist.getStandardOID();
        if (!CDT.isBlankOrNull(stdOid)) {
            Standard std = standardsByOid.get(stdOid);
            // An OID that matches no Standard is kept as the rendered value, so the reference is
            // not lost.
            put(res, STANDARD, (std != null) ? renderStandard(std) : stdOid);
            put(res, STANDARD_OID, stdOid);
        }
        // Only the exact value "Yes" sets the flag; "yes" or "No" leave the key absent.
        if ("Yes".equals(aCodelist.getIsNonStandard())) {
            res.put(NON_STANDARD, "Yes");
        }
        int extended = extendedValues(aCodelist);
        if (extended > 0) {
            res.put(EXTENDED_VALUES, Integer.toString(extended));
        }
        String commentOid = aCodelist.getCommentOID();
        if (!CDT.isBlankOrNull(commentOid)) {
            CommentDef comment = commentsByOid.get(commentOid);
            // A missing CommentDef falls back to its OID, but a found one with a blank description
            // omits the key entirely.
            put(res, COMMENT, (comment != null) ? DefineSupport.getDescriptionString(comment) : commentOid);
        }
        ExternalCodeList ext = aCodelist.getExternalCodeList();
        if (ext != null) {
            put(res, DICTIONARY, ext.getDictionary());
            put(res, DICTIONARY_VERSION, ext.getVersion());
        }
        // Callers receive a read-only view and cannot change the projection.
        return Collections.unmodifiableMap(res);
    }

    /** {@link #of(CodeList)} with the {@link #PREFIX} applied to each key. */
    public Map<String, String> prefixed(CodeList aCodelist) {
        Map<String, String> res = new LinkedHashMap<>();
        // Calls of(), so each prefixed map also increments the build counter.
        of(aCodelist).forEach((k, v) -> res.put(PREFIX + k, v));
        return Collections.unmodifiableMap(res);
    }

    /** Name, publishing set, type and version joined by spaces; the OID when all are blank. */
    static String renderStandard(Standard aStandard) {
        StringBuilder sb = new StringBuilder();
        // Fixed order; blank parts are skipped, e.g. name "SDTM", no publishing set, type "CT",
        // version "1.0" gives "SDTM CT 1.0".
        for (String part : new String[]{aStandard.getName(), aStandard.getPublishingSet(), aStandard.getType(), aStandard.getVersion()}) {
            if (part != null && !part.isBlank()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        // With all parts blank and no OID, the result is the string "null".
        return (sb.length() > 0) ? sb.toString() : String.valueOf(aStandard.getOid());
    }

    /** The name of the first non-blank {@code <Alias Context="nci:ExtCodeID">}. */
    private static @Nullable String nciCode(CodeList aCodelist) {
        List<Alias> aliases = aCodelist.getAliases();
        if (aliases == null) {
            return null;
        }
        for (Alias alias : aliases) {
            // The context match is exact and the first non-blank name wins; the name is returned
            // untrimmed and trimmed later by put().
            if (NCI_CODE_CONTEXT.equals(alias.getContext()) && !CDT.isBlankOrNull(alias.getName())) {
                return alias.getName();
            }
        }
        return null;
    }

    /**
     * Sums flagged entries across both item lists; only the exact value "Yes" counts, and null
     * lists add nothing.
     */
    private static int extendedValues(CodeList aCodelist) {
        int n = 0;
        List<CodeListItem> items = aCodelist.getCodeListItems();
        if (items != null) {
            for (CodeListItem item : items) {
                if ("Yes".equals(item.getExtendedValue())) {
                    n++;
                }
            }
        }
        List<EnumeratedItem> enumItems = aCodelist.getEnumeratedItems();
        if (enumItems != null) {
            for (EnumeratedItem item : enumItems) {
                if ("Yes".equals(item.getExtendedValue())) {
                    n++;
                }
            }
        }
        return n;
    }

    private static void put(Map<String, String> aMap, String aKey, @Nullable String aValue) {
        // Null and blank values leave the key absent, and stored values are trimmed, so every
        // present key has non-blank text.
        if (aValue != null && !aValue.isBlank()) {
            aMap.put(aKey, aValue.trim());
        }
    }

}
