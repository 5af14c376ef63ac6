package net.ralsania.datatable.condition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;

/**
 * Compares the cells of a column with a value. A {@link DataValueVariable} value names another column
 * whose cell in the same row is compared.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ConditionSimple.ConditionSimpleBuilder.class)
public class ConditionSimple implements ICondition
{
	@NonNull
	String column;

	@NonNull
	ConditionOperator operator;

	@NonNull
	IDataValue value;

	@Override
	@JsonIgnore
	public Collection<String> getColumns()
	{
		return value instanceof DataValueVariable dvv ? List.of(column, dvv.getValue()) : List.of(column);
	}

	@Override
	public ICondition negate()
	{
		// The text operators are false for non-text cells also when negated, so they get wrapped.
		var inverse = operator.getInverse();
		return inverse != null ? toBuilder().operator(inverse).build() : ConditionNegated.builder().condition(this).build();
	}

	@Override
	public String toString()
	{
		return column + " " + operator.getText() + " " + valueText(value); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the value as written in condition text: strings quoted, variables as column name.
	 */
	static String valueText(IDataValue aValue)
	{
		if (aValue instanceof DataValueVariable dvv)
		{
			return dvv.getValue();
		}
		return aValue.getType() == DataValueType.STRING ? "'" + aValue.getValueAsString() + "'" : aValue.getValueAsString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@JsonPOJOBuilder(withPrefix = "")
	public static class ConditionSimpleBuilder
	{
	}
}
