package net.ralsania.datatable.io;

/// Types of properties that can be configured for table persistence handlers.
///
/// The property type determines how the property value is represented and parsed.
public enum PropertyType {
  /// Free-form string, single line.
  STRING,
  /// Signed integer.
  INTEGER,
  /// Floating point number.
  NUMBER,
  /// Boolean value (true/false).
  BOOLEAN,
  /// One of the options.
  ONE_OF,
  /// Some of the options.
  SOME_OF,
  /// Any subset of the options.
  ANY_OF,
  /// Filesystem path to a single file.
  FILE,
  /// Filesystem path to a directory.
  DIRECTORY,
  /// Sensitive string value.
  PASSWORD,
  /// One or more filesystem paths.
  FILES,
  /// Some or all of the options.
  SOME_OR_ALL_OF
}
