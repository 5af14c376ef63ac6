package net.ralsania.datatable.help.stream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ralsania.datatable.help.SecureTempFiles;

import org.jspecify.annotations.Nullable;

/// Full-random-access caching wrapper around a forward-only [InputStream].
///
/// The wrapped source is downloaded in the background onto a temporary file, so all bytes are read
/// from the source **exactly once**, while every read is served from the local cache and therefore
/// behaves like a normal, seekable file:
///
///   * `read()`, `read(byte[], int, int)`, `skip(long)`, `mark(int)` / `reset()` and
///     `markSupported()` work as expected, regardless of the read position. Reading or skipping
///     **before** bytes have been downloaded simply blocks (as a local-file read would) until the
///     requested data is available or the download finishes.
///   * Random access is provided by [#seek(long)] and [#getPosition()]; reads always start at the
///     current position. After seeking **backwards**, the bytes after the new position are NOT
///     re-downloaded — the position is merely moved, reads then reflect the cached file content
///     from that position on.
///
/// Concurrency:
/// This class is intended to be used by a **single thread** at a time. The download progress is
/// shared with the background download thread via an internal monitor. The read position is *not*
/// advanced by the background download — only explicit reads move it.
///
/// Lifecycle & resources:
/// This object owns several closeable resources (source stream, temp file, random access file).
/// Therefore [#close()] must be called by whoever owns it; it closes the source, interrupts / joins
/// the download thread and closes / deletes the temp file.
///
/// Usage example:
/// ```java
/// // the CachingInputStream is a source stream from another library / processing
/// try (var cachingInputStream = new CachingInputStream(source)) {
///     cachingInputStream.read();
///     // use stream
/// }
/// ```
public class CachingInputStream extends InputStream {
	private static final int DOWNLOAD_BUFFER_SIZE = 8 * 1024;

	private final RandomAccessFile raf;
	private final Path tempFile;
	private final InputStream source;
	private final Thread downloadThread;
	private final Object monitor = new Object();
	/**
	 * This field is only written while holding the monitor. It is volatile so that reads, skip and
	 * available can check it without the lock.
	 */
	private volatile long downloadedBytes;
	private volatile long totalSize = -1;
	private volatile @Nullable IOException downloadError;
	private volatile long position;
	private volatile long markedPosition = -1;

	// region constructor
	public CachingInputStream(InputStream source) throws IOException {
		this(source, SecureTempFiles.createTempFile("caching-stream-", ".tmp"));
	}

	public CachingInputStream(InputStream source, Path cacheFile) throws IOException {
		this.tempFile = cacheFile;
		this.source = source;
		// Mode "r" requires the cache file to exist already. The single-argument constructor
		// creates it before this line runs.
		this.raf = new RandomAccessFile(cacheFile.toFile(), "r");

		this.downloadThread = Thread.ofPlatform().name("caching-stream-download").daemon(true)
				.start(() -> downloadLoop(source));
	}
	// endregion

	// region download logic
	// try-with-resources frees both the source and the file descriptor when the loop terminates,
	// i.e. after full download or on failure. A failure is recorded and reported to readers that
	// need data beyond the cached prefix.
	private void downloadLoop(InputStream source) {
		try (var out = new FileOutputStream(tempFile.toFile()); source) {
			final var buf = new byte[DOWNLOAD_BUFFER_SIZE];
			int n;

			while ((n = source.read(buf)) != -1) {
				out.write(buf, 0, n);
				// Bytes reach the file before the downloaded count grows, so a reader never seeks
				// into bytes that have not been written yet.
				out.flush();
				synchronized (monitor) {
					downloadedBytes += n;
					monitor.notifyAll();
				}
			}

			synchronized (monitor) {
				// Any value other than -1 means the download has ended, and awaitBytes stops
				// waiting.
				totalSize = downloadedBytes;  // download complete, EOF confirmed
				monitor.notifyAll();
			}
		} catch (IOException e) {
			synchronized (monitor) {
				downloadError = e;

				// Skipped when EOF was already confirmed and the exception came from closing the
				// streams afterwards. The confirmed size is kept.
				if (totalSize == -1) {
					totalSize = downloadedBytes;  // stop waiting; reads see the cached prefix (plus the error)
				}

				monitor.notifyAll();
			}
		}
	}

	// Blocks until at least requiredPosition bytes are downloaded or the download finished.
	// Returns true when the data is available; false on EOF (no exception). Throws the download
	// error only if the prefix before the requested position is NOT available.
	private boolean awaitBytes(long requiredPosition) throws IOException {
		synchronized (monitor) {
			while (downloadedBytes < requiredPosition && totalSize == -1) {
				try {
					// The wait is timed as a fallback. The loop condition is re-checked after
					// every wakeup.
					monitor.wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while waiting for data", e);
				}
			}

			// a failure only matters if it happened before the requested data was cached
			if (downloadError != null && downloadedBytes < requiredPosition) {
				throw new IOException("Download failed", downloadError);
			}

			return downloadedBytes >= requiredPosition;
		}
	}
	// endregion

	// region implementations
	@Override
	public int read() throws IOException {
		// One byte past the position must be cached before a single byte can be read.
		if (!awaitBytes(position + 1)) {
			return -1;
		}

		raf.seek(position);
		final var b = raf.read();

		if (b != -1) {
			position++;
		}

		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}

		if (!awaitBytes(position + 1)) {
			return -1;
		}

		// Reads are capped at the cached end. For example, position 10, 14 bytes downloaded and
		// len 100 reads 4 bytes. The result fits in an int because len does.
		final var available = downloadedBytes - position;
		final int toRead = (int) Math.min(len, available);

		raf.seek(position);
		final int n = raf.read(b, off, toRead);

		if (n > 0) {
			this.position += n;
		}

		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}

		long needed;

		try {
			needed = Math.addExact(position, n);
		} catch (ArithmeticException _) {
			needed = Long.MAX_VALUE;  // overflow — clamps: awaitBytes waits for EOF, actual skipped
		}

		// Skipping past the cached end after the download has ended stops at that end. The max
		// with 0 covers a position already beyond it after a seek: position 100 with 40 bytes
		// downloaded skips 0.
		if (awaitBytes(needed)) {
			position += n;
			return n;
		} else {
			final var actual = Math.max(0, downloadedBytes - position);
			position += actual;
			return actual;
		}
	}
	// endregion

	// region getter/setter
	/// Sets the read position for the next read. Seeking **backwards** does NOT re-download the
	/// skipped-over bytes — the position is only moved; reads continue from the cached file.
	///
	/// @param pos absolute position
	/// @throws IOException if pos is negative
	public void seek(long pos) throws IOException {
		if (pos < 0) {
			throw new IOException("Cannot seek to negative position: " + pos);
		}

		// A position past the end is accepted. Later reads block until the download reaches it, or
		// return -1 once it has ended.
		this.position = pos;
	}

	/// @return current read position
	public long getPosition() {
		return position;
	}

	/// @return number of bytes already downloaded to local cache
	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	/// @return total size once the download ended (on failure: the bytes downloaded so far), else -1
	public long getTotalSize() {
		return totalSize;
	}

	/// @return true if the download has finished
	public boolean isDownloadComplete() {
		return totalSize != -1;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(int readlimit) {
		// readlimit is ignored because every byte stays cached, so a mark never becomes invalid.
		this.markedPosition = this.position;
	}

	@Override
	public void reset() throws IOException {
		if (markedPosition == -1) {
			throw new IOException("mark() has not been called");
		}

		this.position = markedPosition;
	}

	@Override
	public int available() {
		final var avail = downloadedBytes - position;
		// The value is negative after seeking past the downloaded bytes, and it can exceed the int
		// range.
		return Math.clamp(avail, 0, Integer.MAX_VALUE);
	}
	// endregion

	/// Stops the background download, closes the source and releases the temp file — both the open
	/// handle and the file on disk.
	///
	/// Error mapping:
	///   * Failures while closing the source are ignored.
	///   * Failures closing the [RandomAccessFile] or deleting the temp file surface as the plain
	///     [IOException] of the respective API.
	///   * A download thread that does not terminate within 5 s is signalled as an [IOException]
	///     and the temp file is **not** deleted.
	///
	/// @throws IOException on resource-management failures (file, cleanup, download thread)
	@Override
	public void close() throws IOException {
		try {
			source.close();
		} catch (IOException _) {
			// ignore
		}

		// The source is closed first so the download loop's read can end. The join is bounded
		// because an interrupt alone may not stop a blocking read.
		downloadThread.interrupt();
		var terminated = false;

		try {
			downloadThread.join(5000);
			// If this thread is interrupted while joining, terminated stays false and the temp
			// file is kept.
			terminated = !downloadThread.isAlive();
		} catch (InterruptedException _) {
			Thread.currentThread().interrupt();
		}

		// The read handle is closed whether or not the download thread stopped.
		raf.close();

		// Deleting the file can race with a not yet finished writer. If the thread could not be
		// stopped, the file stays in place.
		if (!terminated) {
			throw new IOException("Download thread did not terminate within 5 s; leaving temp file " + tempFile + " in place");
		}

		Files.deleteIfExists(tempFile);
	}
}
