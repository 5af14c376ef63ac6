package net.ralsania.datatable.manager.jdbc;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * All tuning knobs of the JDBC manager.
 *
 * @param profileDirectory parent directory for all profiles
 * @param driverDirectory parent directory holding JDBC drivers
 * @param driverResolver optional resolver for JDBC drivers
 * @param largeReadThreshold a read with more matching rows is refused
 * @param frequencyCap cap for distinct value frequencies in the table profiles
 * @param pageTimeoutSeconds statement timeout per paging statement
 * @param poolSize connection pool size
 * @param fullOrderThreshold the fallback of the full order/filter paths refuses above this matching-row count
 * @param cursorAfterPages sequential reads longer than this many pages use a server cursor
 * @param maxOpenCursors cap of open server cursors
 * @param cursorWindowRows rows read ahead per cursor round-trip
 * @param immediateSortMaxRows up to this matching-row count the whole set is sorted server-side
 */
public record JdbcManagerConfig(Path profileDirectory, Path driverDirectory, @Nullable DriverResolver driverResolver,
		long largeReadThreshold, int frequencyCap, int pageTimeoutSeconds, int poolSize,
		long fullOrderThreshold, int cursorAfterPages, int maxOpenCursors, long cursorWindowRows,
		long immediateSortMaxRows) {

	/** System property to override the threshold. */
	public static final String LARGE_READ_THRESHOLD = "ralsania.jdbc.largeReadThreshold";
	/** System property to override the frequency cap. */
	public static final String FREQUENCY_CAP = "ralsania.jdbc.frequencyCap";
	/** System property to override the page timeout. */
	public static final String PAGE_TIMEOUT = "ralsania.jdbc.pageTimeoutSeconds";
	/** System property to override the order/filter fallback threshold. */
	public static final String FULL_ORDER_THRESHOLD = "ralsania.jdbc.fullOrderThreshold";
	/** System property: sequential reads longer than this many pages use a server cursor. */
	public static final String CURSOR_AFTER_PAGES = "ralsania.jdbc.cursorAfterPages";
	/** System property: cap of open server cursors. */
	public static final String MAX_OPEN_CURSORS = "ralsania.jdbc.maxOpenCursors";
	/** System property: rows read ahead per cursor round-trip. */
	public static final String CURSOR_WINDOW_ROWS = "ralsania.jdbc.cursorWindowRows";
	/** System property: immediate server-side sort up to this matching-row count. */
	public static final String IMMEDIATE_SORT_MAX_ROWS = "ralsania.jdbc.immediateSortMaxRows";

	/** Default for a sequential read switching to a server cursor. */
	public static final int DEFAULT_CURSOR_AFTER_PAGES = 3;

	/** Default cap of open server cursors. */
	public static final int DEFAULT_MAX_OPEN_CURSORS = 3;

	/** Default rows read ahead per cursor round-trip. */
	public static final long DEFAULT_CURSOR_WINDOW_ROWS = 0L;

	/** Default number of windowed rows. */
	public static final long DEFAULT_WINDOWED_ROWS = 50_000L;

	/** Default for {@link #immediateSortMaxRows()}. */
	public static final long DEFAULT_IMMEDIATE_SORT_MAX_ROWS = 10_000_000L;

	/** Default for {@link #fullOrderThreshold()}. */
	public static final long DEFAULT_FULL_ORDER_THRESHOLD = 1_000_000L;

	/** Default threshold: a read with more matching rows is refused. */
	public static final long DEFAULT_LARGE_READ_THRESHOLD = 1_000_000L;

	/** Default frequency cap. */
	public static final int DEFAULT_FREQUENCY_CAP = 100_000;

	/** Defaults resolved from system properties and user home. */
	public static JdbcManagerConfig defaults() {
		// Profiles and drivers both live below this one directory in the user's home.
		var base = Path.of(System.getProperty("user.home"), ".ralsaniaDataBrowser");
		// A property that is missing or cannot be parsed falls back to its default. Pool size is
		// always 6. Negative cursor and sort values are raised to 0.
		return new JdbcManagerConfig(base.resolve("jdbc"), base.resolve("jdbc-drivers"), null,
				Long.getLong(LARGE_READ_THRESHOLD, DEFAULT_LARGE_READ_THRESHOLD),
				Integer.getInteger(FREQUENCY_CAP, DEFAULT_FREQUENCY_CAP), Integer.getInteger(PAGE_TIMEOUT, 300), 6,
				Long.getLong(FULL_ORDER_THRESHOLD, DEFAULT_FULL_ORDER_THRESHOLD),
				Math.max(0, Integer.getInteger(CURSOR_AFTER_PAGES, DEFAULT_CURSOR_AFTER_PAGES)),
				Math.max(0, Integer.getInteger(MAX_OPEN_CURSORS, DEFAULT_MAX_OPEN_CURSORS)),
				Math.max(0, Long.getLong(CURSOR_WINDOW_ROWS, DEFAULT_CURSOR_WINDOW_ROWS)),
				Math.max(0, Long.getLong(IMMEDIATE_SORT_MAX_ROWS, DEFAULT_IMMEDIATE_SORT_MAX_ROWS)));
	}

	/** Config under a chosen base directory with an optional driver resolver. */
	public static JdbcManagerConfig under(Path aBase, @Nullable DriverResolver aResolver) {
		// System properties are read again on every call, so a property set after startup still
		// applies here. Only the two directories and the resolver differ from defaults().
		var d = defaults();
		return new JdbcManagerConfig(aBase.resolve("jdbc"), aBase.resolve("jdbc-drivers"), aResolver, d.largeReadThreshold(),
				d.frequencyCap(), d.pageTimeoutSeconds(), d.poolSize(), d.fullOrderThreshold(), d.cursorAfterPages(),
				d.maxOpenCursors(), d.cursorWindowRows(), d.immediateSortMaxRows());
	}

	/**
	 * Copy with only the large-read threshold replaced. The value is used exactly as passed.
	 */
	public JdbcManagerConfig withLargeReadThreshold(long aThreshold) {
		return new JdbcManagerConfig(profileDirectory, driverDirectory, driverResolver, aThreshold, frequencyCap,
				pageTimeoutSeconds, poolSize, fullOrderThreshold, cursorAfterPages, maxOpenCursors, cursorWindowRows,
				immediateSortMaxRows);
	}

	/**
	 * Copy with only the frequency cap replaced.
	 */
	public JdbcManagerConfig withFrequencyCap(int aCap) {
		return new JdbcManagerConfig(profileDirectory, driverDirectory, driverResolver, largeReadThreshold, aCap,
				pageTimeoutSeconds, poolSize, fullOrderThreshold, cursorAfterPages, maxOpenCursors, cursorWindowRows,
				immediateSortMaxRows);
	}

	/**
	 * Copy with only the order/filter fallback threshold replaced.
	 */
	public JdbcManagerConfig withFullOrderThreshold(long aThreshold) {
		return new JdbcManagerConfig(profileDirectory, driverDirectory, driverResolver, largeReadThreshold, frequencyCap,
				pageTimeoutSeconds, poolSize, aThreshold, cursorAfterPages, maxOpenCursors, cursorWindowRows,
				immediateSortMaxRows);
	}

	/**
	 * Negative arguments become 0, matching the clamping in defaults().
	 */
	public JdbcManagerConfig withCursors(int aAfterPages, int aMaxOpen, long aWindowRows) {
		return new JdbcManagerConfig(profileDirectory, driverDirectory, driverResolver, largeReadThreshold, frequencyCap,
				pageTimeoutSeconds, poolSize, fullOrderThreshold, Math.max(0, aAfterPages), Math.max(0, aMaxOpen),
				Math.max(0, aWindowRows), immediateSortMaxRows);
	}

	/**
	 * Copy with only the sort limit replaced. A negative value becomes 0.
	 */
	public JdbcManagerConfig withImmediateSortMaxRows(long aMaxRows) {
		return new JdbcManagerConfig(profileDirectory, driverDirectory, driverResolver, largeReadThreshold, frequencyCap,
				pageTimeoutSeconds, poolSize, fullOrderThreshold, cursorAfterPages, maxOpenCursors, cursorWindowRows,
				Math.max(0, aMaxRows));
	}

}
