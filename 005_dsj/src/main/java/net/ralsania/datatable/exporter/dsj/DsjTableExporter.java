/*
 * Writes a data table as a Dataset-JSON file through DsjTableWriter. Before the file is opened,
 * export scans the rows for declared-integer and time columns that must fall back to double. It
 * then builds the table and column metadata through getTableFor and getColumnFor and streams each
 * row through per-column value conversions. That set of fallback column indexes is read both when
 * the metadata types are chosen and when the inverse mappers are picked, so the written type and
 * the written values agree. Events mark the export's progress, and a non-zero answer to a metadata
 * or row event aborts with an IOException.
 */
package net.ralsania.datatable.exporter.dsj;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.cdisc.dsj.ColumnDataType;
import net.ralsania.cdisc.dsj.ColumnTargetDataType;
import net.ralsania.cdisc.dsj.DataTypeMapperFactory;
import net.ralsania.cdisc.dsj.DsjSourceSystem;
import net.ralsania.cdisc.dsj.DsjTable;
import net.ralsania.cdisc.dsj.DsjTableColumn;
import net.ralsania.cdisc.dsj.IDataTypeMapper;
import net.ralsania.cdisc.dsj.writer.DsjTableWriter;
import net.ralsania.cdisc.dsj.writer.DsjTableWriterFormat;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.DefineMetadataProperties;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.formats.DeclaredNumericType;
import net.ralsania.datatable.formats.DisplayFormatCategory;
import net.ralsania.datatable.formats.FormatSpec;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.impl.formats.RFormatFactory;
import net.ralsania.datatable.impl.formats.SASFormatFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

public class DsjTableExporter
extends AbstractDataTableExporter
{
  public static final Property PRETTY_PRINT = Property.forBoolean(
    "Pretty Print", "Enable pretty-printed JSON output.", false);

  public static final Property SOURCE_SYSTEM_NAME = Property.forString(
    "Source System Name", "The name of the source system to write into the output metadata.", "RalsaniaDataBrowser");

  public static final Property SOURCE_SYSTEM_VERSION = Property.forString(
    "Source System Version", "The version of the source system to write into the output metadata.", "1.0");

  /**
   * PRETTY_PRINT is offered only for the FI_DSJ_JSON file info. Any other info, null included,
   * gets the same list without it.
   */
  public static List<Property> getPropertiesFor(@Nullable FileInfo aFileInfo)
  {
    if (DsjProviderSupplier.FI_DSJ_JSON.equals(aFileInfo))
    {
      return List.of(PRETTY_PRINT, SOURCE_SYSTEM_NAME, SOURCE_SYSTEM_VERSION,
        DefineMetadataProperties.STUDY_OID, DefineMetadataProperties.METADATA_VERSION_OID,
        DefineMetadataProperties.METADATA_REF, DefineMetadataProperties.ITEM_GROUP_OID,
        DefineMetadataProperties.ITEM_OID_PREFIX);
    }
    return List.of(SOURCE_SYSTEM_NAME, SOURCE_SYSTEM_VERSION,
      DefineMetadataProperties.STUDY_OID, DefineMetadataProperties.METADATA_VERSION_OID,
      DefineMetadataProperties.METADATA_REF, DefineMetadataProperties.ITEM_GROUP_OID,
      DefineMetadataProperties.ITEM_OID_PREFIX);
  }

  /**
   * Shared by every exporter instance. It supplies the mappers that turn stored date and time
   * numbers into their written form.
   */
  private static final DataTypeMapperFactory MAPPER_FACTORY = new DataTypeMapperFactory();
  private static final System.Logger LOGGER = System.getLogger(DsjTableExporter.class.getName());
  private static final String DSJ_FLOAT = "float";
  private static final String DSJ_DECIMAL = "decimal";
  /**
   * Upper-cased, stripped texts that toPlainDecimal turns into an empty cell instead of a parse
   * failure. For example " nan " becomes "NAN", which is found here, so the cell is written empty.
   */
  private static final Set<String> NON_FINITE_TEXT = Set.of("NAN", "INFINITY", "+INFINITY", "-INFINITY");
  /**
   * Largest absolute scale a stripped decimal may have before toPlainString. For example 1E+20000
   * has scale -20000 and is rejected rather than expanded into a literal of 20001 digits.
   */
  private static final int MAX_PLAIN_DECIMAL_EXPONENT = 10_000;

  private final DsjExporterSupplier supplier;

  public DsjTableExporter()
  {
    this(new DsjExporterSupplier(), null);
  }

  public DsjTableExporter(DsjExporterSupplier aSupplier)
  {
    this(aSupplier, null);
  }

  /**
   * The offered property list is fixed here by aFileInfo, so the constructors without a file info
   * never offer pretty printing.
   */
  public DsjTableExporter(DsjExporterSupplier aSupplier, @Nullable FileInfo aFileInfo)
  {
    super(getPropertiesFor(aFileInfo));
    supplier = aSupplier;
  }

  @Override
  public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath, int... aColumns)
    throws IOException
  {
    // A null or empty column array means every column, in getAllColumns order. The entries are
    // table column indexes, while a position in cols is the export position that the per-column
    // arrays below use.
    int[] cols = aColumns;
    if (CDT.isEmptyOrNull(cols))
    {
      cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
    }

    // A null property map is treated as empty, so each property lookup falls back to that
    // property's own default.
    Map<Property, String> props = aProperties != null ? aProperties : Collections.emptyMap();

    // An unmapped file info fails here, before the output file is created or truncated.
    DsjTableWriterFormat fmt = supplier.getFormatFor(aInfo);
    if (fmt == null)
    {
      throw new IOException("Unsupported export format: " + aInfo.getDescription());
    }
    if (fmt == DsjTableWriterFormat.JSON)
    {
      // Pretty printing only upgrades plain JSON; any other writer format ignores the property.
      if (getBooleanValue(PRETTY_PRINT, props.get(PRETTY_PRINT)))
      {
        fmt = DsjTableWriterFormat.JSON_PRETTY;
      }
    }

    // Both scans read table rows before anything is written. The union holds table column indexes,
    // not export positions, and is handed on to getTableFor so the column types follow it.
    Set<Integer> doubleColumns = new HashSet<>(scanDeclaredIntegers(aTable, cols));
    doubleColumns.addAll(scanTimeColumns(aTable, cols));
    // Indexed by export position. A null entry means values are written as they come.
    @Nullable IDataTypeMapper[] inverseMappers = new @Nullable IDataTypeMapper[cols.length];
    DataTableMeta md = aTable.getMetaData();
    for (int i = 0; i < cols.length; i++)
    {
      DataTableColumnMeta cm = md.getColumn(cols[i]);
      // a column that falls back to double must be written as the numbers it holds, not as a date token
      inverseMappers[i] = doubleColumns.contains(cm.getIndex()) ? null : getInverseMapper(cm);
    }

    fireStartEventAndFailOnAbort(aTable);
    try
    {
      // Files.newOutputStream creates or truncates aPath. Resources close in reverse order, so the
      // writer closes before the stream.
      try (
        OutputStream out = Files.newOutputStream(aPath);
        DsjTableWriter wr = new DsjTableWriter(fmt, out);
      )
      {
        // The metadata is written first, and every row written afterwards must follow its column
        // order.
        DsjTable tbl = getTableFor(aTable, props, doubleColumns, cols);
        wr.writeMetadata(tbl);

        // The flags are read off the built columns, so they already reflect the double fallback
        // chosen in getDSJDataType.
        boolean[] decimalColumns = new boolean[cols.length];
        boolean[] integerColumns = new boolean[cols.length];
        for (int i = 0; i < cols.length; i++)
        {
          // read the written type off the table being written
          String dataType = tbl.getColumn(i).getDataType();
          decimalColumns[i] = ColumnDataType.DECIMAL.toDsjString().equals(dataType);
          integerColumns[i] = ColumnDataType.INTEGER.toDsjString().equals(dataType);
        }

        if (fireEvent(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0) != 0)
        {
          throw new IOException("User aborted!");
        }

        int colCount = tbl.getColumnCount();
        // One array is refilled for every row and passed to writeRow each time.
        Object[] values = new @Nullable Object[colCount];
        long rowCount = tbl.getRecords();
        // Progress fires every eventDiv rows, never more often than every 10,000. For 5,000,000
        // rows this gives 5,000,000 / 10000 * 100 = 50,000, about a hundred events. For 1,000,000
        // rows it gives 10,000.
        long eventDiv = Math.max(10_000, rowCount / 10000 * 100);
        long eventCnt = eventDiv - 1;
        for (long rowId = 0; rowId < rowCount; rowId++)
        {
          for (int colId = 0; colId < colCount; colId++)
          {
            Object val = aTable.getValue(rowId, cols[colId]);
            // Non-finite doubles and missings become null first, so the decimal and integer
            // conversions and the inverse mapper only ever see present values.
            if (val instanceof Double d && !Double.isFinite(d))
            {
              // non-finite doubles are written as empty cells
              val = null;
            }
            if (val instanceof MissingValue)
            {
              val = null;
            }
            // toPlainDecimal returns a String, or null for non-finite values, and throws on
            // unparsable text, which ends the export. For an integer column, a BigDecimal 5.00
            // becomes Long 5, while 1.5 stays a BigDecimal.
            if (decimalColumns[colId] && val != null)
            {
              // a decimal as itemData is a plain, finite literal
              val = toPlainDecimal(val);
            }
            else if (integerColumns[colId] && val instanceof BigDecimal bd)
            {
              // a token outside the long range stays the BigDecimal it is
              val = integerToken(bd);
            }
            // The inverse mapper runs after the decimal and integer conversion. It is absent for
            // fallback-double columns and for columns that are not numeric dates or times.
            IDataTypeMapper inv = inverseMappers[colId];
            if (inv != null && val != null)
            {
              val = inv.mapValueFromTargetType(val);
            }
            values[colId] = val;
          }
          wr.writeRow(values);

          // With eventDiv 10,000 and eventCnt 9,999, events fire at rowId 9,999 and 19,999 and
          // report 10,000 and 20,000 rows done.
          if ((rowId % eventDiv) == eventCnt)
          {
            int res = fireEvent(aTable, ExportProgressEvent.EventType.ROW_EXPORTED, rowId + 1);
            if (res != 0)
            {
              throw new IOException("User aborted!");
            }
          }
        }

        // The result of the done event is ignored. It fires before the writer and the stream
        // close.
        fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, rowCount);
      }
    }
    catch (IOException | RuntimeException aEx)
    {
      // Every IOException or RuntimeException, a user abort included, fires the failure event. An
      // exception thrown by a listener is attached as suppressed, so the original exception is
      // always the one rethrown.
      try
      {
        fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0);
      }
      catch (RuntimeException aEvtEx)
      {
        aEx.addSuppressed(aEvtEx);
      }
      throw aEx;
    }
  }

  protected DsjTable getTableFor(IDataTable aTable, Map<Property, String> aProperties, Set<Integer> aDoubleColumns, int... aColumns)
  {
    DataTableMeta md = aTable.getMetaData();
    // Used when the table metadata carries no datasetJSONVersion string.
    String dsjVersion = "1.1.0";

    String sysName = getStringValue(SOURCE_SYSTEM_NAME, aProperties.get(SOURCE_SYSTEM_NAME));
    String sysVersion = getStringValue(SOURCE_SYSTEM_VERSION, aProperties.get(SOURCE_SYSTEM_VERSION));
    DsjSourceSystem sourceSystem = DsjSourceSystem.builder()
      .name(sysName)
      .version(sysVersion)
      .build();

    // A one-element array serves as a counter the lambda can change. Columns are numbered 0, 1, 2
    // in the stream order of getColumns.
    int[] exportIndex = { 0 };
    String itemOidPrefix = propOverride(aProperties, DefineMetadataProperties.ITEM_OID_PREFIX);
    List<DsjTableColumn> cols = md.getColumns(aColumns)
      .map(c -> getColumnFor(c, exportIndex[0]++, itemOidPrefix, aDoubleColumns))
      .toList();

    // The OID fields take a non-blank property first, then the table's metadata string.
    // itemGroupOID additionally falls back to the table name and then to "unnamed". The record
    // count comes from aTable.getRowCount, the same count the row loop in export uses.
    return DsjTable.builder()
      .setDatasetJSONCreationDateTime(Instant.now())
      .datasetJSONVersion(valueOrDefault(getMetaDataOrDefault(md, "datasetJSONVersion", dsjVersion), dsjVersion))
      .itemGroupOID(valueOrDefault(coalesce(propOverride(aProperties, DefineMetadataProperties.ITEM_GROUP_OID),
        getMetaDataOrDefault(md, "itemGroupOID", md.getName())), "unnamed"))
      .name(valueOrDefault(md.getName(), "unnamed"))
      .label(valueOrDefault(md.getLabel(), ""))
      .addColumns(cols)
      .records(aTable.getRowCount())
      .dbLastModifiedDateTime(getDbModifiedDate(md))
      .fileOID(getMetaDataOrDefault(md, "fileOID", null))
      .metaDataRef(coalesce(propOverride(aProperties, DefineMetadataProperties.METADATA_REF),
        getMetaDataOrDefault(md, "metaDataRef", null)))
      .metaDataVersionOID(coalesce(propOverride(aProperties, DefineMetadataProperties.METADATA_VERSION_OID),
        getMetaDataOrDefault(md, "metaDataVersionOID", null)))
      .originator(getMetaDataOrDefault(md, "originator", null))
      .studyOID(coalesce(propOverride(aProperties, DefineMetadataProperties.STUDY_OID),
        getMetaDataOrDefault(md, "studyOID", null)))
      .sourceSystem(sourceSystem)
      .build();
  }

  private static @Nullable String propOverride(Map<Property, String> aProperties, Property aKey)
  {
    // A blank value counts as absent, so coalesce falls through to the metadata.
    String v = aProperties.get(aKey);
    return v != null && !v.isBlank() ? v : null;
  }

  private static @Nullable String coalesce(@Nullable String aFirst, @Nullable String aSecond)
  {
    // Only null is skipped; a blank metadata string is kept.
    return aFirst != null ? aFirst : aSecond;
  }

  protected DsjTableColumn getColumnFor(DataTableColumnMeta aColumn, int aExportIndex, @Nullable String aItemOidPrefix, Set<Integer> aDoubleColumns)
  {
    // imported OIDs take precedence, then the user prefix
    @Nullable String srcItemOid = getMetaDataOrDefault(aColumn, "itemOID", null);
    // A blank itemOID counts as missing. Otherwise the prefix is prepended to the name, so prefix
    // "IT.DM." and column AGE give "IT.DM.AGE".
    if (srcItemOid != null && srcItemOid.isBlank())
    {
      srcItemOid = null;
    }
    String itemOid = srcItemOid != null ? srcItemOid : (aItemOidPrefix != null ? aItemOidPrefix + aColumn.getName() : aColumn.getName());
    ColumnDataType dataType = getDSJDataType(aColumn, aDoubleColumns);
    // The target type is derived from the chosen data type, and the display format below is
    // filtered against that target.
    ColumnTargetDataType targetDataType = getDSJTargetDataType(aColumn, dataType);

    return DsjTableColumn.builder()
      .index(aExportIndex)
      .itemOID(itemOid)
      .name(aColumn.getName())
      .label(valueOrDefault(aColumn.getLabel(), ""))
      .dataType(dataType.toDsjString())
      .targetDataType(toTargetString(targetDataType))
      .displayFormat(getEffectiveDisplayFormat(aColumn, targetDataType))
      .build();
  }

  // the format the written column can carry: a unix-epoch column gets an ISO 8601 format,
  // anything else is filtered for fit to the storage kind this column is written as - a fitting
  // format is kept, a misfit is dropped with a warning
  private @Nullable String getEffectiveDisplayFormat(DataTableColumnMeta aColumn, @Nullable ColumnTargetDataType aWrittenTarget)
  {
    // An epoch category ignores whatever format text the column holds.
    DisplayFormatCategory cat = classifyColumn(aColumn);
    if (cat == DisplayFormatCategory.DATE_UNIX)
    {
      return "E8601DA.";
    }
    if (cat == DisplayFormatCategory.DATETIME_UNIX)
    {
      return "E8601DT.";
    }
    // A null or blank format is returned as it is, with no warning.
    String format = getDisplayFormat(aColumn);
    if (format == null || format.isBlank())
    {
      return format;
    }
    // a numeric epoch format on a character column is never written
    if (!isNumeric(aColumn.getType()) && DisplayFormatCategory.classify(format).isUnixEpoch())
    {
      LOGGER.log(System.Logger.Level.WARNING,
        () -> "Dataset-JSON export: column " + aColumn.getName() + ": numeric display format '" + format
          + "' on a character column (not written)");
      return null;
    }
    // numeric when the source column is numeric or the value is written as an integer or decimal
    boolean writtenAsNumber = isNumeric(aColumn.getType())
      || aWrittenTarget == ColumnTargetDataType.INTEGER || aWrittenTarget == ColumnTargetDataType.DECIMAL;
    // The second argument is true when the column is written as text.
    if (FormatSpec.fitsStorage(format, !writtenAsNumber))
    {
      return format;
    }
    // a misfit on a number column always drops; on a string column only a numeric-only format drops
    if (writtenAsNumber)
    {
      LOGGER.log(System.Logger.Level.WARNING,
        () -> "Dataset-JSON export: column " + aColumn.getName() + ": character display format '" + format
          + "' on a column written as a number (not written)");
      return null;
    }
    if (SASFormatFactory.getDefault().isNumericOnlyFormat(format))
    {
      LOGGER.log(System.Logger.Level.WARNING,
        () -> "Dataset-JSON export: column " + aColumn.getName() + ": numeric display format '" + format
          + "' on a column written as a string (not written)");
      return null;
    }
    return format;
  }

  protected String valueOrDefault(@Nullable String aValue, String aDefault)
  {
    // Only null is replaced; an empty string is kept.
    return aValue != null ? aValue : aDefault;
  }

  protected @Nullable String getMetaDataOrDefault(DataTableMeta aMeta, String aKey, @Nullable String aDefault)
  {
    // A metadata value that is not a String is treated as absent and yields the default.
    Object val = aMeta.getMetaData(aKey);
    if (val instanceof String str)
    {
      return str;
    }
    return aDefault;
  }

  protected @Nullable String getMetaDataOrDefault(DataTableColumnMeta aMeta, String aKey, @Nullable String aDefault)
  {
    Object val = aMeta.getMetaData(aKey);
    if (val instanceof String str)
    {
      return str;
    }
    return aDefault;
  }

  protected String getDbModifiedDate(DataTableMeta aMeta)
  {
    // The "Modified" string is used verbatim. Without it, the current UTC time truncated to
    // seconds is written in yyyy-MM-ddTHH:mm:ss form.
    Object val = aMeta.getMetaData("Modified");
    if (val instanceof String str)
    {
      return str;
    }
    return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
  }

  protected ColumnDataType getDSJDataType(DataTableColumnMeta aColumn, Set<Integer> aDoubleColumns)
  {
    // A date or time category wins over the storage type, so a character column classified as a
    // date is written as DATE too. Only TIME can be in the fallback set here, because
    // scanDeclaredIntegers skips date and time columns and scanTimeColumns takes only TIME_SAS.
    ColumnDataType logical = getLogicalDateTimeType(aColumn);
    if (logical != null)
    {
      // a time holding a value outside one day that SAS would not wrap is written as a double
      return logical == ColumnDataType.TIME && aDoubleColumns.contains(aColumn.getIndex())
        ? ColumnDataType.DOUBLE : logical;
    }
    return switch (aColumn.getType()) {
      case STRING -> ColumnDataType.STRING;
      case DOUBLE -> declaredNumericType(aColumn, aDoubleColumns);
      case LONG -> ColumnDataType.INTEGER;
      case BOOLEAN -> ColumnDataType.BOOLEAN;
      default -> ColumnDataType.STRING;
    };
  }

  // a declared integer is an integer unless it holds a non-integer, a float/decimal native type
  // is kept, anything else is a double
  private static ColumnDataType declaredNumericType(DataTableColumnMeta aColumn, Set<Integer> aDoubleColumns)
  {
    // A declared integer is tested first, so an integer declaration wins over a float or decimal
    // native type. The native type must match "float" or "decimal" exactly, case included.
    if (DeclaredNumericType.isInteger(aColumn))
    {
      return aDoubleColumns.contains(aColumn.getIndex()) ? ColumnDataType.DOUBLE : ColumnDataType.INTEGER;
    }

    String nativeType = aColumn.getNativeType();
    if (DSJ_FLOAT.equals(nativeType))
    {
      return ColumnDataType.FLOAT;
    }
    if (DSJ_DECIMAL.equals(nativeType))
    {
      return ColumnDataType.DECIMAL;
    }
    return ColumnDataType.DOUBLE;
  }

  // the enum's canonical token; UNKNOWN and OTHER are not writable target types
  private static @Nullable String toTargetString(@Nullable ColumnTargetDataType aTarget)
  {
    // Both null and the two non-writable constants map to null, which leaves targetDataType out of
    // the column.
    return aTarget == null || aTarget == ColumnTargetDataType.UNKNOWN || aTarget == ColumnTargetDataType.OTHER
      ? null : aTarget.toDsjString();
  }

  protected @Nullable ColumnTargetDataType getDSJTargetDataType(DataTableColumnMeta aColumn, ColumnDataType aDataType)
  {
    // DECIMAL always targets decimal. Date and time columns target integer only when they are
    // stored as numbers or their meta table keeps INTEGER; every other type has no target.
    return switch (aDataType) {
      case DECIMAL -> ColumnTargetDataType.DECIMAL;
      case DATE, DATETIME, TIME ->
        isNumeric(aColumn.getType()) || preservedTargetDataType(aColumn) == ColumnTargetDataType.INTEGER
          ? ColumnTargetDataType.INTEGER : null;
      default -> null;
    };
  }

  // the targetDataType kept in the column's meta table: the last enum constant wins, otherwise
  // the first non-blank text is looked up
  private static @Nullable ColumnTargetDataType preservedTargetDataType(DataTableColumnMeta aColumn)
  {
    // The meta table is read as alternating key and value entries, and an odd trailing entry is
    // ignored. For ["targetDataType", "integer", "targetDataType", INTEGER] the constant wins over
    // the text.
    Object[] table = aColumn.getMetaTable();
    if (table == null)
    {
      return null;
    }
    ColumnTargetDataType lastConstant = null;
    String firstText = null;
    for (int i = 0; i < table.length - 1; i += 2)
    {
      if ("targetDataType".equals(table[i]))
      {
        if (table[i + 1] instanceof ColumnTargetDataType ctdt)
        {
          lastConstant = ctdt;
        }
        else if (firstText == null && table[i + 1] instanceof String s && !s.isBlank())
        {
          firstText = s;
        }
      }
    }
    return lastConstant != null ? lastConstant
      : (firstText != null ? ColumnTargetDataType.getFor(firstText) : null);
  }

  // declared-integer double columns that hold a non-integer value are written as double
  private Set<Integer> scanDeclaredIntegers(IDataTable aTable, int[] aColumns)
  {
    // Candidates are DOUBLE columns that are not dates or times and declare an integer; a column
    // listed twice is checked once. Rows are read until every candidate is disqualified, so a
    // table of valid integers is read in full. The backwards loop lets remove(i) run without
    // skipping an entry, and each column is logged once.
    DataTableMeta md = aTable.getMetaData();
    List<DataTableColumnMeta> active = new ArrayList<>();
    Set<Integer> seen = new HashSet<>();
    for (int c : aColumns)
    {
      DataTableColumnMeta cm = md.getColumn(c);
      if (cm.getType() == DataValueType.DOUBLE && getLogicalDateTimeType(cm) == null
        && DeclaredNumericType.isInteger(cm) && seen.add(cm.getIndex()))
      {
        active.add(cm);
      }
    }
    if (active.isEmpty())
    {
      return Set.of();
    }
    Set<Integer> nonInteger = new HashSet<>();
    long rowCount = aTable.getRowCount();
    for (long row = 0; row < rowCount && !active.isEmpty(); row++)
    {
      for (int i = active.size() - 1; i >= 0; i--)
      {
        DataTableColumnMeta cm = active.get(i);
        Object val = aTable.getValue(row, cm.getIndex());
        if (!isIntegerToken(val))
        {
          active.remove(i);
          nonInteger.add(cm.getIndex());
          LOGGER.log(System.Logger.Level.WARNING,
            () -> "Dataset-JSON export: column " + cm.getName() + " declares an integer ("
              + DeclaredNumericType.declaration(cm) + ") but holds " + val
              + ", which is no integer; written as double");
        }
      }
    }
    return nonInteger;
  }

  // SAS time columns holding a value outside one day; those with a format SAS would not wrap are written as double
  private Set<Integer> scanTimeColumns(IDataTable aTable, int[] aColumns)
  {
    // The first value outside the day decides a column. A format that isSasUnwrappedTime puts the
    // column in the fallback set; any other format only logs a warning, and the column stays a
    // time.
    DataTableMeta md = aTable.getMetaData();
    List<DataTableColumnMeta> active = new ArrayList<>();
    Set<Integer> seen = new HashSet<>();
    for (int c : aColumns)
    {
      DataTableColumnMeta cm = md.getColumn(c);
      if (isNumeric(cm.getType()) && classifyColumn(cm) == DisplayFormatCategory.TIME_SAS
        && seen.add(cm.getIndex()))
      {
        active.add(cm);
      }
    }
    if (active.isEmpty())
    {
      return Set.of();
    }
    Set<Integer> fallback = new HashSet<>();
    long rowCount = aTable.getRowCount();
    for (long row = 0; row < rowCount && !active.isEmpty(); row++)
    {
      for (int i = active.size() - 1; i >= 0; i--)
      {
        DataTableColumnMeta cm = active.get(i);
        Object val = aTable.getValue(row, cm.getIndex());
        if (isOutsideTheDay(val))
        {
          active.remove(i);
          String format = getDisplayFormat(cm);
          if (DisplayFormatCategory.isSasUnwrappedTime(format))
          {
            fallback.add(cm.getIndex());
            LOGGER.log(System.Logger.Level.WARNING,
              () -> "Dataset-JSON export: column " + cm.getName() + " carries the time format "
                + format + " but holds " + val
                + ", which is no time of day and which SAS would not wrap; written as double");
          }
          else
          {
            LOGGER.log(System.Logger.Level.WARNING,
              () -> "Dataset-JSON export: column " + cm.getName() + " is a time (format " + format
                + ") but holds " + val
                + ", outside one day; written as its time of day, the date part is not in the file");
          }
        }
      }
    }
    return fallback;
  }

  private static boolean isOutsideTheDay(@Nullable Object aValue)
  {
    // 86400 is the number of seconds in a day. So 90000 and -1 lie outside, while NaN and
    // non-Number values never do.
    if (aValue instanceof Number n)
    {
      double d = n.doubleValue();
      return Double.isFinite(d) && (d < 0.0 || d >= 86400.0);
    }
    return false;
  }

  // a value in the long range becomes a Long, anything else is kept as it is
  private static Object integerToken(BigDecimal aValue)
  {
    // Trailing zeros are stripped before the range test, so 5.00 (scale 2) becomes 5 (scale 0) and
    // fits.
    BigDecimal plain = aValue.stripTrailingZeros();
    return isLongRange(plain) ? Long.valueOf(plain.longValueExact()) : aValue;
  }

  // null, missings and non-finite doubles count as integers, text must parse as a long
  static boolean isIntegerToken(@Nullable Object aValue)
  {
    // Float, Integer and Double fall to the Number branch, so 3.0 passes and 3.5 fails. Any other
    // object must parse as a long, so "12" passes and "12.0" fails.
    return switch (aValue)
    {
      case null -> true;
      case MissingValue m -> true;
      case Long l -> true;
      case BigInteger bi -> bi.bitLength() < 64;
      case BigDecimal bd -> isLongRange(bd.stripTrailingZeros());
      case Number n -> isWholeLongDouble(n.doubleValue());
      default -> parsesAsLong(String.valueOf(aValue));
    };
  }

  private static boolean isLongRange(BigDecimal aValue)
  {
    // A scale of zero or less means no fractional digits remain, so 1E+3 counts as 1000. Callers
    // strip trailing zeros first, or 5.0 (scale 1) would fail.
    return aValue.scale() <= 0 && aValue.toBigInteger().bitLength() < 64;
  }

  private static boolean isWholeLongDouble(double aValue)
  {
    // Non-finite values count as whole numbers. The upper bound is strict because Long.MAX_VALUE
    // rounds up to 2^63 as a double. Comparing with Math.rint rejects fractions, so 2.5 against
    // 2.0 fails.
    return !Double.isFinite(aValue)
      || aValue >= Long.MIN_VALUE && aValue < Long.MAX_VALUE
      && Double.compare(aValue, Math.rint(aValue)) == 0;
  }

  private static boolean parsesAsLong(String aText)
  {
    try
    {
      // Long.parseLong accepts a leading sign but no surrounding whitespace or fraction.
      Long.parseLong(aText);
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  // a decimal value is one finite plain literal - null marks an empty cell
  static @Nullable String toPlainDecimal(Object aValue) throws IOException
  {
    // Float and Number values go through their toString text, so 0.1f becomes 0.1 rather than its
    // exact binary expansion. Other objects are stripped and parsed, and text such as "abc" raises
    // an IOException.
    BigDecimal bd = switch (aValue)
    {
      case BigDecimal b -> b;
      case BigInteger bi -> new BigDecimal(bi);
      case Long l -> BigDecimal.valueOf(l.longValue());
      case Float f -> Float.isFinite(f) ? new BigDecimal(Float.toString(f)) : null;
      case Number n -> { double d = n.doubleValue(); yield Double.isFinite(d) ? new BigDecimal(Double.toString(d)) : null; }
      default ->
      {
        String text = aValue.toString().strip();
        if (NON_FINITE_TEXT.contains(text.toUpperCase(Locale.ROOT)))
        {
          yield null;
        }
        try
        {
          yield new BigDecimal(text);
        }
        catch (NumberFormatException e)
        {
          throw new IOException("Can not write " + aValue + " as decimal");
        }
      }
    };
    if (bd == null)
    {
      return null;
    }
    // Stripping shortens the written literal, so 1.500 is written as "1.5" and 1E+3 as "1000".
    BigDecimal plain = bd.stripTrailingZeros();
    // bounds the length of the plain literal
    if (plain.scale() > MAX_PLAIN_DECIMAL_EXPONENT || plain.scale() < -MAX_PLAIN_DECIMAL_EXPONENT)
    {
      throw new IOException("Can not write " + aValue + " as decimal: the exponent "
        + -plain.scale() + " is outside +/-" + MAX_PLAIN_DECIMAL_EXPONENT);
    }
    return plain.toPlainString();
  }

  // the mapper turning a numeric date/time value into its written form, by display-format category
  protected @Nullable IDataTypeMapper getInverseMapper(DataTableColumnMeta aColumn)
  {
    // Character and boolean columns never get a mapper, even when their format is a date.
    if (!isNumeric(aColumn.getType()))
    {
      return null;
    }
    return switch (classifyColumn(aColumn))
    {
      case DATE_SAS -> MAPPER_FACTORY.getMapper(ColumnDataType.DATE, ColumnTargetDataType.INTEGER);
      case DATETIME_SAS -> MAPPER_FACTORY.getMapper(ColumnDataType.DATETIME, ColumnTargetDataType.INTEGER);
      case TIME_SAS -> MAPPER_FACTORY.getMapper(ColumnDataType.TIME, ColumnTargetDataType.INTEGER);
      case DATE_UNIX -> MAPPER_FACTORY.getUnixEpochMapper(ColumnDataType.DATE);
      // the datetime is written as the wall clock in the format's own zone
      case DATETIME_UNIX ->
        atOwnZone(MAPPER_FACTORY.getUnixEpochMapper(ColumnDataType.DATETIME), RFormatFactory.zoneOf(getDisplayFormat(aColumn)));
      case OTHER -> null;
    };
  }

  // shifts finite epoch seconds to the wall clock of the given zone before the UTC mapper runs;
  // when the zone conversion fails the value is mapped unshifted
  private static IDataTypeMapper atOwnZone(IDataTypeMapper aUtcMapper, ZoneId aZone)
  {
    return new IDataTypeMapper()
    {
      @Override
      public @Nullable Object mapValueToTargetType(@Nullable Object aValue)
      {
        throw new UnsupportedOperationException("an inverse mapper is write-only");
      }

      @Override
      public @Nullable Object mapValueFromTargetType(Object aValue)
      {
        // Non-numbers and non-finite values go to the UTC mapper unchanged, and so does a value
        // whose zone conversion throws a DateTimeException.
        if (aValue instanceof Number n && Double.isFinite(n.doubleValue()))
        {
          double local;
          try
          {
            local = RFormatFactory.localSeconds(n.doubleValue(), aZone);
          }
          catch (DateTimeException e)
          {
            return aUtcMapper.mapValueFromTargetType(aValue);
          }
          return aUtcMapper.mapValueFromTargetType(local);
        }
        return aUtcMapper.mapValueFromTargetType(aValue);
      }
    };
  }

  private @Nullable ColumnDataType getLogicalDateTimeType(DataTableColumnMeta aColumn)
  {
    // The switch covers every category with no default, so a new category fails to compile here
    // until it is mapped.
    return switch (classifyColumn(aColumn))
    {
      case DATE_SAS, DATE_UNIX -> ColumnDataType.DATE;
      case DATETIME_SAS, DATETIME_UNIX -> ColumnDataType.DATETIME;
      case TIME_SAS -> ColumnDataType.TIME;
      case OTHER -> null;
    };
  }

  // a preserved kind takes precedence over classifying the column's format
  private static DisplayFormatCategory classifyColumn(DataTableColumnMeta aColumn)
  {
    // Only a preserved kind of OTHER lets the format classification decide.
    DisplayFormatCategory preserved = DisplayFormatCategory.preservedKind(aColumn);
    return preserved != DisplayFormatCategory.OTHER ? preserved : DisplayFormatCategory.classify(aColumn);
  }

  private static boolean isNumeric(DataValueType aType)
  {
    // Only LONG and DOUBLE count as numeric, so BOOLEAN and STRING columns are never treated as
    // numbers.
    return aType == DataValueType.LONG || aType == DataValueType.DOUBLE;
  }

  // the column's own display format, falling back to the displayFormat meta when it is blank
  private @Nullable String getDisplayFormat(DataTableColumnMeta aColumn)
  {
    // A non-blank format on the column wins. Otherwise a non-String displayFormat metadata value
    // yields null.
    String fmt = aColumn.getDisplayFormat();
    if (fmt != null && !fmt.isBlank())
    {
      return fmt;
    }
    return getMetaDataOrDefault(aColumn, "displayFormat", null);
  }

}
