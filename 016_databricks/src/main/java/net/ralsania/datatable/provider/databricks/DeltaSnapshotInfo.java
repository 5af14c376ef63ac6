package net.ralsania.datatable.provider.databricks;

import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * What {@link DeltaTableReader#snapshotInfo(TableInfo, Long)} resolved for one Delta table
 * version: the version actually read (the table's current one when none was pinned), the size and
 * file count of its live data, and the schema as columns whose data types are {@link DataValueType}
 * types.
 *
 * <p>A Delta column type with no {@link DataValueType} mapping does not carry the version: {@link
 * Column#isShowable() unshowable} columns keep the Delta type's text and the reason they cannot be
 * shown instead, so that the other columns can still be opened.
 */
public record DeltaSnapshotInfo(
        long version,
        /** The bytes of the snapshot's live data files, as the AddFiles' {@code size}s sum up. */
        long sizeInBytes,
        long fileCount,
        /**
         * The rows the snapshot's live files hold — each AddFile's statistics {@code numRecords}
         * with its deletion vector's cardinality deducted. {@code null} when some live file
         * carries no usable numRecords: then the number is unknown.
         */
        @Nullable Long rowCount,
        List<Column> columns) {

    /**
     * One column: its name, its {@linkplain #deltaType() Delta type} as text, and its
     * {@linkplain #type() mapped type} — or the {@linkplain #unshowableReason() reason} it has
     * none. Exactly one of the two is present.
     */
    public record Column(
            String name,
            @Nullable DataValueType type,
            String deltaType,
            @Nullable String unshowableReason) {

        public Column {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(deltaType, "deltaType");
            // Rejects both a type and a reason, and neither: exactly one must be present.
            if ((type == null) == (unshowableReason == null)) {
                throw new IllegalArgumentException(
                        "A column has either a type or a reason it cannot be shown: " + name);
            }
        }

        /**
         * For mappable types; a null type here fails the check above, since the reason is null
         * too.
         */
        public Column(String name, DataValueType type, String deltaType) {
            this(name, type, deltaType, null);
        }

        /**
         * A null reason fails the check above, since the type is null too.
         */
        public static Column unshowable(String aName, String aDeltaType, String aReason) {
            return new Column(aName, null, aDeltaType, aReason);
        }

        public boolean isShowable() {
            return type != null;
        }
    }

    public DeltaSnapshotInfo {
        // Copied so the record stays unmodifiable; a null list or a null element throws
        // NullPointerException.
        columns = List.copyOf(columns);
    }
}
