/*
 * Lists the statistics a descriptive table can hold, each with a readable description and an
 * extra-decimals number. DescStatTable uses the name for column names, the description for labels
 * and the declaration order for column order.
 */
package net.ralsania.datatable.impl.statistics;

import lombok.Getter;
import lombok.NonNull;

@Getter
public enum DescriptiveStatistic {
    /**
     * The three counts carry Integer.MIN_VALUE as extra decimals, unlike every other constant,
     * which carries 0 or 1.
     */
    COUNT("Number of values", Integer.MIN_VALUE), COUNT_MISSING(
        "Number of missing values",
        Integer.MIN_VALUE
    ), COUNT_NOT_MISSING("Number of not missing values", Integer.MIN_VALUE),

    MIN("Minimum value", 0), MAX("Maximum value", 0),

    MEAN_ARITHMETIC("Arithmetic mean", 1),
    MEAN_GEOMETRIC("Geometric mean", 1),
    MEAN_HARMONIC("Harmonic mean", 1),

    PERCENTIL_5("5% Percentil", 1),
    Q1("Value of first quartile (25% percentil)", 1),
    MEDIAN("Median (50% percentil)", 1),
    Q3("Value of third quartile (75% percentil)", 1),
    PERCENTIL_95("95% Percentil", 1),

    SUM("Sum of all non missing values", 0),

    STD_DEVIATION_ARITHM_SAMPLE("Arithmetic Sample Standard Deviation", 1),
    STD_DEVIATION_ARITHM_POPULATION("Arithmetic Population Standard Deviation", 1),
    STD_DEVIATION_GEOM_SAMPLE("Geometric Sample Standard Deviation", 1),
    STD_DEVIATION_GEOM_POPULATION("Geometric Population Standard Deviation", 1),

    VARIANCE_SAMPLE("Sample variance", 1),
    VARIANCE_POPULATION("Population variance", 1),

    RANGE("Value range", 0),
    ;

    private final String description;
    private final int extraDecimals;

    /**
     * A null description throws NullPointerException through Lombok's check.
     */
    DescriptiveStatistic(@NonNull String aDescription, int aExtraDecimals) {
        description = aDescription;
        extraDecimals = aExtraDecimals;
    }

}
