package net.ralsania.datatable.manager.jdbc;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ralsania.datatable.manager.database.JdbcDriverEntry;

/**
 * The pinned catalogue of the JDBC drivers the installer offers.
 *
 * <p>Every jar an entry names has a pin, its SHA-256 and size, compiled in, so a download is
 * checked against the hash shipped with this version of {@code ralsania}. The Oracle entry also
 * brings the wallet / TCPS jars ({@code oraclepki}, {@code osdt_core}, {@code osdt_cert}).
 *
 * <p>The jars are fetched from a Maven repository (Maven Central by default) and are not
 * redistributed by ralsania, which is why the installer shows the licence before it downloads.
 */
public final class JdbcDriverCatalogue {

    /**
     * The Oracle entry's jars, except the two osdt jars, share this version, so it appears in the
     * entry id, its version and three of its coordinates.
     */
    private static final String ORACLE_VERSION = "23.26.3.0.0";

    /** The version of the {@code osdt_core} and {@code osdt_cert} jars. */
    private static final String OSDT_VERSION = "21.23.0.0";

    /**
     * Coordinates are group:artifact:version[:classifier], the keys of PINS and the strings an
     * entry's artifacts() lists.
     */
    record PinnedJar(String coordinates, String sha256, long size) {}

    /**
     * sizeBytes is the sum of the entry's pinned jar sizes and is the progress total. For Oracle:
     * 7,781,120 + 558,084 + 313,032 + 210,897 = 8,863,133.
     */
    private static final List<JdbcDriverEntry> ENTRIES = List.of(
        new JdbcDriverEntry("oracle-" + ORACLE_VERSION, "oracle",
            "Oracle JDBC driver (ojdbc17) with the wallet / TCPS jars", ORACLE_VERSION,
            "oracle.jdbc.OracleDriver",
            "Oracle Free Use Terms and Conditions (FUTC)",
            "https://www.oracle.com/downloads/licenses/oracle-free-license.html",
            List.of("com.oracle.database.jdbc:ojdbc17:" + ORACLE_VERSION,
                "com.oracle.database.security:oraclepki:" + ORACLE_VERSION,
                "com.oracle.database.security:osdt_core:" + OSDT_VERSION,
                "com.oracle.database.security:osdt_cert:" + OSDT_VERSION),
            8_863_133L),
        new JdbcDriverEntry("mysql-26.7.0", "mysql",
            "MySQL Connector/J", "26.7.0", "com.mysql.cj.jdbc.Driver",
            "GNU General Public License v2 with the Universal FOSS Exception",
            "https://oss.oracle.com/licenses/universal-foss-exception/",
            List.of("com.mysql:mysql-connector-j:26.7.0"),
            2_613_206L),
        new JdbcDriverEntry("mariadb-3.5.10", "mariadb",
            "MariaDB Connector/J", "3.5.10", "org.mariadb.jdbc.Driver",
            "GNU Lesser General Public License v2.1 or later",
            "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html",
            List.of("org.mariadb.jdbc:mariadb-java-client:3.5.10"),
            791_739L),
        new JdbcDriverEntry("databricks-3.4.3", "databricks",
            "Databricks JDBC driver", "3.4.3", "com.databricks.client.jdbc.Driver",
            "Apache License 2.0",
            "https://www.apache.org/licenses/LICENSE-2.0",
            List.of("com.databricks:databricks-jdbc:3.4.3"),
            41_479_811L));

    /**
     * Map.of throws on a duplicate key, so pinning the same coordinates twice fails when the class
     * initialises.
     */
    private static final Map<String, PinnedJar> PINS = Map.of(
        "com.oracle.database.jdbc:ojdbc17:" + ORACLE_VERSION,
            new PinnedJar("com.oracle.database.jdbc:ojdbc17:" + ORACLE_VERSION,
                "17ad1c2d5242432cc4db9e2a7f67762bc8a4086cbcb3cd81f6ffaa2a510c41d8", 7_781_120L),
        "com.oracle.database.security:oraclepki:" + ORACLE_VERSION,
            new PinnedJar("com.oracle.database.security:oraclepki:" + ORACLE_VERSION,
                "3e180d09700e56f167052c160b3a16ce5a953455187cc60986a853109fff2356", 558_084L),
        "com.oracle.database.security:osdt_core:" + OSDT_VERSION,
            new PinnedJar("com.oracle.database.security:osdt_core:" + OSDT_VERSION,
                "8ff436540722fe53b07071d4d8811117349d9c82c694cebe51bcec8209fe4ebd", 313_032L),
        "com.oracle.database.security:osdt_cert:" + OSDT_VERSION,
            new PinnedJar("com.oracle.database.security:osdt_cert:" + OSDT_VERSION,
                "dab60e637197d28493c65ca93d193a5a83a9a1e026d054e249b2950c66d2ebbd", 210_897L),
        "com.mysql:mysql-connector-j:26.7.0",
            new PinnedJar("com.mysql:mysql-connector-j:26.7.0",
                "69084713593a4aa8d07c383619b9639276f08bccf8faf1c562178147d389b1e1", 2_613_206L),
        "org.mariadb.jdbc:mariadb-java-client:3.5.10",
            new PinnedJar("org.mariadb.jdbc:mariadb-java-client:3.5.10",
                "919b8c1c771d9ee3465811462f242c9543ab401e140c64988ddbf1d8abcb18b2", 791_739L),
        "com.databricks:databricks-jdbc:3.4.3",
            new PinnedJar("com.databricks:databricks-jdbc:3.4.3",
                "191917c5a45629d33f4734ff599f9a4d4f4bdfc82f159ed7dc9f2b285a1d35d2", 41_479_811L));

    private final List<JdbcDriverEntry> entries;
    private final Map<String, PinnedJar> pins;

    public JdbcDriverCatalogue() {
        this(ENTRIES, PINS);
    }

    /**
     * Takes copies, so later changes to the caller's list or map do not reach the catalogue, and
     * the pin check below holds for its lifetime.
     */
    JdbcDriverCatalogue(List<JdbcDriverEntry> aEntries, Map<String, PinnedJar> aPins) {
        this.entries = List.copyOf(aEntries);
        this.pins = Map.copyOf(aPins);
        // A catalogue entry without a pin on one of its jars would be unverifiable: fail at
        // construction rather than at install time.
        for (JdbcDriverEntry entry : entries) {
            for (String coordinates : entry.artifacts()) {
                if (!pins.containsKey(coordinates)) {
                    throw new IllegalStateException(
                        "Catalogue entry " + entry.id() + " names an unpinned jar: " + coordinates);
                }
            }
        }
    }

    public List<JdbcDriverEntry> getEntries() {
        return entries;
    }

    /**
     * When ids repeat, the first entry in list order wins.
     */
    public Optional<JdbcDriverEntry> find(String aId) {
        return entries.stream().filter(e -> e.id().equals(aId)).findFirst();
    }

    /** The pin of a jar, or an {@link IllegalArgumentException} when it is not pinned. */
    PinnedJar pin(String aCoordinates) {
        PinnedJar p = pins.get(aCoordinates);
        if (p == null) {
            throw new IllegalArgumentException("Unpinned jar: " + aCoordinates);
        }
        return p;
    }

    /**
     * The licence notice the installer shows before the download. Besides the licence it says
     * where the jars come from and that installing means accepting the licence.
     */
    public String licenceNotice(String aId) {
        // An unknown id is an IllegalArgumentException here, while the installer reports it as an
        // IOException.
        JdbcDriverEntry e = find(aId).orElseThrow(() ->
            new IllegalArgumentException("Unknown driver: " + aId));
        StringBuilder sb = new StringBuilder();
        sb.append(e.displayName()).append(' ').append(e.version()).append(" is licensed under the ")
            .append(e.licenceName()).append(" (").append(e.licenceUrl()).append(").\n\n")
            .append("It is not part of ralsania: the installer downloads it from Maven Central (")
            .append(String.join(", ", e.artifacts()))
            .append("), checks every file against a pinned SHA-256 and stores it in your user")
            .append(" profile. By installing it you accept its licence.");
        // Only the mysql dialect gets the exception note, matching the licence named in its entry.
        if ("mysql".equals(e.dialect())) {
            sb.append("\n\nThe Universal FOSS Exception permits using this GPL-licensed driver")
                .append(" with software under other licences.");
        }
        return sb.toString();
    }

    /** The jar's file name, {@code artifactId-version[-classifier].jar}. */
    static String fileName(String aCoordinates) {
        // Limit -1 keeps trailing empty parts. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException. "com.mysql:mysql-connector-j:26.7.0" gives
        // "mysql-connector-j-26.7.0.jar".
        String[] p = aCoordinates.split(":", -1);
        return p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    /** The jar's path below a Maven repository root. */
    static String repositoryPath(String aCoordinates) {
        // Dots in the group become directories:
        // "com/mysql/mysql-connector-j/26.7.0/mysql-connector-j-26.7.0.jar".
        String[] p = aCoordinates.split(":", -1);
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + fileName(aCoordinates);
    }
}
