/*
 * Turns a table laid out like a CNTLOUT format table into a CustomFormatCatalog of value formats.
 * The table uses the columns FMTNAME, TYPE, START and LABEL, plus optional END and HLO. provide
 * loads the table through DataTableProviderFactory and maps it; any mapping exception is logged at
 * debug level and yields null. Mapping works on a view sorted by FMTNAME then TYPE, so each
 * format's rows sit together. A first pass flags formats that use ranges or nested formats, and a
 * second pass builds one ValueFormat per remaining name/type pair, mapping each START to its
 * LABEL.
 */
package net.ralsania.datatable.impl.formats;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.IFormatCatalogSupplier;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;

import org.jspecify.annotations.Nullable;

public class TableFormatCatalogProvider extends AbstractFormatCatalogProvider {

    private static final System.Logger LOGGER = System.getLogger(TableFormatCatalogProvider.class.getName());
    private static final String NAME = "TableFormatCatalogProvider";
    private static final String DESCRIPTION = "Reads a CNTLOUT-style format table as a format catalog.";

    public TableFormatCatalogProvider() {
        setName(NAME);
        setDescription(DESCRIPTION);
    }

    public TableFormatCatalogProvider(IFormatCatalogSupplier aSupplier) {
        super(aSupplier);
        setName(NAME);
        setDescription(DESCRIPTION);
    }

    @Override
    public @Nullable IFormatCatalog provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // A table the factory cannot provide gives null rather than an exception; IOException from
        // the factory still propagates.
        final IDataTable table = DataTableProviderFactory.getFactory().provide(aUri, aFileInfo);
        if (table != null) {
            try {
                return mapToCatalog(table);
            } catch (Exception ex) {
                LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
                return null;
            }
        }
        return null;
    }

    protected @Nullable IFormatCatalog mapToCatalog(IDataTable aTable) throws NoSuchElementException {
        if (aTable == null) {
            return null;
        }

        // The sort keeps each name/type pair's rows contiguous, and the key-change test in the
        // build loop depends on that; without it, interleaved rows would create several
        // ValueFormats with the same name.
        final var o = DataTableOrder.builder()
                .addOrder("FMTNAME", OrderDirection.ASCENDING)
                .addOrder("TYPE", OrderDirection.ASCENDING)
                .build();
        final var vs = new ViewDataTableSupport();
        final var vdt = vs.createViewTable(aTable, null, o);
        final IDataTableColumn colFmtName = vdt.getColumn("FMTNAME");
        final IDataTableColumn colType = vdt.getColumn("TYPE");
        final IDataTableColumn colValue = vdt.getColumn("START");
        final IDataTableColumn colLabel = vdt.getColumn("LABEL");
        // When both END and HLO are absent, no row can be ranged or nested, so the pre-scan is
        // skipped entirely.
        final IDataTableColumn colEnd = optionalColumn(vdt, "END");
        final IDataTableColumn colHlo = optionalColumn(vdt, "HLO");
        final Set<String> skipped = (colEnd == null && colHlo == null)
                ? Set.of()
                : unsupportedFormats(vdt, colFmtName, colType, colValue, colEnd, colHlo);

        CustomFormatCatalog catalog = new CustomFormatCatalog();
        String key;
        String fmtName;
        String fmtType;
        String curKey = null;
        String start;
        String label;
        ValueFormat curFmt = null;
        for (long row = 0; row < vdt.getRowCount(); row += 1) {
            fmtName = colFmtName.getDataValue(row).getValueAsString();
            fmtType = colType.getDataValue(row).getValueAsString();
            // The key pairs name and type, for example "AGE:N", so a numeric and a character
            // format with the same name stay separate; it uses the raw name, as unsupportedFormats
            // does, before any '$' is added.
            key = fmtName + ":" + fmtType;
            if (skipped.contains(key)) {
                continue;
            }
            if (fmtType.equals("C") && !fmtName.startsWith("$")) {
                // As per SAS, add a $ at the start.
                fmtName = "$" + fmtName;
            }

            // curKey starts as null, so the first row always opens a format; each later key change
            // opens the next one.
            if (!Objects.equals(curKey, key)) {
                curKey = key;

                curFmt = new ValueFormat(fmtName, new LinkedHashMap<>());
                // The format is registered before its mappings, and later rows add to the same
                // object through curFmt.
                catalog.addFormat(curFmt);
            }

            start = colValue.getDataValue(row).getValueAsString();
            label = colLabel.getDataValue(row).getValueAsString();
            if (fmtType.equals("N")) {
                // Numeric starts are trimmed, so padded text such as "  1" maps as "1"; character
                // starts keep their spaces.
                start = start.trim();
            }

            Objects.requireNonNull(curFmt).addValueMapping(start, label);
        }

        return catalog;
    }

    private static @Nullable IDataTableColumn optionalColumn(IDataTable aTable, String aName) {
        // A negative column index means the column is absent.
        return aTable.getMetaData().getColumnIndex(aName) < 0 ? null : aTable.getColumn(aName);
    }

    private static Set<String> unsupportedFormats(IDataTable aView,
            IDataTableColumn aFmtName, IDataTableColumn aType, IDataTableColumn aStart,
            @Nullable IDataTableColumn aEnd, @Nullable IDataTableColumn aHlo) {
        final Set<String> skipped = new LinkedHashSet<>();
        for (long row = 0; row < aView.getRowCount(); row += 1) {
            final String fmtName = aFmtName.getDataValue(row).getValueAsString();
            final String fmtType = aType.getDataValue(row).getValueAsString();
            final String key = fmtName + ":" + fmtType;
            // Once a pair is flagged, its remaining rows are not examined, so each skipped format
            // is logged once.
            if (skipped.contains(key)) {
                continue;
            }

            String reason = null;
            if (aHlo != null) {
                // Flags are uppercased, so lowercase letters count too; 'F' is tested first, so an
                // HLO of "FL" is reported as nested rather than ranged.
                final String hlo = aHlo.getDataValue(row).getValueAsString().toUpperCase(Locale.ROOT);
                if (hlo.indexOf('F') >= 0) {
                    reason = "nested-format (HLO=F)";
                } else if (hlo.indexOf('L') >= 0 || hlo.indexOf('H') >= 0 || hlo.indexOf('O') >= 0) {
                    reason = "ranged (HLO=" + hlo.trim() + ")";
                }
            }
            // END is checked only when HLO gave no reason. A single row whose END differs from
            // START excludes the whole format, for example START "1" with END "10".
            if (reason == null && aEnd != null) {
                String start = aStart.getDataValue(row).getValueAsString();
                String end = aEnd.getDataValue(row).getValueAsString();
                if (fmtType.equals("N")) {
                    start = start.trim();
                    end = end.trim();
                }
                // For numeric rows the compare follows trimming, so "  5" and "5  " count as a
                // single value and are not flagged.
                if (!start.equals(end)) {
                    reason = "ranged (START " + start + ", END " + end + ")";
                }
            }
            if (reason != null) {
                skipped.add(key);
                LOGGER.log(System.Logger.Level.WARNING, ("Format %s (type %s) is not loaded: it is %s, and only "
                        + "formats that map single values are supported").formatted(fmtName, fmtType, reason));
            }
        }
        return skipped;
    }

}
