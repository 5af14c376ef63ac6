// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.rule;

/** A requested Define-XML rule family that the corpus does not publish. */
public class DefineFamilySelectionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DefineFamilySelectionException(String aMessage) {
		super(aMessage);
	}
}
