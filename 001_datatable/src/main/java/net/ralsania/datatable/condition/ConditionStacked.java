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
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Combines conditions with AND or OR; the combined result is inverted when negated.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ConditionStacked.ConditionStackedBuilder.class)
public class ConditionStacked implements ICondition
{
	ICondition[] conditions;

	ConcatOperator operator;

	boolean negated;

	/**
	 * @param aConditions the combined conditions; null is taken as none.
	 * @param aOperator   the combining operator; null is taken as AND.
	 * @param aNegated    whether the combined result is inverted.
	 */
	public ConditionStacked(ICondition @Nullable [] aConditions, @Nullable ConcatOperator aOperator, boolean aNegated)
	{
		this.conditions = aConditions != null ? aConditions : new ICondition[0];
		this.operator = aOperator != null ? aOperator : ConcatOperator.AND;
		this.negated = aNegated;
	}

	@JsonIgnore
	public int getConditionCount()
	{
		return conditions.length;
	}

	public ICondition getCondition(int aIndex)
	{
		return conditions[aIndex];
	}

	@JsonIgnore
	public Stream<ICondition> getConditionsAsStream()
	{
		return Arrays.stream(conditions);
	}

	@Override
	@JsonIgnore
	public Collection<String> getColumns()
	{
		var cols = new LinkedHashSet<String>();
		getConditionsAsStream().forEach(c -> cols.addAll(c.getColumns()));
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
		var op = operator == ConcatOperator.AND ? " && " : " || "; //$NON-NLS-1$ //$NON-NLS-2$
		var text = getConditionsAsStream().map(c -> c instanceof ConditionStacked ? "(" + c + ")" : c.toString()) //$NON-NLS-1$ //$NON-NLS-2$
			.collect(Collectors.joining(op));
		return negated ? "NOT (" + text + ")" : text; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@JsonPOJOBuilder(withPrefix = "")
	public static class ConditionStackedBuilder
	{
		/**
		 * Appends conditions to the ones set so far.
		 */
		@JsonIgnore
		public ConditionStackedBuilder addConditions(ICondition... aConditions)
		{
			var old = conditions != null ? conditions : new ICondition[0];
			var all = Arrays.copyOf(old, old.length + aConditions.length);
			System.arraycopy(aConditions, 0, all, old.length, aConditions.length);
			return conditions(all);
		}
	}
}
