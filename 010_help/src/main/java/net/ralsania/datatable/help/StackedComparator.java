package net.ralsania.datatable.help;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import lombok.NonNull;

/// Compares using given comparators until one is not 0.
/// Useful if sorting / rating objects on multiple levels.
public class StackedComparator<T> implements Comparator<T> {
	private final Comparator<T>[] comparators;

	// region constructor
	public StackedComparator(@NonNull List<Comparator<T>> aComparators) {
		if (aComparators.isEmpty()) {
			throw new IllegalArgumentException("At least one comparator must be given!");
		}
		// Copies the list into a new array, so later changes to the given list do not change the
		// order used here.
		this.comparators = aComparators.toArray(Comparator[]::new);
	}
	// endregion

	// region getter/setter
	public int getComparatorCount() {
		return comparators.length;
	}

	public Comparator<T> getComparator(int aIndex) {
		return comparators[aIndex];
	}

	public Stream<Comparator<T>> getComparators() {
		return Arrays.stream(this.comparators);
	}
	// endregion

	// region implementations
	@Override
	public int compare(T aO1, T aO2) {
		// The first non-zero result decides. Later comparators only break ties, and 0 comes back
		// only when every comparator returns 0.
		for (Comparator<T> comparator : comparators) {
			var res = comparator.compare(aO1, aO2);

			if (res != 0) {
				return res;
			}
		}

		return 0;
	}
	// endregion
}
