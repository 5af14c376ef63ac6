package net.ralsania.datatable.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class MergeTableNamingTest {

	@Test
	void siblingTakesCaseOfBaseNameAndItsExtension() throws IOException {
		assertEquals(URI.create("file:/d/x/dm.xpt"), MergeTableNaming.sibling(URI.create("file:/d/x/ae.xpt"), "DM"));
		assertEquals(URI.create("s3://b/k/ADSL.sas7bdat"), MergeTableNaming.sibling(URI.create("s3://b/k/Adae.sas7bdat"), "adsl"));
		assertThrows(IOException.class, () -> MergeTableNaming.sibling(null, "DM"));
		assertThrows(IOException.class, () -> MergeTableNaming.sibling(URI.create("file:/d/"), "DM"));
	}

	@Test
	void fileInfoByExtensionOfFileName() {
		FileInfo xpt = FileInfo.createFor("xpt", "Transport", "1"), gz = FileInfo.createFor("gz", "Gzip", "2"),
			none = FileInfo.createFor("", "Db", "3"), xpt2 = FileInfo.createFor("XPT", "Other", "4");
		List<FileInfo> infos = List.of(none, xpt, gz, xpt2);
		assertSame(xpt, FileInfo.findByFileName("/d/AE.XPT", infos));
		assertSame(gz, FileInfo.findByFileName("a.tar.gz", infos));
		assertNull(FileInfo.findByFileName("noext", infos));
		assertNull(FileInfo.findByFileName("a.", infos));
		assertNull(FileInfo.findByFileName(null, infos));
	}
}
