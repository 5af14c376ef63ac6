package net.ralsania.datatable;

import java.util.AbstractList;
import java.util.function.IntFunction;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A lightweight {@link java.util.List} view over data provided by a function.
 * <p>
 * This implementation does not store any data; it delegates element retrieval to an {@link IntFunction}.
 * </p>
 *
 * @param <T> the element type
 */
public class GenericListView<T extends @Nullable Object> extends AbstractList<T> {

    private final IntFunction<T> provider;
    @Getter
    private final int size;

    /**
     * Creates a view backed by the given provider.
     *
     * @param aProvider a function that returns the element for a zero-based index
     * @param aSize the size of the view
     */
    public GenericListView(IntFunction<T> aProvider, int aSize) {
        provider = aProvider;
        // Size is fixed at construction and is never recomputed from the provider.
        size = aSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T get(int aIndex) {
        // Bounds are checked here, so the provider is only ever called with 0 <= index < size.
        if (aIndex < 0 || aIndex >= size) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("index", aIndex, 0, size));
        }
        // Every get calls the provider again; nothing is cached.
        return provider.apply(aIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return size;
    }
}
