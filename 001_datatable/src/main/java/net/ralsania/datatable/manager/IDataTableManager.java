package net.ralsania.datatable.manager;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.dictionary.DictionaryInstallation;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ReportPart;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationRunSummary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Central access point to the data manipulation layer.<br>
 * It provides an access path to DataTable implementations (that supports different
 * formats, like a Sas Dataset or CSV).
 * 
 */
public interface IDataTableManager {
    /**
     * Constant to indicate to NOT apply an ordering
     */
    public static final DataTableOrder NO_ORDER = DataTableOrder.NO_ORDER;
    /**
     * Constant to indicate to include all data
     */
    public static final ICondition NO_CONDITION = ConditionTrue.TRUE;

    /**
     * Name of column that is used to fill the keys of the input table in frequency table
     * outputs
     */
    public static final String COLUMN_NAME_COLUMN = "Column";

    /**
     * Name of column that is used to fill the counts in frequency table outputs
     */
    public static final String COLUMN_NAME_COUNT = "Count";
    /**
     * Name of column that is used to fill the percent in frequency table outputs
     */
    public static final String COLUMN_NAME_PERCENT = "Percent";

    /**
     * @return The type of data manager provided
     */
    String getType();

    /**
     * @return the version information of the data manager
     */
    String getVersion();

    /**
     * This lists the file formats this manager can open as single tables, the counterpart of
     * getSupportedDataLibraryInfos.
     */
    List<FileInfo> getSupportedDataTableInfos();

    /**
     * This lists the file formats this manager can open as libraries.
     */
    List<FileInfo> getSupportedDataLibraryInfos();

    /**
     * This tests whether the URI can be opened as a table. aFileInfo is only a hint and may be
     * null.
     */
    boolean isSupportedAsTable(@NonNull URI aUri, @Nullable FileInfo aFileInfo);

    /**
     * Tests if the manager will accept the URI to be a data library basis.
     * 
     * @param aUri the URI considered to be a data link
     * @param aFileInfo An optional data file information as hint for the type of the data
     *            source
     * @return true if the URI can be accepted, or false if not
     */
    boolean isSupportedAsLibrary(@NonNull URI aUri, @Nullable FileInfo aFileInfo);

    default IDataTableRef getDataTableRef(@NonNull URI aUri, @Nullable FileInfo aFileInfo, @Nullable ILoadingProgressListener aProgressListener)
            throws IOException {
        // No extra properties are passed. The empty map is immutable.
        return getDataTableRef(aUri, aFileInfo, Collections.emptyMap(), aProgressListener);
    }

    /**
     * This method provide a reference to the data using the given
     * <code>aUri</code> and maybe the help of the given <code>aFileInfo</code>.
     * 
     * @param aUri the URI to the data
     * @param aFileInfo File Info of the URI source (might be null)
     * @param aProperties additional properties, as provided by
     *            {@link #getProviderProperties(URI, FileInfo)}.
     * @param aProgressListener a listener to get the process of opening the data table
     *            (might be null)
     * @return An instance that provides a reference to the underlying data table.
     * @throws IOException if the underlying file is not readable or not found, or
     *             something other low level file related issue occurs
     */
    IDataTableRef getDataTableRef(@NonNull URI aUri, @Nullable FileInfo aFileInfo,
                                  @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aProgressListener)
            throws IOException;

    default IDataTableRef getDataTableRef(@NonNull ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo, @Nullable ILoadingProgressListener aProgressListener)
            throws IOException {
        // No extra properties are passed to the member-based lookup.
        return getDataTableRef(aMember, aFileInfo, Collections.emptyMap(), aProgressListener);
    }

    /**
     * This method provide a reference to the data using the information about a library
     * entry in <code>aMember</code> and maybe the help of the given
     * <code>aFileInfo</code>.
     * 
     * @param aMember the library entry to decode the data source from
     * @param aFileInfo File Info of the URI source (might be null)
     * @param aProperties additional properties, as provided by
     *            {@link #getProviderProperties(ILibraryMemberRef, FileInfo)}.
     * @param aProgressListener a listener to get the process of opening the data table
     *            (might be null)
     * @return An instance that provides a reference to the underlying data table.
     * @throws IOException if the underlying file is not readable or not found, or
     *             something other low level file related issue occurs
     */
    IDataTableRef getDataTableRef(@NonNull ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
                                  @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aProgressListener)
            throws IOException;

    default IDataTableRef getDataTableRef(@NonNull URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // The cast pins the call to the overload that takes a progress listener; no listener is
        // given.
        return getDataTableRef(aUri, aFileInfo, (ILoadingProgressListener) null);
    }

    default IDataTableRef getDataTableRef(@NonNull ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo) throws IOException {
        // The cast selects the member-based overload that takes a progress listener; no listener
        // is given.
        return getDataTableRef(aMember, aFileInfo, (ILoadingProgressListener) null);
    }

    default DataTableMeta provideMetaData(@NonNull URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // Metadata is provided with no extra properties.
        return provideMetaData(aUri, aFileInfo, Collections.emptyMap());
    }

    /**
     * Provides meta data for the given <code>aUri</code> and maybe the help of the given
     * <code>aFileInfo</code>.
     * 
     * @param aUri the URI to the data
     * @param aFileInfo File Info of the URI source (might be null)
     * @param aProperties properties provided by
     *            {@link #getProviderProperties(URI, FileInfo)}.
     * @return An instance that stores meta information about the underlying data table
     * @throws IOException if the underlying file is not readable or not found, or
     *             something other low level file related issue occurs
     */
    DataTableMeta provideMetaData(@NonNull URI aUri, @Nullable FileInfo aFileInfo,
                                  Map<Property, String> aProperties) throws IOException;

    default DataTableMeta provideMetaData(@NonNull ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo) throws IOException {
        // Member metadata is provided with no extra properties.
        return provideMetaData(aMember, aFileInfo, Collections.emptyMap());
    }

    /**
     * Provides meta data for the given <code>aMember</code> and maybe the help of the
     * given <code>aFileInfo</code>.
     * 
     * @param aMember the library entry reference to get a data table from
     * @param aFileInfo File Info of the URI source (might be null)
     * @param aProperties properties provided by
     *            {@link #getProviderProperties(ILibraryMemberRef, FileInfo)}.
     * @return An instance that stores meta information about the underlying data table
     * @throws IOException if the underlying file is not readable or not found, or
     *             something other low level file related issue occurs
     */
    DataTableMeta provideMetaData(@NonNull ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
                                  Map<Property, String> aProperties) throws IOException;

    /**
     * Returns all registered properties, that are possible to pass for the
     * <code>aFileInfo</code> and <code>aUri</code> to the management methods of this
     * provider.
     * 
     * @param aUri the URI to inspect
     * @param aFileInfo the file info on the given URI
     * @return List of possible properties (None if no property supported)
     * 
     * @see #getDataTableRef(URI, FileInfo, Map, ILoadingProgressListener)
     * @see #provideMetaData(URI, FileInfo, Map)
     */
    List<Property> getProviderProperties(@NonNull URI aUri, @Nullable FileInfo aFileInfo);

    /**
     * Returns all registered properties, that are possible to pass for the
     * <code>aFileInfo</code> and <code>aMember</code> to the management methods of this
     * provider.
     * 
     * @param aMember the library member to inspect
     * 
     * @param aFileInfo the file info on the given member
     * @return List of possible properties (None if no property supported)
     * 
     * @see #getDataTableRef(ILibraryMemberRef, FileInfo, Map, ILoadingProgressListener)
     * @see #provideMetaData(ILibraryMemberRef, FileInfo, Map)
     */
    List<Property> getProviderProperties(@NonNull ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo);

    /**
     * The list of all the table file formats, that this manager can export the data into
     * 
     * @return the list of these supported formats
     */
    List<FileInfo> getSupportedExportFormats();

    /**
     * The properties that are possible to pass for exporting of a data table of the
     * given <code>aExportFormat</code> to the export methods of this manager.
     * 
     * @param aExportFormat The export format
     * @param aDataTableSourceFileInfo the file info of the table being exported
     *            (optional)
     * @return List of possible properties (None if no property supported)
     */
    List<Property> getExportProperties(String aExportFormat, @Nullable FileInfo aDataTableSourceFileInfo);

    /**
     * Writes the given data <code>aTable</code> into the given <code>aTargetFile</code>
     * using the given <code>aExportProperties</code> for adjusting the exporter
     * 
     * @param aTable the data to write
     * @param aExportDataFormat the format of the export data table
     * @param aExportProperties Additional properties for the export
     * @param aTargetFile the file where the data should be written at
     * @param aExportProgress listener for the exporting progress (optional)
     * @param aColumnIndices order if columns (or null for all columns in its original
     *            order)
     * @throws IOException
     */
    void exportDataTable(@NonNull IDataTableRef aTable, @Nullable FileInfo aExportDataFormat,
                         Map<Property, String> aExportProperties, Path aTargetFile, @Nullable IExportProgressListener aExportProgress,
                         int... aColumnIndices) throws IOException;

    /**
     * Writes the given data <code>aTable</code> into the given <code>aTargetFile</code>
     * using the given <code>aExportProperties</code> for adjusting the exporter.
     *
     * @param aTable the data to write
     * @param aExportDataFormat the format of the export data table
     * @param aExportProperties additional properties for the export
     * @param aTargetFile the file where the data should be written at
     * @param aExportProgress listener for the exporting progress (optional)
     * @param aExpandOptions optional options for expanding the table before export.
     *            {@code null} means no expansion — equivalent to calling
     *            {@link #exportDataTable(IDataTableRef, FileInfo, Map, Path,
     *            IExportProgressListener, int[])} with the same column indices.
     * @param aColumnIndices order of columns (or null for all columns in their original order)
     * @throws IOException if the export fails
     */
    default void exportDataTable(@NonNull IDataTableRef aTable, @Nullable FileInfo aExportDataFormat,
                                  Map<Property, String> aExportProperties, Path aTargetFile, @Nullable IExportProgressListener aExportProgress,
                                  @Nullable ExpandOptions aExpandOptions, int... aColumnIndices) throws IOException {
        // With null options this overload behaves exactly like the one without options and passes
        // the column indices through as given. Managers that support expansion must override this
        // method.
        if (aExpandOptions == null) {
            exportDataTable(aTable, aExportDataFormat, aExportProperties, aTargetFile, aExportProgress,
                            aColumnIndices);
        } else {
            // Any non-null expand options fail here unless this method is overridden. The base
            // overload has no way to receive them.
            throw new UnsupportedOperationException("Table expansion not supported by this manager");
        }
    }

    /**
     * Returns a reference to metadata format with the given <code>aFormatName</code>
     * 
     * @param aDataTableRef
     * @param aFormatName
     * @return
     */
    @Nullable IFormatRef getFormat(@NonNull IDataTableRef aDataTableRef, @NonNull String aFormatName) throws IOException;

    /**
     * Returns a reference to metadata format related to the given
     * <code>aTableColumnIndex</code>
     * 
     * @param aDataTableRef
     * @param aTableColumnIndex
     * @return
     */
    @Nullable IFormatRef getFormat(@NonNull IDataTableRef aDataTableRef, int aTableColumnIndex) throws IOException;

    /**
     * Stream over all formats that are referenced by the given {@link IDataTableRef}
     * 
     * @param aDataTableRef
     * @return
     * @throws IOException
     */
    Stream<IFormatRef> getFormats(@NonNull IDataTableRef aDataTableRef) throws IOException;

    /**
     * This streams the keys defined by the given format.
     */
    Stream<String> getFormatKeys(@NonNull IFormatRef aFormat) throws IOException;

    /**
     * Computes the stored values of the given column that have no mapping in the
     * column's format.
     * <p>
     * Default implementation throws {@link UnsupportedOperationException}.
     */
    default UnmappedValues getUnmappedFormatValues(@NonNull IDataTableRef aTable,
                                                   int aTableColumnIndex, int aMaxValues) throws IOException {
        // The column index and value limit are not checked on the default, which always throws.
        throw new UnsupportedOperationException("getUnmappedFormatValues not supported by this manager");
    }

    /**
     * Provides the file information for the given <code>aMember</code>
     * 
     * @param aMember the library entry
     * @return FileInfo on the table format behind the library entry (or null if fileinfo
     *         information is not specified)
     * @throws IOException
     */
    @Nullable FileInfo getFileInfo(@NonNull ILibraryMemberRef aMember) throws IOException;

    /**
     * Provides the referenced {@link IDataTable}
     * 
     * @param aTable
     * @return
     * @throws IOException
     */
    IDataTable getDataTable(@NonNull IDataTableRef aTable) throws IOException;

    /**
     * Provides the meta data for the given <code>aTable</code>.
     * 
     * @param aTable
     * @return
     * @throws IOException
     */
    DataTableMeta getMetaData(@NonNull IDataTableRef aTable) throws IOException;

    /**
     * Provides a page with consecutive records of all columns from the given
     * {@link IDataTableRef} based on a row offset and count
     * 
     * @param aRef
     * @param aRowOffset zero-based index of row start
     * @param aCount max number rows to be retrieved
     * @return {@link IDataTablePage}
     * @throws IOException
     */
    default IDataTablePage getRecords(@NonNull IDataTableRef aRef, long aRowOffset, int aCount) throws IOException {
        // The table's own meta data is used here, not getMetaData(IDataTableRef) of this manager.
        final DataTableMeta metaData = aRef.getMetaData();
        // This selects every column in stored order: 0, 1, …, columnCount-1. A table with 4
        // columns yields {0, 1, 2, 3}, and one with 0 columns yields an empty array.
        final int[] columnIndices = IntStream.range(0, metaData.getColumnCount())
                .toArray();
        return this.getRecords(aRef, aRowOffset, aCount, columnIndices);
    }

    /**
     * Provides a page with consecutive records from the given {@link IDataTableRef} based
     * on a row offset, the amount of rows and selected columns
     * 
     * @param aRef
     * @param aRowOffset zero-based index of row start
     * @param aCount max number rows to be retrieved
     * @param aColumnIndices columns to be retrieved
     * @return {@link IDataTablePage}
     * @throws IOException
     * @throws IndexOutOfBoundsException
     */
    IDataTablePage getRecords(@NonNull IDataTableRef aRef, long aRowOffset, int aCount, @NonNull int... aColumnIndices)
            throws IOException, IndexOutOfBoundsException;

    /**
     * Provides a page with consecutive records from the given {@link IDataTableRef} based
     * on a row offset, the amount of rows and selected columns
     *
     * @param aRef
     * @param aRowOffset zero-based index of row start
     * @param aCount max number rows to be retrieved
     * @param aColumns columns to be retrieved
     * @return {@link IDataTablePage}
     * @throws IOException
     * @throws NoSuchElementException
     * @throws NullPointerException
     */
    default IDataTablePage getRecords(@NonNull IDataTableRef aRef, long aRowOffset, int aCount, @NonNull String... aColumns)
            throws IOException, NoSuchElementException, NullPointerException {
        // Column names are resolved to indices before delegating. The indices follow the order of
        // the stream returned by getColumns.
        final int[] columnIndices = aRef.getMetaData()
                .getColumns(aColumns)
                .mapToInt(DataTableColumnMeta::getIndex)
                .toArray();
        return this.getRecords(aRef, aRowOffset, aCount, columnIndices);
    }

    /**
     * Calculates the display index of the given row, which might be different from
     * {@code aRowIndex} due to applied ordering, condition and subtable areas
     * 
     * @param aRef
     * @param aRowIndex zero-based index of row start
     * @return
     * @throws IOException
     */
    long getDisplayRowIndex(@NonNull IDataTableRef aRef, long aRowIndex) throws IOException;

    /**
     * Returns a {@link IDataTableRef view} reference to the data table wrapped behind the
     * given <code>aFormat</code>
     * 
     * @param aFormat
     * @return
     * @throws IOException
     */
    IDataTableRef getDataTableRef(@NonNull IFormatRef aFormat) throws IOException;

    /**
     * Returns the additional properties to open the library behind the given
     * <code>aUri</code> and the optional <code>aFileInfo</code>
     * 
     * @param aUri
     * @param aFileInfo
     * @return
     */
    List<Property> getLibraryProviderProperties(@NonNull URI aUri, @Nullable FileInfo aFileInfo);

    /**
     * Returns a {@link IDataTableLibraryRef} datatable reference to the given
     * <code>aUri</code> using the optionally given <code>aFileInfo</code>.
     * 
     * @param aUri
     * @param aFileInfo
     * @param aProgressListener a listener to get the process of opening the library
     *            (might be null)
     * @return
     * @throws IOException
     */
    default IDataTableLibraryRef getLibraryRef(@NonNull URI aUri, @Nullable FileInfo aFileInfo, @Nullable ILoadingProgressListener aProgressListener)
            throws IOException {
        // This opens the library with no extra properties; the empty map is immutable.
        return this.getLibraryRef(aUri, aFileInfo, Collections.emptyMap(), aProgressListener);
    }

    /**
     * Returns a {@link IDataTableLibraryRef} datatable reference to the given
     * <code>aUri</code> using the optionally given <code>aFileInfo</code>.
     * 
     * @param aUri
     * @param aFileInfo
     * @param aProperties properties to be passed to the open process of the library
     * @param aProgressListener a listener to get the process of opening the library
     *            (might be null)
     * @return
     * @throws IOException
     */
    IDataTableLibraryRef getLibraryRef(@NonNull URI aUri, @Nullable FileInfo aFileInfo,
                                       @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aProgressListener)
            throws IOException;

    /**
     * Returns a {@link IDataTableLibraryRef} datatable reference to the given
     * <code>aUri</code> using the optionally given <code>aFileInfo</code>.
     * 
     * @param aUri
     * @param aFileInfo
     * @return
     * @throws IOException
     */
    default IDataTableLibraryRef getLibraryRef(@NonNull URI aUri, @Nullable FileInfo aFileInfo)
            throws IOException {
        // The cast selects the listener overload; the library is opened without progress
        // reporting.
        return this.getLibraryRef(aUri, aFileInfo, (ILoadingProgressListener) null);
    }

    /**
     * Returns the reference {@link IDataTableLibraryRef table library} behind the given
     * <code>aReference</code>.
     * 
     * @param aReference
     * @return
     * @throws IOException
     */
    IDataTableLibraryRef getLibraryRef(@NonNull ILibraryMemberRef aReference) throws IOException;

    /**
     * Closes the given <code>aLibraryReference</code>.
     * 
     * @param aLibraryReference
     * @throws IOException
     */
    void releaseLibraryRef(@NonNull IDataTableLibraryRef aLibraryReference) throws IOException;

    /**
     * Releases the specified {@link IDataTableRef} instance. The default implementation
     * does nothing.
     * 
     * @param aTable
     */
    default void releaseDataTableRef(@NonNull IDataTableRef aTable) {
    }

    /**
     * @return a stream over all open libraries that are currently held by this given
     *         {@link IDataTableManager}
     */
    public Stream<? extends IDataTableLibraryRef> getOpenLibraries();

    /**
     * @return {@code true} if {@link #renameLibrary(IDataTableLibraryRef, String, String)}
     *         is supported by this manager
     */
    public default boolean isLibraryRenameSupported() {
        // This must stay consistent with renameLibrary. A manager that returns true here has to
        // override renameLibrary as well, or callers that trust this flag hit the exception below.
        return false;
    }

    /**
     * Renames an open library and persists the change at its current location.
     *
     * @param aLibrary the open library to rename
     * @param aNewName the new name of the library
     * @param aNewLiblabel optional new label of the library
     * @throws IOException on any persistence failure
     * @throws UnsupportedOperationException when renaming is not supported
     * @see #isLibraryRenameSupported()
     */
    public default void renameLibrary(@NonNull IDataTableLibraryRef aLibrary,
                                      @NonNull String aNewName, @Nullable String aNewLiblabel) throws IOException {
        // This default always throws. Callers are expected to check isLibraryRenameSupported()
        // first.
        throw new UnsupportedOperationException("Library rename not supported by this manager");
    }

    /**
     * Loads every member of the library into memory. Default implementation throws
     * {@link UnsupportedOperationException}.
     */
    public default void lockLibraryInMemory(@NonNull IDataTableLibraryRef aLibrary,
                                            @Nullable ILoadingProgressListener aProgress) throws IOException {
        // This pairs with unlockLibraryInMemory and isLibraryMemoryLocked. A manager that
        // overrides one of them should override all three, so the reported state matches what lock
        // and unlock do.
        throw new UnsupportedOperationException("lockLibraryInMemory not supported by this manager");
    }

    /**
     * Drops the memory-locked state for the library. Default implementation throws
     * {@link UnsupportedOperationException}.
     */
    public default void unlockLibraryInMemory(@NonNull IDataTableLibraryRef aLibrary) throws IOException {
        // On the default this throws even for a library that was never locked.
        throw new UnsupportedOperationException("unlockLibraryInMemory not supported by this manager");
    }

    /**
     * Whether the library is currently in memory-locked state. Default {@code false}.
     */
    public default boolean isLibraryMemoryLocked(@NonNull IDataTableLibraryRef aLibrary) throws IOException {
        // This returns false on the default, which matches lock and unlock never succeeding there.
        return false;
    }

    /**
     * Attaches a metadata source to the given <code>aLibraryReference</code> by the given
     * <code>aUri</code>. If the <code>aProgressListener</code> is not null it is used to
     * inform about the current progress.
     * 
     * @param aLibraryReference
     * @param aUri
     * @param aProgressListener
     * @throws IOException
     */
    void attachMetadata(@NonNull IDataTableLibraryRef aLibraryReference, @NonNull URI aUri,
                        @Nullable ILoadingProgressListener aProgressListener) throws IOException;

    /**
     * Attaches a report source to the given <code>aLibraryReference</code> by the given
     * <code>aUri</code>. If the <code>aProgressListener</code> is not null it is used to
     * inform about the current progress.
     * 
     * @param aLibraryReference
     * @param aUri
     * @param aProgressListener
     * @throws IOException
     */
    void attachReport(@NonNull IDataTableLibraryRef aLibraryReference, @NonNull URI aUri,
                      @Nullable ILoadingProgressListener aProgressListener) throws IOException;

    /**
     * Replaces the library's report with the given <code>aReport</code>. Default
     * implementation throws {@link UnsupportedOperationException}.
     */
    default void attachReport(@NonNull IDataTableLibraryRef aLibrary, @NonNull ValidationReport aReport) throws IOException {
        // This overload takes a ready report object instead of a URI. It fails on the default even
        // when the URI-based attachReport is implemented.
        throw new UnsupportedOperationException("attachReport(ValidationReport) not supported by this manager");
    }

    /**
     * Access to the metadata library of the given <code>aLibrary</code> if it is
     * defined
     * 
     * @param aLibrary
     * @return the metadata library or null if it is not present
     */
    default @Nullable IMetadataLibrary getMetadataLibrary(@NonNull IDataTableLibraryRef aLibrary) throws IOException {
        // A null result means the library has no metadata library. This is the only answer on the
        // default.
        return null;
    }

    /**
     * Access to the metadata library of the library the given <code>aTable</code>
     * belongs to, if it is defined
     * 
     * @param aTable
     * @return the metadata library or null if it is not present
     */
    default @Nullable IMetadataLibrary getMetadataLibraryOfTable(@NonNull IDataTableRef aTable) throws IOException {
        // A null result means no metadata library is found for the table's library. This default
        // always returns null.
        return null;
    }

    /**
     * The {@link MergeStandard} derived from the metadata library of the given
     * {@link IDataTableRef} (via {@link #getMetadataLibraryOfTable}).
     */
    default MergeStandard getMergeStandardOfTable(@NonNull IDataTableRef aTable) throws IOException {
        // On the default, getMetadataLibraryOfTable returns null, so this passes null to
        // MergeStandard.ofLibrary unless that method is overridden.
        return MergeStandard.ofLibrary(getMetadataLibraryOfTable(aTable));
    }

    /**
     * Whether {@code aTable}'s underlying source has changed since it was opened.
     * Default {@code false}.
     */
    default boolean isSourceChanged(@NonNull IDataTableRef aTable) throws IOException {
        return false;
    }

    /**
     * Problem messages produced during library load. Default returns an empty list.
     */
    default java.util.List<String> getLibraryLoadProblems(@NonNull IDataTableLibraryRef aLibrary)
            throws IOException {
        // This is an immutable empty list, so callers must not add to the result.
        return java.util.List.of();
    }

    /**
     * Returns the properties of the core check for the given library.
     *
     * <p>Default implementation returns an empty list.
     *
     * @param aLibrary the open library
     * @return the core check properties; empty when none
     */
    default java.util.List<net.ralsania.datatable.io.Property> getCoreCheckProperties(
            @NonNull IDataTableLibraryRef aLibrary) throws IOException {
        // This is an immutable empty list. An empty result means no core-check properties, not an
        // error.
        return java.util.Collections.emptyList();
    }

    /**
     * Returns the Rules selector options of the core check for the given library.
     *
     * <p>Default implementation returns an empty list.
     *
     * @param aLibrary the open library
     * @return the Rules selector options
     */
    default java.util.List<net.ralsania.datatable.io.LabeledOption> getCoreCheckRuleOptions(
            @NonNull IDataTableLibraryRef aLibrary,
            java.util.Map<net.ralsania.datatable.io.Property, String> aCurrentValues) throws IOException {
        // The current values are ignored on the default, which always returns the same immutable
        // empty list.
        return java.util.Collections.emptyList();
    }

    /**
     * Returns the Packages selector options of the core check for the given library.
     *
     * <p>Default returns empty.
     *
     * @param aLibrary the open library
     * @return Package options; empty when there are none
     */
    default java.util.List<net.ralsania.datatable.io.LabeledOption> getCoreCheckPackageOptions(
            @NonNull IDataTableLibraryRef aLibrary,
            java.util.Map<net.ralsania.datatable.io.Property, String> aCurrentValues) throws IOException {
        return java.util.Collections.emptyList();
    }

    /**
     * Returns the metadata product selector options of the core check for the given
     * library. Default returns empty.
     */
    default java.util.List<net.ralsania.datatable.io.LabeledOption> getCoreCheckMetadataProductOptions(
            @NonNull IDataTableLibraryRef aLibrary,
            java.util.Map<net.ralsania.datatable.io.Property, String> aCurrentValues) throws IOException {
        return java.util.Collections.emptyList();
    }

    /**
     * Returns the Control Terminology package options of the core check for the given
     * library. Default returns empty.
     */
    default java.util.List<net.ralsania.datatable.io.LabeledOption> getCoreCheckCtPackageOptions(
            @NonNull IDataTableLibraryRef aLibrary,
            java.util.Map<net.ralsania.datatable.io.Property, String> aCurrentValues) throws IOException {
        return java.util.Collections.emptyList();
    }

    /**
     * Returns the table selector options of the core check for the given library.
     * Default returns empty.
     */
    default java.util.List<net.ralsania.datatable.io.LabeledOption> getCoreCheckTableOptions(
            @NonNull IDataTableLibraryRef aLibrary,
            java.util.Map<net.ralsania.datatable.io.Property, String> aCurrentValues) throws IOException {
        return java.util.Collections.emptyList();
    }

    /**
     * Runs the core check against the given library and returns the resulting
     * {@link ValidationReport}.
     *
     * @param aLibrary the open library
     * @param aProperties the core-check properties; typically obtained from
     *        {@link #getCoreCheckProperties(IDataTableLibraryRef)}
     * @param aProgressListener progress listener (may be {@code null})
     * @return the validation report produced by the validator
     * @throws IOException when the validator fails or the report cannot be extracted
     * @throws UnsupportedOperationException when the manager does not expose any core check
     */
    default ValidationReport runCoreCheck(@NonNull IDataTableLibraryRef aLibrary,
                                          java.util.Map<net.ralsania.datatable.io.Property, String> aProperties,
                                          @Nullable ILoadingProgressListener aProgressListener) throws IOException {
        // This throws regardless of the properties given. An empty property list from
        // getCoreCheckProperties does not by itself mean this will succeed.
        throw new UnsupportedOperationException("runCoreCheck not supported by this manager");
    }

    /**
     * Whether this manager exposes a Define check for the given library.
     *
     * <p>Default {@code false}.
     */
    default boolean supportsDefineCheck(@NonNull IDataTableLibraryRef aLibrary) {
        // This pairs with runDefineCheck. Returning true here without overriding runDefineCheck
        // leaves callers with an exception.
        return false;
    }

    /**
     * Returns the Define-check properties for the library, or an empty list when
     * unsupported.
     *
     * <p>Default {@code List.of()}.
     *
     * @see #supportsDefineCheck(IDataTableLibraryRef)
     * @see #runDefineCheck(IDataTableLibraryRef, Map)
     */
    default java.util.List<net.ralsania.datatable.io.Property> getDefineCheckProperties(
            @NonNull IDataTableLibraryRef aLibrary) throws IOException {
        // This is an immutable empty list, matching the unsupported default of
        // supportsDefineCheck.
        return java.util.List.of();
    }

    /**
     * Runs the Define check against the given library.
     *
     * @param aLibrary the open library
     * @param aProperties Define-check properties, ideally those returned by
     *        {@link #getDefineCheckProperties(IDataTableLibraryRef)}
     * @return the validation report produced by the Define check
     * @throws IOException when the check fails
     * @throws UnsupportedOperationException when unsupported (check {@link #supportsDefineCheck})
     */
    default ValidationReport runDefineCheck(@NonNull IDataTableLibraryRef aLibrary,
                                            java.util.Map<net.ralsania.datatable.io.Property, String> aProperties) throws IOException {
        // This always throws on the default. Callers are expected to test supportsDefineCheck
        // first.
        throw new UnsupportedOperationException("runDefineCheck not supported by this manager");
    }

    // ── Dictionary management ──────────────────────────────────────────────────

    /**
     * The dictionary {@link DictionaryType types} this manager can register.
     *
     * @return the type list; empty by default.
     */
    default List<DictionaryType> getDictionaryTypes() {
        // An empty list means no dictionary types can be registered. The other dictionary methods
        // then keep their defaults.
        return Collections.emptyList();
    }

    /**
     * The connector's dictionary store root.
     *
     * @return the store root.
     * @throws UnsupportedOperationException when this manager has no dictionary store
     *         (the default).
     */
    default Path getDictionaryStore() {
        // Unlike the dictionary query methods, this throws rather than returning an empty value.
        // Callers must guard it separately.
        throw new UnsupportedOperationException("getDictionaryStore not supported by this manager — "
                + "dictionaries must be installed where the validation engine runs.");
    }

    /**
     * The currently selected dictionary versions of the given store. Empty by default.
     *
     * @param aStore the store root returned by {@link #getDictionaryStore()}.
     * @return the selected versions; empty when nothing is selected.
     */
    default Map<String, String> getDictionarySelectedVersions(@NonNull Path aStore) {
        // This is an immutable empty map; it maps dictionary type to selected version.
        return Collections.emptyMap();
    }

    /**
     * Installed versions of {@code aType} in the given store. Empty when none.
     *
     * @param aStore the store root.
     * @param aType the dictionary type.
     * @return installed versions; empty when none.
     */
    default List<String> getDictionaryInstalledVersions(@NonNull Path aStore, @NonNull String aType) {
        // The store and type are ignored here; this always returns an immutable empty list.
        return Collections.emptyList();
    }

    /**
     * Installations of {@code aType} in the given store. Empty by default.
     *
     * @param aStore the store root.
     * @param aType the dictionary type.
     * @return installations; empty when none.
     */
    default List<DictionaryInstallation> getDictionaryInstallations(@NonNull Path aStore, @NonNull String aType) {
        return Collections.emptyList();
    }

    /**
     * The licence notice for dictionaries of {@code aType}.
     *
     * @param aType the dictionary type.
     * @return the notice text; empty by default.
     */
    default String getDictionaryLicenceNotice(@NonNull String aType) {
        // This returns empty text rather than null, so callers can display it without a null
        // check.
        return "";
    }

    /**
     * Installs a batch of dictionaries.
     *
     * @param aStore the store root returned by {@link #getDictionaryStore()}.
     * @param aRequests the batch.
     * @param aOptions install options.
     * @param aProgress progress callback; may be {@code null}.
     * @return one outcome per request.
     * @throws IOException on a store I/O failure.
     * @throws UnsupportedOperationException when unsupported (the default).
     */
    default List<InstallOutcome> installDictionaries(@NonNull Path aStore,
                                                     @NonNull List<InstallRequest> aRequests, @NonNull Options aOptions,
                                                     @Nullable Consumer<InstallOutcome> aProgress) throws IOException {
        // This throws before any request is processed, so the progress callback is never invoked
        // on the default.
        throw new UnsupportedOperationException("installDictionaries not supported by this manager — dictionaries "
                + "must be installed where the validation engine runs.");
    }

    // ── Metadata-cache seed ────────────────────────────────────────────────────

    /**
     * Whether this manager can seed a metadata-cache store.
     *
     * @return {@code true} when {@link #seedMetadataCache} is implemented; {@code false}
     *         on the default.
     */
    default boolean canSeedMetadataCache() {
        // This pairs with getMetadataStoreFile and seedMetadataCache. Both throw unless this
        // returns true and they are overridden.
        return false;
    }

    /**
     * The default location of the metadata-cache store file.
     *
     * @return the store path.
     * @throws UnsupportedOperationException on the default.
     */
    default Path getMetadataStoreFile() {
        // This throws on the default even though canSeedMetadataCache only reports false. Callers
        // must check that flag first.
        throw new UnsupportedOperationException("getMetadataStoreFile not supported by this manager — "
                + "the metadata store must be seeded where the validation engine runs.");
    }

    /**
     * Seeds a metadata-cache store as described by the given <code>aRequest</code>.
     *
     * @param aRequest the seed request.
     * @param aAbortRequested optional cancellation supplier; may be {@code null}.
     * @return the seed outcome.
     * @throws IOException on a store I/O failure.
     * @throws UnsupportedOperationException on the default (check
     *         {@link #canSeedMetadataCache()}).
     */
    default SeedOutcome seedMetadataCache(@NonNull SeedRequest aRequest, @Nullable BooleanSupplier aAbortRequested)
            throws IOException {
        // The abort supplier is never consulted on the default, since this fails immediately.
        throw new UnsupportedOperationException("seedMetadataCache not supported by this manager — the "
                + "metadata cache must be seeded where the validation engine runs.");
    }

    /**
     * All member references of the given <code>aLibraryReference</code>
     * 
     * @param aLibraryReference
     * @return
     * @throws IOException
     */
    Stream<? extends ILibraryMemberRef> getLibraryMembers(@NonNull IDataTableLibraryRef aLibraryReference) throws IOException;

    /**
     * Provides a stream of information bound to all columns of the given
     * <code>aLibraryMemberRef</code>
     * 
     * @param aLibraryMemberRef
     * @return
     * @throws IOException
     */
    Stream<? extends DataTableColumnMeta> getColumns(@NonNull ILibraryMemberRef aLibraryMemberRef) throws IOException;

    /**
     * Test if given <code>aLibraryMemberRef</code> has any {@link MemberFindingReport
     * findings report} attached
     * 
     * @param aLibraryMemberRef
     * @return
     * @throws IOException
     */
    boolean hasFinding(@NonNull ILibraryMemberRef aLibraryMemberRef) throws IOException;

    /**
     * Provides the {@link MemberFindingReport} for the given
     * <code>aLibraryMemberRef</code>
     * 
     * @param aLibraryMemberRef
     * @return
     * @throws IOException
     */
    @Nullable MemberFindingReport getFindings(@NonNull ILibraryMemberRef aLibraryMemberRef) throws IOException;

    /**
     * Provides the attached {@link ValidationReport} as {@link IDataTableRef flat
     * table}. Default implementation throws {@link UnsupportedOperationException}.
     * 
     * @param aLibrary
     * @return
     * @throws IOException
     */
    default IDataTableRef getReportAsTable(@NonNull IDataTableLibraryRef aLibrary) throws IOException {
        // This always throws on the default, even when a report has been attached through
        // attachReport.
        throw new UnsupportedOperationException("getReportAsTable not supported by this manager");
    }

    /**
     * Summarizes the attached report. Default implementation throws
     * {@link UnsupportedOperationException}.
     */
    default @Nullable ValidationRunSummary getReportSummary(@NonNull IDataTableLibraryRef aLibrary) throws IOException {
        // The return type allows null, but the default throws instead of returning null.
        throw new UnsupportedOperationException("getReportSummary not supported by this manager");
    }

    /**
     * Provides one named report part as {@link IDataTableRef flat table}. Default
     * implementation throws {@link UnsupportedOperationException}.
     * 
     * @param aLibrary
     * @param aPart the requested part
     */
    default IDataTableRef getReportPartAsTable(@NonNull IDataTableLibraryRef aLibrary, @NonNull ReportPart aPart)
            throws IOException {
        // Every part fails on the default, whichever part is requested.
        throw new UnsupportedOperationException("getReportPartAsTable not supported by this manager");
    }

    /**
     * Provides the metadata of the library's attached metadata source as
     * {@link IDataTableRef flat table}.
     * 
     * @param aLibrary
     * @throws UnsupportedOperationException if the manager has no metadata source to
     *             flatten
     */
    default IDataTableRef getMetadataAsTable(@NonNull IDataTableLibraryRef aLibrary) throws IOException {
        // This always throws on the default, even after attachMetadata has succeeded.
        throw new UnsupportedOperationException("getMetadataAsTable not supported by this manager");
    }

    /**
     * Plan for a Define-XML companion export. The default returns
     * {@link DefineExportPlan#notApplicable()}.
     */
    default DefineExportPlan planDefineExport(@NonNull IDataTableLibraryRef aLibrary, @Nullable FileInfo aOptionFormat)
            throws IOException {
        // This is a non-throwing default. Callers get a not-applicable plan rather than an
        // exception.
        return DefineExportPlan.notApplicable();
    }

    /**
     * Writes the Define-XML companion beside the written library sources, using
     * {@link DefineOptions#defaults()}.
     *
     * @param aWrittenDatasetNames dataset names in write order
     * @param aOutputDir target directory
     * @param aOutputFormat optional export format hint
     * @param aCreationDateTime caller-supplied creation date time stamp
     */
    default DefineWriteResult writeDefine(@NonNull IDataTableLibraryRef aLibrary, @NonNull List<String> aWrittenDatasetNames,
                                          @NonNull Path aOutputDir, @Nullable FileInfo aOutputFormat, @NonNull String aCreationDateTime)
            throws IOException {
        // This fills in default Define options. A manager that overrides only the six-argument
        // overload serves both forms.
        return writeDefine(aLibrary, aWrittenDatasetNames, aOutputDir, aOutputFormat, aCreationDateTime,
                           DefineOptions.defaults());
    }

    /**
     * Overload carrying {@link DefineOptions}. The default returns a not-supported
     * outcome.
     */
    default DefineWriteResult writeDefine(@NonNull IDataTableLibraryRef aLibrary, @NonNull List<String> aWrittenDatasetNames,
                                          @NonNull Path aOutputDir, @Nullable FileInfo aOutputFormat, @NonNull String aCreationDateTime,
                                          @NonNull DefineOptions aOptions)
            throws IOException {
        // Unlike most optional operations here, this default does not throw. It returns a
        // NOT_SUPPORTED outcome with both remaining fields null, so callers must check the outcome
        // before using those fields.
        return new DefineWriteResult(DefineWriteResult.Outcome.NOT_SUPPORTED, null, null);
    }

    /**
     * Resolves the format catalog of a library, or {@code null} if the library
     * has no formats.
     * 
     * @param aLibraryReference
     * @return null when no formats are available
     * @throws IOException
     */
    @Nullable IFormatCatalogRef getFormatCatalog(@NonNull IDataTableLibraryRef aLibraryReference) throws IOException;

    /**
     * Provides a reference to a table of the given {@link IFormatCatalogRef format
     * catalog}. Default implementation throws {@link UnsupportedOperationException}.
     * 
     * @param aCatalog
     * @return
     * @throws IOException
     */
    default IDataTableRef getDataTableRef(@NonNull IFormatCatalogRef aCatalog) throws IOException {
        // This always throws on the default, even though getFormatCatalog may return a catalog.
        throw new UnsupportedOperationException("getDataTableRef(IFormatCatalogRef) not supported by this manager");
    }

    /**
     * Streams all formats currently available in the given {@link IFormatCatalogRef
     * format catalog}
     * 
     * @param aFormatCatalog
     * @return
     * @throws IOException
     */
    Stream<IFormatRef> getFormats(@NonNull IFormatCatalogRef aFormatCatalog) throws IOException;

    /**
     * Searches for a specific {@link IFormatRef format} instance based on the given
     * <code>aFormatKey</code> by name and type
     * 
     * @param aFormatCatalog
     * @param aFormatKey
     * @param aValueType
     * @return
     * @throws IOException
     */
    @Nullable IFormatRef getFormat(@NonNull IFormatCatalogRef aFormatCatalog, @NonNull String aFormatKey,
                                   DataValueType aValueType) throws IOException;

    /**
     * Update and reloads the given <code>aDataTableRef</code> using the given
     * <code>aCondition</code> and <code>aOrder</code>
     * 
     * @param aDataTableRef
     * @param aCondition
     * @param aOrder
     * @return
     * @throws IOException
     */
    IDataTableRef updateDataTable(@NonNull IDataTableRef aDataTableRef, @Nullable ICondition aCondition,
                                  @Nullable DataTableOrder aOrder) throws IOException;

    /**
     * @param aBaseTable the table reference where the data might be merged into
     * @param aKeyTable the table reference that provides columns for merging
     * @param aByColumns the names of key columns that should be used for matching
     *            records across both sides
     * @param aColumnNamesToUseFromOtherTable columns of {@code aKeyTable} that
     *            should be used for merging (if {@code null} all columns are
     *            included)
     * @return new {@link IDataTableRef view}
     * @throws IOException
     * @throws NoSuchElementException if a specified column does not exist
     * @throws IllegalArgumentException on invalid column specifications
     */
    default IDataTableRef mergeKeyTable(@NonNull IDataTableRef aBaseTable, @NonNull IDataTableRef aKeyTable, @NonNull String[] aByColumns,
                                        String @Nullable [] aColumnNamesToUseFromOtherTable)
            throws IOException, NoSuchElementException, IllegalArgumentException {
        // This default throws UnsupportedOperationException, not the NoSuchElementException or
        // IllegalArgumentException that are declared for column errors.
        throw new UnsupportedOperationException("Merge of tables not supported by this manager!");
    }

    /**
     * Compares two tables by matching them on the given by-variables
     * @param aBaseTable   the base table reference to compare against
     * @param aCompareTable the table reference to compare
     * @param aByColumns      optional columns to make a match
     * @param aNumericTolerance optional limit to indicate a match between numerical values
     * @throws IOException
     */
    default IDataTableRef compareTables(@NonNull IDataTableRef aBaseTable, @NonNull IDataTableRef aCompareTable, String @Nullable [] aByColumns, @Nullable Double aNumericTolerance)
            throws IOException, NoSuchElementException, IllegalArgumentException {
        // The by-columns and tolerance are ignored on the default; every call throws.
        throw new UnsupportedOperationException("Compare of tables not supported by this manager!");
    }

    /**
     * Merges a base table with the variables of the corresponding supplemental table(s).
     *
     * @param aTable the base table to merge into
     * @return new {@link IDataTableRef} view with merged columns
     * @throws IOException if merge fails
     */
    default IDataTableRef mergeSupplementalVariables(@NonNull IDataTableRef aTable)
            throws IOException {
        // This throws on the default. mergeSupplementalDmVariables and mergeRelrecRelationships
        // are separate methods with their own defaults.
        throw new UnsupportedOperationException("Merging of supplemental variables not supported by this manager!");
    }

    /**
     * Merges the DM table with the SUPPDM variables. Default implementation throws
     * {@link UnsupportedOperationException}.
     */
    default IDataTableRef mergeSupplementalDmVariables(@NonNull IDataTableRef aTable)
            throws IOException {
        throw new UnsupportedOperationException("Merging of SUPPDM variables not supported by this manager!");
    }

    /**
     * Merges a table with its RELREC relationships as described by <code>aSpec</code>.
     * Default implementation throws {@link UnsupportedOperationException}.
     */
    default IDataTableRef mergeRelrecRelationships(@NonNull IDataTableRef aTable, @NonNull RelrecMergeSpec aSpec)
            throws IOException {
        throw new UnsupportedOperationException("Merging of RELREC relationships not supported by this manager!");
    }

    /**
     * @param aTable the table reference to be transposed. The resulting table will
     *            contain additional columns defined by {@code aTransposeKeyColumn}
     * @param aByColumns the names of columns that should be grouped by to become row
     *            identifiers of the resulting table
     * @param aTransposeKeyColumn  the name of the column which will be transposed to
     *            multiple output columns
     * @param aLabelColumn column containing labels corresponding to unique values of
     *            {@code aTransposeKeyColumn}. You may omit this column if you want to
     *            reuse the values as labels.
     * @param aPrimaryValueColumn the column which holds the values corresponding to
     *            transpose key and label
     * @param aSecondaryColumns additional columns that are also transposed or null. Those
     *            will be added as additional columns in result and add a prefix to them
     * @return new {@link IDataTableRef view}
     * @throws IOException
     * @throws NoSuchElementException if a specified column does not exist
     */
    default IDataTableRef transposeDataTable(@NonNull IDataTableRef aTable, @NonNull String[] aByColumns,
                                             @NonNull String aTransposeKeyColumn, @Nullable String aLabelColumn, @NonNull String aPrimaryValueColumn,
                                             String @Nullable [] aSecondaryColumns)
            throws IOException, NoSuchElementException {
        // This throws before any column name is checked, so NoSuchElementException never comes
        // from the default.
        throw new UnsupportedOperationException("Transpose of tables not supported by this manager!");
    }

    /**
     * Generates frequencies for the given list of column names and the condition of the
     * data table.
     * 
     * @param aTable the reference to the data table
     * @param aByColumnNames the names of columns by which the table should be grouped or
     *            null to generate an overall frequency table
     * @param aFreqColumns the names of columns to be counted
     * @return
     * @throws IOException
     * @throws NoSuchElementException if a specified column does not exist
     */
    default IDataTableRef frequencyTable(@NonNull IDataTableRef aTable, String @Nullable [] aByColumnNames,
                                         @NonNull String... aFreqColumns)
            throws IOException, NoSuchElementException {
        // This throws on the default regardless of whether the by-columns are null.
        throw new UnsupportedOperationException("Creation of frequency tables not supported by this manager!");
    }

    /**
     * Calculates descriptive statistics of input data. Outputs one table per unique
     * combination of values in {@code aByColumnNames} or one table in total if
     * {@code aByColumnNames} is null. Tables will have the following shape:
     * 
     * <pre>
    Rows: Descriptive Statistic
    Cols: Columns from {@code aValueColumns} with descriptive statistics values 
    </pre>
     * 
     * @param aTable the reference to the data table
     * @param aByColumnNames the names of columns by which the table should be grouped or
     *            null to create one output table for all values
     * @param aValueColumns the names of columns for which descriptive statistics
     *            should be calculated
     * @return
     * @throws IOException
     * @throws NoSuchElementException if a specified column does not exist
     */
    default IDataTableRef descriptiveTable(@NonNull IDataTableRef aTable, String @Nullable [] aByColumnNames,
                                           @NonNull String... aValueColumns)
            throws IOException, NoSuchElementException {
        // Because the listener overload delegates here, overriding this method alone also serves
        // that overload.
        throw new UnsupportedOperationException("Creation of descriptive tables not supported by this manager!");
    }

    /**
     * Generates a Descriptive table including a progresslistener. Calculates the
     * descriptive statistics of input data. Outputs one table per unique combination of
     * values in {@code aByColumnNames} or one table in total if {@code aByColumnNames}
     * is null. Tables will have the following shape:
     * 
     * <pre>
    Rows: Descriptive Statistic
    Cols: Columns from {@code aValueColumns} with descriptive statistics values 
    </pre>
     * 
     * @param aTable the reference to the data table
     * @param aByColumnNames the names of columns by which the table should be grouped or
     *            null to create one output table for all values
     * @param aListener the progress listener
     * @param aValueColumns the names of columns for which descriptive statistics
     *            should be calculated
     * @return
     * @throws IOException
     * @throws NoSuchElementException if a specified column does not exist
     */
    default IDataTableRef descriptiveTable(@NonNull IDataTableRef aTable, String @Nullable [] aByColumnNames,
                                           ILoadingProgressListener aListener,
                                           @NonNull String... aValueColumns)
            throws IOException, NoSuchElementException {
        // The listener is dropped and the plain variant runs, so no progress is reported unless
        // this overload is overridden.
        return descriptiveTable(aTable, aByColumnNames, aValueColumns);
    }

    /**
     * Executes SQL on the tables of <code>aLibrary</code>.
     *
     * @return the result table
     */
    default IDataTableRef executeSql(@NonNull IDataTableLibraryRef aLibrary, @NonNull String aSql) throws IOException {
        // The single-library form passes null siblings to the multi-library form. A manager
        // therefore only needs to override the multi-library variant to support both; otherwise
        // both throw.
        return executeSql(aLibrary, null, aSql);
    }

    /**
     * Multi-library SQL variant: executes SQL on the tables of <code>aPrimary</code>
     * and the optional sibling libraries. Default implementation throws
     * {@link UnsupportedOperationException}.
     */
    default IDataTableRef executeSql(@NonNull IDataTableLibraryRef aPrimary,
                                     @Nullable Collection<? extends IDataTableLibraryRef> aSiblingLibraries,
                                     @NonNull String aSql) throws IOException {
        throw new UnsupportedOperationException("SQL execution not supported by this manager");
    }

    /**
     * Whether <code>aTable</code> can be made editable. Default {@code false}.
     */
    default boolean isEditableCandidate(@NonNull IDataTableRef aTable) {
        // This pairs with makeEditable and getEditLayer. A manager that returns true here must
        // override makeEditable as well.
        return false;
    }

    /**
     * Provides an editable {@link IDataTableRef} for the given table. Default
     * implementation throws {@link UnsupportedOperationException}.
     */
    default IDataTableRef makeEditable(@NonNull IDataTableRef aTable) throws IOException {
        // This always throws on the default, which is consistent with isEditableCandidate
        // returning false.
        throw new UnsupportedOperationException("Editable tables not supported by this manager");
    }

    /**
     * The edit layer of <code>aTable</code> once edit mode was enabled via
     * {@link #makeEditable(IDataTableRef)}; null when plain read-only.
     */
    default @Nullable EditLayer getEditLayer(@NonNull IDataTableRef aTable) {
        // This is null on the default, since makeEditable never succeeds there.
        return null;
    }

    /**
     * The {@link Feature}s implemented by this manager: {@link Feature#OPEN_FILES} plus
     * the features probed via {@code Feature.probedFeatures}.
     *
     * @return an unmodifiable set of the supported features
     */
    default Set<Feature> getSupportedFeatures() {
        // OPEN_FILES is always present, whatever the probe returns. Because the set is an EnumSet,
        // a feature reported by both sources appears only once.
        EnumSet<Feature> res = EnumSet.of(Feature.OPEN_FILES);
        res.addAll(Feature.probedFeatures(this));
        // The returned view is read-only. Callers that need to change the set must copy it first.
        return Collections.unmodifiableSet(res);
    }

    /**
     * Whether this manager implements <code>aFeature</code>, i.e. whether it is part of
     * {@link #getSupportedFeatures()}.
     */
    default boolean isSupported(@NonNull Feature aFeature) {
        // This rebuilds the whole feature set, including the probe, on every call. A loop that
        // tests many features should fetch getSupportedFeatures() once instead.
        return getSupportedFeatures().contains(aFeature);
    }

    /**
     * The database capability of this manager; empty by default.
     */
    default Optional<IDatabaseConnectSupport> getDatabaseConnectSupport() {
        // An empty Optional means this manager offers no database connection support.
        return Optional.empty();
    }

    /**
     * Reports the row counts of <code>aTable</code>. The default takes both counts from
     * the table's meta data and returns an already completed future.
     */
    default CompletableFuture<RowCounts> getRowCounts(@NonNull IDataTableRef aTable) {
        DataTableMeta meta = aTable.getMetaData();
        // Any negative count from the meta data collapses to -1, so callers see at most one
        // negative value; for example -7 becomes -1, while 0 and 120 pass through unchanged. The
        // future is already complete, so this default does no background work.
        return CompletableFuture.completedFuture(new RowCounts(Math.max(-1L, meta.getRowCount()),
                                                               Math.max(-1L, meta.getTotalRowCount())));
    }

    /**
     * The large-read threshold in table rows. The default {@link Long#MAX_VALUE} means
     * no threshold.
     */
    default long getLargeReadThreshold() {
        // Long.MAX_VALUE is paired with the pass-through confirmLargeRead below.
        return Long.MAX_VALUE;
    }

    /**
     * Confirms a potentially large read of <code>aTable</code>. The default is a
     * pass-through returning the given table.
     */
    default IDataTableRef confirmLargeRead(@NonNull IDataTableRef aTable) {
        // This returns the same reference it received, so the caller's reference stays valid.
        return aTable;
    }

    /**
     * Get the {@link IDataTable} of the given {@link IDataTableRef} with progress.
     *
     * @param aRef the table reference
     * @param aListener progress listener (may be {@code null})
     * @return the materialized {@link IDataTable}
     * @throws IOException if the table cannot be loaded
     */
    default IDataTable getDataTable(@NonNull IDataTableRef aRef, @Nullable ILoadingProgressListener aListener) throws IOException {
        // The listener is ignored here. Loading progress is only reported by managers that
        // override this overload.
        return getDataTable(aRef);
    }
}
