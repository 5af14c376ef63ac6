package net.ralsania.datatable.manager.database;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A user marking of a table's row identity, with its last verification.
 *
 * @param columns Ordered key columns.
 * @param check Last measured verification; null = never verified.
 * @param checkedAt When the verification ran; null = never verified.
 */
public record UserTableKey(List<String> columns, @Nullable UserKeyCheck check, @Nullable Instant checkedAt) {

    public UserTableKey {
        // Immutable copy that keeps the column order, since the key columns are ordered.
        columns = List.copyOf(columns);
    }

    /** {@code true} when the last measured check proved the key unique and complete. */
    public boolean isVerifiedUnique() {
        // A marking that was never verified (null check) counts as not unique.
        return check != null && check.isUnique();
    }

}
