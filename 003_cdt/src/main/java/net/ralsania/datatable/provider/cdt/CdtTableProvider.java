/*
 * Reads the file's blocks one after another from the URI's stream until one has the wanted name,
 * builds that block's meta through DataTableMetaSupport, then fills cached columns cell by cell
 * into a ColumnCachedDataTable. Every field is read in the same order and width that CdtWriter
 * writes it, because only text carries its own length.
 */
package net.ralsania.datatable.provider.cdt;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.LoadingProgressEvent.EventType;
import net.ralsania.datatable.values.ComplexValue;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads one dataset block of a CDT file ({@link CdtWriter}) as a table: the block named by the URI's fragment, or the
 * first block. The dataset class goes to the table meta entry {@code Class}.
 */
public class CdtTableProvider extends AbstractDataTableProvider {

	public CdtTableProvider() {
		setName("CdtTableProvider"); //$NON-NLS-1$
		setDescription("Reads a dataset block of a CDT file as a data table."); //$NON-NLS-1$
	}

	@Override
	public List<FileInfo> getSupportedFileInfos() {
		return CdtProviderSupplier.FIS;
	}

	@Override
	public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return load(() -> read(aUri));
	}

	private IDataTable read(URI aUri) throws IOException {
		// Null when the URI has no fragment, which makes the first block read the result.
		String wanted = aUri.getFragment();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(URIHelper.openStream(aUri), 1 << 16))) {
			byte[] magic = new byte[CdtWriter.MAGIC.length];
			// blocks follow each other up to the end of the file
			while (in.readNBytes(magic, 0, magic.length) > 0) {
				// An empty file ends the loop at once and fails below with No dataset; a block
				// header that differs from the magic fails here.
				if (!Arrays.equals(magic, CdtWriter.MAGIC)) {
					throw new IOException("Not a CDT dataset block in " + aUri); //$NON-NLS-1$
				}
				String name = text(in);
				String label = text(in);
				String datasetClass = text(in);
				DataTableMetaSupport dtms = new DataTableMetaSupport(metadata);
				dtms.setTable(aUri, name != null ? name : ""); //$NON-NLS-1$
				dtms.setFileFormat("CDT", "1"); //$NON-NLS-1$ //$NON-NLS-2$
				dtms.setDatasetSize(aUri);
				dtms.setEncoding("UTF-8", "FORMAT"); //$NON-NLS-1$ //$NON-NLS-2$
				int cols = in.readInt();
				for (int c = 0; c < cols; c++) {
					String colName = text(in);
					String colLabel = text(in);
					// The chained call still reads the type name before the length, then the
					// display format and native type, because Java evaluates the receiver before
					// its arguments, left to right.
					var b = dtms.addColumn(colName, DataValueType.valueOf(text(in))).length(in.readInt())
							.displayFormat(text(in)).nativeType(text(in));
					if (colLabel != null) {
						b.label(colLabel);
					}
				}
				long rows = in.readLong();
				// A block with another name is skipped by decoding all rows × cols cells, since
				// cells vary in length and the next magic starts only after the last one; e.g. 2
				// rows of 4 columns means 8 cells are read.
				if (wanted != null && !wanted.equals(name)) {
					for (long i = 0; i < rows * cols; i++) {
						value(in);
					}
					continue;
				}
				var tb = dtms.getTableMeta().rowCount(rows).totalRowCount(rows).addMetaData("Class", datasetClass); //$NON-NLS-1$
				if (label != null) {
					tb.label(label);
				}
				DataTableMeta meta = tb.build();
				fireProgressEventOrAbort(null, EventType.METADATA_LOADED, 0, cols);
				CachedDataTableColumn[] columns = createCachedColumns(meta);
				// Cells are stored row by row, so each row adds one value to every column.
				for (long r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						columns[c].addElement(value(in));
					}
				}
				for (CachedDataTableColumn column : columns) {
					column.complete();
				}
				return new ColumnCachedDataTable(meta, columns);
			}
			throw new IOException(wanted != null ? "No dataset " + wanted + " in " + aUri //$NON-NLS-1$ //$NON-NLS-2$
					: "No dataset in " + aUri); //$NON-NLS-1$
		}
	}

	private static @Nullable Object value(DataInputStream aIn) throws IOException {
		byte tag = aIn.readByte();
		return switch (tag) {
			case CdtWriter.NULL -> null;
			case CdtWriter.MISSING -> missing(aIn.readByte());
			// OTHER cells come back as text, so a BigDecimal reads as a String; Integer and Float
			// were widened on writing and read as Long and Double.
			case CdtWriter.STRING, CdtWriter.OTHER -> text(aIn);
			case CdtWriter.LONG -> aIn.readLong();
			case CdtWriter.DOUBLE -> aIn.readDouble();
			case CdtWriter.BOOLEAN -> aIn.readBoolean();
			case CdtWriter.COMPLEX -> new ComplexValue(aIn.readDouble(), aIn.readDouble());
			default -> throw new IOException("Unknown CDT value tag " + tag); //$NON-NLS-1$
		};
	}

	/**
	 * An unknown code becomes MIS rather than failing the read.
	 */
	private static MissingValue missing(byte aCode) {
		for (MissingValue mv : MissingValue.values()) {
			if (mv.getValue() == aCode) {
				return mv;
			}
		}
		return MissingValue.MIS;
	}

	private static @Nullable String text(DataInputStream aIn) throws IOException {
		int len = aIn.readInt();
		// Any negative length reads as null, not only the -1 that CdtWriter writes.
		if (len < 0) {
			return null;
		}
		byte[] b = aIn.readNBytes(len);
		// readNBytes returns fewer bytes only at end of stream; e.g. a length of 5 with 3 bytes
		// left throws EOFException.
		if (b.length < len) {
			throw new EOFException();
		}
		return new String(b, StandardCharsets.UTF_8);
	}
}
