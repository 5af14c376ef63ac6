package net.ralsania.datatable.exporter;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;

import org.jspecify.annotations.Nullable;

/**
 * Export properties that let an exporter write several tables into one container. They are plain
 * {@link Property}s identified by <b>name</b>.
 *
 * <ul>
 *     <li>{@value #APPEND_NAME} (boolean) — switches the exporter to append-mode.</li>
 *     <li>a member-name property (string) — optional member name; its declared
 *     {@linkplain Property#maxLength() maximum length} is the format's member-name limit.</li>
 * </ul>
 */
public final class MultiTableExportProperties {
    /** Name of the append-mode switch (boolean). */
    public static final String APPEND_NAME = "Append";
    /** Names of the member-name properties (string), matched case-insensitively. */
    private static final Set<String> MEMBER_NAME_PROPS = Set.of("sheet name", "dataset name");

    private MultiTableExportProperties() {
    }

    /** @return the append-mode switch declared by {@code aProps}, or {@code null} if there is none.
     * Matched by name and the boolean property type. */
    public static @Nullable Property findAppendProperty(@Nullable List<Property> aProps) {
        // A null list declares nothing.
        if (aProps == null) {
            return null;
        }
        for (Property p : aProps) {
            // The name matches ignoring case, and the type must be boolean. A string property
            // named "Append" is not an append switch.
            if (p != null && APPEND_NAME.equalsIgnoreCase(p.name()) && p.type() == PropertyType.BOOLEAN) {
                return p;
            }
        }
        return null;
    }

    /** @return the first member-name property declared by {@code aProps}, or {@code null}. */
    public static @Nullable Property findMemberNameProperty(@Nullable List<Property> aProps) {
        if (aProps == null) {
            return null;
        }
        for (Property p : aProps) {
            // The set holds lower-case names, so "Sheet Name" matches. The first match in list
            // order wins.
            if (p != null && p.name() != null && MEMBER_NAME_PROPS.contains(p.name().toLowerCase(Locale.ROOT))) {
                return p;
            }
        }
        return null;
    }

    /** @return whether {@code aProps} declare multi-table writing (i.e. an {@value #APPEND_NAME} property). */
    public static boolean supportsMultiTable(@Nullable List<Property> aProps) {
        return findAppendProperty(aProps) != null;
    }

    /**
     * The member-name limit as declared by the member-name property, or {@code 0} if no limit is
     * declared.
     */
    public static int memberNameLimit(@Nullable List<Property> aProps) {
        Property nameProp = findMemberNameProperty(aProps);
        // A null maxLength means undeclared and becomes 0, the value MemberNameUniquifier treats
        // as no limit.
        Integer limit = nameProp == null ? null : nameProp.maxLength();
        return limit == null ? 0 : limit;
    }

    /** Whether a member-name property with a maximum length is declared. */
    public static boolean isMemberNameLimitDeclared(@Nullable List<Property> aProps) {
        Property nameProp = findMemberNameProperty(aProps);
        // Tells a declared limit apart from an undeclared one, which memberNameLimit cannot do,
        // since both may yield 0.
        return nameProp != null && nameProp.maxLength() != null;
    }
}
