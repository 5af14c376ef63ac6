// Stand-in replacement of the maker's library net.ralsania.sasutils for this project (only what the project calls).
package net.ralsania.sasutils.bdat.write;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Setter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Streams an uncompressed SAS7BDAT file in the 64-bit little-endian layout: an 8192-byte header carrying the SAS
 * encoding id of the charset, metadata pages with the row size, column size, column text, column name, column
 * attribute and format/label subheaders, then data pages of packed rows (numbers first, then text). The page count is
 * planned from the row count given to {@link #beginWrite}, so nothing is sought back. Numbers are IEEE doubles, SAS
 * missing values NaNs as built by {@link #missingDouble}; text is written in the charset.
 */
public class WriterBdat {
	private static final int HEADER = 8192;
	private static final int PAGE_HEAD = 40;
	private static final int POINTER = 24;
	private static final int TEXT_BLOCK = 32000;
	private static final int CHUNK = 1000;
	private static final byte[] MAGIC = HexFormat.of()
			.parseHex("000000000000000000000000c2ea8160b31411cfbd92080009c7318c181f1011"); //$NON-NLS-1$
	private static final Pattern FORMAT = Pattern.compile("(\\$?(?:[A-Za-z_]\\w*?)?)(\\d*)(?:\\.(\\d*))?"); //$NON-NLS-1$
	private static final long MISSING = Double.doubleToRawLongBits(missingDouble(64));

	private final List<WriterVariable> variables = new ArrayList<>();
	private int encodingId = 20;
	private CharsetEncoder encoder = encoderFor(StandardCharsets.UTF_8);
	@Setter
	private String datasetName = "DATA1"; //$NON-NLS-1$
	@Setter
	private String fileLabel = ""; //$NON-NLS-1$
	private @Nullable OutputStream out;
	private int[] offsets = new int[0];
	private int rowLength;
	private int rowsPerPage;
	private int onPage;
	private long rows;
	private long written;
	private ByteBuffer page = ByteBuffer.allocate(0);

	private record Subheader(ByteBuffer data, int type) {
	}

	/**
	 * The SAS missing-value NaN for a missing marker byte: 60 is {@code ._}, 65..90 are {@code .A}..{@code .Z}, any
	 * other byte is {@code .}. The one's complement of the code (0 {@code ._}, 1 {@code .}, 2..27 the letters) sits in
	 * bits 40..47 under an all-ones sign and exponent.
	 */
	public static double missingDouble(int aMarker) {
		int code = aMarker == 60 ? 0 : aMarker >= 'A' && aMarker <= 'Z' ? aMarker - 'A' + 2 : 1;
		return Double.longBitsToDouble(0xFFFF_0000_0000_0000L | (long) (~code & 0xFF) << 40);
	}

	public void setCharset(Charset aCharset, int aSasEncodingId) {
		encodingId = aSasEncodingId;
		encoder = encoderFor(aCharset);
	}

	public WriterVariable addVariable(String aName, VariableType aType, int aWidth) {
		WriterVariable variable = new WriterVariable(aName, aType, aWidth);
		variables.add(variable);
		return variable;
	}

	/** Writes the header and the metadata pages for {@code aRows} rows, which must all follow through writeRow. */
	public void beginWrite(OutputStream aStream, long aRows) throws IOException {
		int n = variables.size();
		if (n == 0) {
			throw new IOException("A SAS7BDAT file needs at least one variable"); //$NON-NLS-1$
		}
		offsets = new int[n];
		int pos = 0;
		for (VariableType type : new VariableType[] { VariableType.NUMERIC, VariableType.CHARACTER }) {
			for (int i = 0; i < n; i++) {
				if (variables.get(i).type == type) {
					offsets[i] = pos;
					pos += variables.get(i).width;
				}
			}
		}
		rowLength = pos;
		int pageSize = Math.max(1 << 16, (rowLength + PAGE_HEAD + 1023) / 1024 * 1024);
		rowsPerPage = (pageSize - PAGE_HEAD) / rowLength;
		rows = aRows;

		List<ByteArrayOutputStream> texts = new ArrayList<>();
		long fileLabelRef = text(texts, fileLabel, 256);
		List<Subheader> names = new ArrayList<>();
		List<Subheader> attributes = new ArrayList<>();
		List<Subheader> formats = new ArrayList<>();
		int maxName = 0;
		int maxLabel = 0;
		for (int start = 0; start < n; start += CHUNK) {
			int k = Math.min(CHUNK, n - start);
			ByteBuffer nm = subheader(-1L, 28 + 8 * k).putShort(8, (short) (8 * k + 8));
			ByteBuffer at = subheader(-4L, 28 + 16 * k).putShort(8, (short) (16 * k + 8));
			for (int j = 0; j < k; j++) {
				int i = start + j;
				WriterVariable v = variables.get(i);
				long nameRef = text(texts, v.name, 32);
				long labelRef = text(texts, v.label, 256);
				Matcher m = FORMAT.matcher(v.format == null ? "" : v.format.trim()); //$NON-NLS-1$
				boolean parsed = m.matches();
				long formatRef = text(texts, parsed ? m.group(1) : v.format, 32);
				short w = number(parsed ? m.group(2) : null);
				short d = number(parsed ? m.group(3) : null);
				maxName = Math.max(maxName, (int) (nameRef >>> 32));
				maxLabel = Math.max(maxLabel, (int) (labelRef >>> 32));
				reference(nm, 16 + 8 * j, nameRef);
				at.putLong(16 + 16 * j, offsets[i]).putInt(24 + 16 * j, v.width)
						.putShort(28 + 16 * j, (short) (nameRef >>> 32 <= 8 ? 4 : 2048))
						.put(30 + 16 * j, (byte) (v.type == VariableType.NUMERIC ? 1 : 2));
				// width and decimals sit at 8/10 for some readers (parso) and at 24/26 for others
				ByteBuffer f = subheader(0xFFFF_FFFF_FFFF_FBFEL, 64).putShort(8, w).putShort(10, d).putShort(24, w)
						.putShort(26, d);
				reference(f, 46, formatRef);
				formats.add(new Subheader(reference(f, 52, labelRef), 0));
			}
			names.add(new Subheader(nm, 1));
			attributes.add(new Subheader(at, 1));
		}
		ByteBuffer rowSize = subheader(0xF7F7_F7F7L, 808).putLong(40, rowLength).putLong(48, rows)
				.putLong(104, pageSize).putLong(128, -1L).putLong(136, -1L).putShort(748, (short) texts.size())
				.putShort(750, (short) maxName).putShort(752, (short) maxLabel).putShort(766, (short) rowsPerPage);
		reference(rowSize, 678, fileLabelRef);
		List<Subheader> all = new ArrayList<>();
		all.add(new Subheader(rowSize, 0));
		all.add(new Subheader(subheader(0xF6F6_F6F6L, 24).putLong(8, n), 0));
		for (ByteArrayOutputStream block : texts) {
			all.add(new Subheader(subheader(-3L, 8 + block.size() + 12).put(8, block.toByteArray())
					.putShort(8, (short) block.size()), 1));
		}
		all.addAll(names);
		all.addAll(attributes);
		all.addAll(formats);

		List<List<Subheader>> metaPages = new ArrayList<>();
		int free = 0;
		for (Subheader s : all) {
			int need = POINTER + s.data.capacity();
			if (metaPages.isEmpty() || need > free) {
				metaPages.add(new ArrayList<>());
				free = pageSize - PAGE_HEAD;
			}
			metaPages.getLast().add(s);
			free -= need;
		}

		ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN).put(MAGIC);
		byte[] layout = { 0x33, 0x22, 0x00, 0x33, 0x33, 0x01, 0x02, '1' }; // 64-bit, aligned, little-endian, unix
		double now = System.currentTimeMillis() / 1000.0 + 315_619_200; // seconds since 1960-01-01
		header.put(32, layout).put(56, layout).put(70, (byte) encodingId).put(84, ascii("SAS FILE")) //$NON-NLS-1$
				.put(92, padded(datasetName, 64)).put(156, ascii("DATA    ")).putDouble(168, now).putDouble(176, now) //$NON-NLS-1$
				.putInt(200, HEADER).putInt(204, pageSize)
				.putLong(208, metaPages.size() + (rows + rowsPerPage - 1) / rowsPerPage).put(224, ascii("9.0401M0")) //$NON-NLS-1$
				.put(232, ascii("Linux")).put(280, ascii("x86_64")); //$NON-NLS-1$ //$NON-NLS-2$
		aStream.write(header.array());
		for (List<Subheader> subheaders : metaPages) {
			ByteBuffer meta = ByteBuffer.allocate(pageSize).order(ByteOrder.LITTLE_ENDIAN).putShort(32, (short) 0)
					.putShort(34, (short) subheaders.size()).putShort(36, (short) subheaders.size());
			int end = pageSize;
			for (int j = 0; j < subheaders.size(); j++) {
				byte[] data = subheaders.get(j).data.array();
				end -= data.length;
				meta.put(end, data).putLong(PAGE_HEAD + POINTER * j, end).putLong(PAGE_HEAD + POINTER * j + 8, data.length)
						.put(PAGE_HEAD + POINTER * j + 17, (byte) subheaders.get(j).type);
			}
			aStream.write(meta.array());
		}
		page = ByteBuffer.allocate(pageSize).order(ByteOrder.LITTLE_ENDIAN);
		onPage = 0;
		written = 0;
		out = aStream;
	}

	public void writeRow(@Nullable Object[] aValues) throws IOException {
		if (out == null) {
			throw new IOException("beginWrite was not called"); //$NON-NLS-1$
		}
		if (written >= rows) {
			throw new IOException("More rows than the " + rows + " declared"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		byte[] bytes = page.array();
		int base = PAGE_HEAD + onPage * rowLength;
		for (int i = 0; i < variables.size(); i++) {
			WriterVariable v = variables.get(i);
			int at = base + offsets[i];
			Object value = aValues[i];
			if (v.type == VariableType.CHARACTER) {
				Arrays.fill(bytes, at, at + v.width, (byte) ' ');
				if (value != null) {
					encoder.reset().encode(CharBuffer.wrap(value.toString()), ByteBuffer.wrap(bytes, at, v.width), true);
				}
			} else {
				double d = value instanceof Number num ? num.doubleValue() : value instanceof Boolean b ? (b ? 1 : 0) : Double.NaN;
				long raw = Double.doubleToRawLongBits(d);
				long bits = Double.isFinite(d) ? Double.doubleToLongBits(d) : Double.isNaN(d) && raw >>> 48 == 0xFFFF ? raw : MISSING;
				for (int k = 0; k < v.width; k++) { // a shorter number keeps its most significant bytes
					bytes[at + k] = (byte) (bits >>> 8 * (8 - v.width + k));
				}
			}
		}
		written++;
		if (++onPage == rowsPerPage) {
			flushPage();
		}
	}

	/** Writes the last data page and checks that every declared row came; the stream stays open. */
	public void endWrite() throws IOException {
		if (out == null) {
			throw new IOException("beginWrite was not called"); //$NON-NLS-1$
		}
		if (onPage > 0) {
			flushPage();
		}
		if (written != rows) {
			throw new IOException("Only " + written + " of the " + rows + " declared rows were written"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		out.flush();
		out = null;
	}

	private void flushPage() throws IOException {
		page.putShort(32, (short) 256).putShort(34, (short) onPage).putShort(36, (short) 0);
		out.write(page.array());
		Arrays.fill(page.array(), (byte) 0);
		onPage = 0;
	}

	/**
	 * Adds text cut to {@code aMax} bytes to the column text blocks; returns its reference (block index, offset from
	 * the end of the text subheader's signature, length in bits 0, 16 and 32), 0 for no text.
	 */
	private long text(List<ByteArrayOutputStream> aBlocks, @Nullable String aText, int aMax) {
		if (aText == null || aText.isEmpty()) {
			return 0;
		}
		ByteBuffer encoded = ByteBuffer.allocate(aMax);
		encoder.reset().encode(CharBuffer.wrap(aText), encoded, true);
		if (aBlocks.isEmpty() || aBlocks.getLast().size() + encoded.position() > TEXT_BLOCK) {
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			block.writeBytes(new byte[12]);
			block.writeBytes(ascii("        ")); // no compression //$NON-NLS-1$
			aBlocks.add(block);
		}
		ByteArrayOutputStream block = aBlocks.getLast();
		long offset = block.size();
		block.write(encoded.array(), 0, encoded.position());
		block.writeBytes(new byte[(4 - encoded.position() % 4) % 4]);
		return aBlocks.size() - 1 | offset << 16 | (long) encoded.position() << 32;
	}

	private static ByteBuffer reference(ByteBuffer aTarget, int aAt, long aRef) {
		return aTarget.putShort(aAt, (short) aRef).putShort(aAt + 2, (short) (aRef >>> 16))
				.putShort(aAt + 4, (short) (aRef >>> 32));
	}

	private static ByteBuffer subheader(long aSignature, int aLength) {
		return ByteBuffer.allocate(aLength).order(ByteOrder.LITTLE_ENDIAN).putLong(0, aSignature);
	}

	private byte[] padded(String aText, int aLength) {
		byte[] b = new byte[aLength];
		Arrays.fill(b, (byte) ' ');
		encoder.reset().encode(CharBuffer.wrap(aText), ByteBuffer.wrap(b), true);
		return b;
	}

	private static short number(@Nullable String aDigits) {
		return aDigits == null || aDigits.isEmpty() ? 0 : (short) Math.min(Integer.parseInt(aDigits), Short.MAX_VALUE);
	}

	private static CharsetEncoder encoderFor(Charset aCharset) {
		return aCharset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	private static byte[] ascii(String aText) {
		return aText.getBytes(StandardCharsets.US_ASCII);
	}
}
