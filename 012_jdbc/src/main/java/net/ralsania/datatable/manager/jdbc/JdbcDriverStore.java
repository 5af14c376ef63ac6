package net.ralsania.datatable.manager.jdbc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.ralsania.datatable.manager.database.InstalledJdbcDriver;

import org.jspecify.annotations.Nullable;

/**
 * The installed drivers below a root directory.
 *
 * <p>Layout: {@code <dialect>/<version>/} with a {@code driver.json} manifest of its own and one
 * file per jar. Only complete installations land in a version directory
 * ({@link JdbcDriverInstaller} fills a staging directory within the store and commits it with
 * one atomic move); a version that is installed already is not replaced.
 */
public final class JdbcDriverStore {

    public static final String MANIFEST = "driver.json";

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** The manifest as written to disk. */
    record Manifest(String dialect, String version, String driverClass, List<String> jars,
        Map<String, String> sha256, boolean fromCatalogue) {}

    private final Path root;

    public JdbcDriverStore(Path aRoot) {
        this.root = aRoot;
    }

    public Path getRoot() {
        return root;
    }

    /**
     * All installed driver versions, newest version first within a dialect (numeric-aware, see
     * {@link #compareVersions}).
     */
    public synchronized List<InstalledJdbcDriver> list() throws IOException {
        List<InstalledJdbcDriver> res = new ArrayList<>();
        // A store whose root does not exist yet is empty rather than an error.
        if (!Files.isDirectory(root)) {
            return res;
        }
        // The .staging directory is listed here as a dialect too. Its install directories never
        // hold a manifest, so read skips them.
        try (DirectoryStream<Path> dialects = Files.newDirectoryStream(root,
                dir -> Files.isDirectory(dir))) {
            for (Path d : dialects) {
                try (DirectoryStream<Path> versions = Files.newDirectoryStream(d,
                        dir -> Files.isDirectory(dir))) {
                    for (Path v : versions) {
                        read(v).ifPresent(res::add);
                    }
                }
            }
        }
        // reversed() applies to the whole comparator, so dialects come in descending order too
        // (mysql before mariadb), each with its newest version first. newest() relies on that.
        res.sort(Comparator.comparing(InstalledJdbcDriver::dialect)
            .thenComparing(InstalledJdbcDriver::version, JdbcDriverStore::compareVersions)
            .reversed());
        return res;
    }

    public Optional<InstalledJdbcDriver> find(String aId) throws IOException {
        return list().stream().filter(d -> d.id().equals(aId)).findFirst();
    }

    /** The newest installed version of a dialect. */
    public Optional<InstalledJdbcDriver> newest(String aDialect) throws IOException {
        return list().stream().filter(d -> d.dialect().equals(aDialect)).findFirst();
    }

    private Optional<InstalledJdbcDriver> read(Path aVersionDir) {
        Path mf = aVersionDir.resolve(MANIFEST);
        if (!Files.isRegularFile(mf)) {
            return Optional.empty();
        }
        try {
            // Unknown JSON properties are ignored. Unreadable or malformed manifests fall into the
            // catch below and count as absent.
            Manifest m = MAPPER.readValue(mf.toFile(), Manifest.class);
            // A manifest whose jars are gone is a partial installation and counts as absent.
            for (String jar : m.jars()) {
                if (!Files.isRegularFile(aVersionDir.resolve(jar))) {
                    return Optional.empty();
                }
            }
            // The id is built from the manifest's dialect and version, not from the directory
            // names, which went through safe().
            return Optional.of(new InstalledJdbcDriver(m.dialect() + "/" + m.version(),
                m.dialect(), m.version(), m.driverClass(), aVersionDir, m.jars(),
                m.fromCatalogue()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Commits a filled staging directory as a new version. */
    synchronized InstalledJdbcDriver commit(Path aStaging, Manifest aManifest) throws IOException {
        // safe() keeps both names a single path segment below root; ".." becomes "_..".
        Path target = root.resolve(safe(aManifest.dialect())).resolve(safe(aManifest.version()));
        // A manifest alone marks the version as installed, even when read would reject it for
        // missing jars.
        if (Files.isRegularFile(target.resolve(MANIFEST))) {
            throw new IOException("The driver " + aManifest.dialect() + " " + aManifest.version()
                + " is installed already.");
        }
        if (Files.exists(target)) {
            // Leftovers without a manifest: gone.
            deleteTree(target);
        }
        Files.createDirectories(target.getParent());
        // ATOMIC_MOVE only works within one file system, which is why staging lives under root.
        Files.move(aStaging, target, StandardCopyOption.ATOMIC_MOVE);
        // The manifest is written after the move. A failure in between leaves a manifest-less
        // directory, which read ignores and the next commit of that version deletes.
        MAPPER.writeValue(target.resolve(MANIFEST).toFile(), aManifest);
        return read(target).orElseThrow(() ->
            new IOException("The installed driver in " + target + " cannot be read back."));
    }

    /** A fresh staging directory inside the store (same file system) for the commit move. */
    Path newStaging() throws IOException {
        Path staging = root.resolve(".staging");
        Files.createDirectories(staging);
        return Files.createTempDirectory(staging, "install");
    }

    /**
     * Removes a driver version. The manifest is deleted first so the version drops out of the
     * list even when the rest of its directory cannot be deleted.
     */
    public synchronized void remove(String aId) throws IOException {
        InstalledJdbcDriver d = find(aId).orElseThrow(() ->
            new IOException("No installed driver " + aId + "."));
        // Files.delete throws if the manifest is already gone, and the version then stays listed.
        Files.delete(d.directory().resolve(MANIFEST));
        try {
            deleteTree(d.directory());
        } catch (IOException e) {
            // Without its manifest the version is invisible anyway.
        }
    }

    static void deleteTree(Path aDir) throws IOException {
        if (!Files.exists(aDir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(aDir)) {
            // Reverse path order puts children before their parent, so every directory is empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    static String sha256(Path aFile) throws IOException {
        MessageDigest md = newDigest();
        try (InputStream in = Files.newInputStream(aFile)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0;) {
                md.update(buf, 0, n);
            }
        }
        // 64 lowercase hex characters, the form the catalogue pins and the manifest store.
        return HexFormat.of().formatHex(md.digest());
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * A file or directory name for a dialect, version or jar: anything that is neither an ASCII
     * letter or digit, a dot, a plus, a dash or an underscore is replaced by an underscore.
     * A name that is empty or consists of dots only is prefixed with an underscore.
     */
    static String safe(String aName) {
        // "ojdbc17 (1).jar" becomes "ojdbc17__1_.jar"; an empty name becomes "_".
        String s = aName.replaceAll("[^A-Za-z0-9._+-]", "_");
        return s.isEmpty() || s.matches("\\.+") ? "_" + s : s;
    }

    /**
     * Orders versions numerically segment by segment ({@code 10.0} after {@code 9.0}); segments
     * that are not both numbers compare as text.
     */
    static int compareVersions(@Nullable String aLeft, @Nullable String aRight) {
        // A null version has no segments and so sorts before any non-empty version.
        String[] a = aLeft == null ? new String[0] : aLeft.split("[.-]");
        String[] b = aRight == null ? new String[0] : aRight.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing segment compares as "", so "1.0" sorts before "1.0.0" and "1.0-beta" after
            // "1.0".
            String x = i < a.length ? a[i] : "";
            String y = i < b.length ? b[i] : "";
            int c;
            // At most 18 digits always fit a long. Longer digit runs fall back to text comparison
            // instead of overflowing parseLong.
            if (x.matches("\\d{1,18}") && y.matches("\\d{1,18}")) {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
