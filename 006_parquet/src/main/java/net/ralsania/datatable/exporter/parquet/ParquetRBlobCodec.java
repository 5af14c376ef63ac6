package net.ralsania.datatable.exporter.parquet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.jrdata.model.RObject;
import net.ralsania.jrdata.writer.JRDataWrite;

import org.jspecify.annotations.Nullable;

/**
 * Encodes column metadata to an RData-serialized R object blob for embedding in the
 * Parquet footer KV metadata under {@code "r"}.
 *
 * <p>The blob encodes a named list:
 * {@code list(columns = list(col1 = list(attributes = list(label = "...")), ...))}.
 * Only columns that have a non-empty label are emitted; columns without one are omitted from the map.
 * The caller skips the {@code "r"} KV entry when the result is {@code null}.
 */
public final class ParquetRBlobCodec {

    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_LABEL   = "label";

    private ParquetRBlobCodec() {}

    /** Encoded as an RData byte array, or {@code null} if no columns in the set carry a label. */
    public static byte @Nullable [] encodeRBlob(IDataTable aTable, int[] aColumns) throws IOException {
        DataTableMeta metaData = aTable.getMetaData();
        List<RObject> colObjects = new ArrayList<>();
        List<String> colNames = new ArrayList<>();

        // Entries follow the order of aColumns, and a repeated index adds a repeated entry.
        for (int idx : aColumns) {
            DataTableColumnMeta col = metaData.getColumn(idx);
            String label = col.getLabel();
            // Null and empty labels are treated alike, and the column is left out.
            if (label != null && !label.isEmpty()) {
                RObject.RList attributes = new RObject.RList(
                        List.of(new RObject.RString(label)),
                        List.of(KEY_LABEL),
                        Collections.emptyMap()
                );
                RObject.RList colObj = new RObject.RList(
                        List.of(attributes),
                        List.of("attributes"),
                        Collections.emptyMap()
                );
                colObjects.add(colObj);
                colNames.add(col.getName());
            }
        }

        // Returning null instead of an empty list lets the caller leave out the "r" entry
        // entirely.
        if (colObjects.isEmpty()) {
            return null;
        }

        // colObjects and colNames are always appended together, so each name sits at the same
        // index as its column object.
        RObject.RList columns = new RObject.RList(colObjects, colNames, Collections.emptyMap());
        RObject.RList root = new RObject.RList(
                List.of(columns),
                List.of(KEY_COLUMNS),
                Collections.emptyMap()
        );

        return JRDataWrite.serializeObject(root);
    }
}
