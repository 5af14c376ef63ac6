// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

/** A CORE run that cannot be done (rules, store or library not usable). */
public class StudyValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StudyValidationException(String aMessage) {
		super(aMessage);
	}

	public StudyValidationException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
