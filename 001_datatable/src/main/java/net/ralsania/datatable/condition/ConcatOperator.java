package net.ralsania.datatable.condition;

/**
 * Enum for different Boolean concatenation operators.
 */
public enum ConcatOperator {
	/**
	 * When negating, ConditionActionSupport swaps AND and OR by De Morgan's laws.
	 */
	AND,
	OR;
}
