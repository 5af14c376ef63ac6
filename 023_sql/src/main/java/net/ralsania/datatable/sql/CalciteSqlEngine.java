package net.ralsania.datatable.sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.values.DataValueType;

import org.apache.calcite.DataContext;
import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.jdbc.Driver;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.schema.impl.AbstractTable;
import org.jspecify.annotations.Nullable;

/// Runs SQL over data tables with Apache Calcite. Each [SqlSourceGroup] is a schema under its
/// alias holding the group's tables; the first group is the default schema, so its tables can be
/// named without the alias. Identifiers match case-insensitively. The result is read into a
/// table by [SqlResultMaterializer].
public final class CalciteSqlEngine {

    private CalciteSqlEngine() {}

    /// Gives the tables of one library for SQL, keyed by table name.
    @FunctionalInterface
    public interface TableSource {
        Map<String, IDataTable> tables(IDataTableLibraryRef aLibrary) throws IOException;
    }

    /// Runs `aSql` over `aPrimary` and the sibling libraries; each library is a schema under the
    /// alias [SqlSchemaAlias#deriveAll] gives its name, the primary library first.
    public static IDataTable execute(
        IDataTableLibraryRef aPrimary,
        @Nullable Collection<? extends IDataTableLibraryRef> aSiblings,
        TableSource aTables,
        String aSql
    ) throws IOException {
        List<IDataTableLibraryRef> libraries = new ArrayList<>();
        libraries.add(aPrimary);
        if (aSiblings != null)
            libraries.addAll(aSiblings);
        List<String> aliases = SqlSchemaAlias.deriveAll(libraries.stream().map(IDataTableLibraryRef::getName).toList());
        List<SqlSourceGroup> groups = new ArrayList<>();
        for (int i = 0; i < libraries.size(); i++)
            groups.add(new SqlSourceGroup(aliases.get(i), aTables.tables(libraries.get(i))));
        return execute(groups, aSql);
    }

    /// Runs `aSql` over the groups' tables.
    ///
    /// @throws IOException with the engine's message when the SQL fails to parse, validate or run
    public static IDataTable execute(List<SqlSourceGroup> aGroups, String aSql) throws IOException {
        Properties props = new Properties();
        props.setProperty("caseSensitive", "false");
        try (Connection connection = new Driver().connect("jdbc:calcite:", props)) {
            SchemaPlus root = connection.unwrap(CalciteConnection.class).getRootSchema();
            for (SqlSourceGroup group : aGroups) {
                SchemaPlus schema = root.add(group.schemaAlias(), new AbstractSchema());
                group.tables().forEach((name, table) -> schema.add(name, new DataTableSqlTable(table)));
            }
            if (!aGroups.isEmpty())
                connection.setSchema(aGroups.get(0).schemaAlias());
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(aSql)) {
                return SqlResultMaterializer.materialize(rs, aSql, aGroups);
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /// One data table as a Calcite table: its columns typed by [CalciteTypeMapping#toSqlType],
    /// its rows read from the table on each scan.
    private static final class DataTableSqlTable extends AbstractTable implements ScannableTable {

        private final IDataTable table;

        DataTableSqlTable(IDataTable aTable) {
            table = aTable;
        }

        @Override
        public RelDataType getRowType(RelDataTypeFactory aFactory) {
            RelDataTypeFactory.Builder builder = aFactory.builder();
            table.getMetaData().getAllColumns()
                .forEach(col -> builder.add(col.getName(), CalciteTypeMapping.toSqlType(col.getType())).nullable(true));
            return builder.build();
        }

        @Override
        public Enumerable<@Nullable Object[]> scan(DataContext aRoot) {
            DataTableMeta meta = table.getMetaData();
            DataValueType[] types = new DataValueType[meta.getColumnCount()];
            for (int c = 0; c < types.length; c++)
                types[c] = meta.getColumn(c).getType();
            return Linq4j.asEnumerable(new AbstractList<@Nullable Object[]>() {
                @Override
                public @Nullable Object[] get(int aRow) {
                    @Nullable Object[] row = new @Nullable Object[types.length];
                    for (int c = 0; c < types.length; c++)
                        row[c] = CalciteTypeMapping.toSqlValue(table.getDataValue(aRow, c), types[c]);
                    return row;
                }

                @Override
                public int size() {
                    return Math.toIntExact(table.getRowCount());
                }
            });
        }
    }
}
