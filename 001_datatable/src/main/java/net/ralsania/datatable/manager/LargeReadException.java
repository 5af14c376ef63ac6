package net.ralsania.datatable.manager;

import java.io.IOException;

/**
 * Thrown when reading a data table would exceed the row-count threshold and the caller
 * has not confirmed.
 */
public class LargeReadException extends IOException
{
	private static final long serialVersionUID = 1L;

	private final long rowCount;
	private final long threshold;

	/**
	 * Creates the exception.
	 *
	 * @param aRowCount row count of the table, or &lt; 0 if unknown.
	 * @param aThreshold the confirmation threshold.
	 */
	public LargeReadException(long aRowCount, long aThreshold)
	{
		// A negative row count selects the unknown-size message. E.g. (-1, 100000) gives "Reading
		// all rows of a table of unknown size needs a confirmation (threshold 100000 rows)."
		super(aRowCount < 0L
				? "Reading all rows of a table of unknown size needs a confirmation (threshold "
						+ aThreshold + " rows)."
				: "Reading " + aRowCount + " rows needs a confirmation (threshold " + aThreshold
						+ " rows).");
		// Both values are kept so the caller can present them when asking for confirmation.
		rowCount = aRowCount;
		threshold = aThreshold;
	}

	/**
	 * The row count of the table, or &lt; 0 if unknown.
	 */
	public long getRowCount()
	{
		return rowCount;
	}

	/**
	 * The confirmation threshold.
	 */
	public long getThreshold()
	{
		return threshold;
	}
}
