package net.ralsania.datatable.provider.dsj;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import net.ralsania.cdisc.dsj.ColumnDataType;
import net.ralsania.cdisc.dsj.ColumnTargetDataType;
import net.ralsania.cdisc.dsj.DataTypeMapperFactory;
import net.ralsania.cdisc.dsj.IDataTypeMapper;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.LoadingProgressEvent.EventType;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads a CDISC Dataset-JSON 1.1 file as a data table: JSON (metadata object holding {@code rows}), NDJSON (metadata
 * on the first line, one row array per line) and DSJC (that NDJSON zlib-compressed behind an 8-byte header starting
 * {@code 1F 8B}), told apart by their content. The table gets the dataset attributes {@code datasetJSONVersion},
 * {@code itemGroupOID}, {@code fileOID}, {@code metaDataRef}, {@code metaDataVersionOID}, {@code originator},
 * {@code studyOID} and {@code Modified} (from {@code dbLastModifiedDateTime}); each column its {@code itemOID},
 * {@code dataType}, {@code targetDataType}, {@code displayFormat} and {@code keySequence} as meta entries, the
 * {@code dataType} as native type. Integers are LONG, double/float/decimal DOUBLE, booleans BOOLEAN. A date, datetime
 * or time with target type integer becomes the SAS day or second count (DOUBLE), else it stays text.
 */
public class DsjTableProvider extends AbstractDataTableProvider {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DataTypeMapperFactory MAPPERS = new DataTypeMapperFactory();
    /** Dataset attributes kept under their own name as table meta entries. */
    private static final List<String> TABLE_KEYS = List.of("datasetJSONVersion", "itemGroupOID", "fileOID", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "metaDataRef", "metaDataVersionOID", "originator", "studyOID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    private static final int DSJC_HEADER_LENGTH = 8;

    public DsjTableProvider() {
        setName("DsjTableProvider"); //$NON-NLS-1$
        setDescription("Reads CDISC Dataset-JSON (JSON, NDJSON, DSJC) as a data table."); //$NON-NLS-1$
    }

    @Override
    public List<FileInfo> getSupportedFileInfos() {
        return DsjProviderSupplier.FIS;
    }

    @Override
    public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        return load(() -> {
            try (InputStream in = open(aUri)) {
                return read(aUri, in);
            }
        });
    }

    /** The stream of the JSON text; a DSJC file is inflated behind its header. */
    private static InputStream open(URI aUri) throws IOException {
        InputStream in = new BufferedInputStream(URIHelper.openStream(aUri));
        in.mark(2);
        int b0 = in.read(), b1 = in.read();
        in.reset();
        if (b0 == 0x1F && b1 == 0x8B) {
            if (in.readNBytes(DSJC_HEADER_LENGTH).length < DSJC_HEADER_LENGTH) {
                in.close();
                throw new IOException("Truncated DSJC header in " + aUri); //$NON-NLS-1$
            }
            return new InflaterInputStream(in);
        }
        return in;
    }

    private IDataTable read(URI aUri, InputStream aStream) throws IOException {
        Map<String, String> attributes = new HashMap<>();
        List<JsonNode> columns = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        try (JsonParser p = MAPPER.getFactory().createParser(aStream)) {
            // JSON is one object; NDJSON a metadata object followed by row arrays, so both are read as root values.
            for (JsonToken t = p.nextToken(); t != null; t = p.nextToken()) {
                if (t == JsonToken.START_OBJECT) {
                    readMetadata(p, attributes, columns, rows);
                } else if (t == JsonToken.START_ARRAY) {
                    rows.add(readRow(p));
                } else {
                    throw new IOException("Not a Dataset-JSON file: " + aUri); //$NON-NLS-1$
                }
            }
        }
        if (columns.isEmpty()) {
            throw new IOException("Dataset-JSON file without columns: " + aUri); //$NON-NLS-1$
        }

        DataTableMetaSupport dtms = new DataTableMetaSupport(metadata);
        String name = attributes.get("name"); //$NON-NLS-1$
        if (name != null && !name.isBlank()) {
            dtms.setTable(aUri, name);
        } else {
            dtms.setTable(aUri);
        }
        dtms.setFileFormat("Dataset-JSON", attributes.get("datasetJSONVersion")); //$NON-NLS-1$ //$NON-NLS-2$
        dtms.setDatasetSize(aUri);
        dtms.setEncoding("UTF-8", "FORMAT"); //$NON-NLS-1$ //$NON-NLS-2$
        int count = columns.size();
        DataValueType[] types = new DataValueType[count];
        @Nullable IDataTypeMapper[] mappers = new IDataTypeMapper[count];
        for (int c = 0; c < count; c++) {
            JsonNode col = columns.get(c);
            String dataType = text(col, "dataType"); //$NON-NLS-1$
            String target = text(col, "targetDataType"); //$NON-NLS-1$
            String format = text(col, "displayFormat"); //$NON-NLS-1$
            ColumnDataType cdt = dataTypeOf(dataType);
            mappers[c] = MAPPERS.getMapper(cdt, ColumnTargetDataType.getFor(target));
            types[c] = switch (cdt) {
                case INTEGER -> DataValueType.LONG;
                case DOUBLE, FLOAT, DECIMAL -> DataValueType.DOUBLE;
                case BOOLEAN -> DataValueType.BOOLEAN;
                case DATE, DATETIME, TIME -> mappers[c] != null ? DataValueType.DOUBLE : DataValueType.STRING;
                default -> DataValueType.STRING;
            };
            if (format == null && mappers[c] != null) {
                // a day or second count needs a format to show as date or time
                format = switch (cdt) {
                    case DATE -> "E8601DA."; //$NON-NLS-1$
                    case DATETIME -> "E8601DT."; //$NON-NLS-1$
                    default -> "E8601TM."; //$NON-NLS-1$
                };
            }
            String colName = text(col, "name"); //$NON-NLS-1$
            var b = dtms.addColumn(colName != null ? colName : "V" + (c + 1), types[c]).nativeType(dataType) //$NON-NLS-1$
                    .addMetaData("itemOID", text(col, "itemOID")).addMetaData("dataType", dataType) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    .addMetaData("targetDataType", target).addMetaData("displayFormat", format) //$NON-NLS-1$ //$NON-NLS-2$
                    .addMetaData("keySequence", col.hasNonNull("keySequence") ? col.get("keySequence").asInt() : null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (text(col, "label") != null) { //$NON-NLS-1$
                b.label(text(col, "label")); //$NON-NLS-1$
            }
            if (format != null) {
                b.displayFormat(format);
            }
            if (col.hasNonNull("length")) { //$NON-NLS-1$
                b.length(col.get("length").asInt()); //$NON-NLS-1$
            }
        }
        var tb = dtms.getTableMeta().rowCount(rows.size()).totalRowCount(rows.size());
        if (attributes.get("label") != null) { //$NON-NLS-1$
            tb.label(attributes.get("label")); //$NON-NLS-1$
        }
        for (String key : TABLE_KEYS) {
            tb.addMetaData(key, attributes.get(key));
        }
        tb.addMetaData("Modified", attributes.get("dbLastModifiedDateTime")); //$NON-NLS-1$ //$NON-NLS-2$
        DataTableMeta meta = tb.build();
        fireProgressEventOrAbort(null, EventType.METADATA_LOADED, 0, count);

        CachedDataTableColumn[] cached = createCachedColumns(meta);
        for (int c = 0; c < count; c++) {
            cached[c].setExpectedSize(rows.size());
            for (int r = 0; r < rows.size(); r++) {
                Object[] row = rows.get(r);
                Object raw = c < row.length ? row[c] : null;
                try {
                    cached[c].addElement(toValue(raw, types[c], mappers[c]));
                } catch (RuntimeException ex) {
                    throw new IOException("Row %d, column %s: %s is no %s value".formatted(r + 1, //$NON-NLS-1$
                            meta.getColumn(c).getName(), raw, text(columns.get(c), "dataType")), ex); //$NON-NLS-1$
                }
            }
            cached[c].complete();
        }
        return new ColumnCachedDataTable(meta, cached);
    }

    /** Reads the attributes and columns of the metadata object, and its rows when it holds them (JSON). */
    private static void readMetadata(JsonParser aParser, Map<String, String> aAttributes, List<JsonNode> aColumns,
            List<Object[]> aRows) throws IOException {
        while (aParser.nextToken() == JsonToken.FIELD_NAME) {
            String field = aParser.currentName();
            JsonToken t = aParser.nextToken();
            if ("columns".equals(field) && t == JsonToken.START_ARRAY) { //$NON-NLS-1$
                aParser.<JsonNode>readValueAsTree().forEach(aColumns::add);
            } else if ("rows".equals(field) && t == JsonToken.START_ARRAY) { //$NON-NLS-1$
                while (aParser.nextToken() == JsonToken.START_ARRAY) {
                    aRows.add(readRow(aParser));
                }
            } else if (t.isScalarValue()) {
                aAttributes.put(field, aParser.getValueAsString());
            } else {
                aParser.skipChildren();
            }
        }
    }

    private static Object[] readRow(JsonParser aParser) throws IOException {
        List<@Nullable Object> values = new ArrayList<>();
        for (JsonToken t = aParser.nextToken(); t != JsonToken.END_ARRAY; t = aParser.nextToken()) {
            values.add(switch (t) {
                case VALUE_STRING -> aParser.getText();
                case VALUE_NUMBER_INT -> aParser.getNumberValue();
                case VALUE_NUMBER_FLOAT -> aParser.getDoubleValue();
                case VALUE_TRUE -> Boolean.TRUE;
                case VALUE_FALSE -> Boolean.FALSE;
                case VALUE_NULL -> null;
                case null -> throw new IOException("Unexpected end of a Dataset-JSON row"); //$NON-NLS-1$
                default -> aParser.readValueAsTree().toString();
            });
        }
        return values.toArray();
    }

    /** The value of a cell for the column type; null is missing (text null stays null). */
    private static @Nullable Object toValue(@Nullable Object aRaw, DataValueType aType, @Nullable IDataTypeMapper aMapper) {
        if (aRaw == null) {
            return aType == DataValueType.STRING ? null : MissingValue.MIS;
        }
        return switch (aType) {
            case LONG -> aRaw instanceof Number n ? n.longValue() : Long.parseLong(aRaw.toString().strip());
            case DOUBLE -> {
                Object v = aMapper != null ? aMapper.mapValueToTargetType(aRaw) : aRaw;
                yield v == null ? MissingValue.MIS
                        : v instanceof Number n ? n.doubleValue() : Double.parseDouble(v.toString().strip());
            }
            case BOOLEAN -> aRaw instanceof Boolean b ? b : Boolean.valueOf(parseBoolean(aRaw.toString()));
            default -> aRaw.toString();
        };
    }

    private static boolean parseBoolean(String aText) {
        return switch (aText.strip().toLowerCase(Locale.ROOT)) {
            case "true", "1" -> true; //$NON-NLS-1$ //$NON-NLS-2$
            case "false", "0" -> false; //$NON-NLS-1$ //$NON-NLS-2$
            default -> throw new IllegalArgumentException(aText);
        };
    }

    private static ColumnDataType dataTypeOf(@Nullable String aToken) {
        try {
            return aToken == null ? ColumnDataType.STRING : ColumnDataType.valueOf(aToken.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return ColumnDataType.STRING;
        }
    }

    private static @Nullable String text(JsonNode aNode, String aField) {
        JsonNode n = aNode.get(aField);
        return n == null || n.isNull() ? null : n.asText();
    }
}
