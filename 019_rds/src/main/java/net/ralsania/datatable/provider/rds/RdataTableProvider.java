/*
 * Loads one data frame from an R data file through JRData and turns it into a column-cached data
 * table, or into its metadata only. A request arrives either as a library member or as a URI whose
 * fragment picks the object. Both routes settle on a single RDataTable, build a DataTableMeta from
 * its columns and attributes, and then copy every column in parallel into CachedDataTableColumns,
 * mapping R's missing markers to MissingValue. Progress events report the start, the metadata,
 * each column, and the end or a failure. Every failure reaches the caller as an IOException, and a
 * wrapped IOException is unwrapped from the cause chain.
 */
package net.ralsania.datatable.provider.rds;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.provider.rds.library.RDALibraryProvider;
import net.ralsania.datatable.provider.rds.library.RDataLibraryMember;
import net.ralsania.datatable.values.ComplexValue;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.jrdata.JRData;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;

import org.jspecify.annotations.Nullable;

/**
 * {@link IDataTableProvider} which provides one data-frame of an RDS, RData or RDA file as a
 * data-table.
 */
public class RdataTableProvider extends AbstractDataTableProvider {

    /**
     * Used only to warn when a column has no name and a fallback name is made up.
     */
    private static final System.Logger LOGGER = System.getLogger(RdataTableProvider.class.getName());

    public RdataTableProvider() {
        setName("RdataTableProvider");
        setDescription("Provides one data frame of an R data file (.rds, .rda, .rdata) as a data table.");
    }

    /**
     * Returns the list held in RdataProviderSupplier.FIS directly.
     */
    public List<FileInfo> getSupportedFileInfos() {
        return RdataProviderSupplier.FIS;
    }

    @Override
    public @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException {
        // Only RDataLibraryMember is handled here; other members go to the superclass. The stream
        // is opened on the library's URI, which is the whole file, while the resulting table is
        // tagged with the member's own URI.
        if (aMember instanceof RDataLibraryMember rdm) {
            // This call sits outside the try, so if it throws, no LOADING_FAILED event follows.
            fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.LOADING_STARTED, 0, 0);
            try (InputStream in = URIHelper.openStream(rdm.getLibrary().getUri())) {
                return mapRTable(rdm.getUri(), requireTable(readMemberTable(in, rdm), rdm.getUri()));
            } catch (IOException | RuntimeException ex) {
                // The failure event uses fireProgressEvent, and any runtime exception it raises is
                // attached as suppressed so the original error is what propagates.
                try { fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_FAILED, 0, 0); }
                catch (RuntimeException evtEx) { ex.addSuppressed(evtEx); }   // don't mask the load failure itself
                // unwrapIOException never returns normally; the throw only lets Java's flow rules
                // see that this branch ends.
                throw unwrapIOException(ex);
            }
        } else {
            return super.provide(aMember, aFileInfo);
        }
    }

    /**
     * Reads the table of one library-enumerated member: by name for named members, by its
     * position for unnamed ones.
     */
    private static @Nullable RDataTable readMemberTable(InputStream aIn, RDataLibraryMember aMember) throws IOException {
        // A named member is read by name and the first table of the result is taken; an unnamed
        // member needs a full read so it can be picked by ordinal.
        String name = aMember.getTable().getName();
        if (name != null) {
            return JRData.readTable(aIn, name).getFirstTable();
        }
        return tableAt(JRData.read(aIn).getTables(), aMember.getOrdinal());
    }

    private static @Nullable RDataTable tableAt(List<RDataTable> aTables, int aOrdinal) {
        // Out-of-range ordinals, negative ones included, give null; for example ordinal 3 with
        // three tables gives null, and requireTable later turns that into an IOException.
        return aOrdinal >= 0 && aOrdinal < aTables.size() ? aTables.get(aOrdinal) : null;
    }

    /**
     * Reads the table of one member addressed by URI fragment. Plain names are read
     * name-keyed; metadata reads and names synthesised by {@link RDALibraryProvider} are
     * resolved against the enumerated member names.
     */
    private static @Nullable RDataTable readFragmentTable(URI aURI, String aFragment, boolean aMetadataOnly)
            throws IOException {
        try (InputStream in = URIHelper.openStream(aURI)) {
            if (aMetadataOnly) {
                // Metadata reads always go through the name resolution, plain names included,
                // because readMetadata returns every table of the file.
                return tableNamed(JRData.readMetadata(in).getTables(), aFragment, aURI);
            } else if (!RDALibraryProvider.isSynthesisedName(aFragment)) {
                // A name that is not synthesised is handed to JRData to read just that object.
                return JRData.readTable(in, aFragment).getFirstTable();
            } else {
                // A synthesised name only exists in the enumeration, so the whole file is read and
                // the name is matched by position.
                return tableNamed(JRData.read(in).getTables(), aFragment, aURI);
            }
        }
    }

    /**
     * Resolves an enumerated member name positionally, using the same naming the library
     * enumeration uses.
     */
    private static RDataTable tableNamed(List<RDataTable> aTables, String aFragment, URI aURI)
            throws IOException {
        // The index found in names is used to index aTables, so this relies on memberNames
        // returning one name per table, in the same order.
        List<String> names = RDALibraryProvider
                .memberNames(aTables.stream().map(RDataTable::getName).toList());
        // With duplicate names, indexOf picks the first match.
        int idx = names.indexOf(aFragment);
        if (idx < 0) {
            // The message lists every available member name to help the caller pick a valid
            // fragment.
            throw new IOException("No object named '" + aFragment + "' in this file (found: "
                    + String.join(", ", names) + "): " + aURI);
        }
        return aTables.get(idx);
    }

    @Override
    public IDataTable provide(URI aURI, @Nullable FileInfo aFileInfo) throws IOException {
        // As in the member overload, a throw from this start event escapes without a
        // LOADING_FAILED event.
        fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.LOADING_STARTED, 0, 0);
        try {
            String fragment = aURI.getFragment();
            RDataTable table;
            // A missing or blank fragment means the first table of a full read.
            if (CDT.isBlankOrNull(fragment)) {
                try (InputStream in = URIHelper.openStream(aURI)) {
                    table = JRData.read(in).getFirstTable();
                }
            } else {
                table = readFragmentTable(aURI, fragment, false);
            }
            // A null table becomes an IOException here, which the catch below reports with
            // LOADING_FAILED.
            return mapRTable(aURI, requireTable(table, aURI));
        } catch (IOException | RuntimeException ex) {
            try { fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_FAILED, 0, 0); }
            catch (RuntimeException evtEx) { ex.addSuppressed(evtEx); }   // don't mask the load failure itself
            throw unwrapIOException(ex);
        }
    }

    /**
     * Unlike provide, this metadata path fires no progress events and reads only metadata, never
     * column data.
     */
    public DataTableMeta provideMetaData(URI aURI, @Nullable FileInfo aFileInfo) throws IOException {
        try {
            String fragment = aURI.getFragment();
            RDataTable table;
            if (CDT.isBlankOrNull(fragment)) {
                try (InputStream in = URIHelper.openStream(aURI)) {
                    table = JRData.readMetadata(in).getFirstTable();
                }
            } else {
                table = readFragmentTable(aURI, fragment, true);
            }
            return buildMetadata(aURI, requireTable(table, aURI));
        } catch (IOException | RuntimeException ex) {
            throw unwrapIOException(ex);
        }
    }

    /**
     * Turns an absent table into a checked IOException that names the URI, so later steps never
     * see null.
     */
    private static RDataTable requireTable(@Nullable RDataTable aTable, URI aUri) throws IOException {
        if (aTable == null) {
            throw new IOException("No table found in RData file: " + aUri);
        }
        return aTable;
    }

    @Override
    public DataTableMeta provideMetaData(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException {
        // Non-R members are passed to the superclass.
        if (aMember instanceof RDataLibraryMember rdm) {
            try (InputStream in = URIHelper.openStream(rdm.getLibrary().getUri())) {
                RDataResult result = JRData.readMetadata(in);
                List<RDataTable> tables = result.getTables();
                String tableName = rdm.getTable().getName();
                // A named member takes the first table with exactly that raw name, without the
                // synthesised-name resolution the URI route uses; an unnamed member is looked up
                // by ordinal.
                RDataTable table = tableName != null
                        ? tables.stream().filter(t -> tableName.equals(t.getName())).findFirst().orElse(null)
                        : tableAt(tables, rdm.getOrdinal());   // the exact table the member addresses

                if (table == null) {
                    throw new IOException("No table '" + rdm.getName() + "' found in RData file: "
                            + rdm.getLibrary().getUri());
                }

                // The metadata is tagged with the member's URI, not the file's.
                return buildMetadata(rdm.getUri(), table);
            } catch (IOException | RuntimeException ex) {
                throw unwrapIOException(ex);
            }
        } else {
            return super.provideMetaData(aMember, aFileInfo);
        }
    }

    public IDataTable mapRTable(URI aUri, RDataTable aTable) throws IOException {
        // Metadata comes first; createCachedColumns makes one column per metadata column, and
        // buildMetadata adds one per table column in order, so cols[idx] matches
        // aTable.getColumn(idx).
        DataTableMeta meta = buildMetadata(aUri, aTable);
        CachedDataTableColumn[] cols = createCachedColumns(meta);

        fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.METADATA_LOADED, 0, 0);

        AtomicInteger colsLoaded = new AtomicInteger(0);
        // runAsync without an executor runs on the common ForkJoinPool. Each task writes only its
        // own cols[idx]; the only shared state is the colsLoaded counter.
        CompletableFuture<?>[] futures = IntStream.range(0, cols.length)
                .mapToObj(idx -> CompletableFuture.runAsync(() -> {
                    // each column is processed independently
                    RDataColumn rc = aTable.getColumn(idx);
                    CachedDataTableColumn cc = cols[idx];
                    try {
                        copyData(rc, cc);
                        cc.complete(rc.getRowCount());
                    } catch (IOException ex) {
                        // The task lambda cannot throw a checked exception, so the IOException is
                        // wrapped; join later wraps it again, and unwrapIOException in the callers
                        // walks the cause chain to recover it.
                        throw new UncheckedIOException(ex);
                    }

                    // Columns finish in any order, so COLUMN_LOADED carries a running count rather
                    // than the column index, and it may be fired from worker threads.
                    int loaded = colsLoaded.incrementAndGet();
                    fireProgressEvent(null, LoadingProgressEvent.EventType.COLUMN_LOADED, rc.getRowCount(), loaded);
                })).toArray(CompletableFuture[]::new);

        // allOf completes only after every task has finished, so all columns run to the end even
        // when one fails; join then throws a CompletionException that wraps the first failure.
        CompletableFuture.allOf(futures).join();

        IDataTable dataTable = new ColumnCachedDataTable(meta, cols);

        // Reports the table's row count and the number of columns loaded, which equals cols.length
        // once join has returned.
        fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_DONE, aTable.getRowCount(), colsLoaded.get());

        return dataTable;
    }

    protected void copyData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) throws IOException {
        // The cases cover every RDataType constant, the same set mapType handles; INT32 is split
        // into factors and plain integers.
        switch (aRColumn.getType()) {
            case STRING -> copyStringData(aRColumn, aCachedColumn);
            case REAL -> copyRealData(aRColumn, aCachedColumn);
            case COMPLEX -> copyComplexData(aRColumn, aCachedColumn);
            case INT32 -> {
                // A factor's INT32 values are 1-based codes into its level list, not numbers to
                // keep.
                if (aRColumn.isFactor()) {
                    copyFactorData(aRColumn, aCachedColumn);
                } else {
                    copyIntData(aRColumn, aCachedColumn);
                }
            }
            case LOGICAL -> copyLogicalData(aRColumn, aCachedColumn);
            case TIMESTAMP -> copyTimestampData(aRColumn, aCachedColumn);
            case DATE -> copyDateData(aRColumn, aCachedColumn);
        }
    }

    protected void copyStringData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        @Nullable String[] vals = Objects.requireNonNull(aRColumn.getStringValues(), "STRING column has no string values");
        for (@Nullable String val : vals) {
            // A Java null from JRData marks an R NA string.
            if (val == null) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(CDT.intern(val));
            }
        }
    }

    protected void copyRealData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        double[] vals = Objects.requireNonNull(aRColumn.getRealValues(), "REAL column has no real values");
        copyDoubles(vals, aCachedColumn);
    }

    /** Copies a numeric column, mapping NaN to {@code NA} and infinities to {@code MIS_ERROR}. */
    private static void copyDoubles(double[] aValues, CachedDataTableColumn aCachedColumn) {
        for (double val : aValues) {
            if (Double.isNaN(val)) {
                aCachedColumn.addElement(MissingValue.NA);
            } else if (Double.isInfinite(val)) {
                aCachedColumn.addElement(MissingValue.MIS_ERROR);
            } else {
                aCachedColumn.addElement(val);
            }
        }
    }

    protected void copyIntData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        int[] vals = Objects.requireNonNull(aRColumn.getIntValues(), "INT32 column has no int values");
        for (int val : vals) {
            // Integer.MIN_VALUE is reserved for NA, so it never appears as an ordinary value;
            // every other int is stored as is.
            if (val == Integer.MIN_VALUE) {
                // R NA_integer_
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(val);
            }
        }
    }

    protected void copyComplexData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        double[] valsImag = Objects.requireNonNull(aRColumn.getComplexImaginary(), "COMPLEX column has no imaginary values");
        double[] valsReal = Objects.requireNonNull(aRColumn.getComplexReal(), "COMPLEX column has no real values");

        // The loop runs over the imaginary array and indexes the real array in step, so both
        // arrays must have the same length. A value becomes NA only when both parts are NaN; if
        // one part is NaN, the ComplexValue keeps it.
        for (int i = 0; i < valsImag.length; i++) {
            double valImag = valsImag[i];
            double valReal = valsReal[i];
            if (Double.isNaN(valImag) && Double.isNaN(valReal)) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(new ComplexValue(DataValueDouble.dropZeroSign(valReal),
                        DataValueDouble.dropZeroSign(valImag)));
            }
        }
    }

    protected void copyFactorData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        int[] vals = Objects.requireNonNull(aRColumn.getIntValues(), "factor column has no int values");
        // The levels are interned once before the loop, so every row reuses the same level
        // instances.
        List<@Nullable String> factorVals = Objects.requireNonNull(aRColumn.getFactorLevels(), "factor column has no levels").stream()
                .map(CDT::intern).toList();

        for (int val : vals) {
            // For example, code 1 maps to level index 0. Code 0, a negative code, or NA
            // (Integer.MIN_VALUE) gives a negative index, and code 5 with three levels is past the
            // end; all of these become NA.
            int factorIndex = val - 1;
            if (factorIndex < 0 || factorVals.size() <= factorIndex) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(factorVals.get(factorIndex));
            }
        }
    }

    protected void copyLogicalData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        int[] vals = Objects.requireNonNull(aRColumn.getLogicalValues(), "LOGICAL column has no logical values");
        for (int val : vals) {
            if (val == Integer.MIN_VALUE) {
                // R NA
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                // Any non-zero value counts as true and 0 as false.
                aCachedColumn.addElement(val != 0);
            }
        }
    }

    protected void copyTimestampData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        // R POSIXct is a double of seconds since epoch
        double[] vals = Objects.requireNonNull(aRColumn.getTimestampValues(), "TIMESTAMP column has no values");
        // The seconds stay numeric; rendering as a timestamp comes from the display format that
        // getFormatFor derives from the class attribute.
        copyDoubles(vals, aCachedColumn);
    }

    protected void copyDateData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        // R Date is a double of days since epoch
        double[] vals = Objects.requireNonNull(aRColumn.getDateValues(), "DATE column has no values");
        // The day counts stay numeric; buildMetadata gives them the Rdate format when the class
        // attribute lists Date.
        copyDoubles(vals, aCachedColumn);
    }

    public DataTableMeta buildMetadata(URI aURI, RDataTable aTable) {
        // Seeded with the provider's inherited metadata, so the provider-level settings carry into
        // each table's meta.
        DataTableMetaSupport dtms = new DataTableMetaSupport(metadata);
        dtms.setTable(aURI, aTable.getName());
        dtms.setFileFormat("RDATA", null);
        dtms.setDatasetSize(aURI);
        Set<String> encodings = aTable.getStringEncodings();
        // A single encoding is reported by its name; zero or several give "MIXED". The second
        // argument records whether the file declared the encoding.
        dtms.setEncoding(encodings.size() == 1 ? encodings.iterator().next() : "MIXED",
                aTable.isStringEncodingDeclared() ? "DECLARED" : "DEFAULT");

        for (int i = 0; i < aTable.getColumnCount(); i++) {
            RDataColumn col = aTable.getColumn(i);
            RDataType nativeColType = col.getType();
            DataValueType colType = mapType(nativeColType);
            // factors and logical columns that contain only NAs are exposed as strings
            if ((nativeColType == RDataType.INT32 && col.isFactor()) || col.isAllNaLogical()) {
                colType = DataValueType.STRING;
            }

            String columnName = col.getName();
            if (columnName == null) {
                // we use the 1 based index preceded by a 'V' (like R data frames do)
                columnName = "V" + (i + 1);
                LOGGER.log(System.Logger.Level.WARNING, "RData column %d has no name; using fallback '%s' (uri=%s)"
                        .formatted(i, columnName, aURI));
            }

            DataTableColumnMeta.DataTableColumnMetaBuilder b = dtms.addColumn(columnName, colType)
                    .label(col.getLabel())
                    .nativeType(nativeColType.name());

            Object columnClass = null;
            String tz = null;
            String tzFallback = null;
            // Entries with a null key or value are ignored. The label is already taken from
            // col.getLabel(), class and time-zone attributes feed the display format, and every
            // other attribute is kept as column metadata.
            for (Map.Entry<String, Object> e : col.getAttributes().entrySet()) {
                String key = e.getKey();
                Object value = e.getValue();
                if (key == null || value == null) {
                    continue;
                }
                switch (key) {
                    // skip 'label'
                    case "label" -> {
                    }
                    case "class" -> columnClass = value;
                    // 'tzone' wins over the 'tzdata' fallback, regardless of attribute order
                    case "tzone" -> tz = value.toString();
                    case "tzdata" -> tzFallback = value.toString();
                    default -> b.addMetaData(key, value);
                }
            }

            if (columnClass != null) {
                // A format is computed only when a class attribute exists, and getFormatFor may
                // still return null for it.
                String format = getFormatFor(colType, columnClass, tz != null ? tz : tzFallback);
                b.displayFormat(format);
            }
        }

        // rowCount and totalRowCount are both the full table row count, because the whole frame is
        // loaded.
        return dtms.getTableMeta()
                .label(aTable.getLabel())
                .rowCount(aTable.getRowCount())
                .totalRowCount(aTable.getRowCount())
                .tableURI(aURI)
                .build();
    }

    protected @Nullable String getFormatFor(DataValueType aType, Object aColumnClass, @Nullable String aTimeZone) {
        // Only DOUBLE columns whose class attribute is a List get a format; a class given in any
        // other form yields null.
        if (aType != DataValueType.DOUBLE || !(aColumnClass instanceof List<?> lst)) {
            return null;
        }
        // Date is tested first, so a class list holding both Date and POSIXct yields "Rdate".
        if (lst.contains("Date")) {
            return "Rdate";
        } else if (lst.contains("POSIXct") || lst.contains("POSIXt")) {
            // For example, "Europe/Berlin" gives "Rtimestamp[Europe/Berlin]", while null, blank or
            // "utc" in any letter case give plain "Rtimestamp".
            if (aTimeZone == null || aTimeZone.isBlank() || aTimeZone.equalsIgnoreCase("UTC")) {
                return "Rtimestamp";
            } else {
                return "Rtimestamp[%s]".formatted(aTimeZone);
            }
        }

        return null;
    }

    /**
     * Always throws, never returns. The declared return type lets callers write "throw
     * unwrapIOException(ex)". For example, CompletionException → UncheckedIOException →
     * IOException rethrows the innermost IOException; a chain with no IOException is wrapped in a
     * new one.
     */
    private static IOException unwrapIOException(Exception ex) throws IOException {
        if (ex instanceof IOException ioex) {
            throw ioex;
        }

        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException ioex) {
                throw ioex;
            }
        }

        throw new IOException(ex);
    }

    /**
     * R integers widen to LONG, and dates and timestamps stay DOUBLE and are told apart only by
     * their display format. The switch expression must cover every RDataType constant.
     */
    protected DataValueType mapType(RDataType aType) {
        return switch (aType) {
            case STRING -> DataValueType.STRING;
            case REAL, DATE, TIMESTAMP -> DataValueType.DOUBLE;
            case INT32 -> DataValueType.LONG;
            case LOGICAL -> DataValueType.BOOLEAN;
            case COMPLEX -> DataValueType.COMPLEX;
        };
    }

}
