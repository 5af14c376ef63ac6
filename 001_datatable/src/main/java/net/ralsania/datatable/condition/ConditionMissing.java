/*
 * Tests whether a column's cell is missing, and the negated flag turns this into IS NOT missing.
 * negate toggles that flag on a copy, so negating twice gives an equal condition.
 */
package net.ralsania.datatable.condition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * True when the cell of a column holds a missing value (or does not, when negated).
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ConditionMissing.ConditionMissingBuilder.class)
public class ConditionMissing implements ICondition
{
	@NonNull
	String column;

	boolean negated;

	@Override
	@JsonIgnore
	public Collection<String> getColumns()
	{
		// Only the tested column is referenced, so removeConditionsForColumns drops this condition
		// whenever that column is removed.
		return List.of(column);
	}

	@Override
	public ICondition negate()
	{
		return toBuilder().negated(!negated).build();
	}

	@Override
	public String toString()
	{
		return column + (negated ? " IS NOT missing" : " IS missing"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@JsonPOJOBuilder(withPrefix = "")
	public static class ConditionMissingBuilder
	{
	}
}
