/*
 * Pairs a column's metadata with one value of that column, with Lombok supplying the constructor,
 * builder and getters.
 */
package net.ralsania.datatable.impl.statistics;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.values.IDataValue;

@AllArgsConstructor
@Builder
@Getter
public class ByColumn {

    private DataTableColumnMeta meta;
    private IDataValue value;

}
