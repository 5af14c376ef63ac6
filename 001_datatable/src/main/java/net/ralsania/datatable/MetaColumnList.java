/*
 * Keeps an ordered list of column metadata that can be looked up by column name, matching names
 * exactly or through CDT.equalsIgnoreCase depending on a mutable case-sensitivity flag. The static
 * wrap methods store the given list itself, while the public constructors copy into a new
 * ArrayList. Positional list operations delegate straight to that inner list. Every name-based
 * lookup, removal, stream and sub-list goes through indexForName, which returns the first match.
 */
package net.ralsania.datatable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.FluentListModifier;

import org.jspecify.annotations.Nullable;

public class MetaColumnList extends AbstractList<DataTableColumnMeta> {

	/**
	 * Read by indexForName on each lookup, so changing it later changes how existing entries are
	 * matched.
	 */
	@Getter
	@Setter
	private boolean columnNameCaseSensitive;

	private final List<DataTableColumnMeta> list;

	/**
	 * The stored list comes from Stream.toList, which is unmodifiable, so add, set and remove on
	 * the result throw UnsupportedOperationException; copy() gives an editable list.
	 */
	public static MetaColumnList wrap(@NonNull IDataTable aTable) throws NoSuchElementException, NullPointerException {
		List<DataTableColumnMeta> cols = aTable.getMetaData().getAllColumns().toList();
		return wrap(aTable.getMetaData().isColumnNameCaseSensitive(), cols);
	}

	public static MetaColumnList wrap(@NonNull IDataTable aTable, @NonNull String... aColumnNames) throws NoSuchElementException, NullPointerException {
		List<DataTableColumnMeta> cols = aTable.getMetaData().getColumns(aColumnNames).toList();
		return wrap(aTable.getMetaData().isColumnNameCaseSensitive(), cols);
	}

	public static MetaColumnList wrap(@NonNull IDataTable aTable, List<DataTableColumnMeta> aList) {
		return wrap(aTable.getMetaData().isColumnNameCaseSensitive(), aList);
	}

	/**
	 * No copy is made, so changes through the wrapper reach aList and the reverse.
	 */
	public static MetaColumnList wrap(boolean aCaseSensitive, List<DataTableColumnMeta> aList) {
		return new MetaColumnList(aList, aCaseSensitive);
	}

	public static MetaColumnList wrap(@NonNull IDataTable aTable, DataTableColumnMeta... aElements) {
		return wrap(aTable.getMetaData().isColumnNameCaseSensitive(), aElements);
	}

	/**
	 * Arrays.asList is backed by aElements and has a fixed size, so set works but add and remove
	 * throw UnsupportedOperationException.
	 */
	public static MetaColumnList wrap(boolean aCaseSensitive, DataTableColumnMeta... aElements) {
		if (aElements == null) throw new IllegalArgumentException("Elements is not allowed to be null!");
		return new MetaColumnList(Arrays.asList(aElements), aCaseSensitive);
	}

	private MetaColumnList(List<DataTableColumnMeta> aList, boolean aCaseSensitive) {
		this.columnNameCaseSensitive = aCaseSensitive;
		if (aList == null) throw new IllegalArgumentException("List is not allowed to be null!");
		this.list = aList;
	}

	public MetaColumnList(boolean aCaseSensitive) {
		this.columnNameCaseSensitive = aCaseSensitive;
		this.list = new ArrayList<>();
	}

	/**
	 * Copies aBase, so later changes to either side stay separate; a null aBase yields an empty
	 * list.
	 */
	public MetaColumnList(boolean aCaseSensitive, Collection<? extends DataTableColumnMeta> aBase) {
		this.columnNameCaseSensitive = aCaseSensitive;
		this.list = aBase != null ? new ArrayList<>(aBase) : new ArrayList<>();
	}

	public MetaColumnList(boolean aCaseSensitive, DataTableColumnMeta... aBase) {
		this.columnNameCaseSensitive = aCaseSensitive;
		this.list = aBase != null ? new ArrayList<>(Arrays.asList(aBase)) : new ArrayList<>();
	}

	@Override
	public DataTableColumnMeta get(int i) {
		return list.get(i);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public void add(int index, DataTableColumnMeta element) {
		list.add(index, element);
	}

	@Override
	public DataTableColumnMeta set(int index, DataTableColumnMeta element) {
		return list.set(index, element);
	}

	@Override
	public boolean addAll(int index, Collection<? extends DataTableColumnMeta> aC) {
		return list.addAll(index, aC);
	}

	public boolean addAll(int index, DataTableColumnMeta... aElements) {
		return addAll(index, Arrays.asList(aElements));
	}

	public boolean addAll(DataTableColumnMeta... aBase) {
		return addAll(Arrays.asList(aBase));
	}

	@Override
	public DataTableColumnMeta remove(int index) {
		return list.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		return list.remove(o);
	}

	@Override
	public boolean removeIf(Predicate<? super DataTableColumnMeta> filter) {
		return list.removeIf(filter);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return list.removeAll(c);
	}

	public @Nullable DataTableColumnMeta removeForName(String aName) {
		int idx = indexForName(aName);
		if (idx < 0) return null;
		return remove(idx);
	}

	/**
	 * Removes at most one entry per given name, the first match, so a name that occurs twice in
	 * the list must be passed twice.
	 */
	public boolean removeAllForName(Collection<String> aNames) {
		boolean res = false;
		for (String name : aNames) {
			boolean removed = removeForName(name) != null;
			// removed is evaluated before the OR, so every name is processed even after res is
			// true; writing res || removeForName(name) would skip the remaining removals.
			res = res || removed;
		}
		return res;
	}

	public boolean removeAllForName(String... aNames) {
		return removeAllForName(Arrays.asList(aNames));
	}

	/**
	 * Linear scan returning the first matching index or -1. For example, with columns [id, Name,
	 * name] and case-insensitive matching, "NAME" yields 1, while case-sensitive matching yields
	 * -1.
	 */
	public int indexForName(String aColumnName) {
		if (isColumnNameCaseSensitive()) {
			for (int i = 0; i < size(); i++) {
				if (Objects.equals(aColumnName, get(i).getName())) return i;
			}
		} else {
			for (int i = 0; i < size(); i++) {
				if (CDT.equalsIgnoreCase(aColumnName, get(i).getName())) return i;
			}
		}
		return -1;
	}

	public DataTableColumnMeta getForName(String aColumnName) throws NoSuchElementException {
		int idx = indexForName(aColumnName);
		if (idx < 0) throw new NoSuchElementException("No column with name %s found!".formatted(aColumnName));
		return get(idx);
	}

	public @Nullable DataTableColumnMeta getForNameOpt(String aColumnName) {
		int idx = indexForName(aColumnName);
		return idx >= 0 ? get(idx) : null;
	}

	public String[] getNames() {
		return stream().map(DataTableColumnMeta::getName).toArray(String[]::new);
	}

	public boolean containsWithName(String aColumnName) {
		return indexForName(aColumnName) >= 0;
	}

	public boolean containsNotWithName(String aColumnName) {
		return indexForName(aColumnName) < 0;
	}

	/**
	 * Lazy: NoSuchElementException is thrown only when a terminal operation reaches a missing
	 * name, and results follow the argument order, repeats included.
	 */
	public Stream<DataTableColumnMeta> stream(String... aColumnNames) throws NoSuchElementException {
		return Arrays.stream(aColumnNames).map(this::getForName);
	}

	public Stream<DataTableColumnMeta> streamIfPresent(String... aColumnNames) {
		return Arrays.stream(aColumnNames).map(this::getForNameOpt).filter(Objects::nonNull);
	}

	/**
	 * Overloads AbstractList.subList(int,int) by name; the result shares the element objects but
	 * wraps an unmodifiable list from Stream.toList.
	 */
	public MetaColumnList subList(String... aColumnNames) throws NoSuchElementException {
		List<DataTableColumnMeta> cols = stream(aColumnNames).toList();
		return new MetaColumnList(cols, isColumnNameCaseSensitive());
	}

	/**
	 * Missing names are dropped silently, so the result can be shorter than the argument list.
	 */
	public MetaColumnList subListIfPresent(String... aColumnNames) {
		List<DataTableColumnMeta> cols = Arrays.stream(aColumnNames).map(this::getForNameOpt).filter(Objects::nonNull).toList();
		return new MetaColumnList(cols, isColumnNameCaseSensitive());
	}

	/**
	 * Goes through the copying constructor, giving an independent ArrayList that accepts
	 * structural changes even when this instance wraps a fixed-size or unmodifiable list.
	 */
	public MetaColumnList copy() {
		return new MetaColumnList(isColumnNameCaseSensitive(), this);
	}

	public FluentListModifier<DataTableColumnMeta> modifier() {
		return FluentListModifier.wrap(this);
	}

}
