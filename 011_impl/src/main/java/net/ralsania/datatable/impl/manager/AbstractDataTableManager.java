/*
 * Reports a manager's supported features as the classic file-manager set plus the features probed
 * on this instance, returned as a read-only set.
 */
package net.ralsania.datatable.impl.manager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableManager;

/**
 * Abstract base data i / O for the DataTableManager.
 *
 */
public abstract class AbstractDataTableManager implements IDataTableManager{
    @Override
    public Set<Feature> getSupportedFeatures() {
        EnumSet<Feature> res = Feature.classicFileManagerFeatures();
        res.addAll(Feature.probedFeatures(this));
        // Callers cannot modify the returned set.
        return Collections.unmodifiableSet(res);
    }

}
