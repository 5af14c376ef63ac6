// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata.writer;

import static net.ralsania.jrdata.model.RObject.*;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import lombok.Setter;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;
import net.ralsania.jrdata.model.RObject;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.jspecify.annotations.Nullable;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Writes data frames as an .rds file (one object) or an .rda/.RData workspace (objects named by their table names), in
 * XDR serialization version 3. The given stream is left open.
 */
public class RDataWriter {

	/** R's NA_real_: a NaN whose low word is 1954. */
	public static final double NA_REAL = Double.longBitsToDouble(0x7FF00000000007A2L);

	@Setter
	private RDataCompression compression = RDataCompression.GZIP;

	public void write(OutputStream aOut, RDataTable aTable) throws IOException {
		try (OutputStream out = compressed(aOut)) {
			new JRDataWrite(out, false).serialize(frame(aTable));
		}
	}

	public void write(OutputStream aOut, List<RDataTable> aTables) throws IOException {
		List<String> names = new ArrayList<>();
		List<RObject> frames = new ArrayList<>();
		for (RDataTable t : aTables) {
			if (t.getName() == null || t.getName().isEmpty()) {
				throw new IOException("A data frame in a workspace needs a name");
			}
			names.add(t.getName());
			frames.add(frame(t));
		}
		try (OutputStream out = compressed(aOut)) {
			new JRDataWrite(out, false).serialize(names, frames);
		}
	}

	private OutputStream compressed(OutputStream aOut) throws IOException {
		OutputStream open = new FilterOutputStream(aOut) {
			@Override
			public void write(byte[] aBytes, int aOffset, int aLength) throws IOException {
				out.write(aBytes, aOffset, aLength);
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
		return switch (compression) {
		case NONE -> open;
		case GZIP -> new GZIPOutputStream(open, 1 << 16);
		case BZIP2 -> new BZip2CompressorOutputStream(open);
		case LZMA -> new XZOutputStream(open, new LZMA2Options());
		};
	}

	/** A data.frame with compact row.names and an optional label attribute. */
	private static RObject frame(RDataTable aTable) throws IOException {
		int rows = aTable.getRowCount();
		List<RObject> columns = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < aTable.getColumnCount(); i++) {
			RDataColumn c = aTable.getColumn(i);
			names.add(c.getName() != null ? c.getName() : "V" + (i + 1));
			columns.add(column(c));
		}
		Map<String, RObject> at = new LinkedHashMap<>();
		at.put("class", strings("data.frame"));
		at.put("row.names", new RVector(INTSXP, rows == 0 ? 0 : 2, rows == 0 ? new int[0] : new int[] { Integer.MIN_VALUE, -rows }, Map.of()));
		if (aTable.getLabel() != null) {
			at.put("label", strings(aTable.getLabel()));
		}
		return new RList(columns, names, at);
	}

	private static RObject column(RDataColumn aColumn) throws IOException {
		RDataType type = aColumn.getType();
		Object values = switch (type) {
		case STRING -> aColumn.getStringValues();
		case REAL, DATE, TIMESTAMP -> aColumn.getRealValues();
		case INT32 -> aColumn.getIntValues();
		case LOGICAL -> aColumn.getLogicalValues();
		case COMPLEX -> interleave(aColumn.getComplexReal(), aColumn.getComplexImaginary());
		};
		if (values == null) {
			throw new IOException("Column " + aColumn.getName() + " has no values");
		}
		int sexp = switch (type) {
		case STRING -> STRSXP;
		case REAL, DATE, TIMESTAMP -> REALSXP;
		case INT32 -> INTSXP;
		case LOGICAL -> LGLSXP;
		case COMPLEX -> CPLXSXP;
		};
		Map<String, RObject> at = new LinkedHashMap<>();
		if (aColumn.isFactor()) {
			at.put("levels", new RVector(STRSXP, aColumn.getFactorLevels().size(), aColumn.getFactorLevels().toArray(String[]::new), Map.of()));
		}
		Object cls = aColumn.getAttributes().get("class");
		if (cls == null) {
			cls = aColumn.isFactor() ? "factor" : type == RDataType.DATE ? "Date"
					: type == RDataType.TIMESTAMP ? List.of("POSIXct", "POSIXt") : null;
		}
		if (cls != null) {
			at.put("class", toR(cls));
		}
		if (aColumn.getLabel() != null) {
			at.put("label", strings(aColumn.getLabel()));
		}
		for (Map.Entry<String, Object> e : aColumn.getAttributes().entrySet()) {
			if (!(e.getValue() instanceof ROther)) { // environments, functions and the like are not written back
				at.putIfAbsent(e.getKey(), toR(e.getValue()));
			}
		}
		int length = values instanceof double[] d && sexp == CPLXSXP ? d.length / 2 : Array.getLength(values);
		return new RVector(sexp, length, values, at);
	}

	private static double @Nullable [] interleave(double @Nullable [] aReal, double @Nullable [] aImaginary) {
		if (aReal == null || aImaginary == null) {
			return null;
		}
		double[] d = new double[2 * aReal.length];
		for (int i = 0; i < aReal.length; i++) {
			d[2 * i] = aReal[i];
			d[2 * i + 1] = aImaginary[i];
		}
		return d;
	}

	private static RObject strings(String aValue) {
		return new RVector(STRSXP, 1, new String[] { aValue }, Map.of());
	}

	/** An attribute value as the reader gives it back: an RObject, String, Integer, Boolean, other Number or a List. */
	private static RObject toR(Object aValue) {
		return switch (aValue) {
		case RObject r -> r;
		case Integer i -> new RVector(INTSXP, 1, new int[] { i }, Map.of());
		case Boolean b -> new RVector(LGLSXP, 1, new int[] { b ? 1 : 0 }, Map.of());
		case Number n -> new RVector(REALSXP, 1, new double[] { n.doubleValue() }, Map.of());
		case List<?> l -> new RVector(STRSXP, l.size(), l.stream().map(x -> x == null ? null : x.toString()).toArray(String[]::new), Map.of());
		default -> strings(aValue.toString());
		};
	}
}
