package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ralsania.datatable.manager.database.InstalledJdbcDriver;

/**
 * Instantiates the {@code java.sql.Driver} of an installed driver inside a dedicated
 * {@link URLClassLoader} parented at the platform loader, so it never sees the
 * application classes.
 * <p>
 * A Driver is loaded at most once per driver id and then reused.
 */
public final class DriverLoader {

    private final Map<String, Driver> loaded = new ConcurrentHashMap<>();

    /**
     * @return the driver instance loaded from {@code aDriver}'s jars (loaded on the first
     *     request for that driver id)
     * @throws IOException when a jar cannot be resolved or the class cannot be loaded
     */
    public Driver get(InstalledJdbcDriver aDriver) throws IOException {
        Driver d = loaded.get(aDriver.id());
        if (d == null) {
            d = load(aDriver.driverClass(), JdbcDriverInstaller.jarPaths(aDriver));
            // Two threads may both load the same id. Only the first stored instance is kept and
            // returned, so all callers share one driver.
            Driver prev = loaded.putIfAbsent(aDriver.id(), d);
            if (prev != null) {
                if (d.getClass().getClassLoader() instanceof URLClassLoader duplicateLoader) {
                    closeQuietly(duplicateLoader);
                }
                d = prev;
            }
        }
        return d;
    }

    static Driver load(String aDriverClass, List<Path> aJars) throws IOException {
        URL[] urls = new URL[aJars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = JdbcDriverInstaller.toUrl(aJars.get(i));
        }
        URLClassLoader cl = new URLClassLoader("jdbc-driver:" + aDriverClass, urls,
                ClassLoader.getPlatformClassLoader());
        try {
            // Initializing the class runs its static initializers.
            Class<?> c = Class.forName(aDriverClass, true, cl);
            Object o = c.getDeclaredConstructor().newInstance();
            if (!(o instanceof Driver d)) {
                throw new IOException(aDriverClass + " is not a java.sql.Driver.");
            }
            return d;
        } catch (ReflectiveOperationException | LinkageError e) {
            // Closing the loader on failure releases its open jar files.
            closeQuietly(cl);
            throw new IOException("The JDBC driver " + aDriverClass + " cannot be loaded: " + e, e);
        } catch (IOException e) {
            closeQuietly(cl);
            throw e;
        }
    }

    private static void closeQuietly(URLClassLoader aLoader) {
        try {
            aLoader.close();
        } catch (IOException ignored) {
            // best effort
        }
    }
}
