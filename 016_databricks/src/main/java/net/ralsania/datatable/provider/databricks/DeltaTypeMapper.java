package net.ralsania.datatable.provider.databricks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.delta.kernel.data.ColumnVector;
import io.delta.kernel.types.ArrayType;
import io.delta.kernel.types.BinaryType;
import io.delta.kernel.types.BooleanType;
import io.delta.kernel.types.ByteType;
import io.delta.kernel.types.DataType;
import io.delta.kernel.types.DateType;
import io.delta.kernel.types.DecimalType;
import io.delta.kernel.types.DoubleType;
import io.delta.kernel.types.FloatType;
import io.delta.kernel.types.IntegerType;
import io.delta.kernel.types.LongType;
import io.delta.kernel.types.MapType;
import io.delta.kernel.types.ShortType;
import io.delta.kernel.types.StringType;
import io.delta.kernel.types.StructField;
import io.delta.kernel.types.StructType;
import io.delta.kernel.types.TimestampNTZType;
import io.delta.kernel.types.TimestampType;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.StringJoiner;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.datatable.values.TemporalOrigin;

import org.jspecify.annotations.Nullable;

/**
 * Maps Delta (and Unity Catalog) column types to data types and display formats, and reads cell values: integers as
 * {@code Long}, floating point and decimals as {@code Double}, dates as SAS days and timestamps as SAS seconds (UTC),
 * arrays, maps and structs as JSON text, nulls as {@link MissingValue#MIS}. Binary, variant and other types have no
 * mapping.
 */
final class DeltaTypeMapper {

	private static final String DATE_FORMAT = "E8601DA.";
	private static final String DATETIME_FORMAT = "E8601DT.";
	private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

	private DeltaTypeMapper() { /* static helpers */ }

	/** The data type of a Delta type; an {@link IOException} when it has none. */
	static DataValueType typeOf(DataType aType) throws IOException {
		if (aType instanceof BooleanType) {
			return DataValueType.BOOLEAN;
		}
		if (isIntegral(aType)) {
			return DataValueType.LONG;
		}
		if (aType instanceof FloatType || aType instanceof DoubleType || aType instanceof DecimalType
				|| aType instanceof DateType || isTimestamp(aType)) {
			return DataValueType.DOUBLE;
		}
		if (aType instanceof StringType || isComplex(aType)) {
			return DataValueType.STRING;
		}
		throw new IOException("The Delta type " + typeText(aType) + " cannot be shown.");
	}

	/** The Delta type as SQL-like text, e.g. {@code decimal(10,2)} or {@code map<string,array<long>>}. */
	static String typeText(DataType aType) {
		if (aType instanceof DecimalType d) {
			return "decimal(" + d.getPrecision() + "," + d.getScale() + ")";
		}
		if (aType instanceof ArrayType a) {
			return "array<" + typeText(a.getElementType()) + ">";
		}
		if (aType instanceof MapType m) {
			return "map<" + typeText(m.getKeyType()) + "," + typeText(m.getValueType()) + ">";
		}
		if (aType instanceof StructType s) {
			StringJoiner sj = new StringJoiner(",", "struct<", ">");
			for (StructField f : s.fields()) {
				sj.add(f.getName() + ":" + typeText(f.getDataType()));
			}
			return sj.toString();
		}
		return aType.toString();
	}

	/** Whether values of the type are shown as JSON text. */
	static boolean isComplex(DataType aType) {
		return aType instanceof ArrayType || aType instanceof MapType || aType instanceof StructType;
	}

	/** The SAS display format of a Delta type, {@code null} for none. */
	static @Nullable String displayFormatOf(DataType aType) {
		if (aType instanceof DecimalType d) {
			// sign, digits and the decimal point; SAS formats are at most 32 wide
			int w = Math.min(32, d.getPrecision() + 1 + (d.getScale() > 0 ? 1 : 0));
			return "F" + w + "." + Math.min(d.getScale(), w - 1);
		}
		return aType instanceof DateType ? DATE_FORMAT : isTimestamp(aType) ? DATETIME_FORMAT : null;
	}

	/** The data type of a Unity Catalog {@code type_name}; {@link DataValueType#OTHER} when it has none. */
	static DataValueType typeOfCatalogName(@Nullable String aTypeName) {
		return switch (aTypeName == null ? "" : aTypeName.toUpperCase(Locale.ROOT)) {
			case "BOOLEAN" -> DataValueType.BOOLEAN;
			case "BYTE", "SHORT", "INT", "LONG" -> DataValueType.LONG;
			case "FLOAT", "DOUBLE", "DECIMAL", "DATE", "TIMESTAMP", "TIMESTAMP_NTZ" -> DataValueType.DOUBLE;
			case "STRING", "CHAR", "ARRAY", "MAP", "STRUCT" -> DataValueType.STRING;
			default -> DataValueType.OTHER;
		};
	}

	/** The SAS display format of a Unity Catalog {@code type_name}, {@code null} for none. */
	static @Nullable String displayFormatOfCatalogName(@Nullable String aTypeName) {
		return switch (aTypeName == null ? "" : aTypeName.toUpperCase(Locale.ROOT)) {
			case "DATE" -> DATE_FORMAT;
			case "TIMESTAMP", "TIMESTAMP_NTZ" -> DATETIME_FORMAT;
			default -> null;
		};
	}

	/** The value of one cell, in the form {@link #typeOf} announces for the column. */
	static Object value(ColumnVector aVector, DataType aType, int aRow, String aName) throws IOException {
		if (aVector.isNullAt(aRow)) {
			return MissingValue.MIS;
		}
		if (aType instanceof BooleanType) {
			return aVector.getBoolean(aRow);
		}
		if (isIntegral(aType)) {
			return integral(aVector, aType, aRow);
		}
		if (aType instanceof FloatType || aType instanceof DoubleType) {
			double d = aType instanceof FloatType ? aVector.getFloat(aRow) : aVector.getDouble(aRow);
			return Double.isNaN(d) ? MissingValue.forNaN(d) : (Object) DataValueDouble.normalizeForStore(d);
		}
		if (aType instanceof DecimalType) {
			return DataValueDouble.normalizeForStore(aVector.getDecimal(aRow).doubleValue());
		}
		if (aType instanceof DateType) {
			return (double) (aVector.getInt(aRow) + TemporalOrigin.OFFSET_DAYS);
		}
		if (isTimestamp(aType)) {
			long micros = aVector.getLong(aRow);
			return (Math.floorDiv(micros, 1_000_000L) + TemporalOrigin.OFFSET_SECONDS)
					+ Math.floorMod(micros, 1_000_000L) / 1e6;
		}
		if (aType instanceof StringType) {
			return CDT.intern(aVector.getString(aRow));
		}
		if (isComplex(aType)) {
			return HttpSupport.JSON.writeValueAsString(json(aVector, aType, aRow));
		}
		throw new IOException("Column '" + aName + "' has the Delta type " + typeText(aType) + ", which cannot be shown.");
	}

	/** One (nested) value as JSON: dates and timestamps in ISO 8601, binary in Base64. */
	private static JsonNode json(ColumnVector aVector, DataType aType, int aRow) {
		if (aVector.isNullAt(aRow)) {
			return NODES.nullNode();
		}
		if (aType instanceof BooleanType) {
			return NODES.booleanNode(aVector.getBoolean(aRow));
		}
		if (isIntegral(aType)) {
			return NODES.numberNode(integral(aVector, aType, aRow));
		}
		if (aType instanceof FloatType || aType instanceof DoubleType) {
			double d = aType instanceof FloatType ? aVector.getFloat(aRow) : aVector.getDouble(aRow);
			// JSON has no NaN or infinity
			return Double.isFinite(d) ? NODES.numberNode(d) : NODES.textNode(Double.toString(d));
		}
		if (aType instanceof DecimalType) {
			return NODES.numberNode(aVector.getDecimal(aRow));
		}
		if (aType instanceof StringType) {
			return NODES.textNode(aVector.getString(aRow));
		}
		if (aType instanceof DateType) {
			return NODES.textNode(LocalDate.ofEpochDay(aVector.getInt(aRow)).toString());
		}
		if (isTimestamp(aType)) {
			long micros = aVector.getLong(aRow);
			Instant i = Instant.ofEpochSecond(Math.floorDiv(micros, 1_000_000L), Math.floorMod(micros, 1_000_000L) * 1000L);
			return NODES.textNode(aType instanceof TimestampType ? i.toString()
					: LocalDateTime.ofInstant(i, ZoneOffset.UTC).toString());
		}
		if (aType instanceof BinaryType) {
			return NODES.binaryNode(aVector.getBinary(aRow));
		}
		if (aType instanceof ArrayType a) {
			var av = aVector.getArray(aRow);
			ArrayNode arr = NODES.arrayNode();
			for (int i = 0; i < av.getSize(); i++) {
				arr.add(json(av.getElements(), a.getElementType(), i));
			}
			return arr;
		}
		ObjectNode obj = NODES.objectNode();
		if (aType instanceof MapType m) {
			var mv = aVector.getMap(aRow);
			for (int i = 0; i < mv.getSize(); i++) {
				JsonNode k = json(mv.getKeys(), m.getKeyType(), i);
				obj.set(k.isValueNode() ? k.asText() : k.toString(), json(mv.getValues(), m.getValueType(), i));
			}
		} else if (aType instanceof StructType s) {
			for (int c = 0; c < s.length(); c++) {
				obj.set(s.at(c).getName(), json(aVector.getChild(c), s.at(c).getDataType(), aRow));
			}
		} else {
			// a type nested in a complex one that has no mapping of its own (e.g. variant)
			return NODES.textNode(typeText(aType));
		}
		return obj;
	}

	private static long integral(ColumnVector aVector, DataType aType, int aRow) {
		return aType instanceof ByteType ? aVector.getByte(aRow) : aType instanceof ShortType ? aVector.getShort(aRow)
				: aType instanceof IntegerType ? aVector.getInt(aRow) : aVector.getLong(aRow);
	}

	private static boolean isIntegral(DataType aType) {
		return aType instanceof ByteType || aType instanceof ShortType || aType instanceof IntegerType
				|| aType instanceof LongType;
	}

	private static boolean isTimestamp(DataType aType) {
		return aType instanceof TimestampType || aType instanceof TimestampNTZType;
	}
}
