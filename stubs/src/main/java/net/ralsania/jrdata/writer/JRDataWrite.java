// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata.writer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.ralsania.jrdata.model.RObject.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.jrdata.model.RObject;

import org.jspecify.annotations.Nullable;

/** Writes R objects in R's serialization format version 3, XDR binary or ASCII. */
public final class JRDataWrite {

	private static final int OBJECT = 1 << 8, ATTR = 1 << 9, TAG = 1 << 10, NILVALUE = 254, REF = 255;
	private static final int UTF8_MASK = 1 << 3, ASCII_MASK = 1 << 6;

	private final DataOutputStream out;
	private final boolean ascii;
	/** Symbols written so far, by reference index (1-based). */
	private final Map<String, Integer> symbols = new HashMap<>();

	JRDataWrite(OutputStream aOut, boolean aAscii) {
		out = new DataOutputStream(new BufferedOutputStream(aOut, 1 << 16));
		ascii = aAscii;
	}

	/**
	 * The object in R's ASCII serialization, as {@code serialize(x, NULL, ascii = TRUE)} gives it: the text form R's
	 * arrow package keeps under the Parquet metadata key "r" and reads back with {@code unserialize}.
	 */
	public static byte[] serializeObject(RObject aObject) throws IOException {
		var bytes = new ByteArrayOutputStream();
		new JRDataWrite(bytes, true).serialize(aObject);
		return bytes.toByteArray();
	}

	/** One object, as saveRDS/serialize write it. */
	void serialize(RObject aObject) throws IOException {
		header();
		item(aObject);
		out.flush();
	}

	/** A workspace, as save writes it: the objects as a pairlist tagged with their names. */
	void serialize(List<String> aNames, List<RObject> aObjects) throws IOException {
		out.writeBytes(ascii ? "RDA3\n" : "RDX3\n");
		header();
		for (int i = 0; i < aObjects.size(); i++) {
			integer(LISTSXP | TAG);
			symbol(aNames.get(i));
			item(aObjects.get(i));
		}
		integer(NILVALUE);
		out.flush();
	}

	private void header() throws IOException {
		out.writeBytes(ascii ? "A\n" : "X\n");
		integer(3);
		integer(4 << 16 | 4 << 8); // written as by R 4.4.0
		integer(3 << 16 | 5 << 8); // readable from R 3.5.0 on
		chars("UTF-8");
	}

	private void item(RObject aObject) throws IOException {
		switch (aObject) {
		case RList l -> {
			Map<String, RObject> at = new LinkedHashMap<>();
			if (l.names() != null) {
				at.put("names", new RVector(STRSXP, l.names().size(), l.names().toArray(String[]::new), Map.of()));
			}
			at.putAll(l.attributes());
			flags(VECSXP, at);
			integer(l.values().size());
			for (RObject v : l.values()) {
				item(v);
			}
			attributes(at);
		}
		case RString s -> {
			integer(STRSXP);
			integer(1);
			charsxp(s.value());
		}
		case RVector v -> vector(v);
		case RSymbol s -> symbol(s.name());
		case ROther o -> {
			if (o.type() != NILSXP) {
				throw new IOException("Cannot serialize an R object of type " + o.type());
			}
			integer(NILVALUE);
		}
		}
	}

	private void vector(RVector aVector) throws IOException {
		Object values = aVector.values();
		if (values == null) {
			throw new IOException("Cannot serialize an R vector without values");
		}
		flags(aVector.type(), aVector.attributes());
		switch (values) {
		case int[] a -> {
			integer(a.length);
			for (int i : a) {
				integer(i);
			}
		}
		case double[] d -> {
			integer(aVector.type() == CPLXSXP ? d.length / 2 : d.length);
			for (double x : d) {
				real(x);
			}
		}
		case String[] s -> {
			integer(s.length);
			for (String x : s) {
				charsxp(x);
			}
		}
		case byte[] b -> {
			integer(b.length);
			for (byte x : b) {
				if (ascii) {
					out.writeBytes("%02x\n".formatted(x & 0xFF));
				} else {
					out.write(x);
				}
			}
		}
		default -> throw new IOException("Cannot serialize R vector values of " + values.getClass());
		}
		attributes(aVector.attributes());
	}

	private void flags(int aType, Map<String, RObject> aAttributes) throws IOException {
		integer(aType | (aAttributes.isEmpty() ? 0 : ATTR) | (aAttributes.containsKey("class") ? OBJECT : 0));
	}

	private void attributes(Map<String, RObject> aAttributes) throws IOException {
		if (aAttributes.isEmpty()) {
			return;
		}
		for (Map.Entry<String, RObject> e : aAttributes.entrySet()) {
			integer(LISTSXP | TAG);
			symbol(e.getKey());
			item(e.getValue());
		}
		integer(NILVALUE);
	}

	private void symbol(String aName) throws IOException {
		Integer ref = symbols.get(aName);
		if (ref != null) {
			integer(ref << 8 | REF);
		} else {
			symbols.put(aName, symbols.size() + 1);
			integer(SYMSXP);
			charsxp(aName);
		}
	}

	private void charsxp(@Nullable String aValue) throws IOException {
		if (aValue == null) {
			integer(CHARSXP);
			integer(-1);
			return;
		}
		boolean plain = aValue.chars().allMatch(c -> c < 0x80);
		integer(CHARSXP | (plain ? ASCII_MASK : UTF8_MASK) << 12);
		chars(aValue);
	}

	/** Length and bytes of a string; ASCII output escapes as R does and ends the line. */
	private void chars(String aValue) throws IOException {
		byte[] b = aValue.getBytes(UTF_8);
		integer(b.length);
		if (!ascii) {
			out.write(b);
			return;
		}
		for (byte x : b) {
			int i = "\n\t\u000b\b\r\f\u0007\\?'\"".indexOf(x);
			out.writeBytes(i >= 0 ? "\\" + "ntvbrfa\\?'\"".charAt(i)
					: x <= 32 || x > 126 ? "\\%03o".formatted(x & 0xFF) : String.valueOf((char) x));
		}
		out.writeBytes("\n");
	}

	private void integer(int aValue) throws IOException {
		if (ascii) {
			out.writeBytes(aValue == Integer.MIN_VALUE ? "NA\n" : aValue + "\n");
		} else {
			out.writeInt(aValue);
		}
	}

	private void real(double aValue) throws IOException {
		long bits = Double.doubleToRawLongBits(aValue);
		if (!ascii) {
			out.writeLong(bits);
		} else if (Double.isNaN(aValue)) {
			out.writeBytes((bits & 0xFFFFFFFFL) == 1954 ? "NA\n" : "NaN\n");
		} else {
			out.writeBytes(Double.isInfinite(aValue) ? (aValue > 0 ? "Inf\n" : "-Inf\n") : aValue + "\n");
		}
	}
}
