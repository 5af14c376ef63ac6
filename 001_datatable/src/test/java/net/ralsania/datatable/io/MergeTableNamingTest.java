/*
 * sibling swaps a URI's file name for the table name, keeping the extension and following the base
 * name's case (lower stays lower, mixed gives upper); a null URI or one ending in a slash throws
 * IOException.
 */
package net.ralsania.datatable.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;

import org.junit.jupiter.api.Test;

class MergeTableNamingTest {

	@Test
	void siblingTakesCaseOfBaseNameAndItsExtension() throws IOException {
		assertEquals(URI.create("file:/d/x/dm.xpt"), MergeTableNaming.sibling(URI.create("file:/d/x/ae.xpt"), "DM"));
		assertEquals(URI.create("s3://b/k/ADSL.sas7bdat"), MergeTableNaming.sibling(URI.create("s3://b/k/Adae.sas7bdat"), "adsl"));
		assertThrows(IOException.class, () -> MergeTableNaming.sibling(null, "DM"));
		assertThrows(IOException.class, () -> MergeTableNaming.sibling(URI.create("file:/d/"), "DM"));
	}
}
