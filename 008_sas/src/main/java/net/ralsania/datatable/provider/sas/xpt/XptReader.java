package net.ralsania.datatable.provider.sas.xpt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads a SAS transport file (XPORT version 5) record by record: {@link #nextMember()} gives the next member with
 * its variables, {@link #readRows} its observations. Numbers are IBM hexadecimal floating point; a number whose first
 * byte is {@code .}, {@code _} or a letter followed by zero bytes is that SAS missing value. Text is decoded in the
 * given charset without its trailing blanks.
 */
public final class XptReader implements Closeable {

	private static final int RECORD = 80;
	private static final String HEADER = "HEADER RECORD*******"; //$NON-NLS-1$
	private static final String MEMBER = HEADER + "MEMBER  HEADER RECORD!!!!!!!"; //$NON-NLS-1$

	/** A variable of a member: its NAMESTR record. */
	public record Variable(String name, @Nullable String label, boolean numeric, int length, int position,
			@Nullable String format) {
	}

	/** A member (dataset) of the file. */
	public record Member(String name, @Nullable String label, List<Variable> variables) {
		public int rowLength() {
			return variables.stream().mapToInt(v -> v.position() + v.length()).max().orElse(0);
		}
	}

	private final InputStream in;
	private final Charset charset;
	private final byte[] record = new byte[RECORD];
	/** Whether {@link #record} holds a record not yet consumed. */
	private boolean have;

	/** @throws IOException when the stream does not start with the library header of an XPORT v5 file */
	public XptReader(InputStream aStream, Charset aCharset) throws IOException {
		in = aStream;
		charset = aCharset;
		if (!next() || !ascii(0, 48).equals(HEADER + "LIBRARY HEADER RECORD!!!!!!!")) { //$NON-NLS-1$
			throw new IOException("Not a SAS transport (XPORT version 5) file"); //$NON-NLS-1$
		}
		next(); // the real header
		next(); // the modified date
		have = next();
	}

	/** @return the next member, positioned at its rows (skipping the rest of the current one), or null at the end */
	public @Nullable Member nextMember() throws IOException {
		while (have && !isMemberHeader()) {
			have = next();
		}
		if (!have) {
			return null;
		}
		int namestrLength = Integer.parseInt(ascii(74, 78));
		expect("DSCRPTR "); //$NON-NLS-1$
		need();
		String name = text(record, 8, 8);
		need();
		String label = text(record, 32, 40);
		expect("NAMESTR "); //$NON-NLS-1$
		int count = Integer.parseInt(ascii(54, 58));
		byte[] ns = in.readNBytes((count * namestrLength + RECORD - 1) / RECORD * RECORD);
		if (ns.length < count * namestrLength) {
			throw new IOException("Truncated variable descriptions of member " + name); //$NON-NLS-1$
		}
		List<Variable> vars = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			int o = i * namestrLength;
			String format = text(ns, o + 56, 8);
			int width = u16(ns, o + 64), decimals = u16(ns, o + 66);
			if (!format.isEmpty() || width > 0 || decimals > 0) {
				format = format + (width > 0 ? width : "") + "." + (decimals > 0 ? decimals : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			String varLabel = text(ns, o + 16, 40);
			vars.add(new Variable(text(ns, o + 8, 8), varLabel.isEmpty() ? null : varLabel, u16(ns, o) == 1,
					u16(ns, o + 4), (ns[o + 84] & 0xFF) << 24 | (ns[o + 85] & 0xFF) << 16 | (ns[o + 86] & 0xFF) << 8
							| (ns[o + 87] & 0xFF),
					format.isEmpty() ? null : format));
		}
		expect("OBS     "); //$NON-NLS-1$
		have = next();
		return new Member(name, label.isEmpty() ? null : label, List.copyOf(vars));
	}

	/**
	 * Reads the rows of the member last returned by {@link #nextMember()}; a cell is a Double, a MissingValue or a
	 * String. Blank rows in the padding of the last record are no rows.
	 */
	public void readRows(Member aMember, Consumer<@Nullable Object[]> aRows) throws IOException {
		int rowLength = aMember.rowLength();
		int window = Math.max(rowLength, RECORD);
		byte[] buf = new byte[window + 2 * RECORD];
		int len = 0, pos = 0;
		while (have && !isMemberHeader()) {
			if (len + RECORD > buf.length) {
				System.arraycopy(buf, pos, buf, 0, len - pos);
				len -= pos;
				pos = 0;
			}
			System.arraycopy(record, 0, buf, len, RECORD);
			len += RECORD;
			// a row with a record's length of data behind its start can't be padding
			while (rowLength > 0 && len - pos >= window) {
				aRows.accept(row(aMember, buf, pos));
				pos += rowLength;
			}
			have = next();
		}
		while (rowLength > 0 && len - pos >= rowLength && !(len - pos < RECORD && blank(buf, pos, rowLength))) {
			aRows.accept(row(aMember, buf, pos));
			pos += rowLength;
		}
	}

	private @Nullable Object[] row(Member aMember, byte[] aBuf, int aOffset) {
		List<Variable> vars = aMember.variables();
		@Nullable Object[] res = new Object[vars.size()];
		for (int i = 0; i < res.length; i++) {
			Variable v = vars.get(i);
			res[i] = v.numeric() ? number(aBuf, aOffset + v.position(), v.length())
					: text(aBuf, aOffset + v.position(), v.length());
		}
		return res;
	}

	/** An IBM double of 2 to 8 bytes, or the SAS missing value it holds. */
	static Object number(byte[] aBuf, int aOffset, int aLength) {
		long bits = 0;
		for (int i = 0; i < 8; i++) {
			bits = bits << 8 | (i < aLength ? aBuf[aOffset + i] & 0xFF : 0);
		}
		int first = aBuf[aOffset] & 0xFF;
		if ((bits & 0x00FF_FFFF_FFFF_FFFFL) == 0 && (first == '.' || first == '_' || first >= 'A' && first <= 'Z')) {
			return MissingValue.forValue(first == '.' ? "." : "." + (char) first, MissingValue.MIS); //$NON-NLS-1$ //$NON-NLS-2$
		}
		long fraction = bits & 0x00FF_FFFF_FFFF_FFFFL;
		double value = Math.scalb((double) fraction, 4 * ((int) (bits >>> 56 & 0x7F) - 64) - 56);
		return bits < 0 ? -value : value;
	}

	private String text(byte[] aBuf, int aOffset, int aLength) {
		int end = aOffset + aLength;
		while (end > aOffset && (aBuf[end - 1] == ' ' || aBuf[end - 1] == 0)) {
			end--;
		}
		return new String(aBuf, aOffset, end - aOffset, charset);
	}

	private static boolean blank(byte[] aBuf, int aOffset, int aLength) {
		for (int i = aOffset; i < aOffset + aLength; i++) {
			if (aBuf[i] != ' ') {
				return false;
			}
		}
		return true;
	}

	private static int u16(byte[] aBuf, int aOffset) {
		return (aBuf[aOffset] & 0xFF) << 8 | aBuf[aOffset + 1] & 0xFF;
	}

	private boolean isMemberHeader() {
		return ascii(0, 48).equals(MEMBER);
	}

	private String ascii(int aFrom, int aTo) {
		return new String(record, aFrom, aTo - aFrom, StandardCharsets.ISO_8859_1);
	}

	private void need() throws IOException {
		if (!next()) {
			throw new IOException("Truncated SAS transport file"); //$NON-NLS-1$
		}
	}

	private void expect(String aKind) throws IOException {
		need();
		if (!ascii(0, 28).equals(HEADER + aKind)) {
			throw new IOException("Expected the " + aKind.trim() + " header of a SAS transport file"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Reads the next record; a short last record is padded with blanks. */
	private boolean next() throws IOException {
		int n = in.readNBytes(record, 0, RECORD);
		Arrays.fill(record, n, RECORD, (byte) ' ');
		return n > 0;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
