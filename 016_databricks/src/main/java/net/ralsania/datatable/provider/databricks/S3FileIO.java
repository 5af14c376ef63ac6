package net.ralsania.datatable.provider.databricks;

import io.delta.kernel.defaults.engine.fileio.FileIO;
import io.delta.kernel.defaults.engine.fileio.InputFile;
import io.delta.kernel.defaults.engine.fileio.OutputFile;
import io.delta.kernel.defaults.engine.fileio.SeekableInputStream;
import io.delta.kernel.internal.util.Utils;
import io.delta.kernel.utils.CloseableIterator;
import io.delta.kernel.utils.FileStatus;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/// Read-only [FileIO] on S3 for the Delta kernel. Nothing is ever written —
/// every write method answers with a clear error.
///
/// Listing uses `listFrom` semantics: everything in the directory of the given
/// path that lexicographically follows it (inclusively), in key order.
final class S3FileIO implements FileIO {
  /// Number of bytes loaded in one go when a reader asks for less at a time,
  /// saving S3 round-trips.
  static final int READ_AHEAD = 1 << 20;

  /**
   * This object does not close the client; closing it is up to the caller.
   */
  private final S3Client s3;

  /// @param aClient the S3 client to use
  S3FileIO(S3Client aClient) {
    s3 = Objects.requireNonNull(aClient, "client");
  }

  /// A `s3://bucket/key` path split into bucket and key. `s3://` and `s3a://`
  /// address the same objects.
  record Location(String bucket, String key) {
    /// @param aPath an absolute S3 file path
    /// @return the split path
    /// @throws IOException if it is not an S3 path or has no bucket
    static Location parse(String aPath) throws IOException {
      int sch = aPath.indexOf("://");
      if (sch < 0) { throw new IOException("Not an S3 path: " + aPath); }

      String scheme = aPath.substring(0, sch).toLowerCase(Locale.ROOT);
      if (!"s3".equals(scheme) && !"s3a".equals(scheme)) {
        throw new IOException("Not an S3 path (scheme " + scheme + "): " + aPath);
      }

      String rest = aPath.substring(sch + 3);
      int slash = rest.indexOf('/');
      String bucket = slash < 0 ? rest : rest.substring(0, slash);
      String key = slash < 0 ? "" : rest.substring(slash + 1);
      if (bucket.isEmpty()) { throw new IOException("No bucket in S3 path: " + aPath); }

      return new Location(bucket, key);
    }

    /// @return the path in the `s3://bucket/key` form
    String uri() { return "s3://" + bucket + "/" + key; }
  }

  /// Lists all files in the directory part of `aFilePath` that
  /// lexicographically follow the given path, the path itself included.
  ///
  /// @param aFilePath an absolute file path
  /// @return iterator of the corresponding files in key order
  /// @throws IOException in case of S3 error
  @Override
  public CloseableIterator<FileStatus> listFrom(String aFilePath) throws IOException {
    Location loc = Location.parse(aFilePath);
    String key = loc.key();
    // For the key "t/_delta_log/00001.json" the directory is "t/_delta_log/". A key without "/"
    // lists the bucket root.
    String dir = key.substring(0, key.lastIndexOf('/') + 1);
    List<FileStatus> out = new ArrayList<>();
    String token = null;
    try {
      do {
        ListObjectsV2Request.Builder rb = ListObjectsV2Request.builder()
                .bucket(loc.bucket())
                .prefix(dir)
                // only the directory's own objects, no sub-directory contents
                .delimiter("/")
                .continuationToken(token);

        // start just before aFilePath so that it is itself still listed
        if (key.length() > dir.length()) { rb.startAfter(key.substring(0, key.length() - 1)); }

        // Each page request repeats prefix, delimiter and start point. Only the continuation token
        // changes between pages.
        ListObjectsV2Response r = s3.listObjectsV2(rb.build());
        for (S3Object o : r.contents()) {
          // Dropping the last character can let earlier keys through. With key "a/b5", the start
          // point "a/b" also returns "a/b0" to "a/b4", which this check discards.
          if (o.key().compareTo(key) >= 0) {
            out.add(FileStatus.of("s3://" + loc.bucket() + "/" + o.key(), o.size(),
                    o.lastModified() == null ? 0L : o.lastModified().toEpochMilli()));
          }
        }

        // A missing `isTruncated` counts as the last page.
        token = Boolean.TRUE.equals(r.isTruncated()) ? r.nextContinuationToken() : null;
      }
      while (token != null);
    }
    catch (SdkException aEx) { throw translate(aEx, aFilePath); }

    // Every page is collected before returning, so the iterator holds no S3 connection.
    return Utils.toCloseableIterator(out.iterator());
  }

  /// Status (path, size, change time) of one file.
  ///
  /// @param aPath absolute file path
  /// @return the corresponding file status
  /// @throws IOException if file does not exist or S3 error
  @Override
  public FileStatus getFileStatus(String aPath) throws IOException {
    Location loc = Location.parse(aPath);
    try {
      // A missing object surfaces as an S3 404, which `translate` maps to `FileNotFoundException`.
      HeadObjectResponse h = s3.headObject(r -> r.bucket(loc.bucket()).key(loc.key()));
      return FileStatus.of(aPath, h.contentLength(),
              h.lastModified() == null ? 0L : h.lastModified().toEpochMilli());
    }
    catch (SdkException aEx) { throw translate(aEx, aPath); }
  }

  /// @param aPath file path as understood by this [FileIO]
  /// @return the path unchanged
  @Override
  public String resolvePath(String aPath) { return aPath; }

  /// No engine configuration.
  ///
  /// @param aKey configuration key
  /// @return empty optional
  @Override
  public Optional<String> getConf(String aKey) { return Optional.empty(); }

  /// Input file for a known path.
  ///
  /// @param aPath absolute file path
  /// @param aSize known file size, or a non-positive value to look it up lazily
  /// @return the seekable input file
  /// @see FileIO#newInputFile(String, long)
  @Override
  public InputFile newInputFile(String aPath, long aSize) { return new S3InputFile(aPath, aSize); }

  /// @param aPath directory path to create
  /// @return never, the [FileIO] is read-only
  /// @throws UnsupportedOperationException always
  @Override
  public boolean mkdirs(String aPath) { throw readOnly(); }

  /// @param aPath file path to write to
  /// @return never, the [FileIO] is read-only
  /// @throws UnsupportedOperationException always
  @Override
  public OutputFile newOutputFile(String aPath) { throw readOnly(); }

  /// @param aPath path to delete
  /// @return never, the [FileIO] is read-only
  /// @throws UnsupportedOperationException always
  @Override
  public boolean delete(String aPath) { throw readOnly(); }

  /// @param aSrc source path to copy
  /// @param aDest target path to copy to
  /// @param aOverwrite whether existing target files may be overwritten
  /// @throws UnsupportedOperationException always
  @Override
  public void copyFileAtomically(String aSrc, String aDest, boolean aOverwrite) { throw readOnly(); }

  private static UnsupportedOperationException readOnly() {
    return new UnsupportedOperationException("The Databricks table reader is read-only; nothing is ever written to S3.");
  }

  /// Maps an SDK error to what the Delta/Parquet readers understand: a missing
  /// key becomes a [FileNotFoundException], a refused access an
  /// [AccessDeniedException], every other failure a generic [IOException] —
  /// the cause is always attached.
  ///
  /// @param aEx the SDK error
  /// @param aPath the file path concerned
  /// @return the error to be thrown on to Kernel
  static IOException translate(SdkException aEx, String aPath) {
    if (aEx instanceof S3Exception s3e) {
      int status = s3e.statusCode();
      // The Delta kernel treats `FileNotFoundException` as a missing file, for example a log
      // version that does not exist yet.
      if (status == 404) {
        FileNotFoundException fnf = new FileNotFoundException(aPath);
        fnf.initCause(aEx);
        return fnf;
      }

      if (status == 403) {
        // expired vended credentials or objects outside the granted scope
        AccessDeniedException ade = new AccessDeniedException(aPath, null,
                "S3 refused access (HTTP 403); the vended credentials do not cover this object or have expired");
        ade.initCause(aEx);
        return ade;
      }
    }

    // The SDK message goes into the text as well, so the reason stays visible when only the
    // message is shown.
    return new IOException("S3 call for " + aPath + " failed: " + aEx.getMessage(), aEx);
  }

  /// Input file read through byte-range requests; the size is looked up on
  /// first use if it was not given.
  private final class S3InputFile implements InputFile {
    private final String path;
    private long size;

    S3InputFile(String aPath, long aSize) {
      path = aPath;
      size = aSize;
    }

    @Override
    public synchronized long length() throws IOException {
      // A size of 0 or less means "unknown" and is looked up, so a truly empty file is looked up
      // on every call. The method is synchronized, so concurrent callers do not race on `size`.
      if (size <= 0L) { size = getFileStatus(path).getSize(); }

      return size;
    }

    @Override
    public String path() { return path; }

    @Override
    public SeekableInputStream newStream() throws IOException {
      // Each stream gets its own position and buffer, so streams of one file do not share state.
      return new RangeStream(Location.parse(path), path, length());
    }
  }

  /// [SeekableInputStream] via ranged S3 GETs with read-ahead: a read of less
  /// than [#READ_AHEAD] bytes outside the buffer refills the buffer with up to
  /// [#READ_AHEAD] bytes from the current position (less at the end of file).
  /// Larger reads fetch exactly what is needed, without touching the buffer.
  private final class RangeStream extends SeekableInputStream {
    private final Location loc;
    private final String path;
    private final long length;

    private long pos;
    private byte @Nullable [] buf;
    private long bufStart;

    RangeStream(Location aLoc, String aPath, long aLength) {
      loc = aLoc;
      path = aPath;
      length = aLength;
    }

    @Override
    public long getPos() { return pos; }

    @Override
    public void seek(long aPos) throws IOException {
      // Seeking to exactly `length` is allowed, and the next read then returns -1.
      if (aPos < 0L || aPos > length) {
        throw new EOFException("Seek to " + aPos + " outside 0.." + length + " in " + path);
      }

      pos = aPos;
    }

    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      int n = read(one, 0, 1);
      // Masking with 0xFF maps the signed byte to 0 to 255, keeping it distinct from the -1 end
      // marker.
      return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] aBuf, int aOff, int aLen) throws IOException {
      Objects.checkFromIndexSize(aOff, aLen, aBuf.length);
      if (aLen == 0) { return 0; }

      // No request is sent at or past the end.
      if (pos >= length) { return -1; }

      byte[] b = buf;
      // The buffer is refilled only on a miss, meaning no buffer yet or a position outside
      // `[bufStart, bufStart + b.length)`.
      if (b == null || pos < bufStart || pos >= bufStart + b.length) {
        if (aLen >= READ_AHEAD) {
          // large read: direct request, read-ahead buffer stays untouched
          int want = (int) Math.min(aLen, length - pos);
          byte[] got = fetch(pos, want);
          System.arraycopy(got, 0, aBuf, aOff, got.length);
          pos += got.length;
          return got.length;
        }

        bufStart = pos;
        // At most 1,048,576 bytes are fetched. Near the end only the rest is fetched: 100 bytes
        // before the end gives a 100-byte buffer.
        b = fetch(pos, (int) Math.min(READ_AHEAD, length - pos));
        buf = b;
      }

      int offInBuf = (int) (pos - bufStart);
      // A read near the buffer's end returns fewer bytes than asked for, and callers needing all
      // of them use `readFully`.
      int n = Math.min(aLen, b.length - offInBuf);
      System.arraycopy(b, offInBuf, aBuf, aOff, n);
      pos += n;

      return n;
    }

    @Override
    public void readFully(byte[] aBuf, int aOff, int aLen) throws IOException {
      int off = aOff;
      // Partial reads repeat until `aLen` bytes are copied. Reaching the end of the file first is
      // an error, not a short result.
      for (int remaining = aLen; remaining > 0; ) {
        int n = read(aBuf, off, remaining);
        if (n < 0) { throw new EOFException("Unexpected end of " + path + " at " + pos); }

        off += n;
        remaining -= n;
      }
    }

    /**
     * The value is capped at `Integer.MAX_VALUE` because files can exceed the int range.
     */
    @Override
    public int available() { return (int) Math.min(Integer.MAX_VALUE, length - pos); }

    /// Ranged GET, loaded fully into memory.
    ///
    /// @param aStart first wanted byte
    /// @param aLen number of wanted bytes
    /// @return the byte range
    /// @throws IOException in case of S3 error
    /// @throws EOFException if S3 returns an empty range
    private byte[] fetch(long aStart, int aLen) throws IOException {
      // The range end is inclusive. Start 0 and length 1,048,576 give "bytes=0-1048575".
      String range = "bytes=" + aStart + "-" + (aStart + aLen - 1);
      try {
        ResponseBytes<GetObjectResponse> rb = s3.getObject(r -> r.bucket(loc.bucket()).key(loc.key()).range(range),
                ResponseTransformer.toBytes());
        byte[] got = rb.asByteArray();
        // An empty answer is reported here, so no caller loops on a zero-length read.
        if (got.length == 0) { throw new EOFException("Empty range " + range + " of " + path); }

        return got;
      }
      catch (SdkException aEx) { throw translate(aEx, path); }
    }
  }
}
