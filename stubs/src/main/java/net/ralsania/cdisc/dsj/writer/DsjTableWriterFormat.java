// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj.writer;

/**
 * The forms a Dataset-JSON 1.1 dataset is written in: JSON (compact or pretty-printed), NDJSON (metadata
 * on the first line, one row array per line) and DSJC (compressed NDJSON).
 */
public enum DsjTableWriterFormat
{
  JSON, JSON_PRETTY, NDJSON, DSJC
}
