package net.ralsania.datatable.condition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Collection;
import java.util.List;

/**
 * Condition accepting every row. All instances are equal, so one read from json equals {@link #TRUE}.
 */
@JsonTypeName("true")
public final class ConditionTrue implements ICondition
{
	public static final ConditionTrue TRUE = new ConditionTrue();

	private ConditionTrue()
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
		return ConditionFalse.FALSE;
	}

	@Override
	public String toString()
	{
		return "TRUE"; //$NON-NLS-1$
	}

	@Override
	public int hashCode()
	{
		return 1;
	}

	@Override
	public boolean equals(Object aObj)
	{
		return aObj instanceof ConditionTrue;
	}
}
