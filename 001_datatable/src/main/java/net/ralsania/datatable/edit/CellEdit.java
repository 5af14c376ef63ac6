package net.ralsania.datatable.edit;

import net.ralsania.datatable.values.IDataValue;

/** Sparse cell-edit value: the value found <em>before</em> the edit and the replacement value.
 */
public record CellEdit(IDataValue originalValue, IDataValue newValue) {
}
