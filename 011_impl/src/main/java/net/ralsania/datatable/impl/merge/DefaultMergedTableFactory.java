package net.ralsania.datatable.impl.merge;

import net.ralsania.datatable.merge.MergeRequest;
import net.ralsania.datatable.merge.MergedTable;
import net.ralsania.datatable.merge.MergedTableFactory;

/**
 * The default {@link MergedTableFactory} - builds the merged table of a {@link MergeRequest}.
 */
public final class DefaultMergedTableFactory implements MergedTableFactory {
    @Override
    public MergedTable build(final MergeRequest aRequest) {
        // A fresh builder per request, so no state carries over between builds.
        return new MergeBuilder(aRequest, null).build();
    }
}
