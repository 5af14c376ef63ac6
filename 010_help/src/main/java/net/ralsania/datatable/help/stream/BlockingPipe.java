/*
 * Provides an in-memory byte pipe: the writer side copies each write into its own chunk on a
 * bounded queue, and the reader side drains those chunks in order. createPipe builds one queue,
 * one closed flag, one lock and its condition, and shares all of them between the two streams.
 * Writers signal the condition after each enqueued chunk, and readers wait on it while the queue
 * is empty. Closing either side sets the shared flag, which ends reading once the queue is drained
 * and makes further writes fail.
 */
package net.ralsania.datatable.help.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;

import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.Nullable;

public final class BlockingPipe {
	public static final int DEFAULT_CAPACITY = 1000;

	private BlockingPipe() {
		throw new UnsupportedOperationException("utility class");
	}

	public static Pair createPipe() {
		return createPipe(DEFAULT_CAPACITY);
	}

	/**
	 * The capacity counts chunks, not bytes: with 1000, up to 1000 pending writes of any size can
	 * be queued before writers block.
	 */
	public static Pair createPipe(int queueCapacity) {
		var queue = new LinkedBlockingQueue<byte[]>(queueCapacity);
		var closed = new AtomicBoolean(false);
		var lock = new ReentrantLock();
		var dataAvailable = lock.newCondition();
		var inputStream = new BlockingPipeInputStream(queue, closed, lock, dataAvailable);
		var outputStream = new BlockingPipeOutputStream(queue, closed, lock, dataAvailable);
		return new Pair(inputStream, outputStream);
	}

	// region inner classes
	public static class BlockingPipeOutputStream extends OutputStream {
		private static final long OFFER_TIMEOUT_MS = 100L;

		private final BlockingQueue<byte[]> queue;
		private final AtomicBoolean closed;
		private final Lock lock;
		private final Condition dataAvailable;

		// region constructor
		BlockingPipeOutputStream(BlockingQueue<byte[]> aQueue, AtomicBoolean aClosed, Lock aLock, Condition aDataAvailable) {
			queue = aQueue;
			closed = aClosed;
			lock = aLock;
			dataAvailable = aDataAvailable;
		}
		// endregion

		// region implementations
		@Override
		public void write(int b) throws IOException {
			offerWithClosedCheck(CDT.ofBytes((byte) b));
		}

		@Override
		public void write(@NonNull byte[] b, int off, int len) throws IOException {
			Objects.checkFromIndexSize(off, len, b.length);

			if (len == 0) {
				return;
			}

			// The copy is needed because the queue keeps the array reference, so the caller may
			// reuse b afterwards; write(b, 2, 3) queues a new 3-byte array holding b[2..4].
			byte[] buffer = new byte[len];
			System.arraycopy(b, off, buffer, 0, len);
			offerWithClosedCheck(buffer);
		}

		/**
		 * Signalling under the lock means the signal cannot fall between the reader's isEmpty
		 * check and its await, because the reader makes that check while holding the same lock.
		 */
		private void signalNewData() {
			lock.lock();
			try {
				dataAvailable.signal();
			} finally {
				lock.unlock();
			}
		}

		private void ensureNotClosed() throws IOException {
			if (closed.get()) {
				throw new IOException("Stream closed");
			}
		}

		private void offerWithClosedCheck(byte[] data) throws IOException {
			while (true) {
				ensureNotClosed();

				try {
					// The timed offer makes a writer blocked on a full queue recheck the closed
					// flag every 100 ms, so it ends with an IOException after a close instead of
					// waiting forever.
					if (queue.offer(data, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						signalNewData();
						return;
					}
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while writing", ex);
				}
			}
		}

		@Override
		public void close() throws IOException {
			// The signal wakes a reader waiting on an empty queue so it can see the flag and
			// report end of stream.
			closed.set(true);
			signalNewData();
		}
		// endregion
	}

	public static class BlockingPipeInputStream extends InputStream {

		private final BlockingQueue<byte[]> queue;
		private final AtomicBoolean closed;
		private final Lock lock;
		private final Condition dataAvailable;

		private byte @Nullable [] currentBuffer = null;
		private final AtomicInteger currentPos = new AtomicInteger(0);

		// region constructor
		BlockingPipeInputStream(BlockingQueue<byte[]> queue, AtomicBoolean closed, Lock lock, Condition dataAvailable) {
			this.queue = queue;
			this.closed = closed;
			this.lock = lock;
			this.dataAvailable = dataAvailable;
		}
		// endregion

		// region implementations
		private void ensureBufferFilled() throws IOException {
			// The current chunk is reused while it still has unread bytes; the queue is consulted
			// only after it is used up.
			if (currentBuffer != null && currentPos.get() < currentBuffer.length) {
				return;
			}

			lock.lock();

			try {
				while (queue.isEmpty() && !closed.get()) {
					dataAvailable.await();
				}

				// Chunks queued before a writer-side close are still returned; poll gives null
				// only when the queue is empty, and that null marks end of stream for both read
				// methods.
				currentBuffer = queue.poll();
				currentPos.set(0);
			} catch (InterruptedException e) {
				// set thread interrupted state
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while reading", e);
			} finally {
				lock.unlock();
			}
		}

		@Override
		public int read() throws IOException {
			ensureBufferFilled();

			if (currentBuffer == null) {
				return -1;
			}

			return currentBuffer[currentPos.getAndIncrement()] & 0xFF;
		}

		@Override
		public int read(@NonNull byte[] b, int off, int len) throws IOException {
			Objects.checkFromIndexSize(off, len, b.length);

			if (len == 0) {
				return 0;
			}

			ensureBufferFilled();

			if (currentBuffer == null) {
				return -1;
			}

			// At most the rest of the current chunk is returned, even if more chunks are queued:
			// with a 5-byte chunk at position 3 and len 10, only 2 bytes are copied.
			int available = currentBuffer.length - currentPos.get();
			int toCopy = Math.min(len, available);
			System.arraycopy(currentBuffer, currentPos.get(), b, off, toCopy);
			currentPos.addAndGet(toCopy);
			return toCopy;
		}

		@Override
		public int available() throws IOException {
			// sum up the remaining bytes of the current buffer and all queued buffers
			var avail = 0;

			// The sum is taken without the lock, so it can already be outdated while a writer or
			// reader runs.
			if (currentBuffer != null) {
				avail += currentBuffer.length - currentPos.get();
			}

			for (var elem : queue) {
				if (elem != null) {
					avail += elem.length;
				}
			}

			return avail;
		}

		@Override
		public void close() throws IOException {
			closed.set(true);

			lock.lock();
			try {
				dataAvailable.signal();
			} finally {
				lock.unlock();
			}

			// Clearing discards unread chunks, so data still pending at reader close is lost.
			queue.clear();
		}
		// endregion
	}

	public static class Pair {
		private final BlockingPipeInputStream inputStream;
		private final BlockingPipeOutputStream outputStream;

		Pair(BlockingPipeInputStream inputStream, BlockingPipeOutputStream outputStream) {
			this.inputStream = inputStream;
			this.outputStream = outputStream;
		}

		public BlockingPipeInputStream getInputStream() {
			return inputStream;
		}

		public BlockingPipeOutputStream getOutputStream() {
			return outputStream;
		}
	}
	// endregion
}
