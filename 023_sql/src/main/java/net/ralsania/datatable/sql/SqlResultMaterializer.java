package net.ralsania.datatable.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Generated;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.formats.RootFormatCatalog;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/// Reads a [ResultSet] into a columnar [IDataTable].
///
/// **Type-first pass** – every output column's [DataValueType] is fixed from
/// [ResultSetMetaData#getColumnType] *before* any row is read, through
/// [CalciteTypeMapping#fromJdbcType]. The row values are then converted to match
/// that type. No column type is ever inferred from data values.
///
/// **Name-first pass** – each output column is matched to its origin by the JDBC
/// schema name (the library alias), table name (the dataset) and column name.
/// When an origin is found, the column takes the source table's full metadata,
/// so a format bound to that column resolves through the source library's format
/// catalog, and the catalog is the chain of the contributing libraries in
/// declaration order.
///
/// Columns without an origin fall back to a pooled name match.
///
/// Format binding is deterministic: each format is decoded with the first
/// contributing library that defines it, so a code list a column was not queried
/// with can never mis-decode it. A column whose format binding is overridden by
/// an earlier library keeps no display format, so it shows raw values instead.
///
/// Rows are decoded into the engine's column buffers by [CalciteTypeMapping#toBufferValue]
/// against the schema type - never inferred from the value.
public final class SqlResultMaterializer {

    private static final int MAX_LABEL_LENGTH = 120;

    private SqlResultMaterializer() {}

    public static IDataTable materialize(
        ResultSet aResultSet,
        @Nullable String aQueryLabel,
        @Nullable List<SqlSourceGroup> aSourceGroups
    ) throws SQLException {
        List<SqlSourceGroup> groups = aSourceGroups != null
            ? aSourceGroups
            : List.of();
        Map<String, ColumnSource> pooled = buildPooledColumnMap(groups);

        ResultSetMetaData rsMeta = aResultSet.getMetaData();
        int colCount = rsMeta.getColumnCount();
        DataTableColumnMeta[] colMetas = new DataTableColumnMeta[colCount];
        CachedDataTableColumn[] columns = new CachedDataTableColumn[colCount];
        Map<String, IFormatCatalog> boundCatalogs = new LinkedHashMap<>();
        Map<String, Integer> boundGroups = new HashMap<>();

        @Nullable
        ColumnSource[] sources = new @Nullable ColumnSource[colCount];
        for (int i = 0; i < colCount; i++) {
            ColumnSource source = resolveOrigin(rsMeta, i + 1, groups);
            if (source == null) {
                source = pooled.get(rsMeta.getColumnLabel(i + 1).toUpperCase(Locale.ROOT));
            }
            sources[i] = source;
            if (source != null) {
                bindFormatCatalog(source, boundCatalogs, boundGroups);
            }
        }

        for (int i = 0; i < colCount; i++) {
            String colName = rsMeta.getColumnLabel(i + 1);
            DataValueType dvType = CalciteTypeMapping.fromJdbcType(rsMeta.getColumnType(i + 1));
            ColumnSource source = sources[i];
            if (source != null) {
                DataTableColumnMeta.DataTableColumnMetaBuilder builder = DataTableColumnMeta
                    .builderFrom(source.meta())
                    .index(i)
                    .name(colName)
                    .type(dvType);
                // A column whose format binding is overridden by an earlier library keeps the
                // result's label but no display format, so it shows raw values
                // rather than being decoded with another library's code list.
                if (losesFormatBinding(source, boundGroups)) {
                    builder.displayFormat(null);
                }
                colMetas[i] = builder.build();
            } else {
                // Columns without a source keep the result's label and the JDBC type.
                colMetas[i] = DataTableColumnMeta.builder().index(i).name(colName).type(dvType).build();
            }
            columns[i] = new CachedDataTableColumn(i, dvType);
        }

        long rowCount = readRows(aResultSet, columns, colMetas);
        for (CachedDataTableColumn col : columns) {
            col.complete();
        }

        String label = aQueryLabel;
        if (label != null && label.length() > MAX_LABEL_LENGTH) {
            label = label.substring(0, MAX_LABEL_LENGTH - 3) + "...";
        }

        DataTableMeta meta = DataTableMeta.builder()
            .name("SQL Result")
            .label(label)
            .rowCount(rowCount)
            .totalRowCount(rowCount)
            .setColumns(colMetas)
            .build();

        ColumnCachedDataTable table = new ColumnCachedDataTable(meta, columns);
        table.setFormatCatalog(new SqlResultFormatCatalog(boundCatalogs, contributingCatalogs(groups)));
        return table;
    }

    private static long readRows(
        ResultSet aResultSet,
        CachedDataTableColumn[] aColumns,
        DataTableColumnMeta[] aColMetas
    ) throws SQLException {
        long rowCount = 0;
        while (aResultSet.next()) {
            for (int i = 0; i < aColumns.length; i++) {
                Object val = aResultSet.getObject(i + 1);
                if (val == null || aResultSet.wasNull())
                {
                    aColumns[i].addElement(MissingValue.MIS);
                } else
                {
                    Object bufVal = CalciteTypeMapping.toBufferValue(val, aColMetas[i].getType());
                    aColumns[i].addElement(bufVal);
                }
            }
            rowCount++;
        }
        return rowCount;
    }

    /// Matches an output column to its origin by the JDBC schema name - the library
    /// alias - the table name and the source column name. Returns
    /// `null` when the column has no origin (e.g. a constant).
    private static @Nullable ColumnSource resolveOrigin(
        ResultSetMetaData aMeta,
        int aColumn,
        List<SqlSourceGroup> aGroups
    ) throws SQLException {
        String schema = aMeta.getSchemaName(aColumn); // alias
        String table = aMeta.getTableName(aColumn);   // dataset name

        String column = aMeta.getColumnName(aColumn);
        if (schema == null || schema.isBlank() || table == null || table.isBlank() || column == null || column.isBlank())
            return null;

        int groupIndex = indexOfSchema(aGroups, schema);
        if (groupIndex < 0)
            return null;

        SqlSourceGroup group = aGroups.get(groupIndex);
        IDataTable source = group.tables().get(table.toUpperCase(Locale.ROOT));
        if (source == null)
            return null;

        int idx = source.getMetaData().getColumnIndex(column);
        return idx >= 0
            ? new ColumnSource(source.getMetaData().getColumn(idx), source, groupIndex)
            : null;
    }

    private static int indexOfSchema(List<SqlSourceGroup> aGroups, String aSchema) {
        for (int g = 0; g < aGroups.size(); g++) {
            if (aGroups.get(g).schemaAlias().equalsIgnoreCase(aSchema))
                return g;
        }
        return -1;
    }

    /// Registers the format binding for an origin column once per format: the
    /// library with the lowest index that defines a format wins, and a conflicting
    /// definition from another library is logged as a warning. Columns from the
    /// other library keep their raw values - never a guess at another library's code list.
    private static void bindFormatCatalog(
        ColumnSource aSource,
        Map<String, IFormatCatalog> aBoundCatalogs,
        Map<String, Integer> aBoundGroups
    ) {
        String formatName = aSource.meta().getDisplayFormat();
        if (formatName == null || formatName.isBlank())
            return;

        IFormatCatalog catalog = aSource.table().getFormatCatalog();
        if (catalog == null)
            return;

        String key = SqlResultFormatCatalog.key(formatName);
        Integer previous = aBoundGroups.get(key);

        // The same library already bound this format - no conflict to report.
        if (previous != null && previous == aSource.groupIndex())
            return;

        if (previous == null || aSource.groupIndex() < previous) {
            aBoundGroups.put(key, aSource.groupIndex());
            aBoundCatalogs.put(key, catalog);
        }

        if (previous != null) {
            LOGGER.log(
                System.Logger.Level.WARNING,
                "Format \"{0}\" is defined by more than one source library in this SQL result. "
                    + "It is decoded with the definition of the first contributing library; columns "
                    + "from the other library keep their raw values rather than being decoded with "
                    + "the wrong code list.",
                formatName
            );
        }
    }

    /// `true` when the column's format is bound to another library than the
    /// column's own - the column then keeps no display format.
    private static boolean losesFormatBinding(ColumnSource aSource, Map<String, Integer> aBoundGroups) {
        String formatName = aSource.meta().getDisplayFormat();
        if (formatName == null || formatName.isBlank())
            return false;

        Integer winner = aBoundGroups.get(SqlResultFormatCatalog.key(formatName));
        return winner != null && winner != aSource.groupIndex();
    }

    /// The contributing libraries' catalogs in declaration order, de-duplicated,
    /// with [RootFormatCatalog] last as the global fallback.
    private static List<IFormatCatalog> contributingCatalogs(List<SqlSourceGroup> aGroups) {
        List<IFormatCatalog> catalogs = new ArrayList<>();
        for (SqlSourceGroup group : aGroups)
        {
            for (IDataTable table : group.tables().values())
            {
                IFormatCatalog catalog = table.getFormatCatalog();
                if (catalog != null && !catalogs.contains(catalog))
                    catalogs.add(catalog);
            }
        }
        catalogs.add(RootFormatCatalog.getInstance());
        return catalogs;
    }

    private static Map<String, ColumnSource> buildPooledColumnMap(List<SqlSourceGroup> aGroups)
    {
        Map<String, ColumnSource> map = new HashMap<>();
        for (int g = 0; g < aGroups.size(); g++)
        {
            int groupIndex = g;
            for (IDataTable table : aGroups.get(g).tables().values())
            {
                table.getMetaData().getAllColumns()
                    .forEach(col -> map.putIfAbsent(col.getName().toUpperCase(Locale.ROOT), new ColumnSource(col, table, groupIndex)));
            }
        }
        return map;
    }

    /// An origin column together with its source table and source library index.
    private record ColumnSource(DataTableColumnMeta meta, IDataTable table, int groupIndex) {
    }

    @Generated
    private static final System.Logger LOGGER = System.getLogger(SqlResultMaterializer.class.getName());
}
