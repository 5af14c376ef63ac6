/*
 * Creates temporary files limited to their owner, with POSIX permissions where the default file
 * system has them and per-file read and write flags elsewhere.
 */
package net.ralsania.datatable.help;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/// Temporary files that only their owner may read and write.
public final class SecureTempFiles {
	private SecureTempFiles() {
	}

	public static Path createTempFile(String aPrefix, String aSuffix) throws IOException {
		// On POSIX the mode is set as the file is created, so it never exists with wider access.
		if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
			return Files.createTempFile(aPrefix, aSuffix,
					PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		}
		Path p = Files.createTempFile(aPrefix, aSuffix);
		// Each flag is first cleared for everyone, then granted to the owner alone; the reverse
		// order would leave it open to all.
		p.toFile().setReadable(false, false);
		p.toFile().setReadable(true, true);
		p.toFile().setWritable(false, false);
		p.toFile().setWritable(true, true);
		return p;
	}
}
