/*
 * Counts one single value and computes its percent the same way FrequencyTableRowData does.
 */
package net.ralsania.datatable.impl.statistics;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.values.IDataValue;

public class FrequencyValue {
    @Getter
    private final IDataValue value;
    @Getter
    private long count;
    @Getter
    @Setter
    private double percent;

    FrequencyValue(IDataValue aValue) {
        value = aValue;
        count = 0;
    }

    void increase() {
        ++count;
    }

    void setBigN(long aBigN) {
        percent = aBigN > 0 ? count / (double) aBigN * 100 : 0;
    }

    /**
     * Wraps the value in a one-element CombinedDataValue so it fits a frequency table row,
     * carrying over the count and percent.
     */
    public FrequencyTableRowData asFrequencyRow() {
        return new FrequencyTableRowData(new CombinedDataValue(value), count, percent);
    }
}
