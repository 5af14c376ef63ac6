/*
 * Immutable value object for one Excel library member; Lombok generates its getters, all-arguments
 * constructor and builder.
 */
package net.ralsania.datatable.provider.xlsx.library;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

@Getter
@AllArgsConstructor
@Builder
public class ExcelLibraryMember implements ILibraryMember {

    private final String name;
    private final String label;
    private final URI uri;
    private final ExcelLibrary library;
    /**
     * The annotation sits before the brackets, so the array reference itself may be null, not its
     * elements.
     */
    private final DataTableColumnMeta @Nullable [] columns;
}
