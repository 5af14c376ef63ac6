package net.ralsania.datatable.condition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.With;

/**
 * Condition with row indices representing row selection in original datatable.
 */
@Builder
@JsonDeserialize(builder = ConditionRowIn.ConditionRowInBuilder.class)
public final class ConditionRowIn implements ICondition
{
	private final @Getter @With boolean negated;

	@NonNull
	private final long[] rows;

	/**
	 * @param aNegated whether the row selection is negated.
	 * @param aRows    array of row indices in data table; copied and sorted.
	 */
	public ConditionRowIn(boolean aNegated, @NonNull long[] aRows)
	{
		this.negated = aNegated;
		// The copy keeps the caller's array untouched and unshared. Sorting is required by the
		// binary search in matchesRow.
		this.rows = Arrays.copyOf(aRows, aRows.length);
		Arrays.sort(this.rows);
	}

	public long[] getRows()
	{
		// The copy keeps callers from unsorting or changing the stored rows.
		return Arrays.copyOf(rows, rows.length);
	}

	@Override
	@JsonIgnore
	public Collection<String> getColumns()
	{
		return Collections.emptyList();
	}

	@Override
	public ICondition negate()
	{
		// withNegated builds a new instance, so the rows are copied and sorted again.
		return withNegated(!negated);
	}

	/**
	 * @param aRowIndex index of row in real datatable.
	 * @return <code>true</code> if rows contain given row index.
	 */
	@JsonIgnore
	public boolean matchesRow(long aRowIndex)
	{
		// This is correct only because the constructor sorts rows.
		return Arrays.binarySearch(rows, aRowIndex) >= 0;
	}

	@Override
	public String toString()
	{
		var sb = new StringBuilder();
		sb.append("{RowIndex} IN (");
		var len = rows.length;
		// At most 10 indices are printed. For 12 rows, it prints the first 10 followed by ", ...".
		var count = Math.min(len, 10);
		for (var idx = 0; idx < count; idx++)
		{
			if (idx > 0)
			{
				sb.append(", ");
			}
			sb.append(rows[idx]);
		}
		if (count < len)
		{
			sb.append(", ...");
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		// negated is left out of the hash. Equal objects still hash alike because they have equal
		// rows.
		return Arrays.hashCode(rows);
	}

	@Override
	public boolean equals(Object aObj)
	{
		return aObj instanceof ConditionRowIn other && (negated == other.negated && Arrays.equals(rows, other.rows));
	}

	@JsonPOJOBuilder(withPrefix = "")
	public static class ConditionRowInBuilder
	{
	}
}
