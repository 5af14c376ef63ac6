package net.ralsania.datatable.manager.jdbc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;

import org.jspecify.annotations.Nullable;

/**
 * Translate a {@link DataTableOrder} into the terms of a SQL ORDER BY, with tie-breakers that make the order
 * total where the table allows it, and build the keyset predicate that continues past a boundary row.
 *
 * <p>The tie-breakers are, in this preference: the table's key columns (a user key only counts as total once
 * it is verified, otherwise the whole row follows it), the rowid, and finally the whole row.</p>
 *
 * <p>Column names are always rendered through the {@link SqlDialect}; boundary values are bound, never
 * interpolated.</p>
 */
public final class OrderTranslator
{
    private final SqlDialect dialect;

    private final JdbcTable table;

    /**
     * Create a translator for the given table.
     *
     * @param aDialect The dialect.
     * @param aTable The table.
     */
    public OrderTranslator(final SqlDialect aDialect, final JdbcTable aTable)
    {
        dialect = aDialect;
        table = aTable;
    }

    /**
     * The full ORDER BY terms: the requested sort followed by the key, rowid or whole-row tie-breakers.
     *
     * @param aOrder The client's order (may be {@code null}).
     * @return The terms to render into an ORDER BY clause, in order.
     * @throws JdbcRefusedException If a sorted column does not exist or cannot be ordered .
     */
    public List<OrderTerm> translate(final @Nullable DataTableOrder aOrder) throws JdbcRefusedException
    {
        return translate(aOrder, true);
    }

    /**
     * The requested sort with the applicable tie-breakers.
     *
     * @param aOrder The client's order (may be {@code null}).
     * @param aFullOrder Whether a table without key and rowid orders by its whole row.
     * @return The rendered terms.
     * @throws JdbcRefusedException If a sorted column does not exist or cannot be ordered.
     */
    public List<OrderTerm> translate(final @Nullable DataTableOrder aOrder, final boolean aFullOrder) throws JdbcRefusedException
    {
        List<OrderTerm> terms = new ArrayList<>();
        // Insertion-ordered set of rendered expressions already used, so a key or whole-row column
        // that the client already sorted by is not repeated, whatever its direction.
        Set<String> seen = new LinkedHashSet<>();
        appendSort(terms, seen, aOrder);
        String rowId = table.getRowIdColumn();
        if (table.hasUserKey())
        {
            for (String k : table.getKeyColumns())
            {
                JdbcColumn c = table.findColumn(k);
                String expr = keyTermExpression(k);
                if (seen.add(expr))
                {
                    // A kind is attached only when the term is the column's plain value; a binary
                    // tie-break expression gets none.
                    terms.add(new OrderTerm(expr, true, c != null && expr.equals(dialect.columnValue(c)) ? c.kind() : null));
                }
            }
            // An unverified user key may hold duplicates, so the whole row follows it as tail
            // terms to keep the order total.
            if (!table.isUserKeyVerified())
            {
                appendFullRow(terms, seen, true);
            }
        }
        else if (!table.getKeyColumns().isEmpty())
        {
            // the table's own key columns complete the order
            for (String k : table.getKeyColumns())
            {
                JdbcColumn c = table.findColumn(k);
                String expr = keyTermExpression(k);
                if (seen.add(expr))
                {
                    terms.add(new OrderTerm(expr, true, c == null ? null : c.kind()));
                }
            }
        }
        else if (rowId != null)
        {
            // The rowid carries no column kind.
            terms.add(new OrderTerm(rowId, true, null));
        }
        else if (aFullOrder)
        {
            // no key and no rowid: the only row identity left is the whole row
            appendFullRow(terms, seen, false);
        }
        return terms;
    }

    /**
     * The requested sort alone, without any tie-breakers. Empty when the client asked for none, so a caller
     * can tell that no total order was requested.
     *
     * @param aOrder The client's order (may be {@code null}).
     * @return The rendered sort terms.
     * @throws JdbcRefusedException If a sorted column does not exist or cannot be ordered.
     */
    public List<OrderTerm> sortTerms(final @Nullable DataTableOrder aOrder) throws JdbcRefusedException
    {
        List<OrderTerm> terms = new ArrayList<>();
        appendSort(terms, new LinkedHashSet<>(), aOrder);
        return terms;
    }

    /**
     * Whether the requested sort already contains every expression of a unique key, so key tie-breakers would
     * be redundant.
     *
     * @param aSortTerms The requested sort terms, from {@link #sortTerms(DataTableOrder)}.
     * @return Whether sorting by them alone already orders every visible row.
     */
    public boolean sortCoversKey(final List<OrderTerm> aSortTerms)
    {
        // The match is by rendered expression, so a case-folded sort on a key column does not
        // count as covering it.
        List<String> key = uniqueKeyExpressions();
        if (key.isEmpty())
        {
            return false;
        }
        Set<String> sorted = new HashSet<>();
        for (OrderTerm t : aSortTerms)
        {
            sorted.add(t.expression());
        }
        return sorted.containsAll(key);
    }

    /**
     * Whether the key tie-breakers alone already make the order total, so the full-row fallback is not needed:
     * the key is present, not an unverified user key, and every key column is a supported column ordered by
     * its plain value.
     *
     * @return Whether the key completes the sort.
     */
    public boolean keyCanCompleteSort()
    {
        // An unverified user key is never treated as unique.
        if (table.getKeyColumns().isEmpty() || (table.hasUserKey() && !table.isUserKeyVerified()))
        {
            return false;
        }
        for (String k : table.getKeyColumns())
        {
            JdbcColumn c = table.findColumn(k);
            // A user key whose dialect has a binary tie-break renders differently from the plain
            // value, so it fails this test.
            if (c == null || !c.isSupported() || !keyTermExpression(k).equals(dialect.columnValue(c)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The expressions whose values identify a visible row, or an empty list when none is known to be unique.
     *
     * <p>The rowid, or else the key columns, unless the key is a user key that has not been verified.</p>
     */
    private List<String> uniqueKeyExpressions()
    {
        String rowId = table.getRowIdColumn();
        // The rowid is preferred even over a verified key.
        if (rowId != null)
        {
            return List.of(rowId);
        }
        if (table.hasUserKey() && !table.isUserKeyVerified())
        {
            return List.of();
        }
        List<String> res = new ArrayList<>();
        for (String k : table.getKeyColumns())
        {
            res.add(keyTermExpression(k));
        }
        return res;
    }

    /** A key tie-breaker expression. A user key uses the dialect's binary tie-break where it has one. */
    private String keyTermExpression(final String aKeyColumn)
    {
        JdbcColumn c = table.findColumn(aKeyColumn);
        if (c == null)
        {
            // A key column not found in the table is still ordered, by its quoted name, with no
            // kind.
            return dialect.quote(aKeyColumn);
        }
        return table.hasUserKey() ? userKeyExpression(dialect, c) : dialect.columnValue(c);
    }

    private void appendSort(final List<OrderTerm> aTerms, final Set<String> aSeen, final @Nullable DataTableOrder aOrder) throws JdbcRefusedException
    {
        if (aOrder == null)
        {
            return;
        }
        for (DataTableColumnOrder o : aOrder.getOrders())
        {
            JdbcColumn c = table.findColumn(o.getColumn());
            if (c == null)
            {
                // An unknown sort column is refused rather than skipped, so a requested sort never
                // silently changes.
                throw new JdbcRefusedException("The table " + table.getName() + " has no column " + o.getColumn() + ".");
            }
            if (!c.isSupported())
            {
                throw new JdbcRefusedException("The column " + c.name() + " (" + c.typeName() + ") cannot be sorted.");
            }
            String expr = dialect.columnValue(c);
            // The case-sensitivity flag only affects string columns; other kinds keep their plain
            // value.
            if (!o.isCaseSensitive() && c.kind() == ColumnKind.STRING)
            {
                expr = dialect.caseFold(expr);
            }
            // A repeated sort on the same expression keeps only its first direction; sorting by A
            // ascending then A descending yields just A ASC.
            if (aSeen.add(expr))
            {
                aTerms.add(new OrderTerm(expr, o.getDirection() == OrderDirection.ASCENDING, c.kind()));
            }
        }
    }

    /**
     * The key tie-breaker for a <em>user-requested</em> key: the dialect's binary tie-break, so values that
     * collate equal are still told apart, or the plain column value when the dialect has none.
     *
     * @param aDialect The dialect.
     * @param aColumn The key column.
     * @return The tie-breaker expression.
     */
    static String userKeyExpression(final SqlDialect aDialect, final JdbcColumn aColumn)
    {
        String bin = aDialect.binaryTieBreak(aColumn);
        return bin != null ? bin : aDialect.columnValue(aColumn);
    }

    private void appendFullRow(final List<OrderTerm> aTerms, final Set<String> aSeen, final boolean aTail)
    {
        for (JdbcColumn c : table.getColumns())
        {
            String expr = dialect.columnValue(c);
            // an unsupported column cannot be compared, so it is left out of the ORDER BY
            if (c.isSupported() && aSeen.add(expr))
            {
                aTerms.add(new OrderTerm(expr, true, c.kind(), aTail));
            }
        }
        // binary tie-breaks separate values that collate equal
        for (JdbcColumn c : table.getColumns())
        {
            String tie = c.isSupported() ? dialect.binaryTieBreak(c) : null;
            if (tie != null && aSeen.add(tie))
            {
                aTerms.add(new OrderTerm(tie, true, null, aTail));
            }
        }
    }

    /**
     * Render the terms into the body of an ORDER BY clause (without the keyword).
     *
     * @param aTerms The terms.
     * @return The clause body.
     */
    public String clause(final List<OrderTerm> aTerms)
    {
        StringBuilder sb = new StringBuilder();
        for (OrderTerm t : aTerms)
        {
            if (!sb.isEmpty())
            {
                sb.append(", ");
            }
            // keysetAfter assumes NULL sorts lowest: first when ascending, last when descending.
            // The dialect's nulls order must render exactly that, or paging skips or repeats rows.
            sb.append(t.expression()).append(t.ascending() ? " ASC" : " DESC").append(dialect.nullsOrder(t.ascending()));
        }
        return sb.toString();
    }

    /**
     * Build the keyset predicate that selects rows strictly after the boundary row in the given order. The
     * boundary's own order values (including NULL) are bound, never interpolated.
     * <p>
     * The trailing {@code tail} terms are only a tie-break, so they are continued as one group after rows
     * that are equal on all head terms.</p>
     *
     * @param aTerms The ordering terms.
     * @param aBoundary The boundary's order values, one per term, in the same order.
     * @return The predicate.
     */
    public Sql keysetAfter(final List<OrderTerm> aTerms, final @Nullable Object[] aBoundary)
    {
        // Only the trailing run of tail terms forms the tail group; for terms A, B, t1, t2 with
        // the last two tail, head is 2. A tail term followed by a non-tail term counts as head.
        int head = aTerms.size();
        while (head > 0 && aTerms.get(head - 1).tail())
        {
            head--;
        }
        List<Sql> disjuncts = new ArrayList<>();
        // equal on the earlier head terms, strictly after on this one
        for (int i = 0; i < head; i++)
        {
            // aBoundary needs one value per term, in the same order. A term with nothing after its
            // boundary (NULL on a descending term) adds no disjunct.
            Sql after = after(aTerms.get(i), aBoundary[i]);
            if (after != null)
            {
                // Equality on a NULL boundary value renders as IS NULL, so rows equal on a NULL
                // prefix still match.
                List<Sql> conj = equalUpTo(aTerms, aBoundary, i);
                conj.add(after);
                disjuncts.add(FilterTranslator.and(conj));
            }
        }
        // ties on all head terms: strictly after within the tail
        if (head < aTerms.size())
        {
            // Built from the last tail term backwards: for t1, t2 it gives t1 after OR (t1 equal
            // AND t2 after). This is the same lexicographic condition with one equality per term
            // instead of repeating the whole prefix in every disjunct.
            Sql nested = null;
            for (int i = aTerms.size() - 1; i >= head; i--)
            {
                Sql after = after(aTerms.get(i), aBoundary[i]);
                Sql rest = nested == null ? null : FilterTranslator.and(List.of(equal(aTerms.get(i), aBoundary[i]), nested));
                if (after == null)
                {
                    nested = rest;
                }
                else
                {
                    nested = rest == null ? after : FilterTranslator.or(List.of(after, rest));
                }
            }
            if (nested != null)
            {
                // The tail group only applies to rows equal to the boundary on every head term.
                List<Sql> conj = equalUpTo(aTerms, aBoundary, head);
                conj.add(nested);
                disjuncts.add(FilterTranslator.and(conj));
            }
        }
        return FilterTranslator.or(disjuncts);
    }

    /**
     * The strictly-after predicate on the boundary value for one term, or {@code null} when no row can
     * follow it.
     *
     * @param aTerm The term.
     * @param aBoundary The boundary value.
     * @return The predicate, or {@code null}.
     */
    private static @Nullable Sql after(final OrderTerm aTerm, final @Nullable Object aBoundary)
    {
        if (aTerm.ascending())
        {
            return aBoundary == null
                ? new Sql(aTerm.expression() + " IS NOT NULL")
                : new Sql(aTerm.expression() + " > ").bind(aBoundary);
        }
        if (aBoundary == null)
        {
            return null;
        }
        // NULLS LAST on DESC: rows after a non-null boundary include NULLs
        return new Sql("(" + aTerm.expression() + " < ").bind(aBoundary).append(" OR " + aTerm.expression() + " IS NULL)");
    }

    private static Sql equal(final OrderTerm aTerm, final @Nullable Object aBoundary)
    {
        return aBoundary == null
            ? new Sql(aTerm.expression() + " IS NULL")
            : new Sql(aTerm.expression() + " = ").bind(aBoundary);
    }

    private static List<Sql> equalUpTo(final List<OrderTerm> aTerms, final @Nullable Object[] aBoundary, final int aEnd)
    {
        List<Sql> conj = new ArrayList<>();
        for (int j = 0; j < aEnd; j++)
        {
            conj.add(equal(aTerms.get(j), aBoundary[j]));
        }
        return conj;
    }
}
