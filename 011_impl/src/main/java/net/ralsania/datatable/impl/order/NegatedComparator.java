/*
 * Reverses another comparator by swapping the arguments passed to it; negated avoids stacking
 * wrappers.
 */
package net.ralsania.datatable.impl.order;

import java.util.Comparator;

import lombok.NonNull;

public class NegatedComparator<T> implements Comparator<T> {

  public static <T> Comparator<T> negated(@NonNull Comparator<T> aComparator) {
    // An exact class check, so subclasses get wrapped again; negating twice returns the first
    // comparator itself, e.g. negated(negated(c)) == c.
    if (aComparator.getClass() == NegatedComparator.class) {
      return ((NegatedComparator<T>) aComparator).comparator;
    }
    return new NegatedComparator<>(aComparator);
  }

  private final Comparator<T> comparator;

  public NegatedComparator(@NonNull Comparator<T> aComparator) {
    comparator = aComparator;
  }

  @Override
  public int compare(T aO1, T aO2) {
    // Swapping arguments rather than negating the result avoids overflow when the inner comparator
    // returns Integer.MIN_VALUE.
    return comparator.compare(aO2, aO1);
  }

}
