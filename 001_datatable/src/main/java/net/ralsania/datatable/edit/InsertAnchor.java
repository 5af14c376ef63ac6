package net.ralsania.datatable.edit;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.NonNull;

/**
 * Position of an inserted column group in the structural overlay, expressed relative to an anchor
 * instead of an absolute position index.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
    // These names are written as the "kind" property in JSON. Renaming one stops earlier written
    // anchors from being read, and every permitted subtype needs an entry here.
    @JsonSubTypes.Type(value = InsertAnchor.SourceCol.class, name = "source"),
    @JsonSubTypes.Type(value = InsertAnchor.SyntheticCol.class, name = "synthetic"),
    @JsonSubTypes.Type(value = InsertAnchor.End.class, name = "end")
})
public sealed interface InsertAnchor
        permits InsertAnchor.SourceCol, InsertAnchor.SyntheticCol, InsertAnchor.End {

    /** Place the group right after the source column with this raw index. */
    record SourceCol(int sourceColumnIndex) implements InsertAnchor {
    }

    /** Place the group right after the synthetic column with this name. */
    record SyntheticCol(@NonNull String syntheticName) implements InsertAnchor {
    }

    /** Place the group at the end. */
    record End() implements InsertAnchor {
    }
}
