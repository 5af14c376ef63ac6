// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * One data frame column. REAL, DATE and TIMESTAMP keep doubles (days or seconds since 1970 for the latter two), INT32
 * (factor codes too) and LOGICAL keep ints with {@link Integer#MIN_VALUE} as NA. Values are {@code null} when only
 * metadata was read.
 */
@Getter
public class RDataColumn {

	private final @Nullable String name;
	private final RDataType type;
	private final int rowCount;
	@Setter
	private @Nullable String label;
	@Setter
	private @Nullable String @Nullable [] stringValues;
	@Setter
	private double @Nullable [] realValues;
	@Setter
	private int @Nullable [] intValues;
	@Setter
	private int @Nullable [] logicalValues;
	private double @Nullable [] complexReal;
	private double @Nullable [] complexImaginary;
	/** Levels of a factor, {@code null} for other columns. */
	@Setter
	private @Nullable List<@Nullable String> factorLevels;
	/** Further R attributes: class as a List, other one-element vectors as String/Integer/Double/Boolean. */
	private final Map<String, Object> attributes = new LinkedHashMap<>();

	public RDataColumn(@Nullable String aName, RDataType aType, int aRows) {
		name = aName;
		type = aType;
		rowCount = aRows;
	}

	public void setComplexValues(double[] aReal, double[] aImaginary) {
		complexReal = aReal;
		complexImaginary = aImaginary;
	}

	public double @Nullable [] getDateValues() {
		return realValues;
	}

	public double @Nullable [] getTimestampValues() {
		return realValues;
	}

	public boolean isFactor() {
		return factorLevels != null;
	}

	/** A logical column with at least one row and nothing but NA. */
	public boolean isAllNaLogical() {
		if (type != RDataType.LOGICAL || logicalValues == null || logicalValues.length == 0) {
			return false;
		}
		for (int v : logicalValues) {
			if (v != Integer.MIN_VALUE) {
				return false;
			}
		}
		return true;
	}

	public void putAttribute(String aName, Object aValue) {
		attributes.put(aName, aValue);
	}
}
