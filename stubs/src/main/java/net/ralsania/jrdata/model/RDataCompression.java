// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata.model;

/** How a written file is compressed: not at all, gzip, bzip2, or xz (R's {@code compress = "xz"}). */
public enum RDataCompression {
	NONE, GZIP, BZIP2, LZMA
}
