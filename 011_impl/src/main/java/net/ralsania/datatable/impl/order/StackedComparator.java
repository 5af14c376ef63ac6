package net.ralsania.datatable.impl.order;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * A {@link Comparator} that is backed with sub instances declaring themselves to be used.
 * The result will be the first comparison result that is not 0 traversing through comparators.
 */
public class StackedComparator<T> implements Comparator<T> {
  private final Comparator<T>[] comparators;

  public StackedComparator(@NonNull List<Comparator<T>> aComparators) {
    if (aComparators.isEmpty()) throw new IllegalArgumentException("At least one comparator must be given!");
    // Copied into an array, so later changes to the given list do not alter this comparator.
    comparators = aComparators.toArray(Comparator[]::new);
  }

  public int getComparatorCount() {
    return comparators.length;
  }

  public Comparator<T> getComparator(int aIndex) {
    return comparators[aIndex];
  }

  public Stream<Comparator<T>> getComparators() {
    return Arrays.stream(comparators);
  }

  @Override
  public int compare(T aO1, T aO2) {
    for (Comparator<T> comparator : comparators) {
      int res;
      // Earlier comparators take precedence; later ones only break ties.
      if ((res = comparator.compare(aO1, aO2)) != 0) return res;
    }
    // Reached only when every comparator reports the two values as equal.
    return 0;
  }
}
