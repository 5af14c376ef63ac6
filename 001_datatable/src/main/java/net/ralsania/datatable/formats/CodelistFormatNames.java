package net.ralsania.datatable.formats;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Pure helpers mapping a codelist name to the format names a consumer may use to refer to it.
 *
 * <p>Text codelists are referenced by their $-prefixed format name (numeric ones bare). A
 * source-supplied SASFormatName is offered as an {@link #codelistAliases alias} only when it is
 * syntactically usable and its sigil matches the codelist type.</p>
 */
public final class CodelistFormatNames {
    private static final System.Logger LOGGER = System.getLogger(CodelistFormatNames.class.getName());

    /**
     * Maximum length of a usable SASFormatName.
     */
    static final int MAX_SAS_FORMAT_NAME_LENGTH = 32;

    /**
     * An optional $, then a letter or underscore, then letters, digits or underscores. Length and
     * sigil are checked separately.
     */
    private static final Pattern SAS_FORMAT_NAME = Pattern.compile("\\$?[A-Za-z_][A-Za-z_0-9]*");

    private CodelistFormatNames() {
    }

    /** The format name under which consumers refer to {@code aName}: $-prefixed for text
     * codelists, bare for numeric ones, unchanged if already $-prefixed. */
    public static String codelistFormatName(String aName, boolean aText) {
        // An already prefixed name stays unchanged even when aText is false, so "$X" stays "$X".
        return aText && !aName.startsWith("$") ? "$" + aName : aName;
    }

    /**
     * Additional format names under which a codelist may be referenced: the source-supplied
     * {@code aSasFormatName} when it is usable and distinct (case-insensitively) from the primary
     * {@linkplain #codelistFormatName format name}, nothing otherwise. Logs an info message for a
     * given name that is not usable.
     */
    public static List<String> codelistAliases(String aName, @Nullable String aSasFormatName, boolean aText) {
        // A null or blank name gives no alias and logs nothing.
        if (aSasFormatName == null || aSasFormatName.isBlank()) {
            return List.of();
        }
        if (!isUsableSasFormatName(aSasFormatName, aText)) {
            LOGGER.log(System.Logger.Level.INFO, "SASFormatName \"{0}\" of codelist \"{1}\" ({2}) is not usable as a format name;"
                    + " the codelist is found under its name only", aSasFormatName, aName, aText ? "text" : "not text");
            return List.of();
        }
        String primary = codelistFormatName(aName, aText);
        // The comparison ignores case: text codelist "sex" has primary "$sex", so alias "$SEX" is
        // dropped as a duplicate.
        return aSasFormatName.toUpperCase(Locale.ROOT).equals(primary.toUpperCase(Locale.ROOT))
                ? List.of() : List.of(aSasFormatName);
    }

    /**
     * Whether {@code aSasFormatName} is syntactically usable as a format name:
     * {@value #MAX_SAS_FORMAT_NAME_LENGTH} characters max, optional $-sigil, then a
     * letter/underscore-led [A-Za-z_0-9] run. The sigil must match the codelist type.
     */
    public static boolean isUsableSasFormatName(@Nullable String aSasFormatName, boolean aText) {
        // The sigil must match the type: "$SEX" for a numeric codelist or "SEX" for a text one is
        // rejected.
        return aSasFormatName != null
                && aSasFormatName.length() <= MAX_SAS_FORMAT_NAME_LENGTH
                && aSasFormatName.startsWith("$") == aText
                && SAS_FORMAT_NAME.matcher(aSasFormatName).matches();
    }
}
