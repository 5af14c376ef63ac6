package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.MetaColumnList;
import net.ralsania.datatable.compare.CompareConfig;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.FluentListModifier;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.impl.compare.CompareDataTable;
import net.ralsania.datatable.impl.compare.CompareResult;
import net.ralsania.datatable.impl.compare.DataTableComparer;
import net.ralsania.datatable.impl.statistics.StatisticsSupport;
import net.ralsania.datatable.impl.view.DataTableViewInt;
import net.ralsania.datatable.impl.view.NativeOrderView;
import net.ralsania.datatable.impl.view.ViewDataTable;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

/**
 * Table operations used by {@link LocalDataTableManager}: merging, comparing,
 * supplemental-variable and RELREC merges, transposition, and frequency / descriptive statistics.
 *
 * <p>Every method operates only on passed in {@link IDataTable} and limited manager supplied data and
 * returns a new table. The source table's format catalog is reapplied to the results of all
 * operations except comparison.
 */
class TableOperationsSupport {

	private static final Logger LOGGER = System.getLogger(TableOperationsSupport.class.getName());

	private final FormatCatalogLoadSupport formats;

	TableOperationsSupport(FormatCatalogLoadSupport aFormats) {
		formats = aFormats;
	}

	// update a view table
	IDataTable updateDataTable(IDataTable aTable, @Nullable ICondition aCondition,
			@Nullable DataTableOrder aOrder) {
		ViewDataTableSupport vsup = new ViewDataTableSupport();
		IDataTable res = vsup.createViewTableFromBase(aTable, aCondition, aOrder);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	// merging a key table
	IDataTable mergeKeyTable(IDataTable aBaseTable, IDataTable aKeyTable, String[] aByColumns,
			String @Nullable [] aKeyColumns) throws NoSuchElementException, IllegalArgumentException {
		// try to determine key columns given
		String[] keyColumns = aKeyColumns;
		// Without explicit key columns, every key-table column except the by columns becomes a
		// value column; key table ID, VISIT, FLAG merged by ID gives VISIT, FLAG.
		if (CDT.isEmptyOrNull(keyColumns)) {
			MetaColumnList valueCols = MetaColumnList.wrap(aKeyTable).copy();
			valueCols.removeAllForName(aByColumns);
			keyColumns = valueCols.getNames();
		}

		// unwrap the base table if it is a ViewDataTable
		DataTableColumnMeta[] baseColumns;
		IDataTableView view;
		IDataTable tbl;
		// A view is merged through its underlying table, and its view, condition, order and column
		// selection are rebuilt on the merged result afterwards.
		if (aBaseTable instanceof ViewDataTable vdtbl) {
			baseColumns = vdtbl.getBaseViewColumns();
			view = vdtbl.getView();
			tbl = vdtbl.getTable(); // get base table of view table!
		} else {
			baseColumns = null;
			view = null;
			tbl = aBaseTable;
		}

		// merge the keys
		ViewDataTableSupport vsup = new ViewDataTableSupport();
		IDataTable mergedTable = vsup.mergeKeyTable(tbl, aKeyTable, aByColumns, keyColumns);

		// if the given table was a ViewDataTable, recreate the base view of this (merged) table
		if (view != null) {
			DataTableMeta m = aBaseTable.getMetaData();
			// Without a base column selection the view is rebuilt over all merged columns.
			if (baseColumns != null) {
				mergedTable = vsup.createViewTableWithColumns(mergedTable, view,
						m.getCondition(), m.getOrder(), Arrays.stream(baseColumns));
			} else {
				mergedTable = vsup.createViewTable(mergedTable, view,
						m.getCondition(), m.getOrder());
			}
		}

		// The format catalog comes from the base table, not from the key table.
		return formats.applyFormatCatalog(mergedTable, aBaseTable.getFormatCatalog());
	}

	IDataTable compareTables(@NonNull IDataTable aBaseTable, @NonNull IDataTable aCompareTable,
			String @Nullable [] aByColumns, @Nullable Double aNumericTolerance) {

		// as default, column names are compared case insensitive,
		// for case sensitive comparison both tables have to be case sensitive
		boolean caseSen = aBaseTable.getMetaData().isColumnNameCaseSensitive() && aCompareTable.getMetaData().isColumnNameCaseSensitive();

		CompareConfig cfg = CompareConfig.builder()
				.columnNameCaseSensitive(caseSen)
				.keyColumns(aByColumns)
				.numericTolerance(aNumericTolerance)
				.build();
		DataTableComparer comparer = new DataTableComparer(aBaseTable, aCompareTable, cfg);

		CompareResult res = comparer.compare();
		// The result wraps both source tables, so no format catalog is reapplied here.
		return new CompareDataTable(aBaseTable, aCompareTable, res);
	}

	// merging supplemental variables (SUPP--)
	IDataTable mergeSupplementalVariables(IDataTable aTable, LocalDataTableManager aManager)
			throws IOException {
		// simply delegate this to the support class
		IDataTable res = new ManagerSupportClinical(aManager).mergeSUPP(aTable);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	// merging supplemental DM variables (SUPPDM)
	IDataTable mergeSupplementalDmVariables(IDataTable aTable, LocalDataTableManager aManager)
			throws IOException {
		// simply delegate this to the support class
		IDataTable res = new ManagerSupportClinical(aManager).mergeSUPPDM(aTable);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	// merging the related records (RELREC)
	IDataTable mergeRelrecRelationships(IDataTable aTable, LocalDataTableManager aManager,
			RelrecMergeSpec aSpec) throws IOException {
		// simply delegate this to the support class
		IDataTable res = new ManagerSupportClinical(aManager).mergeRELREC(aTable, aSpec);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

	// transpose a data table: from LONG to WIDE
	IDataTable transposeDataTable(@NonNull IDataTable aTable, String @Nullable [] aByColumns,
			String aTransposeKeyColumn, @Nullable String aLabelColumn, String aPrimaryValueColumn,
			String @Nullable [] aSecondaryValueColumns)
			throws IOException {

		// Rejects a null table before any metadata is read.
		if (aTable == null) throw new NullPointerException("aTable is marked non-null but is null");

		// if no by columns are given, we sort for the transpose key column
		String[] byColumns = (aByColumns != null ? aByColumns : new String[0]);

		// get meta data
		DataTableMeta m = aTable.getMetaData();
		// Blank names are rejected here, before the column existence check, with their own
		// message.
		if (CDT.isBlankOrNull(aTransposeKeyColumn))
			throw new NoSuchElementException("No transposeKey given!");
		if (CDT.isBlankOrNull(aPrimaryValueColumn))
			throw new NoSuchElementException("No primary value column given!");

		// do we have the needed columns?
		List<String> columns = new ArrayList<>();
		new FluentListModifier(columns)
				.addAll(byColumns)
				.add(aTransposeKeyColumn)
				.add(aPrimaryValueColumn)
				.addIfPresent(aLabelColumn)
				.addAll(aSecondaryValueColumns);
		// Every missing column is collected, so one exception names all of them.
		String[] missingColumns = columns.stream().filter(c -> m.getColumnIndex(c) < 0).toArray(String[]::new);
		if (missingColumns.length > 0) {
			String msg = MessageFormat.format("Following required columns are not contained in table: {0}",
					String.join(", ", missingColumns));
			throw new NoSuchElementException(msg);
		}

		// check on unique values in given by columns
		DataTableOrder.DataTableOrderBuilder ob = DataTableOrder.builder();
		// Sorting by the by columns then the transpose key, and requiring uniqueness, gives each
		// wide cell one source row; two rows with the same subject and key value HR would both
		// target the HR cell.
		Arrays.stream(byColumns).forEachOrdered(c -> ob.addOrder(c, OrderDirection.ASCENDING));
		ob.addOrder(aTransposeKeyColumn, OrderDirection.ASCENDING);
		DataTableOrder o = ob.build();

		String keyDescription = (byColumns.length == 0 ? aTransposeKeyColumn :
				String.join(", ", byColumns) + " and " + aTransposeKeyColumn);
		if (!new DataTableSupport(aTable).isOrderUnique(o))
			throw new IOException("Data Table records are not unique by " + keyDescription);

		String tableName = aTable.getMetaData().getName();
		LOGGER.log(Level.DEBUG, "Will transpose %s.".formatted(tableName));

		// examine BY and TRANSPOSE KEY columns to build base table for merging the values
		IDataTable baseTable = createTransposeBaseTable(aTable, byColumns);
		LOGGER.log(Level.DEBUG, "Base table created.");

		// now create the mapper for splitted data tables
		UnaryOperator<IDataTable> f = (t -> mapTransposeValues(baseTable, t, byColumns,
				aTransposeKeyColumn, aLabelColumn, aPrimaryValueColumn, aSecondaryValueColumns));

		// splitting the dataTable for transposition
		LOGGER.log(Level.DEBUG, "Will split %s by %s".formatted(tableName, aTransposeKeyColumn));
		// Each split table holds the rows of one transpose key value; the mapper relies on that by
		// reading row 0.
		Stream<IDataTable> splitted = new DataTableSupport(aTable).splitTable(aTransposeKeyColumn);

		LOGGER.log(Level.DEBUG, "Will map splitted tables.");
		// Mapped in parallel, so the mapper must not share mutable state; the list keeps the split
		// stream's order, which fixes the order of the value column blocks.
		List<IDataTable> tables = splitted.parallel().map(f).toList();
		LOGGER.log(Level.DEBUG, "All %d tables mapped".formatted(tables.size()));

		// merge the base table and the mapped tables into one table
		List<IDataTable> allTables = new ArrayList<>(tables.size());
		// The base table goes first so its by columns lead the merged table and fix its row
		// layout.
		allTables.add(baseTable);
		allTables.addAll(tables);
		String orgName = aTable.getMetaData().getName();
		// The result gets the source name plus "+", and its URI and condition are cleared.
		DataTableMeta baseMeta = DataTableMeta.builderFrom(aTable.getMetaData())
				.name(orgName + "+")
				.label("Transposed " + orgName + " by " + keyDescription)
				.tableURI(null).condition(null).build();
		LOGGER.log(Level.DEBUG, "Will merge mapped tables.");
		ViewDataTableSupport vsup = new ViewDataTableSupport();
		IDataTable mergedTable = vsup.mergeTables(baseMeta, allTables);
		LOGGER.log(Level.DEBUG, "Tables merged.");

		// find out, if we have to sort again by the given columns
		if (CDT.isEmptyOrNull(byColumns)) {
			LOGGER.log(Level.DEBUG, "No sorting needed. All done.");
			return formats.applyFormatCatalog(mergedTable, aTable.getFormatCatalog());
		}

		// sort again meaning create a new view table from the merging view table and a data table order
		LOGGER.log(Level.DEBUG, "Will sort for output.");
		DataTableColumnOrder[] cols = Arrays.stream(byColumns)
				.map(DataTableColumnOrder::forColumnName)
				.toArray(DataTableColumnOrder[]::new);
		DataTableOrder newOrder = DataTableOrder.builder()
				.orders(cols).byGroupCount(0).build();
		// The result is sorted by the by columns, since the base table's row order comes from the
		// frequency table.
		IDataTable res = updateDataTable(mergedTable, null, newOrder);
		LOGGER.log(Level.INFO, "Result sorted. All done.");

		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}


	// create the base table for transposing
	private static IDataTable createTransposeBaseTable(IDataTable aTable,
			String[] aByColumns) {

		// if no by columns are given, we return a base table containing only the first row
		if (aByColumns.length == 0) {
			// With no by columns the base is a zero-column view of row 0, so the merged result has
			// exactly one row, or none for an empty table.
			int[] rows = (aTable.getRowCount() > 0 ? new int[]{0} : new int[0]);
			return new ViewDataTableSupport().createViewTableWithColumns(aTable,
					new DataTableViewInt(rows), null, null, Stream.empty());
		}

		// construct the columns
		IDataTable fqt = new StatisticsSupport().frequencyTable(aTable, aByColumns);
		LOGGER.log(Level.DEBUG, "Created frequency key table with %d rows.".formatted(fqt.getRowCount()));

		// now create a view of this table containing only the by columns
		LOGGER.log(Level.DEBUG, "Will create base table for transpose.");
		return new ViewDataTableSupport().createViewTableWithColumns(fqt, NativeOrderView.INSTANCE,
				null, null, fqt.getMetaData().getColumns(aByColumns));
	}

	// helper methods for transpose: map the values of the given data table using the base table
	// as a lookup table
	private IDataTable mapTransposeValues(IDataTable aBaseTable, IDataTable aData,
			String[] aByColumns, String aTransposeKeyColumn, @Nullable String aLabelColumn,
			String aPrimaryValueColumn, String @Nullable [] aSecondaryValueColumns) {

		ViewDataTableSupport vsup = new ViewDataTableSupport();

		// get the meta data of the splitted table
		DataTableMeta m = aData.getMetaData();
		// using the transpose key column we define the system name of the new value columns
		String paramcd = aData.getDataValue(0L, aTransposeKeyColumn).getValueAsString();
		// seek for label to build the new label
		String param;
		// The label comes from the label column if given, else from the formatted key value.
		if (aLabelColumn != null)
			param = aData.getDataValue(0L, aLabelColumn).getValueAsString();
		else
			param = aData.getFormattedDataValue(0L, aTransposeKeyColumn).getFormatted();

		// get the by columns from the table metadata
		List<DataTableColumnMeta> byCols = Arrays.stream(aByColumns).map(m::getColumn).toList();

		// columns to ignore when looking for values
		ArrayList<DataTableColumnMeta> ignoredColumns = new ArrayList<>();
		if (aLabelColumn != null)
			ignoredColumns.add(m.getColumn(aLabelColumn));
		// The key and label columns are not carried into the wide table.
		ignoredColumns.add(m.getColumn(aTransposeKeyColumn));

		// closure for updating the columns
		UnaryOperator<DataTableColumnMeta> updCol = c -> {
			// By columns keep their meta unchanged so alignment can match them against the base
			// table.
			if (byCols.contains(c)) return c;
			String name, label;
			// The primary value column is renamed to the key value and the others are prefixed;
			// for key HR, AVAL becomes HR and UNIT becomes HR_UNIT labelled "Unit (HR)".
			if (aPrimaryValueColumn.equalsIgnoreCase(c.getName())) {
				name = paramcd;
				label = (CDT.isBlankOrNull(param) ? c.getName() : param);
			} else {
				name = paramcd + "_" + c.getName();
				String srcLabel = c.getLabel();
				label = (CDT.isBlankOrNull(srcLabel) ? c.getName() : srcLabel) + " (" + paramcd + ")";
			}
			return DataTableColumnMeta.builderFrom(c)
					.name(name).label(label).build();
		};

		// filter out collected columns
		Stream<DataTableColumnMeta> dataCols = m.getAllColumns()
				.filter(Predicate.not(ignoredColumns::contains));
		// filter for only selected columns (if any)
		if (aSecondaryValueColumns != null) {
			// build the keep columns
			List<DataTableColumnMeta> keepCols = new FluentListModifier<String>(new ArrayList<>())
					.addAll(aByColumns).addAll(aSecondaryValueColumns)
					.add(aPrimaryValueColumn).stream().map(m::getColumn).toList();
			// filter for keep columns
			dataCols = dataCols.filter(keepCols::contains);
		}
		// rename the columns
		dataCols = dataCols.map(updCol);
		// create the key table with splitted data values
		IDataTable keyTbl = vsup.createViewTableWithColumns(aData,
				NativeOrderView.INSTANCE, null, null, dataCols);

		// in case no by columns are given, we return this table, it has max one row!
		if (aByColumns.length == 0) {
			LOGGER.log(Level.DEBUG, "Mapping done for %s - %s".formatted(paramcd, param));
			return keyTbl;
		}

		// merge the key table against the base table to map the values to the position
		IDataTable res = vsup.alignKeyTableForMerge(aBaseTable, keyTbl, Arrays.asList(aByColumns), null);
		LOGGER.log(Level.DEBUG, "Mapping done for %s - %s".formatted(paramcd, param));
		return res;
	}


	// frequencyTable, if byColumns are given: frequencyTableBy
	IDataTable frequencyTable(IDataTable aTable, String @Nullable [] aByColumns,
			String... aFreqColumns) {

		IDataTable res;
		// Both null and an empty array mean no grouping.
		if (CDT.isEmptyOrNull(aByColumns)) {
			// no by columns, so we calculate one frequency table
			res = new StatisticsSupport().frequencyTable(aTable, aFreqColumns);
		} else {
			// here we have to calculate several frequency tables by the given by columns
			DataTableColumnMeta[] byCols = aTable.getMetaData()
					.getColumns(Objects.requireNonNull(aByColumns))
					.toArray(DataTableColumnMeta[]::new);
			DataTableColumnMeta[] freqCols = aTable.getMetaData()
					.getColumns(aFreqColumns)
					.toArray(DataTableColumnMeta[]::new);
			res = new StatisticsSupport().frequencyTableBy(aTable, byCols, freqCols);
		}
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}


	IDataTable descriptiveTable(IDataTable aTable, String @Nullable [] aByColumns,
			String... aValueColumns) {
		// By columns go through unchanged, including null.
		IDataTable res = new StatisticsSupport().descStatTable(aTable, aByColumns, aValueColumns);
		return formats.applyFormatCatalog(res, aTable.getFormatCatalog());
	}

}
