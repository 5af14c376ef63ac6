// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata.model;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** An R value as it is serialized: lists, atomic vectors, symbols and, by type only, everything else. */
public sealed interface RObject {

	int NILSXP = 0, SYMSXP = 1, LISTSXP = 2, ENVSXP = 4, CHARSXP = 9, LGLSXP = 10, INTSXP = 13, REALSXP = 14,
			CPLXSXP = 15, STRSXP = 16, VECSXP = 19, EXPRSXP = 20, BCODESXP = 21, RAWSXP = 24;

	/** R's {@code NULL}. */
	RObject NULL = new ROther(NILSXP);

	/** A generic vector (a pairlist when read as one) with element names ({@code null}: none) and further attributes. */
	record RList(List<RObject> values, @Nullable List<String> names, Map<String, RObject> attributes) implements RObject {}

	/** A character vector holding one string. */
	record RString(String value) implements RObject {}

	/**
	 * An atomic vector of the SEXP {@code type}; {@code values} is an int[] (logical, integer), a double[] (real, complex
	 * as real/imaginary pairs), a String[] (character, {@code null} = NA), a byte[] (raw), or {@code null} when only its
	 * length was read.
	 */
	record RVector(int type, int length, @Nullable Object values, Map<String, RObject> attributes) implements RObject {}

	record RSymbol(String name) implements RObject {}

	/** Any other object (NULL, environment, function, language ...), kept by its SEXP type only. */
	record ROther(int type) implements RObject {}
}
