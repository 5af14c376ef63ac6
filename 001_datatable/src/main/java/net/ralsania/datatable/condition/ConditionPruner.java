package net.ralsania.datatable.condition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.PruneResult.Dropped;
import net.ralsania.datatable.condition.PruneResult.Reason;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Drops parts of an {@link ICondition} tree that don't fit a target
 * {@link DataTableMeta datatable} or a set of column names. The caller gets a
 * {@link PruneResult PruneResult} - kept condition plus a report of what was
 * removed and why - and decides what to do with that.
 *
 * <p>
 * Build one pruner per target and reuse it for many trees.
 *
 * <p>
 * <b>Recovery is per predicate, and never if the group is negated.</b>
 *
 * <ul>
 * <li>{@code (ColA ^ ColB ^ ColC)} -> drop ColA, keep ColB and ColC.</li>
 * <li>{@code NOT(ColA ^ ColB)} -> drop the whole thing.</li>
 * </ul>
 *
 * <p>
 * Type mismatches are only checked when column types are known; values of an
 * IN condition are pruned one by one.
 */
public final class ConditionPruner
{
	/** Conditions work with columns of those types. */
	public enum ColumnClass
	{
		NUMERIC, STRING, BOOLEAN, COMPLEX, OTHER;

		/** The class of a column type - or {@code null} for types of unknown class. */
		public static @Nullable
		ColumnClass of(@Nullable DataValueType aType)
		{
			// MISSING and VARIABLE carry no column class, so callers treat the type as unknown and
			// skip type checks for that column.
			return aType == null ? null : switch (aType)
			{
				case DOUBLE, LONG -> NUMERIC;
				case STRING -> STRING;
				case BOOLEAN -> BOOLEAN;
				case COMPLEX -> COMPLEX;
				case OTHER -> OTHER;
				case MISSING, VARIABLE -> null;
			};
		}
	}

	/** Conditions can take operands of those types. */
	public enum OperandClass
	{
		NUMERIC, STRING, BOOLEAN, COMPLEX, OTHER, MISSING;

		public static OperandClass of(IDataValue aValue)
		{
			// This is checked before the type, so a missing value of any type counts as MISSING,
			// which every non-text operator accepts.
			if (DataValueSupport.getMissingValue(aValue) != null)
			{
				return MISSING;
			}
			return switch (aValue.getType())
			{
				case DOUBLE, LONG -> NUMERIC;
				case STRING -> STRING;
				case BOOLEAN -> BOOLEAN;
				case COMPLEX -> COMPLEX;
				// A variable that names a resolved column is classed through that column's type in
				// operandWorks; only other variables fall through to OTHER here.
				case OTHER, VARIABLE -> OTHER;
				case MISSING -> MISSING;
			};
		}

		public static OperandClass of(ColumnClass aClass)
		{
			return switch (aClass)
			{
				case NUMERIC -> NUMERIC;
				case STRING -> STRING;
				case BOOLEAN -> BOOLEAN;
				case COMPLEX -> COMPLEX;
				case OTHER -> OTHER;
			};
		}
	}

	/** Operators that only work on string columns. */
	private static final List<ConditionOperator> TEXT_OPERATORS = List.of(ConditionOperator.CONTAINS,
			ConditionOperator.NOT_CONTAINS, ConditionOperator.CONTAINS_IC, ConditionOperator.NOT_CONTAINS_IC,
			ConditionOperator.MATCHES, ConditionOperator.NOT_MATCHES);

	/** Columns by name, keys folded to lower case. */
	private final Map<String, DataTableColumnMeta> columns;

	/**
	 * Column types are reliable ({@code DataTableMeta} backed schema). With a
	 * name-only schema there's no type to judge against, so value types don't
	 * disqualify anything.
	 */
	private final boolean typesKnown;

	/** Whether row selections are dropped. */
	private boolean dropRowSelections = true;

	private ConditionPruner(Map<String, DataTableColumnMeta> aColumns, boolean aTypesKnown)
	{
		this.columns = aColumns;
		this.typesKnown = aTypesKnown;
	}

	/**
	 * Prune conditions against a known data table - column types included.
	 *
	 * @param aTarget  table to prune against.
	 * @return pruner instance
	 */
	public static ConditionPruner forTable(@NonNull DataTableMeta aTarget)
	{
		Map<String, DataTableColumnMeta> cols = new HashMap<>();
		// Names that differ only in case fold to one key, and the first such column wins.
		aTarget.getAllColumns().forEach(c -> cols.putIfAbsent(fold(c.getName()), c));
		return new ConditionPruner(cols, true);
	}

	/**
	 * When no reliable schema of the target is around, prune on column names
	 * only, with no type checking. Conditions on existing columns are kept even
	 * if operand type doesn't match.
	 *
	 * @param aColumnNames	names of columns in target table.
	 * @return pruner instance
	 */
	public static ConditionPruner forColumnNames(@NonNull Collection<String> aColumnNames)
	{
		Map<String, DataTableColumnMeta> cols = new HashMap<>();
		var idx = 0;
		for (var name : aColumnNames)
		{
			// The index counts every name, including case duplicates that are not stored: for
			// ["a", "A", "b"], "b" gets index 2.
			cols.putIfAbsent(fold(name), DataTableColumnMeta.builder().index(idx++).name(name).type(DataValueType.VARIABLE).build());
		}
		return new ConditionPruner(cols, false);
	}

	/**
	 * By default row selections are dropped and reported. Row indices can't be
	 * checked against column meta.
	 *
	 * @param aDrop	if {@code false} leaves row selection in.
	 * @return this pruner
	 */
	public ConditionPruner dropRowSelections(boolean aDrop)
	{
		this.dropRowSelections = aDrop;
		return this;
	}

	/**
	 * Keep the parts that still fit - report what was dropped.
	 *
	 * @param aCondition	tree to remove unusable parts from.
	 * @return See {@link PruneResult}
	 */
	public PruneResult prune(@Nullable ICondition aCondition)
	{
		if (aCondition == null)
		{
			return PruneResult.EMPTY;
		}
		var dropped = new ArrayList<Dropped>();
		var res = pruneNode(aCondition, dropped);
		return new PruneResult(res.kept(), dropped);
	}

	/**
	 * Will a <code>ConditionSimple</code> work when <ul><li>left side operand is of column class <code>aColumn</code>, and</li><li>right operand is of class
	 * <code>aOperand</code></li></ul>
	 *
	 * @param aOperator	operator used on left / right operands in simple conditions
	 * @param aColumn	left hand operand - the column
	 * @param aOperand	right hand operand - called also value
	 * @return <code>true</code> if condition will not produce error on use
	 */
	public static boolean works(ConditionOperator aOperator, ColumnClass aColumn, OperandClass aOperand)
	{
		// Text operators need a STRING column, whatever the operand type. For example, CONTAINS on
		// a NUMERIC column fails even with a STRING operand.
		if (TEXT_OPERATORS.contains(aOperator))
		{
			return aColumn == ColumnClass.STRING && (aOperand == OperandClass.STRING || aOperand == OperandClass.MISSING);
		}
		// Other operators need an exact class match, except MISSING. A LONG operand on a DOUBLE
		// column passes because both are NUMERIC, while STRING on NUMERIC fails.
		return aOperand == OperandClass.MISSING || OperandClass.of(aColumn) == aOperand;
	}

	//
	// Internals
	//

	private static String fold(String aName)
	{
		// Locale.ROOT keeps folding the same under every default locale, so lookups don't change
		// with the host's language settings.
		return aName.toLowerCase(Locale.ROOT);
	}

	/** Resolve a column name case-insensitively. */
	private @Nullable DataTableColumnMeta resolve(String aName)
	{
		return columns.get(fold(aName));
	}

	private @Nullable ColumnClass classOf(DataTableColumnMeta aColumn)
	{
		// A name-only pruner always yields null here, which turns off every type check.
		return typesKnown ? ColumnClass.of(aColumn.getType()) : null;
	}

	/**
	 * A node after pruning: what's left of it, plus whether anything was removed
	 * within - the upward channel that feeds {@code negated} semantics.
	 */
	private record Node(@Nullable ICondition kept, boolean lost)
	{
		static Node unchanged(ICondition aCondition)
		{
			return new Node(aCondition, false);
		}

		/**
		 * A dropped node always reports a loss, so a negation above it drops as well.
		 */
		static final Node DROPPED = new Node(null, true);
	}

	private Node pruneNode(ICondition aCondition, List<Dropped> aDropped)
	{
		if (aCondition instanceof ConditionStacked cs)
		{
			return pruneStacked(cs, aDropped);
		}
		if (aCondition instanceof ConditionNegated cn)
		{
			return pruneNegated(cn, aDropped);
		}
		if (aCondition instanceof ConditionSimple simple)
		{
			return pruneSimple(simple, aDropped);
		}
		if (aCondition instanceof ConditionIn in)
		{
			return pruneIn(in, aDropped);
		}
		if (aCondition instanceof ConditionMissing missing)
		{
			return pruneMissing(missing, aDropped);
		}
		if (aCondition instanceof ConditionRowIn rowIn)
		{
			if (dropRowSelections)
			{
				aDropped.add(new Dropped(rowIn, Reason.ROW_SELECTION, List.of(), List.of()));
				return Node.DROPPED;
			}
			else
			{
				return Node.unchanged(rowIn);
			}
		}
		return Node.unchanged(aCondition);
	}

	private Node pruneStacked(ConditionStacked aGroup, List<Dropped> aDropped)
	{
		// Child reports are collected apart so they land in the list ahead of any GROUP entries
		// this group adds.
		var below = new ArrayList<Dropped>();
		var survivors = new ArrayList<ICondition>();
		var lost = false;
		var changed = false;
		for (var child : aGroup.getConditions())
		{
			var n = pruneNode(child, below);
			lost |= n.lost();
			if (n.kept() != null)
			{
				survivors.add(n.kept());
				// This compares identity: a child rebuilt only to fix name casing still forces
				// this group to be rebuilt.
				changed |= n.kept() != child;
			}
			else
			{
				changed = true;
			}
		}
		aDropped.addAll(below);

		// In a negated group, removing part of the content changes its meaning. Each survivor is
		// reported as GROUP and nothing is kept.
		if (aGroup.isNegated() && lost)
		{
			for (var s : survivors)
			{
				aDropped.add(new Dropped(s, Reason.GROUP, List.copyOf(s.getColumns()), List.of()));
			}
			return Node.DROPPED;
		}
		// A null kept always comes with lost set, so here changed means only that a child was
		// respelled.
		if (!lost)
		{
			return new Node(changed ? aGroup.toBuilder().conditions(survivors.toArray(ICondition[]::new)).build() : aGroup, false);
		}
		if (survivors.isEmpty())
		{
			return Node.DROPPED;
		}
		if (survivors.size() == 1)
		{
			// The group is not negated at this point, so its one remaining member is returned in
			// its place. The loss is still passed up so an enclosing negation drops it.
			return new Node(survivors.get(0), true);
		}
		return new Node(aGroup.toBuilder().conditions(survivors.toArray(ICondition[]::new)).build(), true);
	}

	/**
	 * Negation inverts what's inside, so removing part of the content is removing
	 * the whole of it. Whatever survived inside is reported as dropped with the
	 * group.
	 */
	private Node pruneNegated(ConditionNegated aNot, List<Dropped> aDropped)
	{
		var below = new ArrayList<Dropped>();
		var inner = pruneNode(aNot.getCondition(), below);
		// Reports from inside come first, then the GROUP entry for whatever survived.
		aDropped.addAll(below);
		if (inner.lost())
		{
			// kept is null when the inner node was dropped outright and has already been reported.
			if (inner.kept() != null)
			{
				aDropped.add(new Dropped(inner.kept(), Reason.GROUP, List.copyOf(inner.kept().getColumns()), List.of()));
			}
			return Node.DROPPED;
		}
		// Invariant: a node that lost nothing always has a kept condition.
		var kept = Objects.requireNonNull(inner.kept(), "a node that lost nothing is kept");
		// The original negation object is returned when its content is identical, so parents see
		// no change.
		return new Node(kept == aNot.getCondition() ? aNot : ConditionNegated.builder().condition(kept).build(), false);
	}

	private Node pruneMissing(ConditionMissing aLeaf, List<Dropped> aDropped)
	{
		var col = resolve(aLeaf.getColumn());
		if (col == null)
		{
			aDropped.add(new Dropped(aLeaf, Reason.MISSING_COLUMN, List.of(aLeaf.getColumn()), List.of()));
			return Node.DROPPED;
		}
		// Rewrites the name to the column's exact spelling. For example, "price" becomes "Price"
		// when the table has "Price".
		return new Node(col.getName().equals(aLeaf.getColumn()) ? aLeaf : aLeaf.toBuilder().column(col.getName()).build(), false);
	}

	private Node pruneSimple(ConditionSimple aLeaf, List<Dropped> aDropped)
	{
		// column of the leaf + column of the operand if operand is a variable
		var col = resolve(aLeaf.getColumn());
		var missing = new ArrayList<String>();
		if (col == null)
		{
			// Both sides are resolved before dropping, so one report lists every missing name, for
			// example [colA, colB].
			missing.add(aLeaf.getColumn());
		}

		// check operand - resolve it too if it's a column
		IDataValue operand = aLeaf.getValue();
		DataTableColumnMeta operandCol = null;
		if (operand instanceof DataValueVariable dvv)
		{
			operandCol = resolve(dvv.getValue());
			if (operandCol == null)
			{
				missing.add(dvv.getValue());
			}
		}

		// is any of them missing?
		if (!missing.isEmpty())
		{
			aDropped.add(new Dropped(aLeaf, Reason.MISSING_COLUMN, missing, List.of()));
			return Node.DROPPED;
		}

		// check that operand type fits the column
		var colClass = classOf(Objects.requireNonNull(col));
		if (colClass != null && !operandWorks(aLeaf.getOperator(), colClass, operand, operandCol))
		{
			aDropped.add(new Dropped(aLeaf, Reason.TYPE_MISMATCH, List.copyOf(aLeaf.getColumns()), List.of()));
			return Node.DROPPED;
		}

		// Ensure a variable operand is spelled like the exact column name.
		IDataValue spelledOperand = (operandCol != null && !operandCol.getName().equals(((DataValueVariable) operand).getValue())) ? new DataValueVariable(operandCol.getName()) : operand;

		// Ensure both operands have correct casing, either by returning as is, or
		// rebuilding object with correct names.
		if (col.getName().equals(aLeaf.getColumn()) && spelledOperand == operand)
		{
			// Identity is preserved here so that pruneStacked and pruneNegated can detect "no
			// change" with ==.
			return Node.unchanged(aLeaf);
		}
		else
		{
			return new Node(aLeaf.toBuilder().column(col.getName()).value(spelledOperand).build(), false);
		}
	}

	/**
	 * Will condition work when left side operand is a column and right side operand
	 * is a variable - then type of variable must be also known.
	 * <p>
	 * Will condition work when left side operand is a column and right side operand
	 * is a concrete value.
	 *
	 * @param aOperator		operator for simple condition
	 * @param aColumnClass	column class of left side operand
	 * @param aOperand		value on the right side
	 * @param aOperandColumn	column of right side variable value
	 * @return true, if this is safe to use in simple condition.
	 */
	private boolean operandWorks(ConditionOperator aOperator, ColumnClass aColumnClass, IDataValue aOperand, @Nullable DataTableColumnMeta aOperandColumn)
	{
		OperandClass operandClass;
		if (aOperandColumn != null)
		{
			// A variable naming a column of unknown type is accepted.
			var oc = classOf(aOperandColumn);
			if (oc == null)
			{
				// type of operand column unknown
				return true;
			}
			operandClass = OperandClass.of(oc);
		}
		else
		{
			operandClass = OperandClass.of(aOperand);
		}
		return works(aOperator, aColumnClass, operandClass);
	}

	/** Variable members resolve like a simple condition's right-hand operand. */
	private Node pruneIn(ConditionIn aLeaf, List<Dropped> aDropped)
	{
		var col = resolve(aLeaf.getColumn());
		if (col == null)
		{
			aDropped.add(new Dropped(aLeaf, Reason.MISSING_COLUMN, List.of(aLeaf.getColumn()), List.of()));
			return Node.DROPPED;
		}

		var colClass = classOf(col);

		var kept = new ArrayList<IDataValue>();
		var droppedElements = new ArrayList<IDataValue>();
		var missingColumns = new ArrayList<String>();
		var typeDrop = false;
		var respelled = false;
		for (var element : aLeaf.getValues())
		{
			if (element instanceof DataValueVariable dvv)
			{
				// A variable member names a column. It is dropped if that column is missing or its
				// type doesn't fit EQ against the IN column, and respelled otherwise.
				var ec = resolve(dvv.getValue());
				if (ec == null)
				{
					droppedElements.add(element);
					missingColumns.add(dvv.getValue());
				}
				else if (colClass != null && !operandWorks(ConditionOperator.EQ, colClass, element, ec))
				{
					droppedElements.add(element);
					typeDrop = true;
				}
				else if (ec.getName().equals(dvv.getValue()))
				{
					kept.add(element);
				}
				else
				{
					kept.add(new DataValueVariable(ec.getName()));
					respelled = true;
				}
				continue;
			}
			// Literal members are judged as if compared with EQ.
			if (colClass != null && !operandWorks(ConditionOperator.EQ, colClass, element, null))
			{
				droppedElements.add(element);
				typeDrop = true;
			}
			else
			{
				kept.add(element);
			}
		}

		// The whole condition goes only when every member went. An IN with no values at all is
		// kept unchanged. One type drop makes the reason TYPE_MISMATCH even if other members were
		// missing columns.
		if (kept.isEmpty() && !droppedElements.isEmpty())
		{
			aDropped.add(new Dropped(aLeaf, typeDrop ? Reason.TYPE_MISMATCH : Reason.MISSING_COLUMN,
					typeDrop ? List.copyOf(aLeaf.getColumns()) : missingColumns, List.of()));
			return Node.DROPPED;
		}

		var lost = !droppedElements.isEmpty();
		if (lost)
		{
			// For a partial drop, the report names the dropped members, and the condition stays
			// with the rest.
			aDropped.add(new Dropped(aLeaf, typeDrop ? Reason.TYPE_MISMATCH : Reason.MISSING_COLUMN,
					typeDrop ? List.of(aLeaf.getColumn()) : missingColumns, droppedElements));
		}

		if (!lost && !respelled && col.getName().equals(aLeaf.getColumn()))
		{
			return Node.unchanged(aLeaf);
		}
		// lost is passed up, so a partly pruned IN inside a negation drops the whole negation.
		return new Node(aLeaf.toBuilder().column(col.getName()).setValues(kept).build(), lost);
	}
}
