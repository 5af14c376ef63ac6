package net.ralsania.datatable.manager.jdbc;

/**
 * The cursor style a database's range reads go through.
 */
public enum CursorKind
{
  /** No cursor. */
  NONE,
  /** Fixed-width key windows. */
  WINDOWED,
  /** A forward-only streaming cursor. */
  STREAMING;

  /**
   * The window width to use: the configured value when positive, otherwise {@code 0} for
   * {@link #STREAMING} and {@code 50_000} for every other style.
   */
  long window( final long aConfigured ) {
    // A negative configured width falls back to the default, the same as zero.
    if ( aConfigured > 0 )
      return aConfigured;
    return this == STREAMING ? 0L : JdbcManagerConfig.DEFAULT_WINDOWED_ROWS;
  }
}
