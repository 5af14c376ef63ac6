package net.ralsania.datatable.merge;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a dataset reference name to a loaded dataset.
 */
@FunctionalInterface
public interface DatasetResolver {

    /**
     * @param aName Dataset reference name.
     * @return The dataset, or {@code null} if it is not available.
     */
    @Nullable IDataTable resolve(String aName);

}
