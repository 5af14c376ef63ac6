package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.metadata.IColumnMetadata;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Builds the column metadata of a library's tables.
 *
 * <p>The shape is read from the open library (each table's columns via the table support); identity
 * and role are overlaid from the library's optional metadata library, matched by table name and
 * column name. The column metadata key {@code codelist} serves as fallback for the codelist.
 */
final class LibraryColumnMetadataBuilder {

    /**
     * Static helper; it is never instantiated.
     */
    private LibraryColumnMetadataBuilder() {
    }

    /**
     * Build one {@link IDataTableMetadata} per library member, in member order.
     *
     * @param aLibrary        the open library
     * @param aLibrarySupport the library support, supplying members and the optional metadata library
     * @param aTableSupport   the table support, supplying each table's columns
     * @return one metadata object per library member
     * @throws IOException if reading the library or its metadata fails
     */
    static List<IDataTableMetadata> build(final IDataTableLibrary aLibrary,
            final LibraryLoadSupport aLibrarySupport,
            final DataTableLoadSupport aTableSupport) throws IOException {
        // May be null. In that case no overlay applies, and every column gets the default identity
        // and role.
        final IMetadataLibrary overlay = aLibrarySupport.getMetadataLibrary(aLibrary);

        // Members are collected once, so the library is read a single time and the result list can
        // be presized.
        final List<? extends ILibraryMember> members = aLibrarySupport.getLibraryMembers(aLibrary).toList();
        final List<IDataTableMetadata> out = new ArrayList<>(members.size());

        for (final ILibraryMember m : members) {
            final List<DataTableColumnMeta> cols = aTableSupport.getColumns(m).toList();

            // Overlay tables are looked up by member name. A member with no overlay entry gets
            // null, and its columns use the defaults.
            final IDataTableMetadata ov = overlay != null
                    ? overlay.getDataTable(m.getName()).orElse(null) : null;

            final List<IColumnMetadata> colMeta = new ArrayList<>(cols.size());
            for (final DataTableColumnMeta c : cols) {
                final IColumnMetadata ovCol = ov != null
                        ? ov.getColumn(c.getName()).orElse(null) : null;
                // Every library column gets metadata, whether or not the overlay knows it.
                colMeta.add(new LoadedColumnMetadata(c, ovCol));
            }

            out.add(new LoadedTableMetadata(m.getName(), m.getLabel(), colMeta));
        }

        return out;
    }

    /** Codelist from the overlay, else from the column's {@code codelist} metadata. */
    private static @Nullable String overlayCodelist(final DataTableColumnMeta aColumn, final @Nullable IColumnMetadata aOverlay) {
        // An overlay codelist wins over the column's own codelist metadata. A non-string column
        // value is converted with toString.
        if (aOverlay != null && aOverlay.getCodelist() != null) {
            return aOverlay.getCodelist();
        }
        final Object v = aColumn.getMetaData(COLUMN_META_CODELIST);
        return v != null ? v.toString() : null;
    }

    /** Column metadata key naming a column's codelist. */
    private static final String COLUMN_META_CODELIST = "codelist";

    /**
     * {@link IDataTableMetadata} of a library table.
     */
    private record LoadedTableMetadata(String name, @Nullable String label, List<IColumnMetadata> columns)
            implements IDataTableMetadata {
        private LoadedTableMetadata {
            // Defensive copy. Later changes to the caller's list do not show, and the list
            // returned by getColumns is unmodifiable.
            columns = Collections.unmodifiableList(new ArrayList<>(columns));
        }

        public String getName() {
            return name;
        }

        public @Nullable String getLabel() {
            return label;
        }

        public @Nullable URI getTableURI() {
            return null;
        }

        public List<IColumnMetadata> getColumns() {
            return columns;
        }

        @Override
        public Optional<IColumnMetadata> getColumn(final String aColumnName) {
            // A null name gives an empty result instead of throwing.
            if (aColumnName == null) {
                return Optional.empty();
            }
            // Matching ignores case. If two column names differ only by case, the first in column
            // order wins.
            return columns.stream().filter(c -> aColumnName.equalsIgnoreCase(c.getName())).findFirst();
        }

        // no table-level metadata
        public Set<String> getMetaKeys() {
            return Set.of();
        }

        public Optional<Object> getMetaValue(final String aKey) {
            return Optional.empty();
        }
    }

    /**
     * {@link IColumnMetadata}: shape from the library column, identity and role overlaid from the
     * library's metadata.
     */
    private static final class LoadedColumnMetadata implements IColumnMetadata {
        private final DataTableColumnMeta column;
        private final @Nullable IColumnMetadata overlay;

        LoadedColumnMetadata(final DataTableColumnMeta aColumn, final @Nullable IColumnMetadata aOverlay) {
            this.column = aColumn;
            this.overlay = aOverlay;
        }

        @Override
        public String getName() {
            return column.getName();
        }

        public @Nullable String getLabel() {
            return column.getLabel();
        }

        public @Nullable String getDisplayFormat() {
            return column.getDisplayFormat();
        }

        public int getIndex() {
            return column.getIndex();
        }

        public DataValueType getType() {
            // A column without a type is reported as STRING.
            final DataValueType t = column.getType();
            return t != null ? t : DataValueType.STRING;
        }

        public int getLength() {
            return column.getLength();
        }

        public @Nullable String getNativeType() {
            return column.getNativeType();
        }

        // identity and role from the metadata overlay
        @Override
        public int getKeySequence() {
            // Without an overlay, key sequence is 0, by-group is false, and core and role are
            // null.
            return overlay != null ? overlay.getKeySequence() : 0;
        }

        @Override
        public boolean isByGroup() {
            return overlay != null && overlay.isByGroup();
        }

        @Override
        public @Nullable String getCore() {
            return overlay != null ? overlay.getCore() : null;
        }

        @Override
        public @Nullable String getRole() {
            return overlay != null ? overlay.getRole() : null;
        }

        @Override
        public @Nullable String getCodelist() {
            return overlayCodelist(column, overlay);
        }

        // extra metadata read directly from the column metadata
        public Set<String> getMetaKeys() {
            // Immutable snapshot of the keys. Set.copyOf rejects null keys.
            return Set.copyOf(column.getMetaDataKeys());
        }

        public Optional<Object> getMetaValue(final String aKey) {
            return Optional.ofNullable(column.getMetaData(aKey));
        }
    }
}
