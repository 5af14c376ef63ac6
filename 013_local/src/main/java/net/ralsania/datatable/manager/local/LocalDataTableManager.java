/*
 * Serves tables and libraries in memory. Tables are read through the load support, given a format
 * catalog and unmapped-value flags, and handed out as LocalDataTableRef. Libraries are opened
 * through the cache, so every ref to one URI shares one instance, and the last owner's release
 * closes it. The stamp store maps each table, and each table derived from it, to the file and
 * library times it was read with. isSourceChanged and the metadata lookup for a table rely on
 * those stamps. Validation reports are held per library and become member findings when a member
 * table is loaded. Every ref-taking method first checks that the ref belongs to this very manager
 * instance.
 */
package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.dictionary.DictionaryInstallation;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.UnmappedValueScanner;
import net.ralsania.datatable.impl.edit.DeletedRowFilterDataTable;
import net.ralsania.datatable.impl.edit.EditableDataTable;
import net.ralsania.datatable.impl.expand.ExpandingDataTable;
import net.ralsania.datatable.impl.exporter.DataTableExporterFactory;
import net.ralsania.datatable.impl.formats.CatalogValueFormatTableFactory;
import net.ralsania.datatable.impl.formats.StackedFormatCatalog;
import net.ralsania.datatable.impl.formats.ValueFormatTableFactory;
import net.ralsania.datatable.impl.manager.AbstractDataTableManager;
import net.ralsania.datatable.impl.metadata.MetadataFormatCatalogAdapter;
import net.ralsania.datatable.impl.metadata.MetadataTableFactory;
import net.ralsania.datatable.impl.metadata.TableMetadataLibrary;
import net.ralsania.datatable.impl.report.ReportDatasetsTableBuilder;
import net.ralsania.datatable.impl.report.ReportRulesTableBuilder;
import net.ralsania.datatable.impl.report.ReportSummarySupport;
import net.ralsania.datatable.impl.report.ReportTableBuilder;
import net.ralsania.datatable.impl.view.ViewDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.GlobalProperties;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.manager.DataTableLoadResult;
import net.ralsania.datatable.manager.DefineExportPlan;
import net.ralsania.datatable.manager.DefineOptions;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.manager.UnmappedValues;
import net.ralsania.datatable.manager.local.define.DefineGenerationService;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.define.formats.DefineFormatCatalogSupplier;
import net.ralsania.datatable.provider.define.metadata.DefineMetadataLibrary;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ReportPart;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;
import net.ralsania.datatable.report.ValidationReportProviderFactory;
import net.ralsania.datatable.report.ValidationRunSummary;
import net.ralsania.datatable.values.DataValueType;

import net.ralsania.datatable.sql.CalciteSqlEngine;

import org.jspecify.annotations.Nullable;

/**
 * The default {@link net.ralsania.datatable.manager.IDataTableManager}: opens local (or URL) files
 * and libraries through the registered providers, applies the format catalogs found next to them,
 * and runs the table operations in memory.
 */
public class LocalDataTableManager extends AbstractDataTableManager {

	/**
	 * Used to log release calls that are ignored.
	 */
	private static final System.Logger LOGGER = System.getLogger(LocalDataTableManager.class.getName());

	public static final String TYPE = "local"; //$NON-NLS-1$

	/**
	 * One empty meta table shared by every library ref this manager builds, owned or borrowed.
	 */
	private static final MetaTable NO_META = MetaTable.builder().build();

	/** A validation report attached to a library. */
	private record AttachedReport(ValidationReport report) {}

	/**
	 * Shared with the operations support, so derived tables use the same catalog loading as tables
	 * read from files.
	 */
	private final FormatCatalogLoadSupport formats = new FormatCatalogLoadSupport();
	private final TableOperationsSupport operations = new TableOperationsSupport(formats);
	/**
	 * Open libraries by URI with their owner counts and, when locked, their member tables.
	 */
	private final LocalCacheSupport cache = new LocalCacheSupport();
	private final LibraryLoadSupport libraries = new LibraryLoadSupport();
	private final DataTableLoadSupport tables = new DataTableLoadSupport(libraries);
	/**
	 * Keyed by table instance; only tables put here can ever report a changed source or a
	 * library's metadata.
	 */
	private final TableSourceStamps stamps = new TableSourceStamps();
	/**
	 * Weak keys let a report go once its library is no longer referenced elsewhere; the
	 * synchronized wrapper is needed because WeakHashMap itself is not thread-safe.
	 */
	private final Map<IDataTableLibrary, AttachedReport> reports = Collections.synchronizedMap(new WeakHashMap<>());

	@Override
	public String getType() {
		return TYPE;
	}

	/** The implementation version of this package, {@code development} when the jar carries none. */
	@Override
	public String getVersion() {
		String v = LocalDataTableManager.class.getPackage().getImplementationVersion();
		return v != null ? v : "development"; //$NON-NLS-1$
	}

	@Override
	public Set<Feature> getSupportedFeatures() {
		// Starts empty and copies the base features, then adds the three local ones; callers get a
		// read-only view.
		EnumSet<Feature> res = EnumSet.noneOf(Feature.class);
		res.addAll(super.getSupportedFeatures());
		res.add(Feature.UNMAPPED_VALUES);
		res.add(Feature.DICTIONARY_FORMATS);
		res.add(Feature.VALIDATION_REPORT_DETAILS);
		return Collections.unmodifiableSet(res);
	}

	// -- tables ----------------------------------------------------------------------------------

	@Override
	public List<FileInfo> getSupportedDataTableInfos() {
		return tables.getFileInfos();
	}

	@Override
	public boolean isSupportedAsTable(URI aUri, @Nullable FileInfo aFileInfo) {
		return tables.isSupported(aUri, aFileInfo);
	}

	@Override
	public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		// The provider's own properties extended by the global ones, which the load paths strip
		// again before reaching the provider.
		return GlobalProperties.withGlobals(tables.getProviderProperties(aUri, aFileInfo));
	}

	@Override
	public List<Property> getProviderProperties(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo) {
		// Member refs of another type yield an empty list rather than an exception.
		return aMember instanceof LocalLibraryMemberRef m
				? GlobalProperties.withGlobals(tables.getProviderProperties(m.getMember(), aFileInfo)) : List.of();
	}

	@Override
	public IDataTableRef getDataTableRef(URI aUri, @Nullable FileInfo aFileInfo,
			@Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aProgressListener)
			throws IOException {
		// Only provider properties reach the provider; the full map still goes to prepare, which
		// reads the proposed-order flag from it.
		IDataTable raw = tables.load(aUri, aFileInfo, GlobalProperties.strip(aProperties), aProgressListener);
		// The catalog is looked up for the table's own URI; the stamp has no library, no library
		// key and a library time of -1.
		IDataTable table = prepare(raw, formats.loadFormatCatalogForTable(aUri, aProgressListener), aProperties,
				new TableSourceStamps.Stamp(aUri, DataTableLoadSupport.lastModified(aUri), null, null, -1L));
		return new LocalDataTableRef(this, table, null);
	}

	@Override
	public IDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
			@Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aProgressListener)
			throws IOException {
		ILibraryMember member = localMember(aMember);
		IDataTableLibrary lib = member.getLibrary();
		// A member of a locked library reuses its pinned table and the time stamped when it was
		// pinned. isSourceChanged thus compares against load time, not the current file time.
		IDataTable raw = cache.pinned(member);
		TableSourceStamps.Stamp pinnedStamp = raw != null ? stamps.get(raw) : null;
		long mtime = pinnedStamp != null ? pinnedStamp.memberMtime()
				: DataTableLoadSupport.lastModified(member.getUri());
		// Otherwise the member is read fresh, with the findings of any attached report, and the
		// time comes from that read.
		if (raw == null) {
			DataTableLoadResult res = tables.load(member, aFileInfo, GlobalProperties.strip(aProperties),
					aProgressListener, findingsOf(member));
			raw = res.getTable();
			mtime = res.getTableLastModified();
		}
		// The stamp holds the library only weakly, so a derived table does not keep the library
		// alive; the library file's time is taken now.
		IDataTable table = prepare(raw, libraryCatalog(lib), aProperties, new TableSourceStamps.Stamp(member.getUri(),
				mtime, new WeakReference<>(lib), lib.getUri(), DataTableLoadSupport.lastModified(lib.getUri())));
		return new LocalDataTableRef(this, table, member);
	}

	/**
	 * Applies the catalog, flags unmapped values and, when asked, the table's proposed order; the
	 * table and its view get the source stamp.
	 */
	private IDataTable prepare(IDataTable aTable, @Nullable IFormatCatalog aCatalog,
			@Nullable Map<Property, String> aProperties, TableSourceStamps.Stamp aStamp) {
		// The catalog is applied first, so the unmapped-value scan sees the formats the table will
		// show.
		IDataTable table = UnmappedValueScanner.annotate(formats.applyFormatCatalog(aTable, aCatalog));
		// Stamped before ordering so the unordered table maps to the source too.
		stamps.put(table, aStamp);
		DataTableOrder order = table.getMetaData().getProposedOrder();
		// Ordering needs both the global flag and a real proposed order. The ordered view gets the
		// same stamp so isSourceChanged works on the ref returned.
		if (GlobalProperties.isApplyProposedOrder(aProperties) && DataTableOrder.isRealOrder(order)) {
			table = operations.updateDataTable(table, null, order);
			stamps.put(table, aStamp);
		}
		return table;
	}

	/**
	 * Opens the table at the URI, for the siblings of a clinical merge.
	 *
	 * @throws IOException when it can't be read; {@link java.io.FileNotFoundException} when absent
	 */
	public IDataTable getDataTable(URI aUri, @Nullable FileInfo aFileInfo,
			@Nullable ILoadingProgressListener aProgressListener) throws IOException {
		// Goes through the full ref path, so the table gets the catalog next to its URI and a
		// stamp.
		return localRef(getDataTableRef(aUri, aFileInfo, aProgressListener)).getTable();
	}

	@Override
	public DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
			throws IOException {
		Map<Property, String> props = GlobalProperties.strip(aProperties);
		// Without provider properties only the metadata is read; with them the whole table is
		// loaded with those properties and its metadata returned.
		return props.isEmpty() ? tables.provideMetaData(aUri, aFileInfo)
				: tables.load(aUri, aFileInfo, props, null).getMetaData();
	}

	@Override
	public DataTableMeta provideMetaData(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
			Map<Property, String> aProperties) throws IOException {
		ILibraryMember member = localMember(aMember);
		Map<Property, String> props = GlobalProperties.strip(aProperties);
		// The same split as for URIs; the member load here carries no listener and no findings.
		return props.isEmpty() ? tables.provideMetaData(member, aFileInfo)
				: tables.load(member, aFileInfo, props, null, null).getTable().getMetaData();
	}

	@Override
	public IDataTable getDataTable(IDataTableRef aTable) throws IOException {
		return localRef(aTable).getTable();
	}

	@Override
	public DataTableMeta getMetaData(IDataTableRef aTable) throws IOException {
		return localRef(aTable).getMetaData();
	}

	/** The page holds at most the rows left from the offset; a negative count asks for all of them. */
	@Override
	public IDataTablePage getRecords(IDataTableRef aRef, long aRowOffset, int aCount, int... aColumnIndices)
			throws IOException, IndexOutOfBoundsException {
		// The ref is checked before the offset, so a foreign ref fails with an IOException even
		// for a negative offset.
		IDataTable table = localRef(aRef).getTable();
		if (aRowOffset < 0) {
			throw new IndexOutOfBoundsException("Row offset must be >= 0, but was %d.".formatted(aRowOffset)); //$NON-NLS-1$
		}
		// For 100 rows and offset 95, a count of 10 becomes 5 and -1 also gives 5; offset 120
		// gives an empty page. The cap keeps a huge table's count in int range.
		long avail = Math.max(0L, table.getRowCount() - aRowOffset);
		int count = (int) Math.min(Integer.MAX_VALUE, aCount < 0 ? avail : Math.min(aCount, avail));
		return new LocalDataTablePage(table, aRowOffset, count, aColumnIndices);
	}

	@Override
	public long getDisplayRowIndex(IDataTableRef aRef, long aRowIndex) throws IOException {
		return localRef(aRef).getTable().getDisplayRowIndex(aRowIndex);
	}

	/** Whether the file (or the library file) behind the table was modified since it was read. */
	@Override
	public boolean isSourceChanged(IDataTableRef aTable) throws IOException {
		// Tables never stamped, such as SQL results or report and format tables, never report a
		// change.
		TableSourceStamps.Stamp s = stamps.get(localRef(aTable).getTable());
		if (s == null) {
			return false;
		}
		// A member time of -1 means the file was unknown at read time and is not checked. Any
		// different time counts, e.g. stamped 1000 and now 2000, or now -1 after deletion.
		if (s.memberMtime() >= 0 && DataTableLoadSupport.lastModified(s.memberUri()) != s.memberMtime()) {
			return true;
		}
		// The library file is checked only for tables read as library members with a known library
		// time.
		return s.libraryKey() != null && s.libraryMtime() >= 0
				&& DataTableLoadSupport.lastModified(s.libraryKey()) != s.libraryMtime();
	}

	// -- libraries -------------------------------------------------------------------------------

	@Override
	public List<FileInfo> getSupportedDataLibraryInfos() {
		return libraries.getFileInfos();
	}

	@Override
	public boolean isSupportedAsLibrary(URI aUri, @Nullable FileInfo aFileInfo) {
		return libraries.isSupported(aUri, aFileInfo);
	}

	@Override
	public List<Property> getLibraryProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		return libraries.getProviderProperties(aUri, aFileInfo);
	}

	/** Opens the library, or counts one more owner of it when it is open already. */
	@Override
	public IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFileInfo,
			@Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aProgressListener)
			throws IOException {
		// Null properties are treated as none.
		Map<Property, String> props = aProperties != null ? aProperties : Map.of();
		// The opener runs only when the URI is not open yet; a later call with other properties or
		// file info gets the instance opened first.
		LocalCacheSupport.InstanceOwners owners = cache.acquire(aUri, () -> libraries.open(aUri, aFileInfo, props));
		// The ownership ties this ref to the URI and owner entry it counted on, which release
		// needs.
		return LocalDataTableLibraryRef.builder().manager(this).library(owners.getLibrary()).metaData(NO_META)
				.ownership(new LocalDataTableLibraryRef.Ownership(aUri, owners)).build();
	}

	/** A borrowed ref (no ownership) of the member's library; null for a member of another manager. */
	@Override
	public @Nullable IDataTableLibraryRef getLibraryRef(ILibraryMemberRef aReference) throws IOException {
		// Refs of other managers give null rather than an error; the borrowed ref counts no owner.
		return aReference instanceof LocalLibraryMemberRef m && m.getManager() == this
				? borrowed(m.getMember().getLibrary()) : null;
	}

	private LocalDataTableLibraryRef borrowed(IDataTableLibrary aLibrary) {
		// Without ownership, so releasing such a ref is ignored with a warning.
		return LocalDataTableLibraryRef.builder().manager(this).library(aLibrary).metaData(NO_META).build();
	}

	@Override
	public void releaseLibraryRef(IDataTableLibraryRef aLibraryReference) throws IOException {
		// A ref of another type or manager is rejected rather than ignored.
		if (!(aLibraryReference instanceof LocalDataTableLibraryRef ref) || ref.getManager() != this) {
			throw new IOException("Given reference is not supported!"); //$NON-NLS-1$
		}
		LocalDataTableLibraryRef.Ownership own = ref.getOwnership();
		// A borrowed ref holds no count, and a second release of one ref must not close the
		// library for its other owners.
		if (own == null || !own.markReleased()) {
			LOGGER.log(System.Logger.Level.WARNING, "Ignoring releaseLibraryRef for library \"{0}\": the ref {1}.",
					ref.getName(), own == null ? "is borrowed and holds no reference count" : "was already released");
			return;
		}
		// Report and attached metadata are dropped only when this release closed the library;
		// other owners keep them otherwise.
		if (cache.release(own.getUri(), own.getOwners())) {
			reports.remove(ref.getLibrary());
			libraries.forget(ref.getLibrary());
		}
	}

	/** Borrowed refs of the open libraries. */
	@Override
	public Stream<? extends IDataTableLibraryRef> getOpenLibraries() {
		// Borrowed refs, so callers can browse open libraries without changing their owner counts.
		return streamOpenLibraries().map(this::borrowed);
	}

	/** The open library instances. */
	protected Stream<IDataTableLibrary> streamOpenLibraries() {
		// A copy taken under the cache lock, in opening order.
		return cache.streamOpen();
	}

	/**
	 * @throws IllegalArgumentException if the ref is not one of this manager
	 */
	protected LocalDataTableLibraryRef asLocalRef(IDataTableLibraryRef aLibrary) {
		if (aLibrary instanceof LocalDataTableLibraryRef ref && ref.getManager() == this) {
			return ref;
		}
		throw new IllegalArgumentException("Not a library of this manager: " + aLibrary); //$NON-NLS-1$
	}

	@Override
	public Stream<? extends ILibraryMemberRef> getLibraryMembers(IDataTableLibraryRef aLibraryReference)
			throws IOException {
		// The findings flag is taken per member while the stream is consumed, against the report
		// attached at that moment.
		return libraries.getLibraryMembers(asLocalRef(aLibraryReference).getLibrary()).map(m -> LocalLibraryMemberRef
				.builder().manager(this).member(m).findings(findingsOf(m) != null).build());
	}

	@Override
	public Stream<? extends DataTableColumnMeta> getColumns(ILibraryMemberRef aLibraryMemberRef) throws IOException {
		// Library-listed columns first, else the member's table metadata.
		return tables.getColumns(localMember(aLibraryMemberRef));
	}

	@Override
	public @Nullable FileInfo getFileInfo(ILibraryMemberRef aMember) throws IOException {
		return localMember(aMember).getFileInfo();
	}

	/** Loads the tables of all members and keeps them until unlocked or the library is closed. */
	@Override
	public void lockLibraryInMemory(IDataTableLibraryRef aLibrary, @Nullable ILoadingProgressListener aProgress)
			throws IOException {
		IDataTableLibrary lib = asLocalRef(aLibrary).getLibrary();
		// Locking needs the open entry; a library already closed by its last owner gives an
		// IOException.
		LocalCacheSupport.InstanceOwners owners = cache.ownersOf(lib);
		if (owners == null) {
			throw new IOException("Library %s is not open.".formatted(lib.getName())); //$NON-NLS-1$
		}
		// All tables load before pinning, outside the cache lock; a second lock replaces the first
		// set of tables.
		cache.pin(owners, loadLibraryTables(lib, aProgress));
	}

	/** Loads every member table of the library, by member name, with the library's format catalog. */
	private Map<String, IDataTable> loadLibraryTables(IDataTableLibrary aLibrary,
			@Nullable ILoadingProgressListener aProgress) throws IOException {
		// Insertion order keeps the members in the order the library lists them.
		Map<String, IDataTable> loaded = new LinkedHashMap<>();
		IFormatCatalog catalog = libraryCatalog(aLibrary);
		// The member stream is collected first, so a failing load stops the loop and leaves
		// nothing pinned.
		for (ILibraryMember m : libraries.getLibraryMembers(aLibrary).toList()) {
			// Members load without file info, properties or findings; the one listener sees every
			// member's progress.
			DataTableLoadResult res = tables.load(m, null, Map.of(), aProgress, null);
			IDataTable table = formats.applyFormatCatalog(res.getTable(), catalog);
			// Stamped with the member time only; getDataTableRef later restamps a pinned table
			// with its library.
			stamps.put(table, new TableSourceStamps.Stamp(m.getUri(), res.getTableLastModified(), null, null, -1L));
			loaded.put(m.getName(), table);
		}
		return loaded;
	}

	/** Runs the SQL with Calcite over the tables of the library and its siblings, each under its alias. */
	@Override
	public IDataTableRef executeSql(IDataTableLibraryRef aPrimary,
			@Nullable Collection<? extends IDataTableLibraryRef> aSiblingLibraries, String aSql) throws IOException {
		// Primary and sibling libraries load their tables through the same loader each call; the
		// result has no member and no stamp.
		return new LocalDataTableRef(this, CalciteSqlEngine.execute(aPrimary, aSiblingLibraries,
				l -> loadLibraryTables(asLocalRef(l).getLibrary(), null), aSql), null);
	}

	@Override
	public void unlockLibraryInMemory(IDataTableLibraryRef aLibrary) throws IOException {
		LocalCacheSupport.InstanceOwners owners = cache.ownersOf(asLocalRef(aLibrary).getLibrary());
		// Unlocking a library that is not open is a no-op.
		if (owners != null) {
			cache.unpin(owners);
		}
	}

	@Override
	public boolean isLibraryMemoryLocked(IDataTableLibraryRef aLibrary) throws IOException {
		return cache.isPinned(asLocalRef(aLibrary).getLibrary());
	}

	// -- metadata and reports --------------------------------------------------------------------

	/** Attaches a define.xml, else a metadata table (DATASET, VARIABLE, ... columns) read from the URI. */
	@Override
	public void attachMetadata(IDataTableLibraryRef aLibraryReference, URI aUri,
			@Nullable ILoadingProgressListener aProgressListener) throws IOException {
		IDataTableLibrary lib = asLocalRef(aLibraryReference).getLibrary();
		// Decided by the file name against the define file info. Anything else is read as a table
		// through getDataTable, with its own catalog, and named after the library.
		boolean define = FileInfo.findByFileName(aUri.getPath(), List.of(DefineFormatCatalogSupplier.FI_DEFINE)) != null;
		libraries.attachMetadata(lib, define ? DefineMetadataLibrary.of(aUri)
				: TableMetadataLibrary.of(getDataTable(aUri, null, aProgressListener), lib.getName()));
	}

	@Override
	public @Nullable IMetadataLibrary getMetadataLibrary(IDataTableLibraryRef aLibrary) throws IOException {
		return libraries.getMetadataLibrary(asLocalRef(aLibrary).getLibrary());
	}

	@Override
	public @Nullable IMetadataLibrary getMetadataLibraryOfTable(IDataTableRef aTable) throws IOException {
		LocalDataTableRef ref = localRef(aTable);
		// Member tables use their library's metadata; tables read from a URI go through their
		// stamp, which has no library.
		return ref.getMember() != null ? libraries.getMetadataLibrary(ref.getMember().getLibrary())
				: metadataLibraryOfTable(ref.getTable());
	}

	/** The metadata library of the library the table was read from; null for a table read from a URI. */
	public @Nullable IMetadataLibrary metadataLibraryOfTable(IDataTable aTable) throws IOException {
		TableSourceStamps.Stamp s = stamps.get(aTable);
		// The library is only weakly held by the stamp; once it is collected the result is null.
		IDataTableLibrary lib = s == null || s.library() == null ? null : s.library().get();
		return lib != null ? libraries.getMetadataLibrary(lib) : null;
	}

	/** The column metadata of the members, overlaid with the library's metadata library. */
	@Override
	public IDataTableRef getMetadataAsTable(IDataTableLibraryRef aLibrary) throws IOException {
		IDataTableLibrary lib = asLocalRef(aLibrary).getLibrary();
		// Built from the library's members, columns and metadata through the two supports.
		return new LocalDataTableRef(this,
				new MetadataTableFactory().getAsTable(LibraryColumnMetadataBuilder.build(lib, libraries, tables)), null);
	}

	@Override
	public void attachReport(IDataTableLibraryRef aLibraryReference, URI aUri,
			@Nullable ILoadingProgressListener aProgressListener) throws IOException {
		// No file info is given, so the factory picks a provider from the URI alone.
		ValidationReport report = ValidationReportProviderFactory.getFactory().provide(aUri, null);
		if (report == null) {
			throw new IOException("Can not read %s as validation report!".formatted(aUri)); //$NON-NLS-1$
		}
		attachReport(aLibraryReference, report);
	}

	@Override
	public void attachReport(IDataTableLibraryRef aLibrary, ValidationReport aReport) throws IOException {
		// The current time stands for the moment the report's data was read.
		attachLibraryReport(asLocalRef(aLibrary).getLibrary(), aReport, System.currentTimeMillis());
	}

	/** Replaces the report of the library; its data was read at the given time. */
	protected void attachLibraryReport(IDataTableLibrary aLibrary, ValidationReport aReport, long aDataReadAtMillis) {
		// Replaces any earlier report; member refs listed earlier keep the findings flag they were
		// built with.
		reports.put(aLibrary, new AttachedReport(aReport));
	}

	private @Nullable ValidationReport reportOf(IDataTableLibraryRef aLibrary) {
		AttachedReport a = reports.get(asLocalRef(aLibrary).getLibrary());
		return a != null ? a.report() : null;
	}

	/**
	 * The rows with findings of the member, from the report entries whose file (without extension)
	 * or else domain is the member's name; null without such entries with findings.
	 */
	private @Nullable MemberFindingReport findingsOf(ILibraryMember aMember) {
		// Looked up by library instance, so a member of another open instance of the same file
		// finds nothing.
		AttachedReport a = reports.get(aMember.getLibrary());
		if (a == null) {
			return null;
		}
		// Only entries with findings count, matched without case on the file name without
		// extension, else the domain: a file named ae.xpt matches the member AE.
		List<ValidationReportMember> entries = a.report().getMembers().stream()
				.filter(rm -> !rm.getFindings().isEmpty() && CDT.equalsIgnoreCase(aMember.getName(),
						rm.getFileName() != null ? CDT.getBeforeLast(rm.getFileName(), '.') : rm.getDomain()))
				.toList();
		if (entries.isEmpty()) {
			return null;
		}
		// Each finding's row set is expanded to row indices, negatives are dropped, and the rest
		// deduplicated and sorted; {3, 1} and {1, -1} give [1, 3].
		long[] rows = entries.stream().flatMap(rm -> rm.getFindings().stream()).map(f -> f.getRows())
				.flatMapToLong(s -> IntStream.range(0, s.rowCount()).mapToLong(s::rowIndexAt)).filter(r -> r >= 0)
				.distinct().sorted().toArray();
		return MemberFindingReport.builder().rowsWithFindings(rows).build();
	}

	@Override
	public boolean hasFinding(ILibraryMemberRef aLibraryMemberRef) throws IOException {
		// Reads the flag stored when the member ref was listed; refs of other types are simply
		// false.
		return aLibraryMemberRef instanceof LocalLibraryMemberRef m && m.isFindings();
	}

	@Override
	public @Nullable MemberFindingReport getFindings(ILibraryMemberRef aLibraryMemberRef) throws IOException {
		return findingsOf(localMember(aLibraryMemberRef));
	}

	@Override
	public IDataTableRef getReportAsTable(IDataTableLibraryRef aLibrary) throws IOException {
		return getReportPartAsTable(aLibrary, ReportPart.FINDINGS);
	}

	/** The report's own summary, else one derived from its findings; null without a report. */
	@Override
	public @Nullable ValidationRunSummary getReportSummary(IDataTableLibraryRef aLibrary) throws IOException {
		ValidationReport report = reportOf(aLibrary);
		// A report whose own summary is not empty returns it as it is.
		if (report == null || !report.getSummary().isEmpty()) {
			return report == null ? null : report.getSummary();
		}
		// Otherwise the summary's rules are derived from the report's findings.
		return ValidationRunSummary.builder().rules(ReportSummarySupport.entriesFromFindings(report)).build();
	}

	@Override
	public IDataTableRef getReportPartAsTable(IDataTableLibraryRef aLibrary, ReportPart aPart) throws IOException {
		ValidationReport report = reportOf(aLibrary);
		// The switch covers every report part, so a new part will not compile until it is added
		// here.
		IDataTable table = switch (aPart) {
			case FINDINGS -> ReportTableBuilder.build(report, null);
			case RULES -> ReportRulesTableBuilder.build(report, null);
			case DATASETS -> ReportDatasetsTableBuilder.build(report, null);
		};
		return new LocalDataTableRef(this, table, null);
	}

	// -- formats ---------------------------------------------------------------------------------

	/**
	 * The codelists of the library's metadata library followed by the library's catalog (a folder's: the catalogs
	 * and format tables in it; else the root catalog, which answers every name, so it comes last).
	 */
	private IFormatCatalog libraryCatalog(IDataTableLibrary aLibrary) throws IOException {
		// The library's own catalog, found with no progress listener.
		IFormatCatalog cat = formats.getFormatCatalog(aLibrary, null);
		// A null adapter result means the library has no metadata codelists, so the plain catalog
		// is used.
		IFormatCatalog md = MetadataFormatCatalogAdapter.toFormatCatalog(libraries.getMetadataLibrary(aLibrary));
		if (md == null) {
			return cat;
		}
		// The stacked catalog takes the library catalog's name and URI.
		StackedFormatCatalog res = new StackedFormatCatalog(cat.getName(), cat.getUri());
		res.addCatalog(md);
		res.addCatalog(cat);
		return res;
	}

	private @Nullable IFormatRef formatRef(@Nullable IDataFormat aFormat) {
		return aFormat != null ? new LocalFormatRef(this, aFormat) : null;
	}

	/** The format of the table's catalog with the name; a name starting with {@code $} is a character format. */
	@Override
	public @Nullable IFormatRef getFormat(IDataTableRef aDataTableRef, String aFormatName) throws IOException {
		IFormatCatalog cat = localRef(aDataTableRef).getTable().getFormatCatalog();
		// The type hint follows the name: $SEX is looked up as a string format, YESNO as a numeric
		// one.
		return cat == null ? null : formatRef(cat.getFormatFor(aFormatName,
				aFormatName.startsWith("$") ? DataValueType.STRING : DataValueType.DOUBLE)); //$NON-NLS-1$
	}

	/** The format of the column's display format; null for a column without one. */
	@Override
	public @Nullable IFormatRef getFormat(IDataTableRef aDataTableRef, int aTableColumnIndex) throws IOException {
		return formatRef(formatAt(localRef(aDataTableRef).getTable(), aTableColumnIndex));
	}

	private static @Nullable IDataFormat formatAt(IDataTable aTable, int aColumn) {
		// A column with a blank display format gives null even when the table would have a format
		// at that index.
		return CDT.isBlankOrNull(aTable.getMetaData().getColumn(aColumn).getDisplayFormat()) ? null
				: aTable.getFormatAt(aColumn);
	}

	/** The distinct formats of the columns' display formats. */
	@Override
	public Stream<IFormatRef> getFormats(IDataTableRef aDataTableRef) throws IOException {
		IDataTable table = localRef(aDataTableRef).getTable();
		// Nulls are dropped and duplicates removed by format equality before wrapping, so shared
		// formats appear once.
		return IntStream.range(0, table.getColumnCount()).mapToObj(c -> formatAt(table, c)).filter(f -> f != null)
				.distinct().map(f -> new LocalFormatRef(this, f));
	}

	/** The keys of a value format; none for other formats. */
	@Override
	public Stream<String> getFormatKeys(IFormatRef aFormat) throws IOException {
		// Refs of another type and formats that are not value formats yield an empty stream; keys
		// are shown through toString.
		return aFormat instanceof LocalFormatRef f && f.getFormat() instanceof ValueFormat vf
				? vf.getValueMap().keySet().stream().map(Object::toString) : Stream.empty();
	}

	@Override
	public UnmappedValues getUnmappedFormatValues(IDataTableRef aTable, int aTableColumnIndex, int aMaxValues)
			throws IOException {
		// The scan runs over the table as the ref holds it, capped at the given number of values.
		return UnmappedValueScanner.collectUnmappedValues(localRef(aTable).getTable(), aTableColumnIndex, aMaxValues);
	}

	@Override
	public IDataTableRef getDataTableRef(IFormatRef aFormat) throws IOException {
		// Format refs of another type or manager are rejected.
		if (!(aFormat instanceof LocalFormatRef f) || f.getManager() != this) {
			throw new IOException("Given reference is not supported!"); //$NON-NLS-1$
		}
		// A table of the format's entries, with no member and no stamp.
		return new LocalDataTableRef(this, new ValueFormatTableFactory().getAsTable(f.getFormat()), null);
	}

	@Override
	public @Nullable IFormatCatalogRef getFormatCatalog(IDataTableLibraryRef aLibraryReference) throws IOException {
		// Built fresh each call, so metadata attached later shows up in its codelists.
		return new LocalFormatCatalogRef(this, libraryCatalog(asLocalRef(aLibraryReference).getLibrary()));
	}

	@Override
	public IDataTableRef getDataTableRef(IFormatCatalogRef aCatalog) throws IOException {
		return new LocalDataTableRef(this, new CatalogValueFormatTableFactory().getAsTable(localCatalog(aCatalog)), null);
	}

	@Override
	public Stream<IFormatRef> getFormats(IFormatCatalogRef aFormatCatalog) throws IOException {
		return formats.getFormats(localCatalog(aFormatCatalog)).map(f -> new LocalFormatRef(this, f));
	}

	@Override
	public @Nullable IFormatRef getFormat(IFormatCatalogRef aFormatCatalog, String aFormatKey, DataValueType aValueType)
			throws IOException {
		return formatRef(localCatalog(aFormatCatalog).getFormatFor(aFormatKey, aValueType));
	}

	private IFormatCatalog localCatalog(IFormatCatalogRef aCatalog) throws IOException {
		if (aCatalog instanceof LocalFormatCatalogRef c && c.getManager() == this) {
			return c.getCatalog();
		}
		throw new IOException("Given reference is not supported!"); //$NON-NLS-1$
	}

	// -- export ----------------------------------------------------------------------------------

	@Override
	public List<FileInfo> getSupportedExportFormats() {
		return DataTableExporterFactory.getFactory().getFormatInfos();
	}

	/** The properties of the exporter for the export format: a file name or a format's extension. */
	@Override
	public List<Property> getExportProperties(String aExportFormat, @Nullable FileInfo aDataTableSourceFileInfo) {
		DataTableExporterFactory factory = DataTableExporterFactory.getFactory();
		// A bare extension becomes a file name: xpt turns into .xpt, while out.csv is kept as it
		// is.
		String fileName = aExportFormat.indexOf('.') < 0 ? "." + aExportFormat : aExportFormat; //$NON-NLS-1$
		FileInfo fi = factory.resolveFormatFromFileName(fileName);
		IDataTableExporter exp = factory.getExporterFor(fileName, fi);
		// With no exporter for the name the list is empty rather than an error.
		return exp != null ? exp.getExportProperties(fi) : List.of();
	}

	@Override
	public void exportDataTable(IDataTableRef aTable, @Nullable FileInfo aExportDataFormat,
			Map<Property, String> aExportProperties, Path aTargetFile, @Nullable IExportProgressListener aExportProgress,
			int... aColumnIndices) throws IOException {
		exportDataTable(aTable, aExportDataFormat, aExportProperties, aTargetFile, aExportProgress, null, aColumnIndices);
	}

	/** Rows deleted in an edited table are not exported; with options, each row is written factor times. */
	@Override
	public void exportDataTable(IDataTableRef aTable, @Nullable FileInfo aExportDataFormat,
			Map<Property, String> aExportProperties, Path aTargetFile, @Nullable IExportProgressListener aExportProgress,
			@Nullable ExpandOptions aExpandOptions, int... aColumnIndices) throws IOException {
		IDataTable table = localRef(aTable).getTable();
		// A view is unwrapped only to find the edit layer; the view itself is still what gets
		// exported.
		IDataTable base = table instanceof ViewDataTable v ? v.getTable() : table;
		// The deletion filter is added only when rows were deleted, so unedited tables export
		// directly.
		if (base instanceof EditableDataTable e && e.getEditLayer().getDeletedRowCount() > 0) {
			table = new DeletedRowFilterDataTable(table, e.getEditLayer());
		}
		if (aExpandOptions != null) {
			// The id column is looked up on the filtered table, so its index matches the rows
			// being expanded.
			int idIdx = table.getColumnIndex(aExpandOptions.idColumnName());
			if (idIdx < 0) {
				throw new NoSuchElementException("Column %s not found!".formatted(aExpandOptions.idColumnName())); //$NON-NLS-1$
			}
			table = new ExpandingDataTable(table, aExpandOptions.factor(), idIdx);
		}
		DataTableExporterFactory factory = DataTableExporterFactory.getFactory();
		String fileName = aTargetFile.getFileName().toString();
		// With no format given, the exporter comes from the file name alone and the format is
		// resolved from it, e.g. out.xpt.
		IDataTableExporter exp = factory.getExporterFor(fileName, aExportDataFormat);
		FileInfo fi = aExportDataFormat != null ? aExportDataFormat : factory.resolveFormatFromFileName(fileName);
		if (exp == null || fi == null) {
			throw new IOException("No exporter for %s!".formatted(aTargetFile)); //$NON-NLS-1$
		}
		exp.setExportProgressListener(aExportProgress);
		// Null export properties become an empty map before reaching the exporter.
		exp.export(table, fi, aExportProperties != null ? aExportProperties : Map.of(), aTargetFile, aColumnIndices);
	}

	// -- table operations ------------------------------------------------------------------------

	private LocalDataTableRef localRef(IDataTableRef aRef) throws IOException {
		// The check compares manager identity, so a ref of another instance of this class is also
		// rejected.
		if (aRef instanceof LocalDataTableRef ref && ref.getManager() == this) {
			return ref;
		}
		throw new IOException("Given reference is not supported!"); //$NON-NLS-1$
	}

	private ILibraryMember localMember(ILibraryMemberRef aMember) throws IOException {
		if (aMember instanceof LocalLibraryMemberRef m && m.getManager() == this) {
			return m.getMember();
		}
		throw new IOException("Given reference is not supported!"); //$NON-NLS-1$
	}

	/** A ref of a table derived from the given one: same member, same source stamp. */
	private IDataTableRef derived(LocalDataTableRef aSource, IDataTable aTable) {
		// The source's stamp is copied, so isSourceChanged and the metadata lookup also work on
		// the derived table; the member is kept as well.
		TableSourceStamps.Stamp s = stamps.get(aSource.getTable());
		if (s != null) {
			stamps.put(aTable, s);
		}
		return new LocalDataTableRef(this, aTable, aSource.getMember());
	}

	@Override
	public IDataTableRef updateDataTable(IDataTableRef aDataTableRef, @Nullable ICondition aCondition,
			@Nullable DataTableOrder aOrder) throws IOException {
		LocalDataTableRef ref = localRef(aDataTableRef);
		// Filtering and ordering give a new derived ref; the source ref stays as it was.
		return derived(ref, operations.updateDataTable(ref.getTable(), aCondition, aOrder));
	}

	@Override
	public IDataTableRef mergeKeyTable(IDataTableRef aBaseTable, IDataTableRef aKeyTable, String[] aByColumns,
			String @Nullable [] aColumnNamesToUseFromOtherTable)
			throws IOException, NoSuchElementException, IllegalArgumentException {
		LocalDataTableRef ref = localRef(aBaseTable);
		// Only the base table's stamp and member carry over; the key table just supplies columns.
		return derived(ref, operations.mergeKeyTable(ref.getTable(), localRef(aKeyTable).getTable(), aByColumns,
				aColumnNamesToUseFromOtherTable));
	}

	@Override
	public IDataTableRef compareTables(IDataTableRef aBaseTable, IDataTableRef aCompareTable,
			String @Nullable [] aByColumns, @Nullable Double aNumericTolerance)
			throws IOException, NoSuchElementException, IllegalArgumentException {
		LocalDataTableRef ref = localRef(aBaseTable);
		return derived(ref, operations.compareTables(ref.getTable(), localRef(aCompareTable).getTable(), aByColumns,
				aNumericTolerance));
	}

	@Override
	public IDataTableRef mergeSupplementalVariables(IDataTableRef aTable) throws IOException {
		LocalDataTableRef ref = localRef(aTable);
		// The manager is passed so the merge can open sibling tables through getDataTable.
		return derived(ref, operations.mergeSupplementalVariables(ref.getTable(), this));
	}

	@Override
	public IDataTableRef mergeSupplementalDmVariables(IDataTableRef aTable) throws IOException {
		LocalDataTableRef ref = localRef(aTable);
		return derived(ref, operations.mergeSupplementalDmVariables(ref.getTable(), this));
	}

	@Override
	public IDataTableRef mergeRelrecRelationships(IDataTableRef aTable, RelrecMergeSpec aSpec) throws IOException {
		LocalDataTableRef ref = localRef(aTable);
		return derived(ref, operations.mergeRelrecRelationships(ref.getTable(), this, aSpec));
	}

	@Override
	public IDataTableRef transposeDataTable(IDataTableRef aTable, String[] aByColumns, String aTransposeKeyColumn,
			@Nullable String aLabelColumn, String aPrimaryValueColumn, String @Nullable [] aSecondaryColumns)
			throws IOException, NoSuchElementException {
		LocalDataTableRef ref = localRef(aTable);
		return derived(ref, operations.transposeDataTable(ref.getTable(), aByColumns, aTransposeKeyColumn, aLabelColumn,
				aPrimaryValueColumn, aSecondaryColumns));
	}

	@Override
	public IDataTableRef frequencyTable(IDataTableRef aTable, String @Nullable [] aByColumnNames,
			String... aFreqColumns) throws IOException, NoSuchElementException {
		LocalDataTableRef ref = localRef(aTable);
		return derived(ref, operations.frequencyTable(ref.getTable(), aByColumnNames, aFreqColumns));
	}

	@Override
	public IDataTableRef descriptiveTable(IDataTableRef aTable, String @Nullable [] aByColumnNames,
			String... aValueColumns) throws IOException, NoSuchElementException {
		LocalDataTableRef ref = localRef(aTable);
		return derived(ref, operations.descriptiveTable(ref.getTable(), aByColumnNames, aValueColumns));
	}

	// -- define.xml ------------------------------------------------------------------------------

	@Override
	public DefineExportPlan planDefineExport(IDataTableLibraryRef aLibrary, @Nullable FileInfo aOutputFormat)
			throws IOException {
		// A new service over this manager for each call; it keeps no state between planning and
		// writing.
		return new DefineGenerationService(this).planDefineExport(aLibrary, aOutputFormat);
	}

	@Override
	public DefineWriteResult writeDefine(IDataTableLibraryRef aLibrary, List<String> aWrittenDatasetNames,
			Path aOutputDir, @Nullable FileInfo aOutputFormat, String aCreationDateTime, DefineOptions aOptions)
			throws IOException {
		return new DefineGenerationService(this).writeDefine(aLibrary, aWrittenDatasetNames, aOutputDir, aOutputFormat,
				aCreationDateTime, aOptions);
	}

	// -- dictionaries ----------------------------------------------------------------------------

	@Override
	public List<DictionaryType> getDictionaryTypes() {
		return DictionaryInstallService.types();
	}

	/** The configured store, else the default one. */
	@Override
	public Path getDictionaryStore() {
		Path store = DictionaryStoreLocator.configuredStore();
		// The configured store wins; the default store is used only when none is configured.
		return store != null ? store : DictionaryStoreLocator.defaultStore();
	}

	@Override
	public Map<String, String> getDictionarySelectedVersions(Path aStore) {
		return DictionaryInstallService.selectedVersions(aStore);
	}

	@Override
	public List<String> getDictionaryInstalledVersions(Path aStore, String aType) {
		return DictionaryInstallService.installedVersions(aStore, aType);
	}

	@Override
	public List<DictionaryInstallation> getDictionaryInstallations(Path aStore, String aType) {
		return DictionaryInstallService.installations(aStore, aType);
	}

	@Override
	public String getDictionaryLicenceNotice(String aType) {
		return DictionaryInstallService.licenceNotice(aType);
	}

	@Override
	public List<InstallOutcome> installDictionaries(Path aStore, List<InstallRequest> aRequests, Options aOptions,
			@Nullable Consumer<InstallOutcome> aProgress) throws IOException {
		// Each install runs on a new service instance; progress goes to the consumer if one is
		// given.
		return new DictionaryInstallService().install(aStore, aRequests, aOptions, aProgress);
	}

	// -- editing ---------------------------------------------------------------------------------

	@Override
	public boolean isEditableCandidate(IDataTableRef aTable) {
		// Refs of other managers and refs already editable are no candidates, and no exception is
		// thrown.
		return aTable instanceof LocalDataTableRef ref && ref.getManager() == this
				&& !(ref.getTable() instanceof EditableDataTable);
	}

	/** An editable table over the given one; an editable table is returned as it is. */
	@Override
	public IDataTableRef makeEditable(IDataTableRef aTable) throws IOException {
		LocalDataTableRef ref = localRef(aTable);
		// Wrapping through derived keeps the stamp and the member; an editable ref is returned
		// itself, not wrapped again.
		return ref.getTable() instanceof EditableDataTable ? ref : derived(ref, EditableDataTable.create(ref.getTable()));
	}

	@Override
	public @Nullable EditLayer getEditLayer(IDataTableRef aTable) {
		// Any local ref holding an editable table yields its layer; everything else gives null.
		return aTable instanceof LocalDataTableRef ref && ref.getTable() instanceof EditableDataTable e
				? e.getEditLayer() : null;
	}
}
