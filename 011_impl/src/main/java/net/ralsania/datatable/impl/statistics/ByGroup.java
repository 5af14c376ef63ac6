/*
 * Holds an ordered set of ByColumn entries that describes one group; Jackson rebuilds it through
 * the Lombok builder.
 */
package net.ralsania.datatable.impl.statistics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
@AllArgsConstructor
@JsonDeserialize(builder = ByGroup.ByGroupBuilder.class)
public class ByGroup {

    /**
     * Shared group with zero columns; DescStatTable uses it in place of null, so its column count
     * is simply 0.
     */
    public static final ByGroup EMPTY = new ByGroup(new ByColumn[0]);

    @NonNull
    private final ByColumn[] byColumns;

    /**
     * Returns a shallow copy, so callers can reorder the array without affecting this group; the
     * ByColumn objects themselves are shared.
     */
    public ByColumn[] getByColumns() {
        return Arrays.copyOf(byColumns, byColumns.length);
    }

    public int getColumnCount() {
        return byColumns.length;
    }

    public ByColumn getColumn(int aIndex) {
        return byColumns[aIndex];
    }

    @JsonIgnore
    public Stream<ByColumn> getByColumnStream() {
        return Arrays.stream(byColumns);
    }

    /**
     * An empty prefix lets Jackson call builder methods named after the fields, such as byColumns.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
    public static class ByGroupBuilder {
    }
}
