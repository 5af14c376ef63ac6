/*
 * Checks that names are trimmed, cut to the length limit, and made unique ignoring case by a "_n"
 * suffix that takes its room from the name.
 */
package net.ralsania.datatable.exporter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MemberNameUniquifierTest {

	@Test
	void truncatesThenDeduplicatesIgnoringCase() {
		MemberNameUniquifier u = new MemberNameUniquifier(8);
		assertEquals("ABCDEFGH", u.unique("  ABCDEFGHIJ "));
		// The cut "abcdefgh" clashes with "ABCDEFGH" ignoring case; "_2" needs two chars, so the
		// name shrinks to six.
		assertEquals("abcdef_2", u.unique("abcdefghXX"));
		assertEquals("ABCDEF_3", u.unique("ABCDEFGH"));
		// Cutting to 8 gives "AB" followed by six blanks, which are then trimmed.
		assertEquals("AB", u.unique("AB      Z"));
		for (int i = 4; i < 10; i++) {
			u.unique("ABCDEFGH");
		}
		// Calls 4 to 9 use up suffixes _4 to _9, so "_10" takes three chars and leaves five for
		// the name.
		assertEquals("ABCDE_10", u.unique("ABCDEFGH"));
	}

	@Test
	void unlimitedAndExhausted() {
		MemberNameUniquifier u = new MemberNameUniquifier(-1);
		assertEquals("a long name", u.unique("a long name "));
		assertEquals("A LONG NAME_2", u.unique("A LONG NAME"));
		MemberNameUniquifier tiny = new MemberNameUniquifier(2);
		tiny.unique("ab");
		// At limit 2 a suffix "_2" leaves no room for the name, so the clash throws.
		assertThrows(IllegalStateException.class, () -> tiny.unique("AB"));
	}
}
