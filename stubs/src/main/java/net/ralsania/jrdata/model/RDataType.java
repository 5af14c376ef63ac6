// Stand-in replacement of the maker's library net.ralsania.jrdata for this project (written from R's serialization format).
package net.ralsania.jrdata.model;

/** The kinds of data frame columns: character, double, Date, POSIXct, integer (and factor), logical, complex. */
public enum RDataType {
	STRING, REAL, DATE, TIMESTAMP, INT32, LOGICAL, COMPLEX
}
