package net.ralsania.datatable.manager.local;

import java.net.URI;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;

/**
 * Reference to a table of a {@link LocalDataTableManager}: the (view) table itself and, when it
 * was opened from a library, its member. Name and metadata are those of the current table.
 */
@Builder
@RequiredArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class LocalDataTableRef implements IDataTableRef {

    @NonNull @Getter @EqualsAndHashCode.Include
    private final LocalDataTableManager manager;

    @NonNull @Getter @EqualsAndHashCode.Include
    private final IDataTable table;

    @Getter
    private final @Nullable ILibraryMember member;

    @Override
    public @Nullable String getName() {
        return table.getMetaData().getName();
    }

    @Override
    public DataTableMeta getMetaData() {
        return table.getMetaData();
    }

    /** The URI of the member, else that of the table. */
    @Override
    public @Nullable String getUri() {
        URI uri = member != null ? member.getUri() : table.getMetaData().getTableURI();
        return uri != null ? uri.toString() : null;
    }

    @Override
    public String toString() {
        return "LocalDataTableRef(table=" + getName() + ")";
    }
}
