/*
 * Holds one source column's name and the statistics computed for it, keyed by
 * DescriptiveStatistic.
 */
package net.ralsania.datatable.impl.statistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * Represents all statistics for one column.
 *
 */
public class DescStatRow {
    @Getter
    private final String columnName;
    private Map<DescriptiveStatistic, Double> statMap;

    public DescStatRow(String aColumnName, Map<DescriptiveStatistic, Double> aStatMap) {
        columnName = aColumnName;
        // Copies the map so later changes to the caller's map do not show here; null gives an
        // empty map.
        statMap = aStatMap != null ? new HashMap<>(aStatMap) : Collections.emptyMap();
    }

    public Set<DescriptiveStatistic> getStatistics() {
        return statMap.keySet();
    }

    /**
     * A statistic that is absent, or stored as null, comes back as NaN rather than null.
     */
    public Double getStatValue(DescriptiveStatistic aStat) {
        Double res = statMap.get(aStat);
        return res != null ? res.doubleValue() : Double.NaN;
    }
}
