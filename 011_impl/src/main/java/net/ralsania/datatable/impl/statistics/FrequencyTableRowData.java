/*
 * Holds one distinct combination of values with its count and its percentage of the total.
 */
package net.ralsania.datatable.impl.statistics;

import lombok.Getter;
import lombok.Setter;

@Getter
public class FrequencyTableRowData {
    private final CombinedDataValue value;
    private long count;
    @Setter
    private double percent;

    public FrequencyTableRowData(CombinedDataValue aValue, long aCount, double aPercent) {
        value = aValue;
        count = aCount;
        percent = aPercent;
    }

    public FrequencyTableRowData(CombinedDataValue aValue) {
        value = aValue;
        count = 0;
    }

    void increase() {
        ++count;
    }

    /**
     * Percent is the count divided by aBigN times 100, so 3 of 12 gives 25.0; a total of zero or
     * less gives 0 rather than dividing by zero.
     */
    void setBigN(long aBigN) {
        percent = aBigN > 0 ? count / (double) aBigN * 100 : 0;
    }
}
