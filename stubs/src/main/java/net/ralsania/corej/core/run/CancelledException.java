// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

/** Thrown by a run whose cancellation signal was raised. */
public class CancelledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CancelledException(String aMessage) {
		super(aMessage);
	}
}
