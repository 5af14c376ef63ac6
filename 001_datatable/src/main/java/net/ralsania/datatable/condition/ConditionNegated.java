/*
 * Wraps another condition to invert it. Column references pass through unchanged, and negate
 * unwraps instead of nesting again.
 */
package net.ralsania.datatable.condition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collection;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Inverts the result of the wrapped condition.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ConditionNegated.ConditionNegatedBuilder.class)
public class ConditionNegated implements ICondition
{
	@NonNull
	ICondition condition;

	@Override
	@JsonIgnore
	public Collection<String> getColumns()
	{
		return condition.getColumns();
	}

	@Override
	public ICondition negate()
	{
		// Double negation returns the wrapped condition itself, so the text operators that
		// ConditionSimple wraps come back as they were.
		return condition;
	}

	@Override
	public String toString()
	{
		return "NOT (" + condition + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@JsonPOJOBuilder(withPrefix = "")
	public static class ConditionNegatedBuilder
	{
	}
}
