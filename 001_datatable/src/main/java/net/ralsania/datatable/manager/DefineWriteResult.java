package net.ralsania.datatable.manager;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of handling the Define.xml of a file during a library copy.
 *
 * @param outcome what happened
 * @param file the Define.xml's path, or {@code null} when nothing was written
 * @param message a human notice, may be {@code null}
 */
public record DefineWriteResult(Outcome outcome, @Nullable String file, @Nullable String message)
{
	/** What happened with the Define.xml of the copied library. */
	public enum Outcome
	{
		/** A Define.xml of the copied files existed and was copied along. */
		COPIED,
		/** No Define.xml was copied; one was generated. */
		GENERATED,
		/** Nothing was written. */
		SKIPPED,
		/** A Define.xml existed but could not be read or written. */
		FAILED,
		/** The target library does not support Define.xml. */
		NOT_SUPPORTED
	}
}
