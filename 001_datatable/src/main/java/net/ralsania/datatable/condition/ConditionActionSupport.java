package net.ralsania.datatable.condition;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Condition builder helpers for UI actions.
 * Pure condition-building — no UI types (Notification, dialogs).
 */
public class ConditionActionSupport {

	/**
	 * The DataTableMeta to perform actions on
	 */
	private final DataTableMeta meta;

	public ConditionActionSupport(DataTableMeta aMeta) {
		this.meta = aMeta;
	}

	/**
	 * Creates a condition from a cell array.
	 * Supports both single cell and NxM dimensions.
	 * For a single column with multiple rows: creates an IN condition (negated if requested)
	 * For a single row: creates AND conditions (negate=false) or OR conditions (negate=true)
	 * For multiple rows: creates nested structure with row-wise grouping
	 *
	 * @param aColumnNames Array of column names
	 * @param aCellValues  IDataValue values (can be 1x1 for single cell, or NxM for multiple
	 *                     cells)
	 * @param aNegate      If true, creates conditions for inequality (!=) instead of equality (==)
	 * @return Created condition or null if names or values are empty or null
	 */
	public @Nullable ICondition createConditionFromCells(String[] aColumnNames,
	                                                     IDataValue[][] aCellValues,
	                                                     boolean aNegate) {
		// Null or empty names or values yield null instead of a condition.
		if (CDT.isEmptyOrNull(aColumnNames) || CDT.isEmptyOrNull(aCellValues)) {
			return null;
		}
		// The row count comes from the values and the column count from the names. Every value row
		// needs at least colCount entries, or indexing throws.
		final int rowCount = aCellValues.length;
		final int colCount = aColumnNames.length;
		// condition settings depending on negation
		final ConditionOperator valOp = aNegate ? ConditionOperator.NE : ConditionOperator.EQ;
		final ConcatOperator colsOp = aNegate ? ConcatOperator.OR : ConcatOperator.AND;
		final ConcatOperator rowsOp = aNegate ? ConcatOperator.AND : ConcatOperator.OR;
		// With one column, only the first cell of each value row is read.
		if (colCount == 1) {
			String colName = aColumnNames[0];
			// For example, three rows for column ID become ID IN (v0, v1, v2), negated into NOT IN
			// when aNegate is set.
			if (rowCount > 1) {
				IDataValue[] rowValues = new IDataValue[rowCount];
				for (int i = 0; i < rowCount; i++) {
					rowValues[i] = aCellValues[i][0];
				}
				return ConditionIn.builder()
						.column(colName)
						.values(rowValues)
						.negated(aNegate)
						.build();
			}
			return ConditionSimple.builder()
					.column(colName)
					.operator(valOp)
					.value(aCellValues[0][0])
					.build();
		}
		// For example, a 2x2 selection gives (A==a0 AND B==b0) OR (A==a1 AND B==b1).
		ICondition[] rowConditions = new ICondition[rowCount];
		for (int i = 0; i < rowCount; i++) {
			ICondition[] colConditions = new ICondition[colCount];
			for (int j = 0; j < colCount; j++) {
				colConditions[j] = ConditionSimple.builder()
						.column(aColumnNames[j])
						.operator(valOp)
						.value(aCellValues[i][j])
						.build();
			}
			rowConditions[i] = ConditionStacked.builder()
					.conditions(colConditions)
					.operator(colsOp)
					.build();
		}
		// A single row returns its column group directly, without a one-element outer stack.
		return rowConditions.length > 1
				? ConditionStacked.builder().conditions(rowConditions).operator(rowsOp).build()
				: rowConditions[0];
	}

	/**
	 * Creates an equality condition from a value string.
	 * Converts the string to an IDataValue of the specified type before creating the condition.
	 *
	 * @param aColumnName Column name for the condition
	 * @param aValueStr   String representation of the value
	 * @param aColumnType DataValueType of the column
	 * @return Created condition
	 */
	public ICondition createEqCondition(String aColumnName, String aValueStr, DataValueType aColumnType) {
		// The text is converted to the column type so that the EQ comparison runs against a value
		// of the same type as the cells.
		final IDataValue val = DataValueSupport.getAsDataValue(aValueStr, aColumnType);
		return ConditionSimple.builder()
				.column(aColumnName)
				.operator(ConditionOperator.EQ)
				.value(val)
				.build();
	}

	/**
	 * Creates a contains/not-contains condition for string columns.
	 * Returns null if {@code aText} is blank or {@code null}.
	 *
	 * @param aColumnName Column name for the condition
	 * @param aText       Substring to match (case-sensitive or case-insensitive depending on
	 *                    {@code aIgnoreCase})
	 * @param aIgnoreCase If true, matching is case-insensitive
	 * @param aNegate     If true, produces a NOT CONTAINS condition; otherwise CONTAINS
	 * @return Created condition or null if {@code aText} is blank
	 */
	public @Nullable ICondition createContainsCondition(String aColumnName, String aText,
	                                                    boolean aIgnoreCase, boolean aNegate) {
		// Null, empty or whitespace-only text gives null, so there is no condition that would
		// match every cell.
		if (CDT.isBlankOrNull(aText)) {
			return null;
		}
		final ConditionOperator op;
		if (aNegate) {
			op = aIgnoreCase ? ConditionOperator.NOT_CONTAINS_IC : ConditionOperator.NOT_CONTAINS;
		} else {
			op = aIgnoreCase ? ConditionOperator.CONTAINS_IC : ConditionOperator.CONTAINS;
		}
		final IDataValue val = DataValueSupport.getAsDataValue(aText, DataValueType.STRING);
		return ConditionSimple.builder()
				.column(aColumnName)
				.operator(op)
				.value(val)
				.build();
	}

	/**
	 * Creates a full-match condition (MATCHES) for string columns using a regular expression.
	 * The pattern is compiled before building the condition — an invalid pattern (e.g. {@code [})
	 * fails fast here with a {@link PatternSyntaxException}.
	 *
	 * @param aColumnName Column name for the condition
	 * @param aPattern    Regular expression pattern to match against cell values (full match)
	 * @return Created condition
	 * @throws PatternSyntaxException if the pattern is not a valid regular expression
	 */
	public ICondition createMatchesCondition(String aColumnName, String aPattern)
			throws PatternSyntaxException {
		// The compiled pattern is discarded. Only the raw pattern string is stored in the
		// condition, and compiling here just surfaces syntax errors before the condition exists.
		Pattern.compile(aPattern); // validate up front; throws PatternSyntaxException
		final IDataValue val = DataValueSupport.getAsDataValue(aPattern, DataValueType.STRING);
		return ConditionSimple.builder()
				.column(aColumnName)
				.operator(ConditionOperator.MATCHES)
				.value(val)
				.build();
	}

	/**
	 * Creates a condition for filtering rows displayed in the findings table.
	 * Combines ConditionRowIn (for rows with findings) with the parent condition.
	 *
	 * @param aReport            Member finding report containing rows with findings
	 * @param aFindingsCondition Existing findings condition from parent
	 * @return Created condition or null if no findings/conditions available
	 */
	public @Nullable ICondition createFindingsCondition(MemberFindingReport aReport, @Nullable ICondition aFindingsCondition) {
		// A null report yields null, even when a parent findings condition was passed.
		if (aReport == null) {
			return null;
		}
		final ConditionBuilder cb = new ConditionBuilder();
		long[] rows = aReport.getRowsWithFindings();
		if (!CDT.isEmptyOrNull(rows)) {
			ConditionRowIn c = ConditionRowIn.builder()
					.negated(false)
					.rows(rows)
					.build();
			// Both parts are OR-combined, so a row is shown if it has findings or matches the
			// parent condition.
			cb.addConditions(ConcatOperator.OR, c);
		}
		if (aFindingsCondition != null) {
			cb.addConditions(ConcatOperator.OR, aFindingsCondition);
		}
		// only do anything if one of the conditions were built
		if (CDT.isEmptyOrNull(rows) && aFindingsCondition == null) {
			return null;
		}
		return cb.build();
	}

	/**
	 * Composes a new condition with the existing condition from the meta using AND.
	 * If no real existing condition is present, returns the new condition as-is.
	 *
	 * @param aNewCondition The new condition to potentially add to the existing condition
	 * @return The composed condition; the existing condition if the new one is null
	 */
	public @Nullable ICondition composeWithExisting(@Nullable ICondition aNewCondition) {
		// A null new condition leaves the meta's condition unchanged, and that may itself be null.
		if (aNewCondition == null) {
			return meta.getCondition();
		}
		ICondition existing = meta.getCondition();
		// An existing condition that is not real is dropped rather than AND-combined, and the new
		// condition replaces it.
		if (existing != null && ConditionSupport.isRealCondition(existing)) {
			return new ConditionBuilder(existing).andConditions(aNewCondition).build();
		}
		return aNewCondition;
	}

	/**
	 * Removes conditions for the given column names from the existing condition chain.
	 *
	 * @param aColumnNames The column names to remove conditions for
	 * @return New condition without conditions for the specified columns, or null if there is
	 *         no existing condition
	 */
	public @Nullable ICondition removeForColumns(String... aColumnNames) {
		ICondition existing = meta.getCondition();
		if (existing == null) {
			return null;
		}
		// The builder is seeded with the existing condition, and its result is returned.
		return new ConditionBuilder(existing).removeConditionsForColumns(aColumnNames).build();
	}

}
