package net.ralsania.datatable.dictionary;

/** Result status of one batch entry. */
public enum Status {

  /** Installed successfully, {@link InstallOutcome#version()} carries the result. */
  INSTALLED,

  /** Entry skipped. */
  SKIPPED,

  /** Failed, with reason text. */
  FAILED
}
