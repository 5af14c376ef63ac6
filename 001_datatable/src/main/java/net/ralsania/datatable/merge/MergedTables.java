package net.ralsania.datatable.merge;

import java.util.ServiceLoader;

import org.jspecify.annotations.Nullable;

/**
 * <p>
 * Entry point of the merge service: builds a {@link MergedTable} from a
 * {@link MergeRequest} by means of the registered {@link MergedTableFactory} SPI. The
 * caller never names a concrete builder class.</p>
 */
public final class MergedTables {

  private MergedTables() {
    // static access only
  }

  /**
   * Builds the {@link MergedTable} described by {@code aRequest}.
   *
   * @param aRequest everything the builder needs - the primary table, the optional merge
   *          parts, the resolver and the naming mode
   * @return the resulting {@link MergedTable}
   * @throws MergeException if the merge cannot be built
   * @throws IllegalStateException if no {@link MergedTableFactory} implementation is
   *           registered
   */
  public static MergedTable build(MergeRequest aRequest)
      throws MergeException
  {
    MergedTableFactory vFactory = Holder.FACTORY;
    // A null factory means neither class loader found a provider.
    if (vFactory == null) {
      throw new IllegalStateException("No " + MergedTableFactory.class.getName()
          + " implementation is registered \u2014 is ralsania-datatable-impl on the class path?");
    }
    return vFactory.build(aRequest);
  }

  private static final class Holder {

    /**
     * Holder idiom: load() runs once, on the first build call, and its result is kept for the
     * JVM's lifetime. A factory made visible afterwards is never picked up, and a null result
     * keeps every build failing.
     */
    private static final @Nullable MergedTableFactory FACTORY = load();

    private static @Nullable MergedTableFactory load() {
      // Try the class loader of the SPI first, then fall back to the thread context class loader.
      MergedTableFactory vFactory = ServiceLoader.load(MergedTableFactory.class,
          MergedTableFactory.class.getClassLoader()).findFirst().orElse(null);
      // findFirst takes the first provider found, so the first registered implementation wins. The
      // no-argument load uses the thread context class loader, which can see providers the SPI's
      // own loader cannot.
      return vFactory != null
          ? vFactory
          : ServiceLoader.load(MergedTableFactory.class).findFirst().orElse(null);
    }
  }

}
