package net.ralsania.datatable.manager.local.define;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.cdisc.define.CheckValue;
import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListItem;
import net.ralsania.cdisc.define.CodeListRef;
import net.ralsania.cdisc.define.Decode;
import net.ralsania.cdisc.define.Description;
import net.ralsania.cdisc.define.EnumeratedItem;
import net.ralsania.cdisc.define.ItemDef;
import net.ralsania.cdisc.define.ItemRef;
import net.ralsania.cdisc.define.Origin;
import net.ralsania.cdisc.define.RangeCheck;
import net.ralsania.cdisc.define.TranslatedText;
import net.ralsania.cdisc.define.ValueListDef;
import net.ralsania.cdisc.define.ValueListRef;
import net.ralsania.cdisc.define.WhereClauseDef;
import net.ralsania.cdisc.define.WhereClauseRef;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.formats.DeclaredNumericType;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Turns the scanned observations into what the document carries: variable-level {@code Length} and
 * {@code SignificantDigits} for every measured variable, the value-level item definitions with their
 * {@code ValueListDef}s and {@code WhereClauseDef}s, and the derived codelists of key columns and value-level items.
 */
final class ValueLevelMetadata {

    /**
     * One source dataset's part in a parent: its name, meta and column → OID map, and what its scan observed.
     *
     * @param dataset the dataset name
     * @param meta the table's meta
     * @param columnOids source column → item OID
     * @param scan the table's scan
     */
    record MemberScan(String dataset,
                      DataTableMeta meta,
                      Map<String, String> columnOids,
                      ValueLevelScanner.DatasetScan scan) {
    }

    /**
     * What planning produces.
     *
     * @param valueLists added value-list definitions
     * @param whereClauses added where clauses
     * @param warnings explicable omissions for the report
     * @param notes general notes for the report
     */
    record Result(List<ValueListDef> valueLists,
                  List<WhereClauseDef> whereClauses,
                  List<String> warnings,
                  List<String> notes) {
    }

    /**
     * A sliceable dimension, accumulated over the parent's members.
     *
     * @param column the source column
     * @param oid its item OID
     */
    private record Dimension(String column,
                             String oid) {
    }

    /**
     * One accumulated parent: which key, which column, what shape.
     */
    private static final class ParentAcc {
        private final String keyColumnOid;
        private final String keyColumn;
        private final String column;
        private final ValueLevelDetector.Profile profile;
        private final Set<String> datasets = new LinkedHashSet<>();
        private final Map<String, ValueLevelScanner.KeyScan> keys = new LinkedHashMap<>();
        /** Ordered by first appearance. */
        private final Map<String, Dimension> dimensions = new LinkedHashMap<>();
        private boolean overCap;
        /** Some scanned table had key values for this parent. */
        private boolean sawKeys;

        /**
         * Creates it.
         *
         * @param keyColumnOid the key's OID
         * @param keyColumn the key's column name
         * @param column the result or qualifier column
         * @param profile which class it is
         */
        ParentAcc(String keyColumnOid, String keyColumn, String column, ValueLevelDetector.Profile profile) {
            this.keyColumnOid = keyColumnOid;
            this.keyColumn = keyColumn;
            this.column = column;
            this.profile = profile;
        }
    }

    /**
     * A key column whose codelist is derived, accumulated over its members.
     */
    private static final class KeyListAcc {
        private final String column;
        private final boolean hasDecodeColumn;
        private final DataValueType columnType;
        private final Set<String> datasets = new LinkedHashSet<>();
        private final Map<String, Map<String, Long>> decodesByKey = new LinkedHashMap<>();
        private boolean overCap;

        /**
         * Creates it.
         *
         * @param column the key column
         * @param hasDecodeColumn whether its own decode column was found
         * @param columnType its storage type
         */
        KeyListAcc(String column, boolean hasDecodeColumn, DataValueType columnType) {
            this.column = column;
            this.hasDecodeColumn = hasDecodeColumn;
            this.columnType = columnType;
        }
    }

    /** Key order: case-insensitive, ties broken by natural order. */
    private static final Comparator<String> KEY_ORDER =
            String.CASE_INSENSITIVE_ORDER.<String>thenComparing(Comparator.naturalOrder());

    private final Map<String, ItemDef> itemDefs;
    private final Map<String, CodeList> codeLists;
    private final Set<String> oids;
    /** Assigned code list names, compared case-insensitively. */
    private final Set<String> codeListNames;
    private final List<String> warnings = new ArrayList<>();
    private final DefineTodos todos;
    private final List<ValueListDef> valueLists = new ArrayList<>();
    private final List<WhereClauseDef> whereClauses = new ArrayList<>();
    private boolean derivedSomething;
    /** Items declared integer. */
    private final Set<String> declaredIntegers = new HashSet<>();
    /** Where clauses already written, by their content: first writer wins. */
    private final Map<List<String>, String> whereClauseOids = new HashMap<>();

    /**
     * Creates it — keeps the inputs and the accumulators.
     *
     * @param itemDefs item ID → item definition
     * @param codeLists the document's code lists
     * @param oids every OID already assigned
     * @param codeListNames the assigned code list names, lower-case
     * @param todos where the remaining judgement is written down
     */
    private ValueLevelMetadata(Map<String, ItemDef> itemDefs,
                               Map<String, CodeList> codeLists,
                               Set<String> oids,
                               Set<String> codeListNames,
                               DefineTodos todos) {
        this.itemDefs = itemDefs;
        this.codeLists = codeLists;
        this.oids = oids;
        this.codeListNames = codeListNames;
        this.todos = todos;
    }

    /**
     * Applies everything the scan observed.
     *
     * @param scans the members' scans
     * @param itemDefs item ID → item definition — length/digits are raised, parents repointed through a ValueList
     * @param codeLists the document's code lists — derived code lists are added
     * @param oids every OID already assigned
     * @param codeListNames the assigned code list names, lower-case
     * @param todos where the remaining judgement is written down
     * @return the planned definitions and the remarks
     */
    static Result apply(List<MemberScan> scans,
                        Map<String, ItemDef> itemDefs,
                        Map<String, CodeList> codeLists,
                        Set<String> oids,
                        Set<String> codeListNames,
                        DefineTodos todos) {
        var m = new ValueLevelMetadata(itemDefs, codeLists, oids, codeListNames, todos);
        m.applyVariableLevel(scans);
        var parents = m.accumulateParents(scans);
        m.deriveKeyCodeLists(scans);
        parents.forEach(m::applyValueLevel);
        var notes = new ArrayList<String>();
        if (m.derivedSomething) {
            notes.add("Variable-level Length and SignificantDigits and the value-level metadata are derived from the"
                    + " data as written (observed maxima, not expected lengths); a numeric variable is integer only"
                    + " where its column declares it. Method and Comment remain to be added.");
        }
        return new Result(m.valueLists, m.whereClauses, m.warnings, notes);
    }

    /** Sets the variable-level Length and SignificantDigits from the measured values. */
    private void applyVariableLevel(List<MemberScan> scans) {
        var byOid = new LinkedHashMap<String, ValueLevelScanner.ColumnStats>();
        var columnByOid = new LinkedHashMap<String, DataTableColumnMeta>();
        for (var ms : scans) {
            var shortRead = ms.scan().shortRead();
            if (shortRead != null) {
                warnings.add(ms.dataset() + ": the table answered " + shortRead.rowsRead() + " of "
                        + shortRead.rowsStated() + " stated rows; the scan is partial: no Length, SignificantDigits,"
                        + " value-level metadata or codelist was derived from " + ms.dataset() + ".");
            }
            ms.scan().variableLevel().forEach((col, stats) -> {
                var oid = ms.columnOids().get(col);
                byOid.computeIfAbsent(oid, s -> new ValueLevelScanner.ColumnStats()).merge(stats);
                columnByOid.putIfAbsent(oid, ms.meta().getColumn(col));
            });
        }
        byOid.forEach((oid, stats) -> {
            var d = itemDefs.get(oid);
            var kind = stats.kind();
            if (d == null) {
                return;
            }
            var col = Objects.requireNonNull(columnByOid.get(oid), oid);
            if ("integer".equals(d.getDataType())) {
                declaredIntegers.add(oid);
            }
            if (stats.count() == 0 || kind == null) {
                if (col.getType() == DataValueType.STRING || !isNumericType(d.getDataType())) {
                    return;
                }
                // A numeric column with no value to measure: written float with placeholder Length and digits,
                // and a TODO to set them
                itemDefs.put(oid, copy(d, false)
                        .dataType(ValueKind.FLOAT.defineType())
                        .length(1)
                        .significantDigits(0)
                        .build());
                todos.add(DefineTodo.itemDef(oid, "no value in the data to measure: written float with"
                        + " SignificantDigits 0 and Length 1 — set its DataType, Length and SignificantDigits"));
                derivedSomething = true;
                return;
            }
            if (col.getType() == DataValueType.STRING) {
                // Text: the longest measured value raises the Length, never lowers it
                var length = Math.max(d.getLength() == null ? 0 : d.getLength(), stats.maxLength());
                itemDefs.put(oid, copy(d).length(length).build());
                derivedSomething = true;
                return;
            }
            if (!kind.isNumeric() || !isNumericType(d.getDataType())) {
                // Non-numeric values or a non-numeric declared type: left as planned
                return;
            }
            var dataType = d.getDataType();
            if ("integer".equals(dataType) && kind == ValueKind.FLOAT) {
                // Declared integer but the data holds decimals: written float, with a TODO
                dataType = ValueKind.FLOAT.defineType();
                todos.add(DefineTodo.itemDef(oid, "declared integer (" + Objects.requireNonNullElse(
                        DeclaredNumericType.declaration(col), "storage type " + col.getType())
                        + ") but the data holds decimals: written float"));
            }
            // Length is the longest value; SignificantDigits only a float needs
            var nb = copy(d, false).dataType(dataType).length(stats.maxLength());
            if ("float".equals(dataType)) {
                nb.significantDigits(stats.maxDecimals());
            }
            itemDefs.put(oid, nb.build());
            derivedSomething = true;
        });
    }

    /**
     * The Define type of a slice: under a numeric parent, integer only where the parent is declared integer and the
     * slice's values are whole, float otherwise; elsewhere the type of the slice's values.
     *
     * @param parentOid the parent's column OID
     * @param kind what the slice's values parse to
     * @return the Define type to declare the slice with
     */
    private String sliceType(String parentOid,
                             ValueKind kind) {
        var parent = itemDefs.get(parentOid);
        if (parent == null || !kind.isNumeric() || !isNumericType(parent.getDataType())) {
            return kind.defineType();
        }
        return kind == ValueKind.INTEGER && declaredIntegers.contains(parentOid)
                ? ValueKind.INTEGER.defineType()
                : ValueKind.FLOAT.defineType();
    }

    /**
     * Whether the Define type is numeric.
     *
     * @param defineType the type, or {@code null}
     * @return {@code true} for integer and float
     */
    private static boolean isNumericType(@Nullable String defineType) {
        return "integer".equals(defineType) || "float".equals(defineType);
    }

    // ---- Parents -------------------------------------------------------------------------------

    /**
     * Groups every detected result column by its item OID, merging its key scans over the datasets that carry it.
     *
     * @param scans the members' scans
     * @return column OID → its group
     */
    private Map<String, ParentAcc> accumulateParents(List<MemberScan> scans) {
        var parents = new LinkedHashMap<String, ParentAcc>();
        for (var ms : scans) {
            var d = ms.scan().detection();
            if (d == null) {
                continue;
            }
            var keyOid = Objects.requireNonNull(ms.columnOids().get(d.keyColumn()), d.keyColumn());
            if (ms.scan().keysOverCap()) {
                todos.add(DefineTodo.itemDef(keyOid, "more than 1000 distinct " + d.keyColumn() + " values in "
                        + ms.dataset() + ": no value-level metadata and no " + d.keyColumn()
                        + " codelist were derived — add them where needed"));
            } else if (ms.scan().keys().isEmpty() && ms.scan().shortRead() == null) {
                warnings.add(ms.dataset() + ": no " + d.keyColumn() + " values; no value-level metadata for "
                        + ms.dataset() + ".");
            }
            for (var rc : d.resultColumns()) {
                var parentOid = Objects.requireNonNull(ms.columnOids().get(rc), rc);
                var acc = parents.computeIfAbsent(parentOid,
                        s -> new ParentAcc(keyOid, d.keyColumn(), rc, d.profile()));
                acc.datasets.add(ms.dataset());
                for (var dim : d.dimensionColumns()) {
                    acc.dimensions.putIfAbsent(dim.toUpperCase(Locale.ROOT),
                            new Dimension(dim, Objects.requireNonNull(ms.columnOids().get(dim), dim)));
                }
                if (ms.scan().keysPartial()) {
                    acc.overCap = true;
                    continue;
                }
                acc.sawKeys |= !ms.scan().keys().isEmpty();
                ms.scan().keys().forEach((key, ks) -> {
                    var stats = ks.results().get(rc);
                    if (stats == null) {
                        return; // the key has no value in this column
                    }
                    var merged = acc.keys.computeIfAbsent(key, s -> new ValueLevelScanner.KeyScan());
                    merged.results().computeIfAbsent(rc, s -> new ValueLevelScanner.ColumnStats()).merge(stats);
                    var values = ks.values().get(rc);
                    if (values != null) {
                        merged.values().computeIfAbsent(rc, s -> new ValueLevelScanner.ValueSet()).merge(values);
                    }
                    ks.decodes().forEach((dec, n) -> merged.decodes().merge(dec, n, Long::sum));
                    merged.origins().addAll(ks.origins());
                    if (ks.originMissing()) {
                        merged.markOriginMissing();
                    }
                    mergeDimensions(acc, ks, merged);
                    merged.addSource();
                });
            }
        }
        return parents;
    }

    /**
     * Folds one dataset's dimension scans of a key into the parent's merged key scan; a dimension one side lacks is
     * marked missing.
     *
     * <p>The value bits are re-expressed over the merged value set before the merge: per-dataset indices are
     * meaningless once two datasets' values are unioned.
     *
     * @param acc the parent's group
     * @param keySource the dataset's key scan
     * @param keyMerged the parent's key scan
     */
    private static void mergeDimensions(ParentAcc acc,
                                        ValueLevelScanner.KeyScan keySource,
                                        ValueLevelScanner.KeyScan keyMerged) {
        // Outside the SUPP profile, groups of a dimension that is not eligible are not merged
        var drop = acc.profile != ValueLevelDetector.Profile.SUPP;
        var column = acc.column;
        var columns = List.of(column);
        var sourceValues = keySource.values().get(column);
        var mergedValues = keyMerged.values().get(column);
        var seen = new LinkedHashSet<String>();
        for (var e : keySource.dimensions().entrySet()) {
            var upper = e.getKey().toUpperCase(Locale.ROOT);
            seen.add(upper);
            var source = e.getValue();
            var target = keyMerged.dimensions().get(upper);
            if (target == null) {
                target = new ValueLevelScanner.DimensionScan();
                if (keyMerged.sources() > 0) {
                    // Earlier sources of this key lacked the dimension
                    target.markMissing(drop);
                }
                keyMerged.dimensions().put(upper, target);
            }
            if (source.missing()) {
                target.markMissing(drop);
            }
            if (source.overCap()) {
                target.markOverCap();
            }
            if (drop && !target.eligible()) {
                continue;
            }
            for (var g : source.groups().entrySet()) {
                var into = target.groups().computeIfAbsent(g.getKey(), s -> new ValueLevelScanner.GroupScan(columns));
                var stats = g.getValue().stats(column);
                if (stats != null) {
                    into.statsAt(0).merge(stats);
                }
                var bits = g.getValue().values(column);
                if (bits == null || sourceValues == null || mergedValues == null
                        || sourceValues.overCap() || mergedValues.overCap()) {
                    // Bits map onto the merged set only when both value sets are kept in full
                    continue;
                }
                for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
                    var position = mergedValues.indexOf(sourceValues.values().get(i));
                    if (position >= 0) {
                        into.valuesAt(0).set(position);
                    }
                }
            }
            // More than twenty groups: over cap
            if (drop && target.groups().size() > 20) {
                target.markOverCap();
            }
        }
        // Dimensions the merged key has but this dataset lacked
        for (var e : keyMerged.dimensions().entrySet()) {
            if (!seen.contains(e.getKey())) {
                e.getValue().markMissing(drop);
            }
        }
    }

    // ---- Value-level metadata ------------------------------------------------------------------

    /**
     * One unit of value-level metadata: a key, an optional dimension value splitting it, and what belongs to the unit.
     *
     * @param key the key column's raw value
     * @param value the dimension's raw value, or {@code null} for the whole key
     * @param stats the unit's measurements
     * @param values the unit's own result values, or {@code null} if not kept
     * @param valuesOverCap whether the unit's values did not fit in one codelist
     */
    private record Unit(String key,
                        @Nullable String value,
                        ValueLevelScanner.ColumnStats stats,
                        @Nullable List<String> values,
                        boolean valuesOverCap) {

        /**
         * The unit's kind; every unit is built from measured values.
         *
         * @return the kind
         */
        ValueKind kind() {
            return Objects.requireNonNull(stats.kind(), key);
        }

        /**
         * The whole signature: the written type and the codelist.
         *
         * @param type the slice's written type
         * @param catalogCodeList the catalog code list, if any
         * @return the signature
         */
        String signature(String type,
                         @Nullable String catalogCodeList) {
            String codelist;
            if (catalogCodeList != null) {
                codelist = "catalog";
            } else if (valuesOverCap) {
                codelist = "over-cap";
            } else if (values == null) {
                codelist = "";
            } else {
                var sorted = new ArrayList<>(values);
                sorted.sort(KEY_ORDER);
                codelist = String.join("\u0001", sorted);
            }
            return typeSignature(type) + "|" + codelist;
        }

        /**
         * The type part of the signature: the type, and for floats the digits — two units that both write
         * {@code float} but with different {@code SignificantDigits} still write different metadata.
         *
         * @param type the slice's written type
         * @return the signature
         */
        String typeSignature(String type) {
            return type + "|" + ("float".equals(type) ? stats.maxDecimals() : "");
        }
    }

    /**
     * A parent split by a dimension: the dimension, and every unit.
     *
     * @param dimension the sliced column
     * @param units the units, in value order
     */
    private record Split(Dimension dimension,
                         List<Unit> units) {
    }

    /**
     * The whole-key unit, for keys that are not split.
     *
     * @param acc the parent's group
     * @param key the raw key value
     * @param scan what the member scan saw of the key
     * @return its unit
     */
    private static Unit unit(ParentAcc acc,
                             String key,
                             ValueLevelScanner.KeyScan scan) {
        var stats = Objects.requireNonNull(scan.results().get(acc.column), key);
        var values = scan.values().get(acc.column);
        return new Unit(key, null, stats, values == null ? null : values.values(),
                values != null && values.overCap());
    }

    /**
     * The dimension that splits the key, if any.
     *
     * <p>For the SUPP profile the first dimension splits the key unless some of its rows lack it. Otherwise an
     * eligible dimension splits it when it gives at least two units, all homogeneous, that write at least two
     * different types.
     *
     * @param parentOid the parent column's OID
     * @param acc the parent's group
     * @param key the key column's raw value
     * @param scan what the member scan saw of the key
     * @return the split, or {@code null}
     */
    private @Nullable Split split(String parentOid,
                                  ParentAcc acc,
                                  String key,
                                  ValueLevelScanner.KeyScan scan) {
        var keyValues = scan.values().get(acc.column);
        for (var e : scan.dimensions().entrySet()) {
            var dim = e.getValue();
            var dimension = Objects.requireNonNull(acc.dimensions.get(e.getKey()), e.getKey());
            if (acc.profile == ValueLevelDetector.Profile.SUPP) {
                if (dim.missing()) {
                    warnings.add(String.join(", ", acc.datasets) + ": " + acc.keyColumn + " " + key
                            + " has rows without " + dimension.column() + "; its value-level metadata is keyed by "
                            + acc.keyColumn + " alone.");
                    return null;
                }
                var units = units(acc, key, dim, keyValues);
                return units.isEmpty() ? null : new Split(dimension, units);
            }
            if (!dim.eligible()) {
                continue;
            }
            var units = units(acc, key, dim, keyValues);
            if (units.size() < 2 || !units.stream().allMatch(u -> u.stats().homogeneous())) {
                continue;
            }
            // Units that all write the same type are no reason to split
            var wholeKey = units.stream().map(u -> u.typeSignature(sliceType(parentOid, u.kind())))
                    .distinct().count();
            if (wholeKey >= 2) {
                return new Split(dimension, units);
            }
        }
        return null;
    }

    /**
     * A dimension's units for one key, ordered by value; a value whose group has no measured kind gives no unit.
     *
     * @param acc the parent's group
     * @param key the key column's raw value
     * @param dim the sliced dimension
     * @param keyValues the key's result value set, or {@code null} if it was not kept
     * @return the units, in value order
     */
    private static List<Unit> units(ParentAcc acc,
                                    String key,
                                    ValueLevelScanner.DimensionScan dim,
                                    ValueLevelScanner.@Nullable ValueSet keyValues) {
        var values = new ArrayList<>(dim.groups().keySet());
        values.sort(KEY_ORDER);
        var units = new ArrayList<Unit>(values.size());
        for (var value : values) {
            var g = Objects.requireNonNull(dim.groups().get(value), value);
            var stats = g.stats(acc.column);
            if (stats == null || stats.kind() == null) {
                continue;
            }
            List<String> selected = null;
            var bits = g.values(acc.column);
            if (keyValues != null && !keyValues.overCap() && bits != null) {
                selected = new ArrayList<>(bits.cardinality());
                for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
                    selected.add(keyValues.values().get(i));
                }
            }
            units.add(new Unit(key, value, stats, selected, keyValues != null && keyValues.overCap()));
        }
        return units;
    }

    /**
     * Writes one parent's value-level metadata, or none.
     *
     * @param parentOid the parent's column OID
     * @param acc the parent's group
     */
    private void applyValueLevel(String parentOid,
                                 ParentAcc acc) {
        var parent = itemDefs.get(parentOid);
        if (parent == null || acc.overCap) {
            return;
        }
        if (acc.keys.isEmpty()) {
            if (acc.sawKeys) {
                warnings.add(String.join(", ", acc.datasets) + ": " + acc.column + " has no value for any "
                        + acc.keyColumn + "; no value-level metadata for " + acc.column + ".");
            }
            return;
        }
        var catalogCodeList = parent.getCodeListRef() == null
                ? null : parent.getCodeListRef().getCodeListOID();
        var catalog = catalogCodeList == null ? null : codeLists.get(catalogCodeList);
        var catalogType = catalog == null ? null : catalog.getDataType();
        var keys = new ArrayList<>(acc.keys.keySet());
        keys.sort(KEY_ORDER);
        var units = new ArrayList<Unit>(keys.size());
        var splits = new HashMap<String, Split>();
        for (var key : keys) {
            var ks = Objects.requireNonNull(acc.keys.get(key), key);
            var split = split(parentOid, acc, key, ks);
            if (split == null) {
                units.add(unit(acc, key, ks));
            } else {
                splits.put(key, split);
                units.addAll(split.units());
            }
        }
        if (!acc.profile.keyCapExempt() && units.size() > 1000) {
            todos.add(DefineTodo.itemDef(parentOid, "more than 1000 where clauses for " + acc.column + " ("
                    + units.size() + " with the split " + acc.keyColumn + " values) in "
                    + String.join(", ", acc.datasets) + ": no value-level metadata was derived — add it where"
                    + " needed"));
            return;
        }
        // Outside the SUPP profile, value-level metadata is written only when the units differ
        var signatures = new LinkedHashSet<String>();
        units.forEach(u -> signatures.add(u.signature(sliceType(parentOid, u.kind()), catalogCodeList)));
        if (acc.profile != ValueLevelDetector.Profile.SUPP && signatures.size() < 2) {
            return;
        }
        var itemRefs = new ArrayList<ItemRef>(units.size());
        int order = 1;
        int maxValueLength = 0;
        for (var u : units) {
            var ks = Objects.requireNonNull(acc.keys.get(u.key()), u.key());
            var split = splits.get(u.key());
            var kind = u.kind();
            var keyPart = OidResolver.sanitize(u.key());
            var value = u.value();
            List<RangeCheck> checks = new ArrayList<>(2);
            checks.add(equal(acc.keyColumnOid, u.key()));
            String valueOid;
            String whereOid;
            String name;
            Description description;
            if (split != null && value != null) {
                var valuePart = OidResolver.sanitize(value);
                valueOid = unique(parentOid + "." + keyPart + "." + valuePart);
                checks.add(equal(split.dimension().oid(), value));
                whereOid = whereClause(List.of(acc.keyColumnOid, u.key(), split.dimension().oid(), value),
                        "WC." + acc.keyColumnOid + "." + keyPart + "." + split.dimension().oid() + "." + valuePart,
                        checks);
                name = u.key() + "." + value;
                description = text(descriptionText(ks, parent, u.key()) + " (" + value + ")");
            } else {
                valueOid = unique(parentOid + "." + keyPart);
                whereOid = whereClause(List.of(acc.keyColumnOid, u.key()), "WC." + acc.keyColumnOid + "." + keyPart,
                        checks);
                name = u.key();
                description = valueDescription(ks, parent, u.key());
            }
            var dataType = catalogType != null ? catalogType : sliceType(parentOid, kind);
            if ("integer".equals(catalogType) && kind == ValueKind.FLOAT) {
                // Same rule as the variable level: the catalog declares integer, the data holds decimals
                dataType = ValueKind.FLOAT.defineType();
                todos.add(DefineTodo.itemDef(valueOid, "declared integer (codelist " + catalogCodeList
                        + ") but the data holds decimals: written float"));
            }
            var b = ItemDef.builder()
                    .oid(valueOid)
                    .name(name)
                    .dataType(dataType)
                    .sasFieldName(parent.getSasFieldName())
                    .description(description);
            var stats = u.stats();
            if (catalogType != null ? hasLength(catalogType) : kind.hasLength()) {
                b.length(stats.maxLength());
                maxValueLength = Math.max(maxValueLength, stats.maxLength());
            }
            if ("float".equals(dataType)) {
                b.significantDigits(stats.maxDecimals());
            }
            if (catalogCodeList != null) {
                b.codeListRef(CodeListRef.builder().codeListOID(catalogCodeList).build());
            } else if (u.valuesOverCap()) {
                todos.add(DefineTodo.itemDef(valueOid, "more than 1000 distinct " + acc.column + " values for "
                        + acc.keyColumn + " " + u.key() + " in " + String.join(", ", acc.datasets)
                        + ": no codelist was derived — add one where needed"));
            } else if (u.values() != null && !u.values().isEmpty()) {
                // The unit's own values as an enumerated codelist
                var stem = stem(parentOid) + "." + u.key() + (value == null ? "" : "." + value);
                b.codeListRef(CodeListRef.builder()
                        .codeListOID(enumeratedCodeList(stem, u.values(), kind).getOid())
                        .build());
            }
            // SUPP values whose only origin is PROTOCOL get a Protocol origin
            if (acc.profile == ValueLevelDetector.Profile.SUPP && ks.origins().equals(Set.of("PROTOCOL"))
                    && !ks.originMissing()) {
                b.originElement(Origin.builder().type("Protocol").source("Sponsor").build());
            }
            itemDefs.put(valueOid, b.build());
            itemRefs.add(ItemRef.builder()
                    .itemOID(valueOid)
                    .orderNumber(order++)
                    .mandatory("No")
                    .whereClauseRefs(List.of(WhereClauseRef.builder()
                            .whereClauseOID(whereOid)
                            .build()))
                    .build());
        }
        var valueListOid = unique("VL." + parentOid);
        valueLists.add(ValueListDef.builder()
                .oid(valueListOid)
                .itemRefs(itemRefs)
                .build());
        var pb = copy(parent)
                .valueListRef(ValueListRef.builder()
                        .valueListOID(valueListOid)
                        .build());
        // The parent's Length is raised to the longest value-level Length
        if ((isNumericType(parent.getDataType()) || "text".equals(parent.getDataType()))
                && (parent.getLength() == null ? 0 : parent.getLength()) < maxValueLength) {
            pb.length(maxValueLength);
        }
        itemDefs.put(parentOid, pb.build());
        derivedSomething = true;
    }

    /**
     * The where clause for the given content: created once, reused for the same content.
     *
     * @param content the clause's content
     * @param base the proposed OID
     * @param checks the clause's statements
     * @return the clause OID
     */
    private String whereClause(List<String> content,
                               String base,
                               List<RangeCheck> checks) {
        var oid = whereClauseOids.get(content);
        if (oid == null) {
            oid = unique(base);
            whereClauseOids.put(content, oid);
            whereClauses.add(WhereClauseDef.builder().oid(oid).rangeChecks(List.copyOf(checks)).build());
        }
        return oid;
    }

    /**
     * Whether the Define type carries {@code Length}: text and the numerics.
     *
     * @param defineType the type
     * @return {@code true} if so
     */
    private static boolean hasLength(String defineType) {
        return "text".equals(defineType) || isNumericType(defineType);
    }

    // ---- Helpers -------------------------------------------------------------------------------

    /**
     * A {@code Where} clause body's one statement.
     *
     * @param itemOid the checked item
     * @param value the checked value
     * @return the statement
     */
    private static RangeCheck equal(String itemOid,
                                    String value) {
        var cv = new CheckValue();
        cv.setValue(value);
        return RangeCheck.builder()
                .comparator("EQ")
                .softHard("Soft")
                .itemOID(itemOid)
                .checkValues(List.of(cv))
                .build();
    }

    /**
     * The value-level description of it.
     *
     * @param key the key's scan
     * @param parent the parent item
     * @param keyValue the key's raw value
     * @return the description
     */
    private static Description valueDescription(ValueLevelScanner.KeyScan key,
                                                ItemDef parent,
                                                String keyValue) {
        return text(descriptionText(key, parent, keyValue));
    }

    /**
     * The description text: the key's single decode, else the parent's label, else the key value.
     *
     * @param key the key's scan
     * @param parent the parent item
     * @param keyValue the key's raw value
     * @return the description
     */
    private static String descriptionText(ValueLevelScanner.KeyScan key,
                                          ItemDef parent,
                                          String keyValue) {
        if (key.decodes().size() == 1) {
            return key.decodes().keySet().iterator().next();
        }
        return parent.getLabel() != null && !parent.getLabel().isBlank() ? parent.getLabel() : keyValue;
    }

    // ---- Key code lists --------------------------------------------------------------------------

    /**
     * Derives the code list of each key column that has none, accumulated over the key's datasets.
     *
     * <p>The decodes are written when every key value has exactly one decode and the decode column was found;
     * otherwise the code list lists the codes only, with a TODO.
     *
     * @param scans the members' scans
     */
    private void deriveKeyCodeLists(List<MemberScan> scans) {
        var lists = new LinkedHashMap<String, KeyListAcc>();
        for (var ms : scans) {
            var d = ms.scan().detection();
            if (d == null) {
                continue;
            }
            var keyOid = ms.columnOids().get(d.keyColumn());
            var acc = lists.computeIfAbsent(keyOid, s -> new KeyListAcc(d.keyColumn(), d.decodeColumn() != null,
                    ms.meta().getColumn(d.keyColumn()).getType()));
            acc.datasets.add(ms.dataset());
            if (ms.scan().keysPartial()) {
                acc.overCap = true;
                continue;
            }
            ms.scan().keys().forEach((key, ks) -> {
                var decodes = acc.decodesByKey.computeIfAbsent(key, s -> new LinkedHashMap<>());
                ks.decodes().forEach((dec, n) -> decodes.merge(dec, n, Long::sum));
            });
        }
        lists.forEach((keyOid, listAcc) -> {
            var keyDef = itemDefs.get(keyOid);
            if (keyDef == null || keyDef.getCodeListRef() != null || listAcc.overCap
                    || listAcc.decodesByKey.isEmpty()) {
                return;
            }
            if (listAcc.decodesByKey.size() > 1000) {
                todos.add(DefineTodo.itemDef(keyOid, "more than 1000 distinct " + listAcc.column + " values ("
                        + listAcc.decodesByKey.size() + ") in " + String.join(", ", listAcc.datasets)
                        + ": no " + listAcc.column + " codelist was derived — add one where needed"));
                return;
            }
            var keys = new ArrayList<>(listAcc.decodesByKey.keySet());
            keys.sort(KEY_ORDER);
            var conflicting = new ArrayList<String>();
            var undecoded = new ArrayList<String>();
            for (var key : keys) {
                int n = decodesOf(listAcc, key).size();
                if (n > 1) {
                    conflicting.add(key);
                } else if (n == 0) {
                    undecoded.add(key);
                }
            }
            var stem = stem(keyOid);
            var kind = keys.stream().map(ValueKind::classify)
                    .reduce(ValueKind::join).orElse(ValueKind.TEXT);
            // Numeric only where the column is stored numeric and the keys parse as numbers
            var dataType = listAcc.columnType != DataValueType.STRING && kind.isNumeric()
                    ? kind.defineType() : "text";
            var clOid = unique("CL." + stem);
            var b = CodeList.builder()
                    .oid(clOid)
                    .name(uniqueName(stem))
                    .dataType(dataType)
                    .isNonStandard("Yes");
            if (conflicting.isEmpty() && undecoded.isEmpty() && listAcc.hasDecodeColumn) {
                var items = new ArrayList<CodeListItem>(keys.size());
                for (var key : keys) {
                    var decode = new Decode();
                    decode.setTranslatedTexts(List.of(translated(decodesOf(listAcc, key).keySet().iterator().next())));
                    items.add(CodeListItem.builder().codedValue(key).decode(decode).build());
                }
                b.codeListItems(items);
            } else {
                b.enumeratedItems(keys.stream()
                        .map(k -> EnumeratedItem.builder().codedValue(k).build()).toList());
                var named = !conflicting.isEmpty() ? conflicting : undecoded;
                todos.add(DefineTodo.codeList(clOid, listAcc.column + (!conflicting.isEmpty()
                                ? " has more than one decode for "
                                : " has no decode for ") + DefineTodos.firstKeys(named)
                        + " (" + DefineTodos.count(named.size(), "code", "codes") + ") in "
                        + String.join(", ", listAcc.datasets) + ": the codelist lists codes only"
                        + " — add the decodes"));
            }
            var cl = b.build();
            codeLists.put(cl.getOid(), cl);
            itemDefs.put(keyOid, copy(keyDef)
                    .codeListRef(CodeListRef.builder().codeListOID(cl.getOid()).build())
                    .build());
            derivedSomething = true;
        });
    }

    /**
     * The decode counts of one key value.
     *
     * @param acc the key column's group
     * @param key the key's raw value
     * @return the decode → occurrence map
     */
    private static Map<String, Long> decodesOf(KeyListAcc acc,
                                               String key) {
        return Objects.requireNonNull(acc.decodesByKey.get(key), key);
    }

    /**
     * An enumerated code list of the given values.
     *
     * @param stem the stem, for the OID and the name
     * @param codes the codes
     * @param kind the codes' kind
     * @return the code list
     */
    private CodeList enumeratedCodeList(String stem,
                                        Collection<String> codes,
                                        ValueKind kind) {
        var values = new ArrayList<>(codes);
        values.sort(KEY_ORDER);
        var cl = CodeList.builder()
                .oid(unique("CL." + OidResolver.sanitize(stem)))
                .name(uniqueName(stem))
                .dataType(kind.isNumeric() ? kind.defineType() : "text")
                .isNonStandard("Yes")
                .enumeratedItems(values.stream()
                        .map(v -> EnumeratedItem.builder().codedValue(v).build()).toList())
                .build();
        codeLists.put(cl.getOid(), cl);
        return cl;
    }

    /**
     * A variable stem from an item OID: {@code IT.AE.AETERM → AE.AETERM}.
     *
     * @param itemOid the item OID
     * @return the stem
     */
    private static String stem(String itemOid) {
        return itemOid.startsWith("IT.") && itemOid.length() > 3 ? itemOid.substring(3) : itemOid;
    }

    /**
     * A code list name not assigned yet, compared case-insensitively.
     *
     * @param base the proposed base
     * @return a name not yet assigned
     */
    private String uniqueName(String base) {
        var name = base;
        int n = 2;
        while (!codeListNames.add(name.toLowerCase(Locale.ROOT))) {
            name = base + "." + n;
            n++;
        }
        return name;
    }

    /**
     * A document-unique OID derived from the proposed one.
     *
     * @param base the proposed OID
     * @return a variant of it not used in this document yet
     */
    private String unique(String base) {
        var oid = base;
        int n = 2;
        while (!oids.add(oid)) {
            oid = base + "." + n;
            n++;
        }
        return oid;
    }

    /**
     * Wraps a value in an English translated text.
     *
     * @param value the text
     * @return the translated text
     */
    private static TranslatedText translated(String value) {
        var tt = new TranslatedText();
        tt.setValue(value);
        tt.setLang("en");
        return tt;
    }

    /**
     * Wraps text in a description.
     *
     * @param value the text
     * @return the description
     */
    private static Description text(String value) {
        var d = new Description();
        d.setTranslatedTexts(List.of(translated(value)));
        return d;
    }

    /**
     * A builder seeded with everything the copy must keep.
     *
     * @param d the item to copy
     * @return the builder to modify
     */
    static ItemDef.ItemDefBuilder copy(ItemDef d) {
        return copy(d, true);
    }

    /**
     * A builder seeded with the copy, optionally without {@code SignificantDigits}.
     *
     * @param d the item to copy
     * @param withSignificantDigits whether to keep the digits
     * @return the builder to modify
     */
    private static ItemDef.ItemDefBuilder copy(ItemDef d,
                                               boolean withSignificantDigits) {
        var b = ItemDef.builder()
                .oid(d.getOid())
                .name(d.getName())
                .dataType(d.getDataType())
                .length(d.getLength())
                .sasFieldName(d.getSasFieldName())
                .displayFormat(d.getDisplayFormat())
                .commentOID(d.getCommentOID())
                .origin(d.getOrigin())
                .standardOID(d.getStandardOID())
                .label(d.getLabel())
                .description(d.getDescription())
                .codeListRef(d.getCodeListRef())
                .valueListRef(d.getValueListRef())
                .originElement(d.getOriginElement())
                .aliases(d.getAliases())
                .comment(d.getComment());
        if (withSignificantDigits) {
            b.significantDigits(d.getSignificantDigits());
        }
        return b;
    }

}
