// Stand-in replacement of the maker's library net.ralsania.sasutils for this project (only what the project calls).
package net.ralsania.sasutils.xpt.write;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Setter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Writes one member of a SAS transport file (XPORT version 5): the library header (not when appending), the member and
 * descriptor headers, one 140-byte NAMESTR per variable and the observations, each part blank-padded to 80-byte
 * records. Numbers are IBM hexadecimal floating point; a NaN carrying a SAS missing code ({@code 0xFFFF} in the top
 * bytes and the one's complement of the code in bits 40..47: 0 {@code ._}, 1 {@code .}, 2..27 {@code .A}..{@code .Z})
 * is written as that special missing value, null and other non-numbers as {@code .}. Text is written in the charset.
 */
public class WriterXpt {
	private static final Pattern FORMAT = Pattern.compile("(\\$?(?:[A-Za-z_]\\w*?)?)(\\d*)(?:\\.(\\d*))?"); //$NON-NLS-1$
	private static final String ZEROS = "0".repeat(30); //$NON-NLS-1$

	private final List<WriterXptVariable> variables = new ArrayList<>();
	private CharsetEncoder encoder = encoderFor(StandardCharsets.US_ASCII);
	@Setter
	private String datasetName = "DATA1"; //$NON-NLS-1$
	@Setter
	private String fileLabel = ""; //$NON-NLS-1$
	private @Nullable OutputStream out;
	private int[] positions = new int[0];
	private byte[] row = new byte[0];
	private long obsBytes;

	public void setCharset(Charset aCharset) {
		encoder = encoderFor(aCharset);
	}

	public WriterXptVariable addVariable(String aName, VariableType aType, int aWidth) {
		WriterXptVariable variable = new WriterXptVariable(aName, aType, aWidth);
		variables.add(variable);
		return variable;
	}

	/** Starts a new transport file with its library header and the member. */
	public void beginWrite(OutputStream aStream, long aRows) throws IOException {
		String now = stamp();
		aStream.write(ascii(header("LIBRARY ", ZEROS) + "SAS     SAS     SASLIB  9.4     JAVA    " + " ".repeat(24) + now //$NON-NLS-1$ //$NON-NLS-2$
				+ now + " ".repeat(64))); //$NON-NLS-1$
		beginAppend(aStream, aRows);
	}

	/** Starts a member written after the existing bytes of a transport file (no library header). */
	public void beginAppend(OutputStream aStream, long aRows) throws IOException {
		String now = stamp();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(ascii(header("MEMBER  ", "%020d%010d".formatted(160, 140)) + header("DSCRPTR ", ZEROS) + "SAS     ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		b.writeBytes(text(datasetName, 8));
		b.writeBytes(ascii("SASDATA 9.4     JAVA    " + " ".repeat(24) + now + now + " ".repeat(16))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		b.writeBytes(text(fileLabel, 40));
		b.writeBytes(ascii(" ".repeat(8) + header("NAMESTR ", "000000%04d%020d".formatted(variables.size(), 0)))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ByteBuffer ns = ByteBuffer.allocate(pad80(140 * variables.size()));
		positions = new int[variables.size()];
		int pos = 0;
		for (int i = 0; i < variables.size(); i++) {
			WriterXptVariable v = variables.get(i);
			Matcher m = FORMAT.matcher(v.format == null ? "" : v.format.trim()); //$NON-NLS-1$
			boolean parsed = m.matches();
			ns.putShort((short) (v.type == VariableType.NUMERIC ? 1 : 2)).putShort((short) 0).putShort((short) v.width)
					.putShort((short) (i + 1)).put(text(v.name, 8)).put(text(v.label, 40))
					.put(text(parsed ? m.group(1) : v.format, 8)).putShort(number(parsed ? m.group(2) : null))
					.putShort(number(parsed ? m.group(3) : null)).putShort((short) 0).putShort((short) 0)
					.put(text(null, 8)).putShort((short) 0).putShort((short) 0).putInt(pos).put(new byte[52]);
			positions[i] = pos;
			pos += v.width;
		}
		while (ns.hasRemaining()) {
			ns.put((byte) ' ');
		}
		b.writeBytes(ns.array());
		b.writeBytes(ascii(header("OBS     ", ZEROS))); //$NON-NLS-1$
		out = new BufferedOutputStream(aStream, 1 << 16);
		out.write(b.toByteArray());
		row = new byte[pos];
		obsBytes = 0;
	}

	public void writeRow(@Nullable Object[] aValues) throws IOException {
		OutputStream o = out;
		if (o == null) {
			throw new IOException("beginWrite or beginAppend was not called"); //$NON-NLS-1$
		}
		for (int i = 0; i < variables.size(); i++) {
			WriterXptVariable v = variables.get(i);
			Object value = aValues[i];
			if (v.type == VariableType.CHARACTER) {
				text(value == null ? null : value.toString(), row, positions[i], v.width);
			} else {
				double d = value instanceof Number n ? n.doubleValue() : value instanceof Boolean bool ? (bool ? 1 : 0) : Double.NaN;
				System.arraycopy(Double.isFinite(d) ? ibm(d) : missing(d), 0, row, positions[i], v.width);
			}
		}
		o.write(row);
		obsBytes += row.length;
	}

	/** Pads the observations to a full record and flushes; the stream stays open. */
	public void endWrite() throws IOException {
		OutputStream o = out;
		if (o == null) {
			throw new IOException("beginWrite or beginAppend was not called"); //$NON-NLS-1$
		}
		byte[] fill = new byte[(int) ((80 - obsBytes % 80) % 80)];
		Arrays.fill(fill, (byte) ' ');
		o.write(fill);
		o.flush();
		out = null;
	}

	/** IBM System/370 double: sign, 7-bit excess-64 base-16 exponent, 56-bit fraction, big-endian. */
	private static byte[] ibm(double aValue) throws IOException {
		long bits = Double.doubleToLongBits(aValue);
		int exp = (int) (bits >>> 52 & 0x7FF);
		long ibm = 0;
		if (exp != 0) { // zero and IEEE subnormals (far below the IBM range) stay 0
			int e2 = exp - 1022; // value = (mantissa / 2^53) * 2^e2 with the implicit bit restored
			int e16 = Math.floorDiv(e2 + 3, 4);
			if (e16 + 64 > 127) {
				throw new IOException("Value " + aValue + " is too large for a SAS transport file"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (e16 + 64 >= 0) {
				long fraction = ((bits & 0xF_FFFF_FFFF_FFFFL) | 1L << 52) << 3 >>> (4 * e16 - e2);
				ibm = (bits & Long.MIN_VALUE) | (long) (e16 + 64) << 56 | fraction;
			}
		}
		return ByteBuffer.allocate(8).putLong(ibm).array();
	}

	/** The transport form of a missing value: its code character followed by zero bytes. */
	private static byte[] missing(double aNaN) {
		long bits = Double.doubleToRawLongBits(aNaN);
		int code = (bits >>> 48 & 0xFFFF) == 0xFFFF ? (int) (~bits >>> 40 & 0xFF) : 1;
		byte[] b = new byte[8];
		b[0] = (byte) (code == 0 ? '_' : code >= 2 && code <= 27 ? 'A' + code - 2 : code == '_' || code >= 'A' && code <= 'Z' ? code : '.');
		return b;
	}

	private static short number(@Nullable String aDigits) {
		return aDigits == null || aDigits.isEmpty() ? 0 : (short) Math.min(Integer.parseInt(aDigits), Short.MAX_VALUE);
	}

	/** Text in the charset, cut at a character boundary to {@code aLength} bytes and blank-padded. */
	private byte[] text(@Nullable String aText, int aLength) {
		return text(aText, new byte[aLength], 0, aLength);
	}

	private byte[] text(@Nullable String aText, byte[] aTarget, int aOffset, int aLength) {
		Arrays.fill(aTarget, aOffset, aOffset + aLength, (byte) ' ');
		if (aText != null) {
			encoder.reset().encode(CharBuffer.wrap(aText), ByteBuffer.wrap(aTarget, aOffset, aLength), true);
		}
		return aTarget;
	}

	private static CharsetEncoder encoderFor(Charset aCharset) {
		return aCharset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	private static String header(String aKind, String aDigits) {
		return "HEADER RECORD*******" + aKind + "HEADER RECORD!!!!!!!" + aDigits + "  "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String stamp() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMMyy:HH:mm:ss", Locale.ENGLISH)) //$NON-NLS-1$
				.toUpperCase(Locale.ROOT);
	}

	private static byte[] ascii(String aText) {
		return aText.getBytes(StandardCharsets.US_ASCII);
	}

	private static int pad80(int aLength) {
		return (aLength + 79) / 80 * 80;
	}
}
