package net.ralsania.datatable.dictionary;

import org.jspecify.annotations.Nullable;

/**
 * Facts about the installed dictionary.
 *
 * @param version           selected dictionary version
 * @param houseFormat       record house format of the installed dictionary
 * @param source            dictionary source, {@code null} if unknown
 * @param reinstallEligible whether the installation can be reinstalled
 */
public record DictionaryInstallation(
    String version,
    int houseFormat,
    @Nullable String source,
    boolean reinstallEligible) {

  /** The record house format that supports decodes. */
  public static final int HOUSE_FORMAT_2 = 2;

  /** Whether the dictionary's records predate the decode feature. */
  public boolean predatesDecodes() {
    // The comparison is strict, so formats 0 and 1 predate decodes, while format 2 and later
    // support them.
    return houseFormat < HOUSE_FORMAT_2;
  }
}
