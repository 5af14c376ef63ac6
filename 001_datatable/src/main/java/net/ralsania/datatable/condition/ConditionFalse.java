/*
 * Condition that no row satisfies, held as one shared constant behind a private constructor. It
 * refers to no column and negates to the TRUE constant.
 */
package net.ralsania.datatable.condition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Collection;
import java.util.List;

/**
 * Condition accepting no row. All instances are equal.
 */
@JsonTypeName("false")
public final class ConditionFalse implements ICondition
{
	public static final ConditionFalse FALSE = new ConditionFalse();

	private ConditionFalse()
	{
	}

	@Override
	@JsonIgnore
	public Collection<String> getColumns()
	{
		return List.of();
	}

	@Override
	public ICondition negate()
	{
		return ConditionTrue.TRUE;
	}

	@Override
	public String toString()
	{
		return "FALSE"; //$NON-NLS-1$
	}

	@Override
	public int hashCode()
	{
		// A fixed hash keeps hashCode consistent with equals, which accepts any ConditionFalse.
		return 2;
	}

	@Override
	public boolean equals(Object aObj)
	{
		return aObj instanceof ConditionFalse;
	}
}
