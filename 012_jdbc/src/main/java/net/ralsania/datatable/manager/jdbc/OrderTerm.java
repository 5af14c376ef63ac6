package net.ralsania.datatable.manager.jdbc;

import org.jspecify.annotations.Nullable;

/**
 * One term of a sort order.
 * @param expression the expression to order by
 * @param ascending sort direction
 * @param kind the term column's {@code ColumnKind}, or {@code null}
 * @param tail {@code true} when the term follows the key terms
 */
public record OrderTerm(String expression, boolean ascending, @Nullable ColumnKind kind, boolean tail) {

  /** A term that is not a tail. */
  public OrderTerm(String expression, boolean ascending, @Nullable ColumnKind kind) {
    // Key terms use this form, with tail always false.
    this(expression, ascending, kind, false);
  }
}
