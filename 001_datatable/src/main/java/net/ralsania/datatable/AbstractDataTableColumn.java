package net.ralsania.datatable;

import lombok.Getter;

/**
 * Abstract base class for data table columns.
 * <p>
 * This class provides the basic structure for table column implementations by storing the column index.
 * </p>
 */
@Getter
public abstract class AbstractDataTableColumn implements IDataTableColumn {
    /**
     * The zero-based index of this column.
     */
    protected final int index;

    /**
     * Creates a new abstract data table column.
     *
     * @param aIndex the zero-based column index
     */
    protected AbstractDataTableColumn(int aIndex) {
        // Fixed at construction; subclasses read this index directly to address their column in
        // the parent table.
        index = aIndex;
    }
}
