/*
 * Loads one member of an XPT file as a cached column table. Both provide overloads end in read,
 * the one without properties passing an empty map. read first resolves the text charset from the
 * CHARSET property. It then opens an XptReader and steps through members until one matches the URI
 * fragment, or takes the first. Metadata is built from that member's variables, and readRows
 * pushes each row through a callback into the cached columns. Finally the columns are completed
 * and the row count is set.
 */
package net.ralsania.datatable.provider.sas.xpt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.LoadingProgressEvent.EventType;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Reads a member of a SAS transport file (XPORT v5) as a table: the member named by the URI's fragment (ignoring
 * case), else the first. Numeric variables are DOUBLE columns keeping SAS special missing values, character
 * variables STRING columns; formats, labels and lengths come along. XPT records no charset: text is read as UTF-8
 * unless the {@link #CHARSET} property names another.
 */
public class XptTableProvider extends AbstractDataTableProvider {

	/**
	 * The empty default means UTF-8; a given name is trimmed, and an unknown one fails the read.
	 */
	public static final Property CHARSET = Property.forString("Charset", //$NON-NLS-1$
			"Charset of the text values, names and labels; blank for UTF-8 (XPT records no charset).", ""); //$NON-NLS-1$ //$NON-NLS-2$

	public XptTableProvider() {
		setName("XptTableProvider"); //$NON-NLS-1$
		setDescription("Reads a member of a SAS transport (XPORT v5) file as a data table."); //$NON-NLS-1$
	}

	@Override
	public List<FileInfo> getSupportedFileInfos() {
		return XptProviderSupplier.FIS;
	}

	@Override
	public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		return List.of(CHARSET);
	}

	@Override
	public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		// Delegating with an empty map makes both overloads read the file in the same way.
		return provide(aUri, aFileInfo, Map.of());
	}

	@Override
	public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
			throws IOException {
		return load(() -> read(aUri, aProperties));
	}

	private IDataTable read(URI aUri, Map<Property, String> aProperties) throws IOException {
		// A null property map is treated as having no charset.
		String cs = aProperties != null ? aProperties.get(CHARSET) : null;
		// The fragment, as in data.xpt#adsl, picks the member; with no fragment the first member
		// is read.
		String wanted = aUri.getFragment();
		// The charset is resolved before the stream opens, so an unknown name fails without
		// opening the file.
		Charset textCharset = charset(cs);
		try (XptReader reader = new XptReader(new BufferedInputStream(URIHelper.openStream(aUri), 1 << 16),
				textCharset)) {
			XptReader.Member member = reader.nextMember();
			// The match ignores case, so adsl finds ADSL, and each nextMember call skips the rows
			// of the member before it.
			while (member != null && wanted != null && !wanted.equalsIgnoreCase(member.name())) {
				member = reader.nextMember();
			}
			// Null means the file ran out of members, either with no match or with none at all;
			// the message names the wanted member only when a fragment was given.
			if (member == null) {
				throw new IOException("No member " + (wanted != null ? wanted + " " : "") + "in " + aUri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			DataTableMetaSupport dtms = new DataTableMetaSupport(metadata);
			dtms.setTable(aUri, member.name());
			dtms.setFileFormat("XPT", "5"); //$NON-NLS-1$ //$NON-NLS-2$
			dtms.setDatasetSize(aUri);
			// The source is DEFAULT when no charset was given and DECLARED when the caller named
			// one, since the file itself records none.
			dtms.setEncoding(textCharset.name(), CDT.isBlankOrNull(cs) ? "DEFAULT" : "DECLARED"); //$NON-NLS-1$ //$NON-NLS-2$
			for (XptReader.Variable v : member.variables()) {
				// The length is the variable's byte width in a row: 8 at most for numbers, more
				// for character variables.
				var b = dtms.addColumn(v.name(), v.numeric() ? DataValueType.DOUBLE : DataValueType.STRING)
						.length(v.length()).nativeType(v.numeric() ? "num" : "char"); //$NON-NLS-1$ //$NON-NLS-2$
				if (v.label() != null) {
					b.label(v.label());
				}
				if (v.format() != null) {
					b.displayFormat(v.format());
				}
			}
			var tb = dtms.getTableMeta();
			if (member.label() != null) {
				tb.label(member.label());
			}
			DataTableMeta meta = tb.build();
			fireProgressEventOrAbort(null, EventType.METADATA_LOADED, 0, meta.getColumnCount());
			CachedDataTableColumn[] columns = createCachedColumns(meta);
			// A one-element array gives the lambda a counter it can change, since a captured local
			// cannot be assigned.
			long[] rows = { 0 };
			reader.readRows(member, row -> {
				for (int c = 0; c < columns.length; c++) {
					// Cells are stored as read: Double, MissingValue (keeping special missing
					// values such as .A) or String, in variable order, matching the columns built
					// from the same list.
					columns[c].addElement(row[c]);
				}
				rows[0]++;
			});
			for (CachedDataTableColumn column : columns) {
				column.complete();
			}
			// The metadata is rebuilt after the scan, with the counted rows as both the row count
			// and the total row count.
			return new ColumnCachedDataTable(meta.toBuilder().rowCount(rows[0]).totalRowCount(rows[0]).build(), columns);
		}
	}

	private static Charset charset(@Nullable String aName) throws IOException {
		// A null or blank name selects UTF-8.
		if (CDT.isBlankOrNull(aName)) {
			return StandardCharsets.UTF_8;
		}
		try {
			return Charset.forName(aName.trim());
		} catch (IllegalArgumentException ex) {
			// IllegalArgumentException also covers the illegal-name and unsupported-charset
			// exceptions, since both extend it; all are rethrown as IOException with the cause
			// kept.
			throw new IOException("Unknown charset: " + aName, ex); //$NON-NLS-1$
		}
	}
}
