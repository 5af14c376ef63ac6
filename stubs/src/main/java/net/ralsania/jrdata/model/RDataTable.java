// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/** One data frame: its object name ({@code null} for the single object of an .rds), label and columns. */
public class RDataTable {

	@Getter
	private final @Nullable String name;
	@Getter @Setter
	private @Nullable String label;
	private final List<RDataColumn> columns = new ArrayList<>();
	/** Row count from row.names; -1 takes the first column's length. */
	@Setter
	private int rowCount = -1;
	/** Java charset names of the strings read (character values, levels, names). */
	@Getter
	private final Set<String> stringEncodings = new LinkedHashSet<>();
	/** Whether those encodings were marked in the file rather than assumed. */
	@Getter @Setter
	private boolean stringEncodingDeclared;

	public RDataTable(@Nullable String aName) {
		name = aName;
	}

	public void addColumn(RDataColumn aColumn) {
		columns.add(aColumn);
	}

	public RDataColumn getColumn(int aIndex) {
		return columns.get(aIndex);
	}

	public int getColumnCount() {
		return columns.size();
	}

	public int getRowCount() {
		return rowCount >= 0 ? rowCount : columns.isEmpty() ? 0 : columns.get(0).getRowCount();
	}
}
