package net.ralsania.datatable.condition;

import org.jspecify.annotations.Nullable;

/**
 * Operators of {@link ConditionSimple}. The names are part of the condition syntax (ConditionParser
 * resolves words like {@code IN} by name) and of the json form.
 */
public enum ConditionOperator
{
	EQ("="), //$NON-NLS-1$
	NE("!="), //$NON-NLS-1$
	LT("<"), //$NON-NLS-1$
	LE("<="), //$NON-NLS-1$
	GT(">"), //$NON-NLS-1$
	GE(">="), //$NON-NLS-1$
	IN(null),
	NOT_IN(null),
	CONTAINS(null),
	NOT_CONTAINS(null),
	CONTAINS_IC(null),
	NOT_CONTAINS_IC(null),
	MATCHES(null),
	NOT_MATCHES(null);

	private final @Nullable String symbol;

	ConditionOperator(@Nullable String aSymbol)
	{
		symbol = aSymbol;
	}

	/**
	 * @return the operator as written in condition text, the symbol or the name.
	 */
	public String getText()
	{
		return symbol != null ? symbol : name();
	}

	/**
	 * @return the operator giving the exact opposite result, or null for the text operators, which
	 *         are false for non-text cells either way.
	 */
	public @Nullable ConditionOperator getInverse()
	{
		return switch (this)
		{
			case EQ -> NE;
			case NE -> EQ;
			case LT -> GE;
			case GE -> LT;
			case LE -> GT;
			case GT -> LE;
			case IN -> NOT_IN;
			case NOT_IN -> IN;
			default -> null;
		};
	}
}
