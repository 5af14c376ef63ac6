package net.ralsania.datatable.impl.merge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.KeyColumn;
import net.ralsania.datatable.merge.KeyDropWarning;
import net.ralsania.datatable.merge.MalformedSidedKeyException;
import net.ralsania.datatable.merge.RelrecLinks;

/**
 * Resolves a SUPP-- key set onto a base table's and a SUPP table's headers: the {@code IDVAR}/{@code IDVARVAL} pair,
 * a {@code DOMAIN}/{@code RDOMAIN} key that may fall back to the base's domain code, and the subject identifier
 * components, which are ordered after the other components in every key built.
 */
final class SuppKeyShape {
    private static final System.Logger LOGGER = System.getLogger(SuppKeyShape.class.getName());

    private static final String IDVAR = "IDVAR";
    private static final String IDVARVAL = "IDVARVAL";

    /** The subject identifier column names. */
    static final Set<String> SUBJECT_NAMES = Set.copyOf(RelrecLinks.SUBJECT_COLUMNS);

    /**
     * One non-{@code IDVAR} key component: the base-side name, its column ({@code -1} when the base lacks it), the
     * SUPP-side column, and whether the SUPP side names a subject identifier.
     */
    record Component(String left, int baseColumn, int suppColumn, boolean subject) {}

    private final List<Component> components;
    private final int suppIdvarColumn;
    private final int suppIdvarvalColumn;
    private final boolean subjectUsable;
    private final String baseDomain;
    /** The SUPP columns naming a subject identifier. */
    private final int[] suppSubjectColumns;

    private SuppKeyShape(List<Component> aComponents, int aSuppIdvarColumn, int aSuppIdvarvalColumn,
            boolean aSubjectUsable, String aBaseDomain, int[] aSuppSubjectColumns) {
        components = List.copyOf(aComponents);
        suppIdvarColumn = aSuppIdvarColumn;
        suppIdvarvalColumn = aSuppIdvarvalColumn;
        subjectUsable = aSubjectUsable;
        baseDomain = aBaseDomain;
        suppSubjectColumns = aSuppSubjectColumns;
    }

    /**
     * Reads the key set against both tables' headers.
     * @param aBaseDomain the domain code of the base table
     * @param aSuppName the supplemental dataset's name, carried into any exception
     * @param aKeys the sided key set; {@code IDVAR}/{@code IDVARVAL} must be named as a whole or not at all
     * @throws MalformedSidedKeyException when no key is declared or only half the {@code IDVAR} pair is
     */
    static SuppKeyShape resolve(IDataTable aBase, String aBaseDomain, IDataTable aSupp, String aSuppName,
            List<KeyColumn> aKeys) {
        if (aKeys.isEmpty()) {
            throw new MalformedSidedKeyException(aSuppName, "no key column is declared");
        }
        DataTableMeta bm = aBase.getMetaData();
        DataTableMeta sm = aSupp.getMetaData();
        boolean namesIdvar = false;
        boolean namesIdvarval = false;
        List<Component> components = new ArrayList<>();
        List<Integer> suppSubjectColumns = new ArrayList<>();
        boolean anySubjectNamed = false;
        boolean subjectUsable = false;

        for (KeyColumn key : aKeys) {
            // Root-locale upper-casing lets IDVAR, IDVARVAL and subject names match in any case
            // and default locale. Column lookups still use the name as given.
            String right = key.right().toUpperCase(Locale.ROOT);
            if (IDVAR.equals(right)) {
                namesIdvar = true;
                // The IDVAR pair is not a component; its columns are resolved after the loop.
                continue;
            }
            if (IDVARVAL.equals(right)) {
                namesIdvarval = true;
                continue;
            }
            boolean subject = SUBJECT_NAMES.contains(right);
            // Set even when the column fails to resolve, so an unresolved subject name can be told
            // apart from none named.
            anySubjectNamed |= subject;
            int suppCol = sm.getColumnIndex(key.right());
            int baseCol = bm.getColumnIndex(key.left());
            // SUPP subject columns are collected even when the base lacks them, so
            // suppSubjectBlank sees them.
            if (subject && suppCol >= 0) {
                suppSubjectColumns.add(suppCol);
            }
            // DOMAIN against RDOMAIN is keyed on the base's domain code when the base has no DOMAIN column
            boolean domainConstant = baseCol < 0 && "DOMAIN".equalsIgnoreCase(key.left()) && "RDOMAIN".equals(right);
            if (suppCol >= 0 && (baseCol >= 0 || domainConstant)) {
                // For a domain-constant component baseCol stays -1, and baseKey then uses the
                // base's domain code.
                components.add(new Component(key.left(), baseCol, suppCol, subject));
                subjectUsable |= subject;
            } else if (suppCol < 0 && baseCol < 0) {
                // absent on both sides: nothing to report
            } else {
                LOGGER.log(System.Logger.Level.WARNING,
                        "{0}: key column {1} is present on one side only ({2}) and is ignored", aSuppName,
                        KeyDropWarning.keyText(key.left(), key.right()),
                        suppCol >= 0 ? aSuppName : KeyedMatcher.nameOf(aBase));
            }
        }

        // Checked after the whole key set is scanned. The message names the half that was found.
        if (namesIdvar != namesIdvarval) {
            throw new MalformedSidedKeyException(aSuppName, "the " + IDVAR + " / " + IDVARVAL
                    + " pair must be named whole, found only " + (namesIdvar ? IDVAR : IDVARVAL));
        }

        int idvarCol = -1;
        int idvarvalCol = -1;
        if (namesIdvar) {
            int idvarSuppCol = sm.getColumnIndex(IDVAR);
            int idvarvalSuppCol = sm.getColumnIndex(IDVARVAL);
            // If the SUPP table lacks either column, both stay -1 even though the pair was named.
            if (idvarSuppCol >= 0 && idvarvalSuppCol >= 0) {
                idvarCol = idvarSuppCol;
                idvarvalCol = idvarvalSuppCol;
            }
        }
        // a key that names subject identifiers but resolves none of them is not usable; one naming none is
        boolean subjectKeysUsable = subjectUsable || !anySubjectNamed;
        return new SuppKeyShape(components, idvarCol, idvarvalCol, subjectKeysUsable, aBaseDomain,
                suppSubjectColumns.stream().mapToInt(Integer::intValue).toArray());
    }

    int suppIdvarColumn() {
        return suppIdvarColumn;
    }

    int suppIdvarvalColumn() {
        return suppIdvarvalColumn;
    }

    /** Whether the subject identifiers, if any are named, resolved to a component. */
    boolean subjectUsable() {
        return subjectUsable;
    }

    /** Whether the key has any subject component. */
    boolean hasSubjectComponents() {
        // True when at least one component is a subject component.
        return plainCount() < components.size();
    }

    /**
     * The number of non-subject components; they come first in a key, subject components last.
     */
    int plainCount() {
        int n = 0;
        for (Component c : components) {
            if (!c.subject()) {
                n++;
            }
        }
        return n;
    }

    /**
     * A base row's key: non-subject components first, subject components last.
     * @param aBase the base table
     * @param aRow the row, within that table
     */
    Object[] baseKey(IDataTable aBase, long aRow) {
        Object[] out = new Object[components.size()];
        int p = 0;
        // Subject components fill the tail from plainCount on. For components A(subject), B, C:
        // plainCount is 2 and the key is [B, C, A].
        int s = plainCount();
        for (Component c : components) {
            // baseColumn is negative only for the DOMAIN-against-RDOMAIN constant.
            Object id = c.baseColumn() < 0 ? baseDomain : RelrecLinks.keyCell(aBase, c.baseColumn(), aRow);
            if (c.subject()) {
                out[s++] = id;
            } else {
                out[p++] = id;
            }
        }
        return out;
    }

    /**
     * A SUPP record's key, in {@link #baseKey} component order so two keys compare positionally.
     * @param aSupp the SUPP table
     * @param aRow the row, within that table
     */
    Object[] suppKey(IDataTable aSupp, long aRow) {
        Object[] out = new Object[components.size()];
        int p = 0;
        int s = plainCount();
        for (Component c : components) {
            Object id = RelrecLinks.keyCell(aSupp, c.suppColumn(), aRow);
            if (c.subject()) {
                out[s++] = id;
            } else {
                out[p++] = id;
            }
        }
        return out;
    }

    /**
     * Whether every subject column of the SUPP table is blank in a record. With no subject columns it answers
     * {@code true}.
     */
    boolean suppSubjectBlank(IDataTable aSupp, long aRow) {
        // Only SUPP subject columns that resolved are checked; none at all answers true.
        for (int col : suppSubjectColumns) {
            if (RelrecLinks.isNonBlank(RelrecLinks.cell(aSupp, col, aRow))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A copy of the leading non-subject components of a key.
     */
    Object[] plainOf(Object[] aKey) {
        Object[] out = new Object[plainCount()];
        // Relies on the baseKey/suppKey layout. aKey must hold at least plainCount entries.
        System.arraycopy(aKey, 0, out, 0, out.length);
        return out;
    }
}
