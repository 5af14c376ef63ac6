package net.ralsania.datatable.condition;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Builds a condition step by step, starting empty or from an existing condition.
 */
public class ConditionBuilder
{
	private @Nullable ICondition condition;

	public ConditionBuilder()
	{
	}

	public ConditionBuilder(@Nullable ICondition aCondition)
	{
		condition = aCondition;
	}

	/**
	 * Combines the condition built so far with the given ones. A not negated stack with the same
	 * operator is extended instead of nested.
	 */
	public ConditionBuilder addConditions(ConcatOperator aOperator, ICondition... aConditions)
	{
		if (aConditions.length == 0)
		{
			return this;
		}
		if (condition == null && aConditions.length == 1)
		{
			condition = aConditions[0];
		}
		else if (condition instanceof ConditionStacked cs && !cs.isNegated() && cs.getOperator() == aOperator)
		{
			condition = cs.toBuilder().addConditions(aConditions).build();
		}
		else
		{
			var b = ConditionStacked.builder().operator(aOperator);
			if (condition != null)
			{
				b.addConditions(condition);
			}
			condition = b.addConditions(aConditions).build();
		}
		return this;
	}

	public ConditionBuilder andConditions(ICondition aCondition)
	{
		return addConditions(ConcatOperator.AND, aCondition);
	}

	/**
	 * Removes every part of the condition that refers to one of the columns. Within a stack only
	 * the concerned parts go; a stack left with one part is replaced by it.
	 */
	public ConditionBuilder removeConditionsForColumns(String... aColumnNames)
	{
		if (condition != null)
		{
			condition = remove(condition, List.of(aColumnNames));
		}
		return this;
	}

	private static @Nullable ICondition remove(ICondition aCondition, List<String> aColumns)
	{
		if (aCondition instanceof ConditionStacked cs)
		{
			var kept = cs.getConditionsAsStream().map(c -> remove(c, aColumns)).filter(Objects::nonNull).toArray(ICondition[]::new);
			if (kept.length == 0)
			{
				return null;
			}
			if (kept.length == 1 && !cs.isNegated())
			{
				return kept[0];
			}
			return Arrays.equals(kept, cs.getConditions()) ? cs : cs.toBuilder().conditions(kept).build();
		}
		if (aCondition instanceof ConditionNegated cn)
		{
			var inner = remove(cn.getCondition(), aColumns);
			return inner == null ? null : inner == cn.getCondition() ? cn : ConditionNegated.builder().condition(inner).build();
		}
		return aCondition.getColumns().stream().anyMatch(aColumns::contains) ? null : aCondition;
	}

	/**
	 * @return the condition built; {@link ConditionTrue#TRUE} when nothing is left.
	 */
	public ICondition build()
	{
		return condition != null ? condition : ConditionTrue.TRUE;
	}
}
