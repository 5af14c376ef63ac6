package net.ralsania.datatable.merge;

/**
 * <p>
 * Service-provider interface through which the builder of a {@link MergedTable} is
 * discovered at runtime (see {@link MergedTables}). The implementation registers itself via
 * {@code META-INF/services/net.ralsania.datatable.merge.MergedTableFactory}, and the consumer
 * builds the merge through the resolved instance - it never names a concrete class.</p>
 */
public interface MergedTableFactory {

  /**
   * Builds the {@link MergedTable} described by {@code aRequest}.
   *
   * @param aRequest the primary table, the optional merge parts, the resolver and the
   *          naming mode
   * @return the resulting {@link MergedTable}
   * @throws MergeException if the merge cannot be built
   */
  MergedTable build(MergeRequest aRequest) throws MergeException;

}
