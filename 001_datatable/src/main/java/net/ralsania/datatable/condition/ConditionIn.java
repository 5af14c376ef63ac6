/*
 * Tests a column against a list of values, where the negated flag turns IN into NOT IN. Negating
 * flips that flag on a copy instead of wrapping the condition. The value array is never null after
 * construction, and toString quotes the values the same way simple conditions do.
 */
package net.ralsania.datatable.condition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * True when the cell of a column equals one of the values (or none of them, when negated).
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ConditionIn.ConditionInBuilder.class)
public class ConditionIn implements ICondition
{
	@NonNull
	String column;

	IDataValue[] values;

	boolean negated;

	public ConditionIn(@NonNull String aColumn, IDataValue @Nullable [] aValues, boolean aNegated)
	{
		this.column = aColumn;
		// A null array becomes an empty one, so getValuesAsStream and toString need no null check.
		this.values = aValues != null ? aValues : new IDataValue[0];
		this.negated = aNegated;
	}

	@JsonIgnore
	public Stream<IDataValue> getValuesAsStream()
	{
		return Arrays.stream(values);
	}

	@Override
	@JsonIgnore
	public Collection<String> getColumns()
	{
		// Variable members name columns as well.
		var cols = new LinkedHashSet<String>();
		cols.add(column);
		// Variable values name other columns. For example, column a with values 1 and variable b
		// yields [a, b]. The linked set drops duplicates and keeps their first order.
		getValuesAsStream().filter(DataValueVariable.class::isInstance).forEach(v -> cols.add(((DataValueVariable) v).getValue()));
		return List.copyOf(cols);
	}

	@Override
	public ICondition negate()
	{
		return toBuilder().negated(!negated).build();
	}

	@Override
	public String toString()
	{
		return column + (negated ? " NOT IN (" : " IN (") //$NON-NLS-1$ //$NON-NLS-2$
			+ getValuesAsStream().map(ConditionSimple::valueText).collect(Collectors.joining(", ")) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@JsonPOJOBuilder(withPrefix = "")
	public static class ConditionInBuilder
	{
		@JsonIgnore
		public ConditionInBuilder setValues(List<IDataValue> aValues)
		{
			// Accepts a list and converts it into the array the field holds.
			return values(aValues.toArray(IDataValue[]::new));
		}
	}
}
