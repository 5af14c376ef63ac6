package net.ralsania.datatable.edit;

import lombok.NonNull;

/**
 * Key of a sparse cell edit: the real row index and the original column name.
 */
public record CellKey(long realRowIndex, @NonNull String originalColumnName) {
}
