// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

/** Whether a store holds a CT package: {@code MALFORMED} when the id is no CT package id. */
public enum Presence {
	PRESENT, ABSENT, MALFORMED
}
