package net.ralsania.datatable.sql;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.IDataTable;

/**
 * One library's contribution to an SQL source - its derived schema alias
 * (see {@link SqlSchemaAlias}) and the datasets opened under it. A library with several
 * loaded datasets maps to several tables distinguished by name within the one
 * schema. The position of the group in the declaring list is the library's
 * deterministic order for a connection and for catalog conflict
 * resolution.
 */
public record SqlSourceGroup(String schemaAlias, Map<String, IDataTable> tables) {

    public SqlSourceGroup {
        schemaAlias = schemaAlias.toUpperCase(Locale.ROOT);
        // Upper-cased keys match the materializer's upper-cased table lookup; names differing only
        // in case collapse, the later table replacing the earlier.
        Map<String, IDataTable> copy = new LinkedHashMap<>(); // to keep any defined order
        tables.forEach((name, table) -> copy.put(name.toUpperCase(Locale.ROOT), table));
        // Later changes to the caller's map don't reach the group.
        tables = Collections.unmodifiableMap(copy);
    }
}
