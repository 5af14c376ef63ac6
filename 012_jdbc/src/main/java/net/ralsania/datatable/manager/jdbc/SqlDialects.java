package net.ralsania.datatable.manager.jdbc;

import java.util.List;

/**
 * Maps the stable dialect keys to {@link SqlDialect} instances and lists the offered ones.
 */
public final class SqlDialects
{
    /** The offered dialect keys, besides {@link SqlDialect#KEY}. */
    public static final List<String> OFFERED = List.of("oracle", "mysql", "mariadb", "databricks");

    private SqlDialects()
    {}

    /**
     * The dialect for a stored key.
     *
     * @throws IllegalArgumentException when the key is not recognized.
     */
    public static SqlDialect forKey(String aKey)
    {
        // Each call returns a new instance. "mysql" and "mariadb" share one class, which receives
        // the key to tell them apart. Any other key, including different letter case, throws.
        return switch (aKey) {
            case "standard" -> new SqlDialect();
            case "oracle" -> new OracleDialect();
            case "mysql", "mariadb" -> new MySqlDialect(aKey);
            case "databricks" -> new DatabricksSqlDialect();
            default -> throw new IllegalArgumentException("Unknown database dialect: " + aKey);
        };
    }
}
