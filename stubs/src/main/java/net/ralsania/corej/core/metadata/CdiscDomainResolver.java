// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata;

import java.util.Locale;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

/** The CDISC domain of a dataset: its first {@code DOMAIN} value, else its name without extension, upper-cased. */
public final class CdiscDomainResolver {

	private CdiscDomainResolver() {
	}

	public static String cdiscDomainOf(IDataTable aTable) {
		int col = aTable.getColumnIndex("DOMAIN");
		if (col >= 0 && aTable.getRowCount() > 0) {
			IDataValue v = aTable.getDataValue(0, col);
			if (!v.isMissingOrInvalid() && !v.getValueAsString().isBlank()) {
				return v.getValueAsString().strip().toUpperCase(Locale.ROOT);
			}
		}
		String name = aTable.getMetaData().getName();
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name).strip().toUpperCase(Locale.ROOT);
	}
}
