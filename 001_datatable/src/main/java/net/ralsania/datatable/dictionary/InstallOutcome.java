package net.ralsania.datatable.dictionary;

import org.jspecify.annotations.Nullable;

/**
 * One per-entry outcome of a batch installation.
 *
 * @param type    dictionary type key
 * @param version installed version — only with {@link Status#INSTALLED}
 * @param status  result status of the entry
 * @param detail  explanatory text (skip reason, failure), {@code null} on
 *                success
 */
public record InstallOutcome(
    String type,
    @Nullable String version,
    Status status,
    @Nullable String detail) {

  /** Installed entry with its new version. */
  public static InstallOutcome installed(String aType, String aVersion) {
    // Only INSTALLED carries a version; SKIPPED and FAILED carry a null version and a detail text
    // instead.
    return new InstallOutcome(aType, aVersion, Status.INSTALLED, null);
  }

  /** Skipped entry with its reason. */
  public static InstallOutcome skipped(String aType, String aDetail) {
    return new InstallOutcome(aType, null, Status.SKIPPED, aDetail);
  }

  /** Failed entry with its reason. */
  public static InstallOutcome failed(String aType, String aDetail) {
    return new InstallOutcome(aType, null, Status.FAILED, aDetail);
  }

}
