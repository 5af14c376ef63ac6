/*
 * Installs JDBC drivers into a store in one of two ways. For a catalogue entry it downloads each
 * artifact into a staging directory, hashing it while it is written, and compares the hash with
 * the catalogue pin. For user jars it reads the first java.sql.Driver service declaration, loads
 * the driver through DriverLoader and copies the jars. Both ways fill a directory from
 * store.newStaging and pass it with a manifest to store.commit. A committed flag checked in
 * finally deletes the staging directory whenever an exception escapes first.
 */
package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Driver;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import net.ralsania.datatable.manager.database.IDriverInstallListener;
import net.ralsania.datatable.manager.database.InstalledJdbcDriver;
import net.ralsania.datatable.manager.database.JdbcDriverEntry;

import org.jspecify.annotations.Nullable;

/**
 * Installs a JDBC driver into a {@link JdbcDriverStore}: from the pinned catalogue (downloaded
 * from a Maven repository and verified against its SHA-256) or from user-supplied jars
 * (see {@link DriverLoader}).
 *
 * <p>Downloads stream straight to their file and digest as they go into a staging directory;
 * the jars land in the store only after the whole set checked out, and a failed or aborted
 * installation deletes its staging directory.
 */
public final class JdbcDriverInstaller {

    /** Override of the download repository (a mirror of Maven Central). */
    public static final String REPOSITORY_PROPERTY = "ralsania.jdbc.driverRepository";

    /**
     * Used when the repository system property is not set.
     */
    public static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2/";

    /**
     * The service file a JDBC jar uses to declare its driver class. installFromFiles takes the
     * first class named in it that is not a comment.
     */
    private static final String DRIVER_SERVICE = "META-INF/services/java.sql.Driver";

    private final JdbcDriverCatalogue catalogue;
    private final JdbcDriverStore store;
    private final String repository;
    private final HttpClient http;

    public JdbcDriverInstaller(JdbcDriverCatalogue aCatalogue, JdbcDriverStore aStore) {
        // The property is read once here, so changing it later does not affect this instance.
        this(aCatalogue, aStore, System.getProperty(REPOSITORY_PROPERTY, MAVEN_CENTRAL));
    }

    public JdbcDriverInstaller(JdbcDriverCatalogue aCatalogue, JdbcDriverStore aStore,
        String aRepository) {
        this.catalogue = aCatalogue;
        this.store = aStore;
        this.repository = aRepository.endsWith("/") ? aRepository : aRepository + "/";
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    /**
     * Installs a catalogue entry.
     *
     * @param aListener receives one progress update per buffer chunk and may abort the download
     *   by returning {@code false}; {@code null} runs the installation without either.
     *
     * @throws IOException on download, verification or storage problems; nothing is installed then.
     */
    public InstalledJdbcDriver install(String aCatalogueId,
        @Nullable IDriverInstallListener aListener) throws IOException {
        JdbcDriverEntry e = catalogue.find(aCatalogueId).orElseThrow(() ->
            new IOException("Unknown driver: " + aCatalogueId));
        // The staging directory sits inside the store so that commit can move it in one step.
        Path staging = store.newStaging();
        boolean committed = false;
        try {
            // The total covers every jar of the entry, not just one. For Oracle, 8,863,133 is the
            // sum of the four pinned sizes (7,781,120 + 558,084 + 313,032 + 210,897).
            long total = e.sizeBytes();
            // A one-element array lets each download call keep adding to the same running byte
            // count.
            long[] done = new long[] {0};
            List<String> jars = new ArrayList<>();
            // Insertion order keeps the hashes in artifact order, matching the jars list in the
            // manifest.
            Map<String, String> hashes = new LinkedHashMap<>();
            for (String coords : e.artifacts()) {
                // If the jar has no pin, this throws IllegalArgumentException rather than
                // IOException. The catalogue constructor already rejects entries with unpinned
                // jars.
                JdbcDriverCatalogue.PinnedJar pin = catalogue.pin(coords);
                String file = JdbcDriverCatalogue.fileName(coords);
                // The whole file is written before its hash is checked. On a mismatch, the throw
                // below leaves the file in staging for the finally block to delete.
                String sha = download(URI.create(repository
                    + JdbcDriverCatalogue.repositoryPath(coords)), staging.resolve(file), aListener,
                    done, total);
                if (!sha.equalsIgnoreCase(pin.sha256())) {
                    throw new IOException("The downloaded " + file + " does not match its pinned"
                        + " SHA-256 (expected " + pin.sha256() + ", got " + sha + "); nothing was"
                        + " installed.");
                }
                jars.add(file);
                hashes.put(file, sha);
            }
            // The manifest is marked as from the catalogue. commit refuses a dialect and version
            // that are already installed.
            InstalledJdbcDriver d = store.commit(staging, new JdbcDriverStore.Manifest(e.dialect(),
                e.version(), e.driverClass(), jars, hashes, true));
            // Set only after commit returns. If commit fails after its move, staging no longer
            // exists and deleteTree simply returns.
            committed = true;
            return d;
        } finally {
            if (!committed) {
                JdbcDriverStore.deleteTree(staging);
            }
        }
    }

    private String download(URI aUri, Path aTarget, @Nullable IDriverInstallListener aListener,
        long[] aDone, long aTotal) throws IOException {
        // This 30-minute limit is per request, separate from the 30-second connect timeout of the
        // client.
        HttpRequest req = HttpRequest.newBuilder(aUri).timeout(Duration.ofMinutes(30)).GET().build();
        HttpResponse<InputStream> resp;
        try {
            // The interrupt is turned into an InterruptedIOException so callers see an
            // IOException. The interrupt flag is restored so the thread stays interrupted.
            resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            InterruptedIOException ie = new InterruptedIOException("Download interrupted");
            ie.initCause(ex);
            throw ie;
        }
        MessageDigest md = JdbcDriverStore.newDigest();
        // The body stream is closed even when the status check below throws.
        try (InputStream in = resp.body()) {
            if (resp.statusCode() != 200) {
                throw new IOException("Downloading " + aUri + " failed: HTTP " + resp.statusCode());
            }
            try (OutputStream out = Files.newOutputStream(aTarget)) {
                byte[] buf = new byte[65536];
                // Each chunk is hashed and written in the same pass, so the file never has to be
                // read again.
                for (int n; (n = in.read(buf)) > 0;) {
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                    aDone[0] += n;
                    // Returning false throws here. install's finally then removes staging together
                    // with the partial file.
                    if (aListener != null && !aListener.progress(aDone[0], aTotal)) {
                        throw new IOException("The driver installation was aborted;"
                            + " nothing was installed.");
                    }
                }
            }
        }
        // Lowercase hex, 64 characters for SHA-256. install compares it with the pin ignoring
        // case.
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Installs a driver from user-supplied jars (main jar first). They are not verified, but
     * probed for the driver class before anything is stored.
     */
    public InstalledJdbcDriver installFromFiles(String aDialect, List<Path> aJars)
        throws IOException {
        // An empty list is rejected before any jar is opened or anything is staged.
        if (aJars.isEmpty()) {
            throw new IOException("No jar file given.");
        }
        String driverClass = null;
        String version = null;
        for (Path jar : aJars) {
            try (JarFile jf = new JarFile(jar.toFile())) {
                ZipEntry svc = jf.getEntry(DRIVER_SERVICE);
                // Only the first jar with a service file counts, and the version is read only from
                // that jar's manifest. Later jars are opened but otherwise ignored.
                if (svc != null && driverClass == null) {
                    try (InputStream in = jf.getInputStream(svc)) {
                        driverClass = firstServiceLine(new String(in.readAllBytes(),
                            StandardCharsets.UTF_8));
                    }
                    Manifest mf = jf.getManifest();
                    if (mf != null) {
                        version = mf.getMainAttributes().getValue("Implementation-Version");
                    }
                }
            }
        }
        if (driverClass == null) {
            throw new IOException("None of the given jars declares a JDBC driver (" + DRIVER_SERVICE
                + ").");
        }
        // Loading the driver from all the jars proves the declared class can actually be
        // instantiated before anything is stored.
        Driver d = DriverLoader.load(driverClass, aJars);
        if (version == null || version.isBlank()) {
            // Fallback when the manifest gives no version, for example major 3 and minor 5 become
            // "3.5".
            version = d.getMajorVersion() + "." + d.getMinorVersion();
        }
        // Releases the probe's jar handles before the jars are copied and stored.
        closeLoader(d);
        // The main jar's content hash keeps different files of the same version apart.
        String hash = JdbcDriverStore.sha256(aJars.get(0)).substring(0, 12);
        // For example, version "3.5" and a hash starting "abc123def456" give the store version
        // "3.5-file-abc123def456".
        String storeVersion = version.trim() + "-file-" + hash;

        Path staging = store.newStaging();
        boolean committed = false;
        try {
            List<String> names = new ArrayList<>();
            Map<String, String> hashes = new LinkedHashMap<>();
            for (Path jar : aJars) {
                // Sanitises the name, for example "my driver" becomes "my_driver". ".jar" is
                // appended only when no such ending is present, checked case-insensitively, so
                // "X.JAR" is kept as is.
                String safeName = JdbcDriverStore.safe(jar.getFileName().toString());
                String name = safeName.toLowerCase(Locale.ROOT).endsWith(".jar")
                    ? safeName : safeName + ".jar";
                // Copying without options throws if the target exists. Two jars whose sanitised
                // names collide therefore fail the install.
                Files.copy(jar, staging.resolve(name));
                names.add(name);
                hashes.put(name, JdbcDriverStore.sha256(jar));
            }
            // fromCatalogue is false because these jars were not checked against any pin.
            InstalledJdbcDriver res = store.commit(staging, new JdbcDriverStore.Manifest(aDialect,
                storeVersion, driverClass, names, hashes, false));
            committed = true;
            return res;
        } finally {
            if (!committed) {
                JdbcDriverStore.deleteTree(staging);
            }
        }
    }

    private static void closeLoader(Driver aDriver) {
        // Only a URLClassLoader is closed; a driver loaded by any other loader is left alone.
        if (aDriver.getClass().getClassLoader() instanceof URLClassLoader ucl) {
            try {
                ucl.close();
            } catch (IOException e) {
                // Closing the probe loader is best effort.
            }
        }
    }

    private static @Nullable String firstServiceLine(String aText) {
        for (String line : aText.split("\\R", -1)) {
            // Removes a # comment and surrounding blanks, so " com.x.Driver # main" yields
            // "com.x.Driver". Returns null when every line is blank or a comment.
            String l = line.replaceAll("#.*", "").trim();
            if (!l.isEmpty()) {
                return l;
            }
        }
        return null;
    }

    /** The store paths of a driver's jars, in classpath order. */
    static List<Path> jarPaths(InstalledJdbcDriver aDriver) {
        List<Path> res = new ArrayList<>();
        for (String j : aDriver.jars()) {
            // Jar names come from the manifest and are resolved against the version directory in
            // their stored order.
            res.add(aDriver.directory().resolve(j));
        }
        return res;
    }

    static URL toUrl(Path aPath) throws IOException {
        return aPath.toUri().toURL();
    }
}
