package net.ralsania.datatable.impl;

import java.text.MessageFormat;

import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

/**
 * A {@link net.ralsania.datatable.IDataTableColumn} whose values are computed at read time by applying
 * a {@link RowValueMapper} to each row of a base table. Useful for derived / projected columns
 * without materializing the new values.
 */
public class CalculatedColumn extends AbstractDataTableColumn {

    private final IDataTable baseTable;
    private final RowValueMapper mapper;
    private final DataValueType targetDataType;
    /** Base table column whose format is used, or {@code -1} for none. */
    private final int formatColumnIndex;

    /**
     * Create a calculated column for provided {@link IDataTable}. The return value will be converted
     * to target type.
     *
     * @param aIndex
     * @param aTable
     * @param aColumnIndex
     * @param aTargetType
     * @return the created calculated column
     * @throws IllegalArgumentException if the column type can not be converted to the target type
     */
    public static CalculatedColumn createFor(final int aIndex, final IDataTable aTable, final int aColumnIndex,
            final DataValueType aTargetType) throws IllegalArgumentException {
        // Shared by all targets. Null and MissingValue become "", so a STRING result is never
        // missing.
        final RowValueMapper toString = (r) -> {
            final var o = r.getValue(aColumnIndex);
            return o == null || o instanceof MissingValue ? "" : o.toString();
        };
        // A STRING target is accepted from any source type, so it is handled before the source
        // type is looked up.
        if (aTargetType == DataValueType.STRING) {
            return new CalculatedColumn(aIndex, aTable, toString, aTargetType, aColumnIndex);
        }

        final DataValueType curType = aTable.getMetaData().getColumn(aColumnIndex).getType();

        // Only STRING sources can be parsed into another type. Every other source type falls
        // through to the exception.
        if (curType == DataValueType.STRING) {
            final RowValueMapper f = switch (aTargetType) {
                case STRING -> toString;
                case DOUBLE -> (r) -> {
                    final var o = r.getValue(aColumnIndex);
                    // Missing or blank input yields MIS, while unparsable text yields MIS_ERROR,
                    // so empty cells stay distinguishable from bad ones.
                    if (o == null || o instanceof MissingValue || o.toString().isBlank()) {
                        return MissingValue.MIS;
                    }

                    try {
                        return Double.parseDouble(o.toString().trim());
                    } catch (final Exception e) {
                        return MissingValue.MIS_ERROR;
                    }
                };
                case LONG -> (r) -> {
                    final var o = r.getValue(aColumnIndex);
                    if (o == null || o instanceof MissingValue || o.toString().isBlank()) {
                        return MissingValue.MIS;
                    }

                    try {
                        // Input is trimmed first. " 42 " gives 42, while "4.2" or an out-of-range
                        // number gives MIS_ERROR.
                        return Long.parseLong(o.toString().trim());
                    } catch (final Exception e) {
                        return MissingValue.MIS_ERROR;
                    }
                };
                // A null mapper here means the conversion is unsupported and leads to the
                // exception below.
                default -> null;
            };

            if (f != null) {
                return new CalculatedColumn(aIndex, aTable, f, aTargetType, aColumnIndex);
            }
        }

        throw new IllegalArgumentException(MessageFormat.format("Can not convert from column type {0} to {1}!", curType,
                aTargetType));
    }

    /**
     * {@inheritDoc}
     *
     * @param aIndex
     * @param aBaseTable
     * @param aMapper
     * @param aTargetDataType
     */
    public CalculatedColumn(final int aIndex, final IDataTable aBaseTable, final RowValueMapper aMapper,
            final DataValueType aTargetDataType) {
        // No source column is known here, so -1 makes getFormattedDataValue use the value's plain
        // string form.
        this(aIndex, aBaseTable, aMapper, aTargetDataType, -1);
    }

    private CalculatedColumn(final int aIndex, final IDataTable aBaseTable, final RowValueMapper aMapper,
            final DataValueType aTargetDataType, final int aFormatColumnIndex) {
        super(aIndex);
        this.baseTable = aBaseTable;
        this.mapper = aMapper;
        this.targetDataType = aTargetDataType;
        this.formatColumnIndex = aFormatColumnIndex;
    }

    /** {@inheritDoc} */
    @Override
    public long getRowCount() {
        return baseTable.getRowCount();
    }

    /** {@inheritDoc} */
    @Override
    public Object getValue(final long aRow) throws IndexOutOfBoundsException {
        // The mapper runs again on every read, and nothing is cached. Row bounds are enforced by
        // the base table.
        return mapper.apply(baseTable.getRow(aRow));
    }

    /** {@inheritDoc} */
    @Override
    public IDataValue getDataValue(final long aRow) throws IndexOutOfBoundsException {
        final Object val = mapper.apply(baseTable.getRow(aRow));
        // The raw mapper result is converted to the declared target type. For example, a parsed
        // Long becomes a LONG data value.
        return DataValueSupport.getAsDataValue(val, targetDataType);
    }

    /**
     * Formats the value with the base table's format of the source column, if any; otherwise
     * the plain string form of the value is used.
     *
     * @param aRow
     * @return formatted value for the underlying column's format
     * @throws IndexOutOfBoundsException
     */
    public DataValueFormatted getFormattedDataValue(final long aRow) throws IndexOutOfBoundsException {
        final IDataValue nativeValue = getDataValue(aRow);
        // Only columns built by createFor carry a source index. Then the source column's format is
        // applied to the converted value.
        final IDataFormat fmt = formatColumnIndex >= 0 ? baseTable.getFormatAt(formatColumnIndex) : null;
        final String formatted = fmt != null ? fmt.getFormatted(nativeValue) : nativeValue.getValueAsString();
        return new DataValueFormatted(nativeValue, formatted);
    }

    /**
     * Function to return a {@link IDataTableRow} value of a base table.
     *
     */
    @FunctionalInterface
    public interface RowValueMapper {
        /**
         * Read the value from the table row.
         *
         * @param aRow the row
         * @return the read value
         */
        Object apply(IDataTableRow aRow);
    }
}
