// Stand-in replacement of the maker's library net.ralsania.sasutils for this project (only what the project calls).
package net.ralsania.sasutils;

/** The two SAS variable types. */
public enum VariableType {
	CHARACTER, NUMERIC
}
