package net.ralsania.datatable.help;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/// Chains additions to a list.
public class FluentListModifier<T> {
	private final List<T> list;

	public FluentListModifier(List<T> aList) {
		this.list = aList;
	}

	public static <T> FluentListModifier<T> wrap(List<T> aList) {
		return new FluentListModifier<>(aList);
	}

	public FluentListModifier<T> add(T aValue) {
		list.add(aValue);
		return this;
	}

	/// Adds the value unless it is `null`.
	public FluentListModifier<T> addIfPresent(@Nullable T aValue) {
		if (aValue != null) {
			list.add(aValue);
		}
		return this;
	}

	/// Adds all values of the array; a `null` array adds nothing.
	public FluentListModifier<T> addAll(T @Nullable [] aValues) {
		if (aValues != null) {
			list.addAll(Arrays.asList(aValues));
		}
		return this;
	}

	public Stream<T> stream() {
		return list.stream();
	}
}
