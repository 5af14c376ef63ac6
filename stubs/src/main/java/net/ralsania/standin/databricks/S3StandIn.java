// Stand-in server for tests (not the real service): an S3 endpoint over a local folder on 127.0.0.1.
package net.ralsania.standin.databricks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Path-style S3 at {@link #endpoint()} over a folder: each sub-folder is a bucket, each file below it an object
 * whose key is its relative path. Serves ListObjectsV2 ({@code prefix}, {@code delimiter}, {@code start-after},
 * {@code continuation-token}, {@code max-keys}), HeadObject and GetObject with a {@code Range} (206). Read only.
 * Signatures are not checked; the access key id of the SigV4 {@code Authorization} header must pass
 * {@link #acceptAccessKeys} (default: any), else the answer is 403 AccessDenied.
 */
public final class S3StandIn implements AutoCloseable {

  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

  private final Path root;
  private final HttpServer server;
  private volatile Predicate<String> accessKeys = k -> true;

  public S3StandIn(Path aRoot) throws IOException {
    root = aRoot.toAbsolutePath().normalize();
    server = StandInHttp.start(ex -> {
      try (ex) { serve(ex); }
    });
  }

  /** The endpoint to override the S3 client's with, {@code http://127.0.0.1:<port>}. */
  public URI endpoint() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort()); }

  /** Which access key ids are accepted, e.g. {@code UnityCatalogStandIn::isValidAccessKey}. */
  public void acceptAccessKeys(Predicate<String> aCheck) { accessKeys = aCheck; }

  private void serve(HttpExchange aEx) throws IOException {
    Matcher cred = CREDENTIAL.matcher(String.valueOf(aEx.getRequestHeaders().getFirst("Authorization")));
    if (!cred.find() || !accessKeys.test(cred.group(1))) {
      error(aEx, 403, "AccessDenied", "Access Denied");
      return;
    }
    String path = URLDecoder.decode(aEx.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8);
    int slash = path.indexOf('/', 1);
    String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
    String key = slash < 0 ? "" : path.substring(slash + 1);
    Path dir = root.resolve(bucket).normalize();
    Map<String, String> q = StandInHttp.query(aEx);
    if (bucket.isEmpty() || !dir.getParent().equals(root) || !Files.isDirectory(dir)) {
      error(aEx, 404, "NoSuchBucket", "The specified bucket does not exist");
    } else if (key.isEmpty() && "2".equals(q.get("list-type"))) {
      list(aEx, bucket, dir, q);
    } else {
      Path f = dir.resolve(key).normalize();
      if (key.isEmpty() || !f.startsWith(dir) || !Files.isRegularFile(f)) {
        error(aEx, 404, "NoSuchKey", "The specified key does not exist.");
      } else {
        object(aEx, f);
      }
    }
  }

  private static void object(HttpExchange aEx, Path aFile) throws IOException {
    long size = Files.size(aFile);
    var h = aEx.getResponseHeaders();
    h.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(aFile).toInstant().atOffset(ZoneOffset.UTC)));
    // The ETag is built from size and modification time, not from the MD5 of the content that S3
    // gives for single-part objects.
    h.set("ETag", "\"" + Long.toHexString(size) + "-" + Files.getLastModifiedTime(aFile).toMillis() + "\"");
    h.set("Accept-Ranges", "bytes");
    h.set("Content-Type", "application/octet-stream");
    // The method is not checked, so every request other than HEAD, PUT and DELETE included, is
    // answered as a GET, whereas S3 would store or delete the object.
    if ("HEAD".equals(aEx.getRequestMethod())) {
      h.set("Content-Length", Long.toString(size));
      aEx.sendResponseHeaders(200, -1);
      return;
    }
    long from = 0, to = size - 1;
    String range = aEx.getRequestHeaders().getFirst("Range");
    if (range != null) {
      Matcher m = RANGE.matcher(range);
      // Only the bytes=first-last and bytes=first- forms are accepted here; a suffix range such as
      // bytes=-500 gets 416, whereas S3 answers with the last 500 bytes.
      if (!m.matches() || Long.parseLong(m.group(1)) >= size) {
        h.set("Content-Range", "bytes */" + size);
        error(aEx, 416, "InvalidRange", "The requested range is not satisfiable");
        return;
      }
      from = Long.parseLong(m.group(1));
      to = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
      h.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
    }
    long len = to - from + 1;
    aEx.sendResponseHeaders(range != null ? 206 : 200, len == 0 ? -1 : len);
    try (InputStream in = Files.newInputStream(aFile)) {
      in.skipNBytes(from);
      for (long left = len; left > 0; ) {
        byte[] b = in.readNBytes((int) Math.min(left, 1 << 16));
        aEx.getResponseBody().write(b);
        left -= b.length;
      }
    }
  }

  private static void list(HttpExchange aEx, String aBucket, Path aDir, Map<String, String> aQ) throws IOException {
    String prefix = aQ.getOrDefault("prefix", ""), delim = aQ.get("delimiter");
    // The continuation token is the plain last key of the previous page, unlike the opaque token
    // S3 issues; listing resumes strictly after that key.
    String after = aQ.getOrDefault("continuation-token", aQ.getOrDefault("start-after", ""));
    // A max-keys above 1000 is honoured here, while S3 returns at most 1000 keys per page.
    int max = Integer.parseInt(aQ.getOrDefault("max-keys", "1000"));
    // key (or common prefix, ending in the delimiter) to its file, null for a prefix
    TreeMap<String, Path> entries = new TreeMap<>();
    try (Stream<Path> files = Files.walk(aDir)) {
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        String k = aDir.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/");
        if (!k.startsWith(prefix)) { continue; }
        int d = delim == null || delim.isEmpty() ? -1 : k.indexOf(delim, prefix.length());
        if (d < 0) { entries.put(k, f); } else { entries.put(k.substring(0, d + delim.length()), null); }
      }
    }
    StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
    x.append("<Name>").append(xml(aBucket)).append("</Name><Prefix>").append(xml(prefix)).append("</Prefix>");
    List<String> page = new ArrayList<>(entries.tailMap(after, false).keySet());
    boolean truncated = page.size() > max;
    page = page.subList(0, Math.min(max, page.size()));
    for (String k : page) {
      Path f = entries.get(k);
      if (f == null) {
        x.append("<CommonPrefixes><Prefix>").append(xml(k)).append("</Prefix></CommonPrefixes>");
      } else {
        Instant mod = Files.getLastModifiedTime(f).toInstant();
        x.append("<Contents><Key>").append(xml(k)).append("</Key><LastModified>").append(mod)
            .append("</LastModified><Size>").append(Files.size(f)).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
      }
    }
    x.append("<KeyCount>").append(page.size()).append("</KeyCount><MaxKeys>").append(max)
        .append("</MaxKeys><IsTruncated>").append(truncated).append("</IsTruncated>");
    if (truncated) { x.append("<NextContinuationToken>").append(xml(page.getLast())).append("</NextContinuationToken>"); }
    StandInHttp.send(aEx, 200, "application/xml", x.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void error(HttpExchange aEx, int aStatus, String aCode, String aMessage) throws IOException {
    String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + aCode + "</Code><Message>" + aMessage
        + "</Message></Error>";
    StandInHttp.send(aEx, aStatus, "application/xml", "HEAD".equals(aEx.getRequestMethod()) ? new byte[0] : x.getBytes(StandardCharsets.UTF_8));
  }

  private static String xml(String aText) {
    return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @Override
  public void close() { server.stop(0); }
}
