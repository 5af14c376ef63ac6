package net.ralsania.datatable.dictionary;

/**
 * Flags for one installation run.
 *
 * @param setDefault    whether the dictionary becomes the default
 * @param skipInstalled skip entries that are already installed
 * @param dryRun        simulation without changes
 */
public record Options(boolean setDefault, boolean skipInstalled, boolean dryRun) {

  /** All flags off. */
  public static Options defaults() {
    // These defaults give a real run that changes no default and does not skip already installed
    // entries.
    return new Options(false, false, false);
  }

}
