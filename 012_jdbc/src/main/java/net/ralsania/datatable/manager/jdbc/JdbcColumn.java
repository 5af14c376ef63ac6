package net.ralsania.datatable.manager.jdbc;

import java.util.Objects;

import net.ralsania.datatable.DataTableColumnMeta;

import org.jspecify.annotations.Nullable;

/**
 * One column of a JDBC table or result set.
 *
 * @param index position of the column
 * @param precision column size; used as the length of string kinds
 * @param scale meaningful for the decimal kinds
 * @param fixedChar whether the column is a fixed-length character kind
 */
public record JdbcColumn(
        int index,
        String name,
        @Nullable String label,
        int jdbcType,
        String typeName,
        int precision,
        int scale,
        boolean nullable,
        ColumnKind kind,
        boolean fixedChar) {

    /** Metadata key carrying the column's native type name. */
    public static final String META_DB_TYPE = "jdbc.type";

    /** Metadata key flagging a column whose values are not supported. */
    public static final String META_UNSUPPORTED = "jdbc.unsupported";

    /**
     * Reassigning kind here changes the value the record stores, so the accessor, isSupported and
     * toColumnMeta all see the demoted kind.
     */
    public JdbcColumn {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(typeName, "typeName");
        Objects.requireNonNull(kind, "kind");
        // A DECIMAL column whose precision and scale do not fit a double is demoted to unsupported.
        if (kind == ColumnKind.DECIMAL && !ColumnKind.decimalFitsDouble(precision, scale)) {
            kind = ColumnKind.UNSUPPORTED;
        }
    }

    public boolean isSupported() {
        return kind != ColumnKind.UNSUPPORTED;
    }

    /**
     * Goes through the canonical constructor, so the null checks and the DECIMAL demotion run
     * again on the copy.
     */
    public JdbcColumn withIndex(int aIndex) {
        return new JdbcColumn(aIndex, name, label, jdbcType, typeName, precision, scale, nullable, kind, fixedChar);
    }

    /** The desktop column model for this column. */
    public DataTableColumnMeta toColumnMeta() {
        // Strings are sized by their declared length.
        int length = kind == ColumnKind.STRING ? Math.max(0, precision) : 8;
        // Every non-string kind gets a fixed length of 8, and a negative string precision becomes
        // 0.
        DataTableColumnMeta.DataTableColumnMetaBuilder b = DataTableColumnMeta.builder()
                .index(index)
                .name(name)
                .label(label)
                .type(kind.getType())
                .nativeType(typeName)
                .length(length)
                .displayFormat(kind.getDisplayFormat())
                .addMetaData(META_DB_TYPE, typeName);
        // Supported columns carry no META_UNSUPPORTED entry at all, never one set to false.
        if (!isSupported()) {
            b.addMetaData(META_UNSUPPORTED, true);
        }
        return b.build();
    }
}
