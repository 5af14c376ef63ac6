package net.ralsania.datatable.dictionary;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * One dictionary to install — as a download or from a local file.
 *
 * <ul>
 *   <li>{@link #localPath} {@code == null}: download.</li>
 *   <li>{@link #localPath} set, {@link #expectedVersion} {@code == null}:
 *       install from a local installation file.</li>
 *   <li>{@link #localPath} and {@link #expectedVersion} set: <b>reinstall</b>
 *       of a known installation from its source file.</li>
 * </ul>
 *
 * @param type            dictionary type key
 * @param localPath       installation file, or {@code null} for a download
 * @param expectedVersion expected version of a reinstall, else {@code null}
 */
public record InstallRequest(
    String type,
    @Nullable Path localPath,
    @Nullable String expectedVersion) {

  /** Constructor for downloads and non-reinstall file installs. */
  public InstallRequest(String type, @Nullable Path localPath) {
    // The two-argument form never creates a reinstall, because expectedVersion is always null
    // here.
    this(type, localPath, null);
  }

  /** Download request. */
  public static InstallRequest download(String aType) {
    // A null localPath is what marks the request as a download.
    return new InstallRequest(aType, null);
  }

  /** Install request for a local installation file. */
  public static InstallRequest fromLocalPath(String aType, Path aPath) {
    return new InstallRequest(aType, aPath);
  }

  /** Reinstall request from a source file with the expected version. */
  public static InstallRequest reinstall(String aType, Path aPath, String aExpectedVersion) {
    // Setting both the path and the expected version is what marks a reinstall.
    return new InstallRequest(aType, aPath, aExpectedVersion);
  }

}
