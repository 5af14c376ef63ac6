package net.ralsania.datatable.impl.view;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Semantic of UNION: reconciling the declared {@link DataValueType} of each member column.
 *
 * <p>Members whose cell is blank for the destination-typed column adopt the destination type
 * and map to NULL; the clash applies when two valued cells disagree on the type.
 */
final class UnionColumnTypes {

    /** Outcome of resolving one union column's type. */
    sealed interface Resolution permits Typed, Clash { }

    /** Members are reconciled to {@link #column()}. */
    record Typed(DataTableColumnMeta column) implements Resolution { }

    /** Member {@link #other()} disagrees with member {@link #first()}. */
    record Clash(int first, int other) implements Resolution { }

    private UnionColumnTypes() {
    }

    /**
     * Resolves the union column's type from the member maps and, on success, normalizes the
     * map of every blank member that adopts the destination type to NULL.
     *
     * @param aMembers     the UNION members
     * @param aMaps        per-member destination-column → member-column maps; mutated in place
     *                     (adopting members are set to {@code -1})
     * @param aUnionColumn the union column under resolution
     * @return the resolution
     */
    static Resolution resolve(IDataTable[] aMembers, int[][] aMaps, int aUnionColumn) {
        // Only members that map the column get a blankness flag; unmapped members stay false and
        // are never reconciled.
        boolean[] blank = new boolean[aMembers.length];
        int firstValued = -1;
        for (int m = 0; m < aMembers.length; m++) {
            int mc = aMaps[m][aUnionColumn];
            if (mc < 0) {
                continue;
            }

            blank[m] = aMembers[m].getColumnContent(mc).isBlank();
            if (blank[m]) {
                continue;
            }

            // Every later valued member is compared against the first valued one, so a Clash
            // always names that first member and the earliest member that disagrees with it.
            if (firstValued < 0) {
                firstValued = m;
            } else if (typeOf(aMembers, aMaps, firstValued, aUnionColumn)
                != typeOf(aMembers, aMaps, m, aUnionColumn)) {
                // Returning here leaves aMaps untouched; maps change only on a Typed result.
                return new Clash(firstValued, m);
            }
        }

        // When no member has a valued cell, the type comes from the all-blank tie-break, which
        // throws if no member maps the column at all.
        DataTableColumnMeta column = firstValued >= 0
            ? metaOf(aMembers, aMaps, firstValued, aUnionColumn)
            : allBlankColumn(aMembers, aMaps, aUnionColumn);

        /* Reconcile: every blank-mapped member whose own type differs from the destination
           adopts it, i.e. maps to NULL. */
        DataValueType type = column.getType();
        for (int m = 0; m < aMembers.length; m++) {
            if (aMaps[m][aUnionColumn] >= 0
                && blank[m]
                && typeOf(aMembers, aMaps, m, aUnionColumn) != type) {
                // A -1 map entry makes this member contribute NULL to the union column.
                aMaps[m][aUnionColumn] = -1;
            }
        }

        return new Typed(column);
    }

    /**
     * Resolves the union column's type by name, without exposing per-member maps.
     *
     * @return the resolved type, or {@code null} when no member declares the column or the
     *         valued members disagree
     */
    static @Nullable DataValueType resolvedType(IDataTable[] aMembers, String aColumn) {
        // One-column maps let resolve() be reused with union column 0; the mutations it makes stay
        // local.
        int[][] maps = new int[aMembers.length][1];
        @Nullable DataValueType agreed = null;
        boolean disagree = false;
        for (int m = 0; m < aMembers.length; m++) {
            int mc = aMembers[m].getMetaData().getColumnIndex(aColumn);
            maps[m][0] = mc;
            if (mc >= 0) {
                DataValueType type = typeOf(aMembers, maps, m, 0);
                if (agreed == null) {
                    agreed = type;
                } else if (agreed != type) {
                    disagree = true;
                }
            }
        }

        // When all declaring members agree, blankness is not checked; agreed is still null if no
        // member declares the column.
        if (!disagree) {
            return agreed;
        }

        Resolution resolution = resolve(aMembers, maps, 0);
        return switch (resolution) {
            case Typed typed -> typed.column().getType();
            case Clash clash -> null;
        };
    }

    /**
     * Tie-break for a union column every member maps as blank: the first string member's column,
     * else the first member's column retyped to STRING.
     */
    private static DataTableColumnMeta allBlankColumn(
        IDataTable[] aMembers, int[][] aMaps, int aUnionColumn
    ) {
        @Nullable DataTableColumnMeta first = null;
        for (int m = 0; m < aMembers.length; m++) {
            if (aMaps[m][aUnionColumn] < 0) {
                continue;
            }
            DataTableColumnMeta meta = metaOf(aMembers, aMaps, m, aUnionColumn);
            // A STRING member is taken as-is, even if an earlier member was of another type.
            if (meta.getType() == DataValueType.STRING) {
                return meta;
            }
            if (first == null) {
                first = meta;
            }
        }

        if (first == null) {
            throw new IllegalStateException(
                "no member declares union column " + aUnionColumn
            );
        }

        // The first member's display format is not kept on the column retyped to STRING.
        return DataTableColumnMeta.builderFrom(first)
            .type(DataValueType.STRING)
            .displayFormat(null)
            .build();
    }

    private static DataTableColumnMeta metaOf(
        IDataTable[] aMembers, int[][] aMaps, int aMember, int aUnionColumn
    ) {
        return aMembers[aMember].getMetaData().getColumn(aMaps[aMember][aUnionColumn]);
    }

    private static DataValueType typeOf(
        IDataTable[] aMembers, int[][] aMaps, int aMember, int aUnionColumn
    ) {
        return metaOf(aMembers, aMaps, aMember, aUnionColumn).getType();
    }
}
