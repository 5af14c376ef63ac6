// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static net.ralsania.jrdata.model.RObject.*;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;
import net.ralsania.jrdata.model.RObject;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.jspecify.annotations.Nullable;
import org.tukaani.xz.XZInputStream;

/**
 * Reads the data frames of R files: an .rds holds one serialized object (a data frame, or a list of data frames), an
 * .rda/.RData workspace ({@code RDX2}/{@code RDX3}) a pairlist of named objects. XDR serialization versions 2 and 3,
 * plain or compressed with gzip, bzip2 or xz.
 */
public final class JRData {

	private JRData() {
	}

	public static RDataResult read(Path aPath) throws IOException {
		try (InputStream in = Files.newInputStream(aPath)) {
			return read(in);
		}
	}

	public static RDataResult read(InputStream aIn) throws IOException {
		return new Reader(aIn, null, false).read();
	}

	/** Only the data frame of that name, with its values; other objects of a workspace are passed over. */
	public static RDataResult readTable(InputStream aIn, String aName) throws IOException {
		return new Reader(aIn, aName, false).read();
	}

	/** All data frames with names, types, labels, attributes and levels but no column values. */
	public static RDataResult readMetadata(InputStream aIn) throws IOException {
		return new Reader(aIn, null, true).read();
	}

	private static final class Reader {
		private static final int ATTR = 1 << 9, TAG = 1 << 10, NA = Integer.MIN_VALUE;
		private static final double NA_REAL = Double.longBitsToDouble(0x7FF00000000007A2L);
		private static final int BYTES_MASK = 1 << 1, LATIN1_MASK = 1 << 2, UTF8_MASK = 1 << 3;

		private final DataInputStream in;
		private final @Nullable String only;
		private final boolean metadata;
		private final List<RObject> refs = new ArrayList<>();
		private final byte[] buf = new byte[1 << 16];
		/** Values of vectors outside attributes are skipped. */
		private boolean skip;
		private int attrDepth;
		private Charset nativeCharset = UTF_8;
		private boolean nativeDeclared;
		/** String encodings met in the current top-level object. */
		private final Set<String> encodings = new LinkedHashSet<>();
		private boolean ascii;
		private boolean undeclared;

		Reader(InputStream aIn, @Nullable String aOnly, boolean aMetadata) throws IOException {
			InputStream raw = new BufferedInputStream(aIn, 1 << 16);
			byte[] m = peek(raw, 6);
			if (m[0] == 0x1f && m[1] == (byte) 0x8b) {
				raw = new BufferedInputStream(new GZIPInputStream(raw, 1 << 16), 1 << 16);
			} else if (m[0] == 'B' && m[1] == 'Z' && m[2] == 'h') {
				raw = new BufferedInputStream(new BZip2CompressorInputStream(raw, true), 1 << 16);
			} else if (m[0] == (byte) 0xFD && m[1] == '7' && m[2] == 'z' && m[3] == 'X' && m[4] == 'Z') {
				raw = new BufferedInputStream(new XZInputStream(raw), 1 << 16);
			}
			in = new DataInputStream(raw);
			only = aOnly;
			metadata = aMetadata;
		}

		private static byte[] peek(InputStream aIn, int aCount) throws IOException {
			aIn.mark(aCount);
			byte[] b = Arrays.copyOf(aIn.readNBytes(aCount), aCount);
			aIn.reset();
			return b;
		}

		RDataResult read() throws IOException {
			String head = new String(peek(in, 5), ISO_8859_1);
			boolean workspace = head.equals("RDX2\n") || head.equals("RDX3\n");
			if (workspace) {
				in.skipNBytes(5);
			}
			byte[] format = new byte[2];
			in.readFully(format);
			if (format[0] != 'X' || format[1] != '\n') {
				throw new IOException("Not an R file in XDR serialization (format '" + (char) format[0] + "')");
			}
			int version = in.readInt();
			in.readInt();
			in.readInt();
			if (version == 3) {
				byte[] name = new byte[in.readInt()];
				in.readFully(name);
				try {
					nativeCharset = Charset.forName(new String(name, ISO_8859_1));
					nativeDeclared = true;
				} catch (IllegalArgumentException ex) {
					// an encoding Java does not know: strings in it are read as UTF-8
				}
			} else if (version != 2) {
				throw new IOException("Unsupported R serialization version " + version);
			}
			List<RDataTable> tables = new ArrayList<>();
			if (workspace) {
				for (int f = in.readInt(); (f & 255) == LISTSXP; f = in.readInt()) {
					if ((f & ATTR) != 0) {
						attributes();
					}
					String name = (f & TAG) != 0 && item() instanceof RSymbol s ? s.name() : null;
					boolean wanted = only == null || only.equals(name);
					skip = metadata || !wanted;
					startObject();
					if (item() instanceof RList df && wanted && isDataFrame(df)) {
						tables.add(table(name, df));
						if (only != null) {
							break;
						}
					}
				}
			} else {
				skip = metadata;
				startObject();
				RObject o = item();
				if (o instanceof RList df && isDataFrame(df)) {
					tables.add(table(null, df));
				} else if (o instanceof RList list) {
					// a list of data frames: one table per data frame element, named by the list names
					for (int i = 0; i < list.values().size(); i++) {
						String name = list.names() == null || "".equals(list.names().get(i)) ? null : list.names().get(i);
						if (list.values().get(i) instanceof RList df && isDataFrame(df) && (only == null || only.equals(name))) {
							tables.add(table(name, df));
						}
					}
				}
			}
			return new RDataResult(tables);
		}

		private void startObject() {
			encodings.clear();
			ascii = false;
			undeclared = false;
		}

		private RObject item() throws IOException {
			return item(in.readInt());
		}

		private RObject item(int aFlags) throws IOException {
			int type = aFlags & 255;
			switch (type) {
			case 254:
				return RObject.NULL;
			case 241, 242, 250, 251, 252, 253:
				return new ROther(type);
			case 255: {
				int i = aFlags >>> 8 == 0 ? in.readInt() : aFlags >>> 8;
				if (i < 1 || i > refs.size()) {
					throw new IOException("Invalid R reference index " + i);
				}
				return refs.get(i - 1);
			}
			case 247, 248, 249: {
				in.readInt();
				for (int i = 0, n = in.readInt(); i < n; i++) {
					item();
				}
				return ref(new ROther(type));
			}
			case SYMSXP: {
				String name = chars(in.readInt(), true);
				return ref(new RSymbol(name == null ? "NA" : name));
			}
			case ENVSXP: {
				in.readInt();
				RObject env = ref(new ROther(ENVSXP));
				for (int i = 0; i < 4; i++) {
					item();
				}
				return env;
			}
			case LISTSXP, 3, 5, 6, 17:
				return pairlist(aFlags);
			case 238:
				return altrep();
			case CHARSXP:
				return new RString(String.valueOf(chars(aFlags, true)));
			default:
			}
			Object values = null;
			int n = 0;
			switch (type) {
			case LGLSXP, INTSXP -> values = skipped(type == INTSXP, n = length(), 4) ? null : ints(n);
			case REALSXP -> values = skipped(true, n = length(), 8) ? null : doubles(n);
			case CPLXSXP -> values = skipped(true, n = length(), 16) ? null : doubles(2 * n);
			case RAWSXP -> values = skipped(true, n = length(), 1) ? null : bytes(n);
			case STRSXP -> {
				n = length();
				boolean keep = !skipping(true);
				String[] s = keep ? new String[n] : null;
				for (int i = 0; i < n; i++) {
					String v = chars(in.readInt(), keep);
					if (s != null) {
						s[i] = v;
					}
				}
				values = s;
			}
			case VECSXP, EXPRSXP -> {
				n = length();
				List<RObject> l = new ArrayList<>(n);
				for (int i = 0; i < n; i++) {
					l.add(item());
				}
				values = l;
			}
			case 22 -> { // external pointer
				ref(new ROther(type));
				item();
				item();
			}
			case 23 -> ref(new ROther(type));
			case 7, 8 -> in.skipNBytes(in.readInt()); // builtin functions by name
			case BCODESXP -> {
				in.readInt();
				byteCode();
			}
			case 25 -> { // S4 object: attributes only
			}
			default -> throw new IOException("Unsupported R object type " + type);
			}
			Map<String, RObject> at = (aFlags & ATTR) != 0 ? attributes() : Map.of();
			if (type == VECSXP) {
				@SuppressWarnings("unchecked")
				List<RObject> l = (List<RObject>) values;
				Map<String, RObject> rest = new LinkedHashMap<>(at);
				return new RList(l, strings(rest.remove("names")), rest);
			}
			return switch (type) {
			case LGLSXP, INTSXP, REALSXP, CPLXSXP, STRSXP, RAWSXP -> new RVector(type, n, values, at);
			default -> new ROther(type);
			};
		}

		private RObject ref(RObject aObject) {
			refs.add(aObject);
			return aObject;
		}

		/** Dotted pairs (pairlists, calls, closures, promises) are read cell by cell; only pairlists keep their content. */
		private RObject pairlist(int aFlags) throws IOException {
			List<RObject> values = new ArrayList<>();
			List<String> tags = new ArrayList<>();
			Map<String, RObject> at = Map.of();
			int f = aFlags;
			do {
				if ((f & ATTR) != 0) {
					Map<String, RObject> a = attributes();
					at = values.isEmpty() ? a : at;
				}
				tags.add((f & TAG) != 0 && item() instanceof RSymbol s ? s.name() : null);
				values.add(item());
				f = in.readInt();
			} while (switch (f & 255) { case LISTSXP, 3, 5, 6, 17 -> true; default -> false; });
			item(f);
			return (aFlags & 255) == LISTSXP ? new RList(values, tags, at) : new ROther(aFlags & 255);
		}

		private Map<String, RObject> attributes() throws IOException {
			attrDepth++;
			RObject a = item();
			attrDepth--;
			Map<String, RObject> map = new LinkedHashMap<>();
			if (a instanceof RList l) {
				for (int i = 0; i < l.values().size(); i++) {
					if (l.names().get(i) != null) {
						map.put(l.names().get(i), l.values().get(i));
					}
				}
			}
			return map;
		}

		/** Expands the serialized ALTREP classes of base R: compact sequences, deferred strings and wrappers. */
		private RObject altrep() throws IOException {
			attrDepth++;
			RObject info = item();
			RObject state = item();
			attrDepth--;
			Map<String, RObject> at = new LinkedHashMap<>(attributes());
			String cls = info instanceof RList l && !l.values().isEmpty() && l.values().get(0) instanceof RSymbol s ? s.name() : "?";
			RObject data = state instanceof RList l && !l.values().isEmpty() ? l.values().get(0) : state;
			if (cls.equals("compact_intseq") || cls.equals("compact_realseq")) {
				double[] s = state instanceof RVector v && v.values() instanceof int[] a
						? Arrays.stream(a).asDoubleStream().toArray() : (double[]) ((RVector) state).values();
				int n = (int) s[0];
				if (cls.equals("compact_realseq")) {
					double[] d = new double[n];
					Arrays.setAll(d, i -> s[1] + i * s[2]);
					return new RVector(REALSXP, n, d, at);
				}
				int[] d = new int[n];
				Arrays.setAll(d, i -> (int) (s[1] + i * s[2]));
				return new RVector(INTSXP, n, d, at);
			}
			if (cls.equals("deferred_string") && data instanceof RVector v) {
				String[] s = new String[v.length()];
				Arrays.setAll(s, i -> scalar(v, i));
				return new RVector(STRSXP, s.length, s, at);
			}
			if (cls.startsWith("wrap_") && data instanceof RVector v) {
				return new RVector(v.type(), v.length(), v.values(), at);
			}
			throw new IOException("Unsupported R ALTREP class " + cls);
		}

		private void byteCode() throws IOException {
			item();
			for (int i = 0, n = in.readInt(); i < n; i++) {
				int t = in.readInt();
				switch (t) {
				case BCODESXP -> byteCode();
				case LISTSXP, 6, 239, 240, 243, 244 -> byteCodeLang(t);
				default -> item();
				}
			}
		}

		private void byteCodeLang(int aType) throws IOException {
			int t = aType;
			switch (t) {
			case 243 -> in.readInt();
			case LISTSXP, 6, 239, 240, 244 -> {
				if (t == 244) {
					in.readInt();
					t = in.readInt();
				}
				if (t == 239 || t == 240) {
					item();
				}
				item();
				byteCodeLang(in.readInt());
				byteCodeLang(in.readInt());
			}
			default -> item();
			}
		}

		private boolean skipping(boolean aSkippable) {
			return aSkippable && skip && attrDepth == 0;
		}

		private boolean skipped(boolean aSkippable, int aCount, int aSize) throws IOException {
			if (skipping(aSkippable)) {
				in.skipNBytes((long) aCount * aSize);
				return true;
			}
			return false;
		}

		private int length() throws IOException {
			int n = in.readInt();
			if (n == -1) {
				long l = ((long) in.readInt() << 32) | (in.readInt() & 0xFFFFFFFFL);
				if (l > Integer.MAX_VALUE - 8) {
					throw new IOException("R long vectors of " + l + " elements are not supported");
				}
				return (int) l;
			}
			if (n < 0) {
				throw new IOException("Invalid R vector length " + n);
			}
			return n;
		}

		private int[] ints(int aCount) throws IOException {
			int[] v = new int[aCount];
			for (int o = 0, c; o < aCount; o += c) {
				c = Math.min(aCount - o, buf.length / 4);
				in.readFully(buf, 0, c * 4);
				ByteBuffer.wrap(buf, 0, c * 4).asIntBuffer().get(v, o, c);
			}
			return v;
		}

		private double[] doubles(int aCount) throws IOException {
			double[] v = new double[aCount];
			for (int o = 0, c; o < aCount; o += c) {
				c = Math.min(aCount - o, buf.length / 8);
				in.readFully(buf, 0, c * 8);
				ByteBuffer.wrap(buf, 0, c * 8).asDoubleBuffer().get(v, o, c);
			}
			return v;
		}

		private byte[] bytes(int aCount) throws IOException {
			byte[] b = new byte[aCount];
			in.readFully(b);
			return b;
		}

		/** A CHARSXP: NA, or bytes in the encoding its flags (or the stream's native encoding) name. */
		private @Nullable String chars(int aFlags, boolean aDecode) throws IOException {
			if ((aFlags & 255) != CHARSXP) {
				throw new IOException("Expected an R string, found type " + (aFlags & 255));
			}
			int n = in.readInt();
			String s = null;
			if (n >= 0) {
				byte[] b = bytes(n);
				int levels = aFlags >>> 12;
				boolean plain = true;
				for (byte x : b) {
					plain &= x >= 0;
				}
				Charset cs = plain || (levels & UTF8_MASK) != 0 ? UTF_8
						: (levels & (LATIN1_MASK | BYTES_MASK)) != 0 ? ISO_8859_1 : nativeCharset;
				if (plain) {
					ascii = true;
				} else if ((levels & BYTES_MASK) == 0) {
					encodings.add(cs.name());
					undeclared |= (levels & (UTF8_MASK | LATIN1_MASK)) == 0 && !nativeDeclared;
				}
				s = aDecode ? new String(b, cs) : null;
			}
			if ((aFlags & ATTR) != 0) {
				attributes();
			}
			return s;
		}

		private RDataTable table(@Nullable String aName, RList aFrame) {
			RDataTable t = new RDataTable(aName);
			t.setLabel(string(aFrame.attributes().get("label")));
			if (aFrame.attributes().get("row.names") instanceof RVector rn) {
				t.setRowCount(rn.values() instanceof int[] a && a.length == 2 && a[0] == NA ? Math.abs(a[1]) : rn.length());
			}
			for (int i = 0; i < aFrame.values().size(); i++) {
				String name = aFrame.names() == null || "".equals(aFrame.names().get(i)) ? null : aFrame.names().get(i);
				t.addColumn(column(name, aFrame.values().get(i), t.getRowCount()));
			}
			t.getStringEncodings().addAll(encodings);
			if (encodings.isEmpty() && ascii) {
				t.getStringEncodings().add("US-ASCII");
			}
			t.setStringEncodingDeclared(!t.getStringEncodings().isEmpty() && !undeclared);
			return t;
		}

		private static RDataColumn column(@Nullable String aName, RObject aObject, int aRows) {
			if (!(aObject instanceof RVector v)) {
				// lists and other columns: as character, each element shown when it is a single value
				List<RObject> l = aObject instanceof RList list ? list.values() : List.of();
				String[] s = new String[aObject instanceof RList ? l.size() : Math.max(aRows, 0)];
				Arrays.setAll(s, i -> l.get(i) instanceof RVector e && e.length() == 1 ? scalar(e, 0) : null);
				RDataColumn c = new RDataColumn(aName, RDataType.STRING, s.length);
				c.setStringValues(s);
				return c;
			}
			List<String> cls = strings(v.attributes().get("class"));
			cls = cls == null ? List.of() : cls;
			RDataType type = switch (v.type()) {
			case STRSXP -> RDataType.STRING;
			case LGLSXP -> RDataType.LOGICAL;
			case CPLXSXP -> RDataType.COMPLEX;
			case RAWSXP -> RDataType.INT32;
			default -> cls.contains("Date") ? RDataType.DATE : cls.contains("POSIXct") ? RDataType.TIMESTAMP
					: v.type() == INTSXP ? RDataType.INT32 : RDataType.REAL;
			};
			RDataColumn c = new RDataColumn(aName, type, v.length());
			Object values = v.values();
			switch (type) {
			case STRING -> c.setStringValues((String[]) values);
			case LOGICAL -> c.setLogicalValues((int[]) values);
			case INT32 -> c.setIntValues(values instanceof byte[] b ? toInts(b) : (int[]) values);
			case COMPLEX -> {
				if (values instanceof double[] d) {
					double[] re = new double[v.length()], im = new double[v.length()];
					Arrays.setAll(re, i -> d[2 * i]);
					Arrays.setAll(im, i -> d[2 * i + 1]);
					c.setComplexValues(re, im);
				}
			}
			default -> c.setRealValues(values instanceof int[] a
					? Arrays.stream(a).mapToDouble(x -> x == NA ? NA_REAL : x).toArray()
					: (double[]) values);
			}
			boolean factor = type == RDataType.INT32 && cls.contains("factor") && v.attributes().containsKey("levels");
			if (factor) {
				c.setFactorLevels(new ArrayList<>(strings(v.attributes().get("levels"))));
			}
			c.setLabel(string(v.attributes().get("label")));
			List<String> classes = cls;
			v.attributes().forEach((k, a) -> {
				if (!factor || !k.equals("levels")) {
					c.putAttribute(k, k.equals("class") ? classes : toJava(a));
				}
			});
			return c;
		}

		private static int[] toInts(byte[] aBytes) {
			int[] v = new int[aBytes.length];
			Arrays.setAll(v, i -> aBytes[i] & 0xFF);
			return v;
		}

		/** One-element vectors without attributes become String, Integer, Double or Boolean; the rest stays an RObject. */
		private static Object toJava(RObject aObject) {
			if (aObject instanceof RVector v && v.attributes().isEmpty() && v.length() == 1) {
				Object x = v.values();
				if (x instanceof String[] s && s[0] != null) {
					return s[0];
				} else if (x instanceof int[] a && a[0] != NA) {
					return v.type() == LGLSXP ? (Object) (a[0] != 0) : (Object) a[0];
				} else if (x instanceof double[] d && v.type() == REALSXP && !Double.isNaN(d[0])) {
					return d[0];
				}
			}
			return aObject;
		}

		private static @Nullable List<String> strings(@Nullable RObject aObject) {
			return aObject instanceof RVector v && v.values() instanceof String[] s ? Arrays.asList(s) : null;
		}

		private static @Nullable String string(@Nullable RObject aObject) {
			List<String> s = strings(aObject);
			return s != null && !s.isEmpty() ? s.get(0) : null;
		}

		/** Element i as R's as.character shows it ({@code null} for NA). */
		private static @Nullable String scalar(RVector aVector, int aIndex) {
			Object x = aVector.values();
			if (x instanceof String[] s) {
				return s[aIndex];
			} else if (x instanceof int[] a) {
				return a[aIndex] == NA ? null : aVector.type() == LGLSXP ? (a[aIndex] != 0 ? "TRUE" : "FALSE") : Integer.toString(a[aIndex]);
			} else if (x instanceof double[] d && aVector.type() == REALSXP) {
				double v = d[aIndex];
				if (Double.isNaN(v)) {
					return (Double.doubleToRawLongBits(v) & 0xFFFFFFFFL) == 1954 ? null : "NaN";
				}
				if (Double.isInfinite(v)) {
					return v > 0 ? "Inf" : "-Inf";
				}
				// 15 significant digits, fixed or scientific, whichever is shorter
				BigDecimal b = new BigDecimal(v).round(new MathContext(15)).stripTrailingZeros();
				String fixed = b.toPlainString(), digits = b.unscaledValue().abs().toString();
				int exp = b.precision() - b.scale() - 1;
				String sci = (v < 0 ? "-" : "") + digits.charAt(0) + (digits.length() > 1 ? "." + digits.substring(1) : "")
						+ (exp < 0 ? "e-" : "e+") + (Math.abs(exp) < 10 ? "0" : "") + Math.abs(exp);
				return fixed.length() <= sci.length() ? fixed : sci;
			}
			return null;
		}

		private static boolean isDataFrame(RList aList) {
			List<String> cls = strings(aList.attributes().get("class"));
			return cls != null && cls.contains("data.frame");
		}
	}
}
