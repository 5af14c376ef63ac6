/*
 * Builds a read-only four-column string table (FMTNAME, TYPE, START, LABEL) that lists a
 * ValueFormat's entries, one row per entry. The public getAsTable(IDataFormat) sends ValueFormat
 * instances to the overload that fills the rows, and gives every other format the same columns
 * with no rows. Both paths create four cached columns, fill them and complete them. They then hand
 * the columns, with a DataTableMeta, to ColumnCachedDataTable. getMeta builds that meta from
 * getMetaColumns plus the format's name, label and metadata.
 */
package net.ralsania.datatable.impl.formats;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.values.DataValueType;

/**
 * Factory to turn a {@code ValueFormat} into a table.
 *
 */
public class ValueFormatTableFactory {
    
    /**
     * Returns the specified format as a table.
     * @param aFormat   The format to be turned into a table.
     * @return An immutable table representation of the specified format.
     */
    public IDataTable getAsTable(IDataFormat aFormat) {
        // Callers that hold only an IDataFormat reach the populated overload through this pattern
        // match; without it every format would come out empty.
        if(aFormat instanceof ValueFormat vf) {
            return getAsTable(vf);
        }
        return getAsEmptyTable(aFormat);
    }
    
    /**
     * Produces the same schema as the populated path, with a row count of 0 in the meta and no
     * elements in any column.
     */
    private IDataTable getAsEmptyTable(IDataFormat aFormat) {
        DataTableMeta meta = getMeta(aFormat, 0L);
        CachedDataTableColumn colFmtName = new CachedDataTableColumn(0, DataValueType.STRING);
        CachedDataTableColumn colType = new CachedDataTableColumn(1, DataValueType.STRING);
        CachedDataTableColumn colStart = new CachedDataTableColumn(2, DataValueType.STRING);
        CachedDataTableColumn colLabel = new CachedDataTableColumn(3, DataValueType.STRING);
        
        // Columns are completed even when empty, so the table receives them in the same state as
        // in the populated case.
        colFmtName.complete();
        colType.complete();
        colStart.complete();
        colLabel.complete();

        return new ColumnCachedDataTable(meta, colFmtName, colType, colStart, colLabel);
    }
    
    /**
     * Returns the specified format as a table.
     * @param aFormat   The format to be turned into a table.
     * @return An immutable table representation of the specified format.
     */
    public IDataTable getAsTable(ValueFormat aFormat) {
        // Column indices 0 to 3 here match the index values that getMetaColumns assigns.
        DataTableMeta meta = getMeta(aFormat);
        CachedDataTableColumn colFmtName = new CachedDataTableColumn(0, DataValueType.STRING);
        CachedDataTableColumn colType = new CachedDataTableColumn(1, DataValueType.STRING);
        CachedDataTableColumn colStart = new CachedDataTableColumn(2, DataValueType.STRING);
        CachedDataTableColumn colLabel = new CachedDataTableColumn(3, DataValueType.STRING);
        
        String name = aFormat.getName();
        
        // A name starting with "$" marks a character format, so "$GENDER" yields "Char" and
        // "AGEGRP" yields "Num". The value is computed once and repeated on every row.
        String type = name.startsWith("$") ? "Char" : "Num";
        aFormat.getEntries()
                .forEach(e -> {
                    // Each entry adds one element to all four columns, which keeps them the same
                    // length; key and value pass through tri before they are stored.
                    colFmtName.addElement(aFormat.getName());
                    colType.addElement(type);
                    colStart.addElement(AbstractTableDataParser.tri(e.getKey()));
                    colLabel.addElement(AbstractTableDataParser.tri(e.getValue()));
                });
        
        colFmtName.complete();
        colType.complete();
        colStart.complete();
        colLabel.complete();

        return new ColumnCachedDataTable(meta, colFmtName, colType, colStart, colLabel);
    }
    
    /**
     * Declares the four columns in index order, all as TEXT strings.
     */
    protected DataTableColumnMeta[] getMetaColumns(IDataFormat aFormat) {
        List<DataTableColumnMeta> res = new ArrayList<>();
        // The FMTNAME width equals the length of the format name, for example 7 for "$GENDER",
        // since every row repeats that name.
        res.add(DataTableColumnMeta.builder()
                                     .name("FMTNAME")
                                     .type(DataValueType.STRING)
                                     .nativeType("TEXT")
                                     .index(0)
                                     .length(aFormat.getName().length())
                                     .build());
        // A width of 4 fits both possible TYPE values, "Char" (4) and "Num" (3).
        res.add(DataTableColumnMeta.builder()
                                     .name("TYPE")
                                     .type(DataValueType.STRING)
                                     .nativeType("TEXT")
                                     .index(1)
                                     .length(4)
                                     .build());
        res.add(DataTableColumnMeta.builder()
                                     .name("START")
                                     .type(DataValueType.STRING)
                                     .nativeType("TEXT")
                                     .index(2)
                                     .length(200)
                                     .build());
        res.add(DataTableColumnMeta.builder()
                                     .name("LABEL")
                                     .type(DataValueType.STRING)
                                     .nativeType("TEXT")
                                     .index(3)
                                     .length(200)
                                     .build());
        
        return res.toArray(DataTableColumnMeta[]::new);
    }
    
    protected DataTableMeta getMeta(ValueFormat aFormat) {
        // The row count comes from the size of the value map, not from counting what getEntries
        // yields.
        return getMeta(aFormat, aFormat.getValueMap().size());
    }
    
    /**
     * The same count is stored as both rowCount and totalRowCount, and column names are matched
     * case-insensitively.
     */
    protected DataTableMeta getMeta(IDataFormat aFormat, long aRowCount) {
        DataTableColumnMeta[] columns = getMetaColumns(aFormat);

        DataTableMeta.DataTableMetaBuilder builder = DataTableMeta.builder()
                   .name(aFormat.getName())
                   .columns(columns)
                   .rowCount(aRowCount)
                   .totalRowCount(aRowCount)
                   .columnNameCaseSensitive(false);
        
        // Metadata keys are namespaced under "format.", so the label becomes "format.label" and a
        // format key "source" becomes "format.source". A format key named "label" maps onto the
        // same "format.label" key.
        builder.addMetaData("format.label", aFormat.getLabel());
        for(String key : aFormat.getMetaDataKeys()) {
            builder.addMetaData("format." + key, aFormat.getMetaData(key));
        }

        return builder.build();
    }
}
