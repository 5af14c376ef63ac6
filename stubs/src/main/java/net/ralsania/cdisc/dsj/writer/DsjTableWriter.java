// Stand-in replacement of the maker's library net.ralsania.cdisc.dsj for this project (only what the project calls).
package net.ralsania.cdisc.dsj.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import net.ralsania.cdisc.dsj.DsjSourceSystem;
import net.ralsania.cdisc.dsj.DsjTable;
import net.ralsania.cdisc.dsj.DsjTableColumn;

import org.jspecify.annotations.Nullable;

/**
 * Streams one Dataset-JSON 1.1 dataset: {@link #writeMetadata} once, then {@link #writeRow} per row. In
 * JSON the rows array is opened by the metadata and closed, with the top-level object, by
 * {@link #close}. NDJSON writes the metadata object (without rows) on the first line and one row array
 * per line. DSJC is that NDJSON, zlib-compressed at level 9 behind the 8-byte header
 * {@code 1F 8B 08 00 00 00 00 00} of the DSJC 1.1 specification. The given stream is not closed.
 */
public class DsjTableWriter implements AutoCloseable
{
  private static final JsonFactory FACTORY = new JsonFactoryBuilder()
    .rootValueSeparator((String) null) // NDJSON lines are ended by hand
    .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
    .disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
    .build();
  private static final byte[] DSJC_HEADER = { 0x1F, (byte) 0x8B, 0x08, 0, 0, 0, 0, 0 };

  private final DsjTableWriterFormat format;
  private final OutputStream stream;
  private final @Nullable Deflater deflater;
  private final @Nullable DeflaterOutputStream compressed;
  private final JsonGenerator gen;

  public DsjTableWriter(DsjTableWriterFormat aFormat, OutputStream aStream) throws IOException
  {
    format = aFormat;
    stream = aStream;
    OutputStream out = aStream;
    if (aFormat == DsjTableWriterFormat.DSJC)
    {
      aStream.write(DSJC_HEADER);
      deflater = new Deflater(Deflater.BEST_COMPRESSION);
      compressed = new DeflaterOutputStream(aStream, deflater, 65536);
      out = compressed;
    }
    else
    {
      deflater = null;
      compressed = null;
    }
    gen = FACTORY.createGenerator(out, JsonEncoding.UTF8);
    if (aFormat == DsjTableWriterFormat.JSON_PRETTY)
    {
      gen.setPrettyPrinter(new DefaultPrettyPrinter().withArrayIndenter(new RowIndenter()));
    }
  }

  /** Writes every top-level attribute in the order of the specification, leaving out null ones. */
  public void writeMetadata(DsjTable aTable) throws IOException
  {
    gen.writeStartObject();
    field("datasetJSONCreationDateTime",
      DateTimeFormatter.ISO_INSTANT.format(aTable.getDatasetJSONCreationDateTime().truncatedTo(ChronoUnit.SECONDS)));
    field("datasetJSONVersion", aTable.getDatasetJSONVersion());
    field("fileOID", aTable.getFileOID());
    field("dbLastModifiedDateTime", aTable.getDbLastModifiedDateTime());
    field("originator", aTable.getOriginator());
    DsjSourceSystem sys = aTable.getSourceSystem();
    if (sys != null)
    {
      gen.writeObjectFieldStart("sourceSystem");
      field("name", sys.getName());
      field("version", sys.getVersion());
      gen.writeEndObject();
    }
    field("studyOID", aTable.getStudyOID());
    field("metaDataVersionOID", aTable.getMetaDataVersionOID());
    field("metaDataRef", aTable.getMetaDataRef());
    field("itemGroupOID", aTable.getItemGroupOID());
    gen.writeNumberField("records", aTable.getRecords());
    field("name", aTable.getName());
    field("label", aTable.getLabel());
    gen.writeArrayFieldStart("columns");
    for (DsjTableColumn c : aTable.getColumns())
    {
      gen.writeStartObject();
      field("itemOID", c.getItemOID());
      field("name", c.getName());
      field("label", c.getLabel());
      field("dataType", c.getDataType());
      field("targetDataType", c.getTargetDataType());
      field("displayFormat", c.getDisplayFormat());
      gen.writeEndObject();
    }
    gen.writeEndArray();
    if (isJson())
    {
      gen.writeArrayFieldStart("rows");
    }
    else
    {
      gen.writeEndObject();
      gen.writeRaw('\n');
    }
  }

  /** Writes one row. Null and non-finite numbers become null, values of other types their text. */
  public void writeRow(@Nullable Object[] aValues) throws IOException
  {
    gen.writeStartArray();
    for (Object v : aValues)
    {
      switch (v)
      {
        case null -> gen.writeNull();
        case String s -> gen.writeString(s);
        case Boolean b -> gen.writeBoolean(b);
        case BigDecimal d -> gen.writeNumber(d);
        case BigInteger i -> gen.writeNumber(i);
        case Float f when Float.isFinite(f) -> gen.writeNumber(f);
        case Double d when Double.isFinite(d) -> gen.writeNumber(d);
        case Float f -> gen.writeNull();
        case Double d -> gen.writeNull();
        case Number n -> gen.writeNumber(n.longValue());
        default -> gen.writeString(v.toString());
      }
    }
    gen.writeEndArray();
    if (!isJson())
    {
      gen.writeRaw('\n');
    }
  }

  /** Ends what is still open (in JSON the rows array and the top-level object) and finishes the compression. */
  @Override
  public void close() throws IOException
  {
    try
    {
      gen.close(); // closes open arrays and objects, flushes, leaves the stream open
      if (compressed != null)
      {
        compressed.finish();
      }
      stream.flush();
    }
    finally
    {
      if (deflater != null)
      {
        deflater.end();
      }
    }
  }

  private boolean isJson()
  {
    return format == DsjTableWriterFormat.JSON || format == DsjTableWriterFormat.JSON_PRETTY;
  }

  private void field(String aName, @Nullable String aValue) throws IOException
  {
    if (aValue != null)
    {
      gen.writeStringField(aName, aValue);
    }
  }

  /** Pretty printing puts each row on a line of its own and keeps a row's values on that line. */
  private static final class RowIndenter implements DefaultPrettyPrinter.Indenter
  {
    private static final DefaultIndenter LINES = new DefaultIndenter("  ", "\n");

    @Override
    public void writeIndentation(JsonGenerator aGen, int aLevel) throws IOException
    {
      JsonStreamContext ctx = aGen.getOutputContext();
      if (ctx.inArray() && ctx.getParent() != null && ctx.getParent().inArray())
      {
        aGen.writeRaw(' ');
      }
      else
      {
        LINES.writeIndentation(aGen, aLevel);
      }
    }

    @Override
    public boolean isInline()
    {
      return false;
    }
  }
}
