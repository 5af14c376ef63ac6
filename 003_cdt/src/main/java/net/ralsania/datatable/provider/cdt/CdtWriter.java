package net.ralsania.datatable.provider.cdt;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.ComplexValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Writes a table as one dataset block of a CDT file (layout in the project README): the magic {@code CDT1},
 * name, label and class of the dataset, the columns (name, label, type, length, display format, native type), the
 * row count and the rows, each cell a tag byte and its value. Numbers are big-endian, text is UTF-8 behind its byte
 * length ({@code -1} for null).
 */
public final class CdtWriter {

	static final byte[] MAGIC = "CDT1".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$
	static final byte NULL = 'N', MISSING = 'M', STRING = 'S', LONG = 'L', DOUBLE = 'D', BOOLEAN = 'B',
			COMPLEX = 'C', OTHER = 'T';

	private CdtWriter() {
	}

	/**
	 * Writes the table as a dataset block, replacing the file or appended to it.
	 *
	 * @param aName the dataset name; null for the table's name
	 * @param aLabel the dataset label; null for the table's label
	 * @param aClass the dataset class (e.g. {@code BDS}); null for the table's {@code Class} meta entry, if any
	 */
	public static void write(IDataTable aTable, @Nullable String aName, @Nullable String aLabel,
			@Nullable String aClass, Path aPath, boolean aAppend) throws IOException {
		DataTableMeta meta = aTable.getMetaData();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(aAppend
				? Files.newOutputStream(aPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
				: Files.newOutputStream(aPath), 1 << 16))) {
			out.write(MAGIC);
			text(out, aName != null ? aName : meta.getName());
			text(out, aLabel != null ? aLabel : meta.getLabel());
			text(out, aClass != null ? aClass : meta.getMetaData("Class") instanceof String s ? s : null); //$NON-NLS-1$
			int cols = meta.getColumnCount();
			out.writeInt(cols);
			for (int c = 0; c < cols; c++) {
				DataTableColumnMeta col = meta.getColumn(c);
				text(out, col.getName());
				text(out, col.getLabel());
				text(out, col.getType().name());
				out.writeInt(col.getLength());
				text(out, col.getDisplayFormat());
				text(out, col.getNativeType());
			}
			long rows = aTable.getRowCount();
			out.writeLong(rows);
			for (long r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					value(out, aTable.getValue(r, c));
				}
			}
		}
	}

	private static void value(DataOutputStream aOut, @Nullable Object aValue) throws IOException {
		switch (aValue) {
			case null -> aOut.writeByte(NULL);
			case MissingValue mv -> {
				aOut.writeByte(MISSING);
				aOut.writeByte(mv.getValue());
			}
			case String s -> {
				aOut.writeByte(STRING);
				text(aOut, s);
			}
			case Long l -> {
				aOut.writeByte(LONG);
				aOut.writeLong(l);
			}
			case Integer i -> {
				aOut.writeByte(LONG);
				aOut.writeLong(i);
			}
			case Double d -> {
				aOut.writeByte(DOUBLE);
				aOut.writeDouble(d);
			}
			case Float f -> {
				aOut.writeByte(DOUBLE);
				aOut.writeDouble(f);
			}
			case Boolean b -> {
				aOut.writeByte(BOOLEAN);
				aOut.writeBoolean(b);
			}
			case ComplexValue cv -> {
				aOut.writeByte(COMPLEX);
				aOut.writeDouble(cv.real());
				aOut.writeDouble(cv.imaginary());
			}
			default -> {
				// other values (e.g. BigDecimal) keep their text
				aOut.writeByte(OTHER);
				text(aOut, aValue.toString());
			}
		}
	}

	private static void text(DataOutputStream aOut, @Nullable String aText) throws IOException {
		if (aText == null) {
			aOut.writeInt(-1);
			return;
		}
		byte[] b = aText.getBytes(StandardCharsets.UTF_8);
		aOut.writeInt(b.length);
		aOut.write(b);
	}
}
