package net.ralsania.datatable.provider.databricks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** The metadata of a Databricks Unity Catalog table. */
public record TableInfo(
        String catalogName,
        String schemaName,
        String name,
        @Nullable String tableType,
        @Nullable String dataSourceFormat,
        @Nullable String storageLocation,
        @Nullable String tableId,
        @Nullable String comment,
        List<ColumnInfo> columns,
        /** The row-level filter, or {@code null} when the table has none. */
        @Nullable String rowFilter) {

    /** Table types whose data cannot be read from files. */
    static final Set<String> NOT_OPENABLE_TYPES =
            Set.of("VIEW", "MATERIALIZED_VIEW", "STREAMING_TABLE", "FOREIGN", "METRIC_VIEW");

    /**
     * Completes the sentence begun by "is protected by ... in Unity Catalog; ".
     */
    static final String FINE_GRAINED_REASON =
            "direct file access would bypass it; this table can only be read through a SQL warehouse.";

    /** A table without a row-level filter. */
    public TableInfo(
            String catalogName,
            String schemaName,
            String name,
            @Nullable String tableType,
            @Nullable String dataSourceFormat,
            @Nullable String storageLocation,
            @Nullable String tableId,
            @Nullable String comment,
            List<ColumnInfo> columns) {
        // A table built this way has a null rowFilter.
        this(
                catalogName,
                schemaName,
                name,
                tableType,
                dataSourceFormat,
                storageLocation,
                tableId,
                comment,
                columns,
                null);
    }

    public TableInfo {
        // The copy keeps later changes to the caller's list from showing here. List.copyOf throws
        // NullPointerException on a null list or a null element.
        columns = List.copyOf(columns);
    }

    /** {@code catalog.schema.table}. */
    public String fullName() {
        return catalogName + "." + schemaName + "." + name;
    }

    /**
     * Why this table cannot be opened, or {@code null} when it can. Only a Delta table with a
     * storage location, a table id and neither a row filter nor a column mask can be opened.
     */
    public @Nullable String notOpenableReason() {
        // The check ignores case: "materialized_view" matches, and the message reads "materialized
        // view". A null type becomes "", which is in no set, so such a table goes on to the format
        // check.
        var type = tableType == null ? "" : tableType.toUpperCase(Locale.ROOT);
        if (NOT_OPENABLE_TYPES.contains(type)) {
            return "%s is a %s; only Delta tables can be opened."
                    .formatted(fullName(), type.toLowerCase(Locale.ROOT).replace('_', ' '));
        }
        // Fine-grained security is checked before location and id. A masked table therefore
        // reports its protection even when it also lacks a location.
        if (dataSourceFormat != null && "DELTA".equalsIgnoreCase(dataSourceFormat)) {
            var security = fineGrainedSecurity();
            if (security != null) {
                return "%s is protected by %s in Unity Catalog; %s"
                        .formatted(fullName(), security, FINE_GRAINED_REASON);
            }
            // A blank location counts as missing.
            if (storageLocation == null || storageLocation.isBlank()) {
                return fullName() + " has no storage location.";
            }
            if (tableId == null || tableId.isBlank()) {
                return fullName() + " has no table id, so no credentials can be requested.";
            }
            return null;
        }
        // Any format other than Delta ends here. A null format reads "an unknown format".
        return "%s is stored as %s; only Delta tables can be opened."
                .formatted(fullName(), dataSourceFormat == null ? "an unknown format" : dataSourceFormat);
    }

    /**
     * The row filter and the masked columns of this table - the access controls that make reading
     * the files wrong - or {@code null} when it has none.
     */
    @Nullable String fineGrainedSecurity() {
        // Example: a row filter "f" and masks on columns a and b give "a row filter (f) and column
        // masks on a, b".
        var parts = new ArrayList<String>();
        if (rowFilter != null) {
            parts.add("a row filter (" + rowFilter + ")");
        }
        var masked = new ArrayList<String>();
        for (var c : columns) {
            if (c.mask() != null) {
                masked.add(c.name());
            }
        }
        if (!masked.isEmpty()) {
            parts.add((masked.size() == 1 ? "a column mask on " : "column masks on ")
                    + String.join(", ", masked));
        }
        return parts.isEmpty() ? null : String.join(" and ", parts);
    }

    public boolean isOpenable() {
        return notOpenableReason() == null;
    }
}
