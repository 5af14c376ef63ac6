/*
 * Serves Delta Kernel's file operations from the local file system. The helper p turns each
 * incoming string into a java.nio Path, decoding file: URIs, and every other method then works on
 * that Path. Listing returns, in sorted order, the entries beside a path whose names sort at or
 * after it. Reads go through one seekable byte channel per stream. Writes first create any missing
 * parent folders and then open the file with CREATE_NEW. Configuration lookups always answer
 * empty.
 */
package net.ralsania.datatable.provider.databricks;

import io.delta.kernel.defaults.engine.fileio.FileIO;
import io.delta.kernel.defaults.engine.fileio.InputFile;
import io.delta.kernel.defaults.engine.fileio.OutputFile;
import io.delta.kernel.defaults.engine.fileio.PositionOutputStream;
import io.delta.kernel.defaults.engine.fileio.SeekableInputStream;
import io.delta.kernel.internal.util.Utils;
import io.delta.kernel.utils.CloseableIterator;
import io.delta.kernel.utils.FileStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A local-folder {@link FileIO} with what writing a Delta table needs, without Hadoop (whose login fails on JDK 25). */
final class LocalFileIO implements FileIO {

	/**
	 * A file: URI such as file:/tmp/t/_delta_log is reduced to its decoded path component
	 * /tmp/t/_delta_log, so percent escapes are undone; any other string is used as a file-system
	 * path unchanged.
	 */
	private static Path p(String aPath) {
		return Path.of(aPath.startsWith("file:") ? java.net.URI.create(aPath).getPath() : aPath);
	}

	@Override
	public CloseableIterator<FileStatus> listFrom(String aPath) throws IOException {
		Path from = p(aPath);
		// The folder that holds aPath is listed, not aPath itself, and aPath need not exist; a
		// missing folder is reported as FileNotFoundException instead of the NoSuchFileException
		// that Files.list would throw.
		if (!Files.isDirectory(from.getParent())) {
			throw new FileNotFoundException(from.getParent().toString());
		}
		List<FileStatus> res = new ArrayList<>();
		try (var s = Files.list(from.getParent())) {
			// Names are compared as strings. From 00000000000000000003.json, the entries
			// ...03.json and ...04.json are kept and ...02.json is dropped; sorting the Paths then
			// puts the kept ones in ascending order.
			for (Path f : s.filter(f -> f.getFileName().toString().compareTo(from.getFileName().toString()) >= 0).sorted().toList()) {
				// The status carries the plain file path of the entry, not a file: URI.
				res.add(getFileStatus(f.toString()));
			}
		}
		return Utils.toCloseableIterator(res.iterator());
	}

	@Override
	public FileStatus getFileStatus(String aPath) throws IOException {
		// The size and the modification time in milliseconds are each read from the file, so a
		// file that is missing fails with NoSuchFileException.
		return FileStatus.of(aPath, Files.size(p(aPath)), Files.getLastModifiedTime(p(aPath)).toMillis());
	}

	@Override
	public String resolvePath(String aPath) {
		// A relative path is resolved against the working directory, and a file: URI comes back as
		// a plain absolute path without the scheme.
		return p(aPath).toAbsolutePath().toString();
	}

	@Override
	public boolean mkdirs(String aPath) throws IOException {
		// createDirectories also succeeds when the folder already exists, so true is returned in
		// that case too.
		Files.createDirectories(p(aPath));
		return true;
	}

	@Override
	public InputFile newInputFile(String aPath, long aSize) {
		return new InputFile() {
			public long length() throws IOException { return Files.size(p(aPath)); }
			public String path() { return aPath; }
			public SeekableInputStream newStream() throws IOException {
				// Each newStream opens its own channel; the returned stream owns that channel and
				// closes it.
				SeekableByteChannel ch = Files.newByteChannel(p(aPath));
				return new SeekableInputStream() {
					public long getPos() { throw new UnsupportedOperationException(); }
					public void seek(long aPos) throws IOException { ch.position(aPos); }
					// The one-byte read goes through the array read. The mask turns a signed byte
					// of -1 (0xFF) into 255, so it can't be mistaken for the -1 that means end of
					// stream.
					public int read() throws IOException { byte[] b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff; }
					// The channel may fill fewer than aLen bytes; its count, or -1 at the end, is
					// passed on as it is.
					public int read(byte[] aB, int aOff, int aLen) throws IOException { return ch.read(ByteBuffer.wrap(aB, aOff, aLen)); }
					public void readFully(byte[] aB, int aOff, int aLen) { throw new UnsupportedOperationException(); }
					public void close() throws IOException { ch.close(); }
				};
			}
		};
	}

	@Override
	public OutputFile newOutputFile(String aPath) {
		return new OutputFile() {
			public String path() { return aPath; }
			public PositionOutputStream create(boolean aIfAbsent) throws IOException {
				Files.createDirectories(p(aPath).getParent());
				// CREATE_NEW fails with FileAlreadyExistsException when the file is already there.
				OutputStream os = Files.newOutputStream(p(aPath), StandardOpenOption.CREATE_NEW);
				return new PositionOutputStream() {
					// Counts the bytes written through this stream, starting at 0, which makes it
					// the current offset in the new file.
					long pos;
					public long getPos() { return pos; }
					public void write(int aB) throws IOException { os.write(aB); pos++; }
					public void write(byte[] aB, int aOff, int aLen) throws IOException { os.write(aB, aOff, aLen); pos += aLen; }
					public void close() throws IOException { os.close(); }
				};
			}
			public void writeAtomically(CloseableIterator<String> aLines, boolean aOverwrite) throws IOException {
				Files.createDirectories(p(aPath).getParent());
				// Every line, the last included, is followed by \n; the file must not exist yet.
				try (var w = Files.newBufferedWriter(p(aPath), StandardOpenOption.CREATE_NEW)) {
					while (aLines.hasNext()) {
						w.write(aLines.next() + "\n");
					}
				}
			}
		};
	}

	@Override
	public boolean delete(String aPath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<String> getConf(String aKey) {
		return Optional.empty();
	}

	@Override
	public void copyFileAtomically(String aFrom, String aTo, boolean aOverwrite) {
		throw new UnsupportedOperationException();
	}
}
