package net.ralsania.datatable.sql;

import java.sql.Types;

import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.apache.calcite.sql.type.SqlTypeName;
import org.jspecify.annotations.Nullable;

/// Maps value types between the data tables and Calcite: the SQL type and value a source cell
/// is offered as, and the [DataValueType] and buffer value a result column takes.
public final class CalciteTypeMapping {

    private CalciteTypeMapping() {}

    /// The SQL type a source column of the given value type is offered as; other types are text.
    static SqlTypeName toSqlType(DataValueType aType) {
        return switch (aType) {
            case LONG -> SqlTypeName.BIGINT;
            case DOUBLE -> SqlTypeName.DOUBLE;
            case BOOLEAN -> SqlTypeName.BOOLEAN;
            default -> SqlTypeName.VARCHAR;
        };
    }

    /// The SQL value of a source cell of a column of [#toSqlType]: a missing value becomes `NULL`.
    static @Nullable Object toSqlValue(IDataValue aValue, DataValueType aType) {
        if (DataValueSupport.getMissingValue(aValue) != null)
            return null;
        Object value = aValue.getValue();
        return switch (aType) {
            case LONG -> value instanceof Number n ? (Object) n.longValue() : null;
            case DOUBLE -> value instanceof Number n ? (Object) n.doubleValue() : null;
            case BOOLEAN -> value instanceof Boolean ? value : null;
            default -> aValue.getValueAsString();
        };
    }

    /// The value type of a result column of the given [Types] type.
    public static DataValueType fromJdbcType(int aJdbcType) {
        return switch (aJdbcType) {
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> DataValueType.LONG;
            case Types.REAL, Types.FLOAT, Types.DOUBLE, Types.DECIMAL, Types.NUMERIC -> DataValueType.DOUBLE;
            case Types.BIT, Types.BOOLEAN -> DataValueType.BOOLEAN;
            default -> DataValueType.STRING;
        };
    }

    /// A non-null result value converted to the buffer value of a column of the given type.
    public static Object toBufferValue(Object aValue, DataValueType aType) {
        return switch (aType) {
            case LONG -> aValue instanceof Number n ? (Object) n.longValue() : aValue;
            case DOUBLE -> aValue instanceof Number n ? (Object) n.doubleValue() : aValue;
            case BOOLEAN -> aValue;
            default -> aValue.toString();
        };
    }
}
