package net.ralsania.datatable.manager;

import java.util.List;

import lombok.NonNull;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Selection of RELREC relationships to merge. An empty selection merges all of them.
 */
@Value
public class RelrecMergeSpec {

    /** The selected relationships. */
    List<Item> relationships;

    public RelrecMergeSpec(@Nullable List<Item> aRelationships) {
        relationships = aRelationships != null ? List.copyOf(aRelationships) : List.of();
    }

    /**
     * One selected relationship: a related domain with the relationship id, or the whole domain
     * when the id is null or blank.
     */
    @Value
    public static class Item {

        @NonNull
        String rdomain;

        @Nullable
        String relid;
    }
}
