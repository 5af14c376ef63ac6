package net.ralsania.datatable.report.core.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.FindingRuleType;
import net.ralsania.datatable.report.FindingScope;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationFindingLocation;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.jspecify.annotations.Nullable;

/**
 * Reads the v2 report layout: one envelope field, {@code Report_Version}, and one
 * aggregated {@code Findings} array.
 *
 * <p>Each finding object becomes one {@link ValidationFinding}, grouped under a
 * {@link ValidationReportMember} by its dataset and domain.</p>
 *
 * <p>The finding scope is derived, not read: {@code RECORD} when any row names a
 * record; otherwise {@code VARIABLE} when the location declares variables, else
 * {@code DATASET}.</p>
 *
 * <p>Findings are parsed one at a time from the stream; only single location
 * blocks and single rows are materialised as trees. Repeated strings are shared
 * through an interner.</p>
 */
final class CoreJV2ReportReader {

    static final String FINDINGS = "Findings";
    static final String REPORT_VERSION = "Report_Version";
    static final String SUPPORTED_VERSION = "2.0";
    static final String SOURCE = "ralsania.core";
    private static final String USUBJID = "USUBJID";
    private static final String SEQ = "SEQ";
    private static final String PADDING = "null";
    /**
     * Starts every format error message.
     */
    private static final String PREFIX = "v2 report: ";

    /**
     * columns is the only optional finding field.
     */
    private static final List<String> FINDING_REQUIRED = List.of("core_id", "message", "executability", "dataset", "domain", "location", "variables", "rows");
    private static final Set<String> FINDING_FIELDS = Set.of("core_id", "message", "executability", "dataset", "domain", "location", "variables", "columns", "rows");
    private static final List<String> LOCATION_REQUIRED = List.of("dataset", "variables");
    private static final Set<String> LOCATION_FIELDS = Set.of("dataset", "variables", "keyVariables", "keySource");
    private static final List<String> ROW_REQUIRED = List.of("row", "USUBJID", "SEQ", "values");
    /**
     * keys is the only optional row field.
     */
    private static final Set<String> ROW_FIELDS = Set.of("row", "USUBJID", "SEQ", "keys", "values");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A {@code Findings} key was consumed. */
    private boolean findingsSeen;
    /** A {@code Report_Version} key was consumed. */
    private boolean versionSeen;

    /**
     * The accumulating members, in first-finding order; each holds its pending
     * findings, finished by {@link #toReport} once rule types can be resolved.
     */
    private final Map<MemberKey, List<Pending>> members = new LinkedHashMap<>();

    /** The interner's cache of already-shared strings. */
    private final Map<String, String> internCache = new HashMap<>();

    /**
     * @return true exactly when a v2 envelope field was encountered
     */
    boolean isDetected() {
        return findingsSeen || versionSeen;
    }

    /**
     * @param aFieldName an envelope field name
     * @return true when a v2 read handles that field
     */
    static boolean owns(String aFieldName) {
        return FINDINGS.equals(aFieldName) || REPORT_VERSION.equals(aFieldName);
    }

    /**
     * Reads one owned field, positioned on the field's value.
     *
     * @param aFieldName the owned field name
     * @param aParser    the parser positioned on the field's value
     * @throws IOException - on malformed JSON or a format violation
     */
    void read(String aFieldName, JsonParser aParser) throws IOException {
        // Any name other than Report_Version is read as Findings, so callers pass only names that
        // owns accepts.
        if (REPORT_VERSION.equals(aFieldName)) {
            readVersion(aParser);
        } else {
            readFindings(aParser);
        }
    }

    /**
     * @param aRuleTypes resolves a rule id to its library type, or null
     * @return the accumulated findings as a {@link ValidationReport}
     * @throws V2ReportFormatException - when no {@code Findings} was read
     */
    ValidationReport toReport(Function<@Nullable String, @Nullable FindingRuleType> aRuleTypes) throws V2ReportFormatException {
        // A Report_Version alone does not make a report; Findings is required.
        if (!findingsSeen) {
            throw error("missing required field \"" + FINDINGS + "\"");
        }
        List<ValidationReportMember> out = new ArrayList<>(members.size());
        for (Map.Entry<MemberKey, List<Pending>> e : members.entrySet()) {
            List<ValidationFinding> findings = new ArrayList<>(e.getValue().size());
            for (Pending p : e.getValue()) {
                // Rule types are resolved only here, after every finding has been read; the
                // resolver may receive a null rule id.
                findings.add(p.builder().ruleType(aRuleTypes.apply(p.ruleId())).build());
            }
            out.add(ValidationReportMember.builder().fileName(e.getKey().dataset()).domain(e.getKey().domain()).findings(findings).build());
        }
        return ValidationReport.builder().members(out).build();
    }

    private void readVersion(JsonParser aParser) throws IOException {
        // Set before validation, so isDetected reports a v2 envelope even when the version is then
        // rejected.
        versionSeen = true;
        if (aParser.currentToken() != JsonToken.VALUE_STRING) {
            throw error("\"Report_Version\" is not a string");
        }
        String version = aParser.getText();
        if (!SUPPORTED_VERSION.equals(version)) {
            throw error("\"Report_Version\" is \"" + version + "\"; this importer reads \"" + SUPPORTED_VERSION + "\"");
        }
    }

    private void readFindings(JsonParser aParser) throws IOException {
        // Without this check, a second Findings array would add to the same members.
        if (findingsSeen) {
            throw error("\"" + FINDINGS + "\" appears twice");
        }
        findingsSeen = true;
        if (aParser.currentToken() != JsonToken.START_ARRAY) {
            throw error("\"" + FINDINGS + "\" is not an array");
        }

        int i = 0;
        while (aParser.nextToken() != JsonToken.END_ARRAY) {
            // Error paths read like Findings[3].core_id.
            readFinding(aParser, FINDINGS + "[" + i + "]");
            i++;
        }
    }

    private void readFinding(JsonParser aParser, String aPath) throws IOException {
        if (aParser.currentToken() != JsonToken.START_OBJECT) {
            throw error(aPath + " is not a JSON object");
        }

        // Text fields stay nullable; a null or empty domain is rejected below.
        Set<String> seen = new HashSet<>();
        @Nullable String coreId = null;
        @Nullable String message = null;
        @Nullable String executability = null;
        @Nullable String dataset = null;
        @Nullable String domain = null;
        Location location = null;
        List<String> variables = List.of();
        List<String> columns = List.of();
        List<RawRow> rows = List.of();
        // Each branch below must leave the parser on the last token of the value it read (a
        // scalar, END_ARRAY or END_OBJECT). The next nextToken then lands on the following field
        // name or on this object's END_OBJECT.
        while (aParser.nextToken() != JsonToken.END_OBJECT) {
            String name = Objects.requireNonNull(aParser.currentName());
            aParser.nextToken();
            if (!FINDING_FIELDS.contains(name)) {
                throw error(aPath + " carries unrecognised field \"" + name + "\"");
            }
            // Presence is recorded even for a JSON null, so a required text field given as null
            // passes the required check; of those, only domain is rejected afterwards. This loop
            // does not reject a repeated field; the later value replaces the earlier one.
            seen.add(name);
            String path = aPath + "." + name;
            switch (name) {
                case "core_id" -> coreId = text(aParser, path);
                case "message" -> message = text(aParser, path);
                case "executability" -> executability = text(aParser, path);
                case "dataset" -> dataset = text(aParser, path);
                case "domain" -> domain = text(aParser, path);
                case "location" -> location = location(aParser, path);
                case "variables" -> variables = strings(aParser, path);
                case "columns" -> {
                    columns = strings(aParser, path);
                    if (columns.isEmpty()) {
                        throw error(path + " is empty; the writer omits the field when there is none");
                    }
                }
                case "rows" -> rows = rows(aParser, path);
                // Unreachable while every name in FINDING_FIELDS has a case here; keep the two in
                // step.
                default -> throw new IllegalStateException(name);
            }
        }

        // Checked after the loop because fields may come in any order.
        for (String field : FINDING_REQUIRED) {
            if (!seen.contains(field)) {
                throw error(aPath + " is missing required field \"" + field + "\"");
            }
        }
        // dataset may be null, but a member without a domain is refused.
        if (domain == null || domain.isEmpty()) {
            throw error(aPath + ".domain is empty; a finding's member needs a domain");
        }

        // Members are keyed by dataset and domain in first-seen order. location is non-null here
        // because it is required and location() never returns null.
        members.computeIfAbsent(new MemberKey(intern(dataset), Objects.requireNonNull(intern(domain))), key -> new ArrayList<>())
                .add(build(aPath, intern(coreId), message, executability, Objects.requireNonNull(location), variables, columns, rows));
    }

    /**
     * Folds one finding's rows into the slabs and prepares the finding, its scope
     * derived as described in the class doc. A row without a record number lands
     * at record index -1.
     *
     * @param aPath     this finding's field path, for error messages
     * @param aCoreId   the interned rule id, carried alongside the builder
     * @param aMessage  the finding's message
     * @param aLocation the implicated variables and the record-identity names
     * @param aRows     this finding's raw rows, in file order
     * @return the finding builder plus the rule id that travels alongside it
     * @throws V2ReportFormatException - on a closed-schema violation
     */
    private Pending build(String aPath, @Nullable String aCoreId, @Nullable String aMessage, @Nullable String aExecutability, Location aLocation, List<String> aVariables, List<String> aColumns, List<RawRow> aRows) throws V2ReportFormatException {
        // The finding's variables, followed by USUBJID and SEQ when they are not
        // among them already.
        List<String> names = new ArrayList<>(aVariables.size() + 2);
        // A variable named twice is rejected, so each name maps to exactly one cell.
        for (String v : aVariables) {
            if (names.contains(v)) {
                throw error(aPath + ".variables names \"" + v + "\" twice");
            }
            names.add(Objects.requireNonNull(intern(v)));
        }
        // When USUBJID or SEQ is itself a finding variable, its cell comes from values, not from
        // the row's own field. For variables [AETERM], names is [AETERM, USUBJID, SEQ]; for
        // [USUBJID, AETERM], it is [USUBJID, AETERM, SEQ].
        boolean addUsubjid = !names.contains(USUBJID);
        if (addUsubjid) {
            names.add(USUBJID);
        }
        boolean addSeq = !names.contains(SEQ);
        if (addSeq) {
            names.add(SEQ);
        }
        // With neither variables nor columns, a row's values may be the single
        // "null" placeholder, which stands for no values.
        boolean padded = aVariables.isEmpty() && aColumns.isEmpty();
        // keyNames is null when the location has no keyVariables, and an empty list when it has
        // []. In the latter case rows must still carry an empty keys object, and no key slab is
        // built.
        List<String> keyNames = aLocation.keyVariables();
        boolean keyed = keyNames != null;
        int keyCount = keyNames == null ? 0 : keyNames.size();

        RowFindingSlab.Builder slab = RowFindingSlab.builder(names.size());
        // An empty key list builds no slab; the finding then gets RowFindingSlab.EMPTY.
        RowFindingSlab.@Nullable Builder keySlab = keyCount > 0 ? RowFindingSlab.builder(keyCount) : null;
        boolean anyRecord = false;
        for (int i = 0; i < aRows.size(); i++) {
            RawRow row = aRows.get(i);
            String rowPath = aPath + ".rows[" + i + "]";
            if (keyed != (row.keys() != null)) {
                // keyVariables/keySource and the per-row keys object are one pairing.
                throw error(rowPath + (keyed ? " is missing \"keys\" although its location declares key variables" : " carries \"keys\" although its location declares no key variables"));
            }
            List<String> values = row.values();
            // The placeholder is dropped only when padded; with one variable, a value "null" is an
            // ordinary cell. Values ["null"] with no variables and no columns become [], so the
            // count check below passes.
            if (padded && values.equals(List.of(PADDING))) {
                values = List.of();
            }
            // Values are counted against the finding's variables, not its columns; columns are
            // never matched to cells.
            if (values.size() != aVariables.size()) {
                throw error(rowPath + ".values has " + values.size() + " entries but the finding has " + aVariables.size() + " variables");
            }

            // Cell order matches names: the values first, then USUBJID, then SEQ, each only if
            // appended above.
            @Nullable String[] cells = new @Nullable String[names.size()];
            for (int v = 0; v < values.size(); v++) {
                cells[v] = intern(values.get(v));
            }
            int next = values.size();
            if (addUsubjid) {
                cells[next++] = identity(row.usubjid());
            }
            if (addSeq) {
                // SEQ always takes the last slot, so next needs no increment.
                cells[next] = identity(row.seq());
            }
            slab.addRow(row.rowIndex(), cells);
            anyRecord = anyRecord || row.rowIndex() >= 0;

            Map<String, @Nullable String> keys = row.keys();
            if (keys != null && keyNames != null) {
                // Key order within the row object is free; key cells below follow keyVariables
                // order.
                if (keys.size() != keyCount || !keys.keySet().containsAll(keyNames)) {
                    throw error(rowPath + ".keys names " + keys.keySet() + " are not the location's keyVariables " + keyNames);
                }
                if (keySlab != null) {
                    @Nullable String[] keyCells = new @Nullable String[keyCount];
                    for (int k = 0; k < keyCount; k++) {
                        keyCells[k] = keys.get(keyNames.get(k));
                    }
                    keySlab.addRow(row.rowIndex(), keyCells);
                }
            }
        }

        FindingScope scope;
        // The location's variables decide between VARIABLE and DATASET, not the finding's own
        // variables.
        if (anyRecord) {
            scope = FindingScope.RECORD;
        } else if (!aLocation.variables().isEmpty()) {
            scope = FindingScope.VARIABLE;
        } else {
            scope = FindingScope.DATASET;
        }
        // An absent keyVariables and an empty one both end up as an empty list here.
        ValidationFindingLocation location = ValidationFindingLocation.builder().dataset(intern(aLocation.dataset())).variableNames(aLocation.variables()).keyVariableNames(keyNames == null ? List.of() : keyNames).keySource(intern(aLocation.keySource())).build();
        // The rule type is left unset; toReport adds it from the Pending's rule id.
        ValidationFinding.ValidationFindingBuilder builder = ValidationFinding.builder().source(SOURCE).ruleId(aCoreId).kind(FindingKind.RULE_VIOLATION).severity(null).executability(intern(aExecutability)).scope(scope).message(intern(aMessage))
                .variableNames(List.copyOf(names)).namedColumns(internAll(aColumns)).location(location).rows(slab.build()).keyRows(keySlab == null ? RowFindingSlab.EMPTY : keySlab.build());
        return new Pending(aCoreId, builder);
    }

    /**
     * Interns a record-identity value; a blank or null value becomes {@code null}.
     */
    private @Nullable String identity(@Nullable String aValue) {
        return CDT.isBlankOrNull(aValue) ? null : intern(aValue);
    }

    private Location location(JsonParser aParser, String aPath) throws IOException {
        if (aParser.currentToken() != JsonToken.START_OBJECT) {
            throw error(aPath + " is not a JSON object");
        }
        // readTree consumes the whole object and leaves the parser on its END_OBJECT, as
        // readFinding's loop expects.
        JsonNode node = MAPPER.readTree(aParser);
        requireFields(node, LOCATION_REQUIRED, aPath);
        rejectUnknown(node, LOCATION_FIELDS, aPath);
        // keyVariables and keySource come as a pair or not at all.
        boolean hasNames = node.has("keyVariables");
        boolean hasSource = node.has("keySource");
        if (hasNames != hasSource) {
            throw error(aPath + " carries only one of \"keyVariables\"/\"keySource\"; the writer emits both or neither");
        }
        // Null here, rather than an empty list, means the location declares no key variables;
        // build relies on that distinction.
        List<String> keyVariables = hasNames ? internAll(strings(node.get("keyVariables"), aPath + ".keyVariables")) : null;
        return new Location(text(node, "dataset", aPath), internAll(strings(node.get("variables"), aPath + ".variables")), keyVariables, hasSource ? text(node, "keySource", aPath) : null);
    }

    private List<RawRow> rows(JsonParser aParser, String aPath) throws IOException {
        if (aParser.currentToken() != JsonToken.START_ARRAY) {
            throw error(aPath + " is not an array");
        }
        List<RawRow> rows = new ArrayList<>();
        int i = 0;
        while (aParser.nextToken() != JsonToken.END_ARRAY) {
            String rowPath = aPath + "[" + i + "]";
            if (aParser.currentToken() != JsonToken.START_OBJECT) {
                throw error(rowPath + " is not a JSON object");
            }
            // One row, never the whole rows array, in memory at a time.
            rows.add(row((JsonNode) MAPPER.readTree(aParser), rowPath));
            i++;
        }
        return rows;
    }

    private RawRow row(JsonNode aNode, String aPath) throws V2ReportFormatException {
        requireFields(aNode, ROW_REQUIRED, aPath);
        rejectUnknown(aNode, ROW_FIELDS, aPath);
        // Whether keys must appear is checked later, in build, against the finding's location.
        Map<String, @Nullable String> keys = aNode.has("keys") ? keys(aNode.get("keys"), aPath + ".keys") : null;
        if (keys != null) {
            keys.replaceAll((k, v) -> intern(v));
        }
        // USUBJID and SEQ are required but may be JSON null.
        return new RawRow(rowIndex(aNode.get("row"), aPath), intern(text(aNode, "USUBJID", aPath)), intern(text(aNode, "SEQ", aPath)), keys, internAll(strings(aNode.get("values"), aPath + ".values")));
    }

    private static int rowIndex(JsonNode aNode, String aPath) throws V2ReportFormatException {
        if (aNode.isNumber()) {
            // Row numbers are 1-based in the file and 0-based here: row 1 gives 0, row 12 gives
            // 11. Zero, negatives, fractions (including 1.0) and values past int range are
            // rejected.
            if (!aNode.isIntegralNumber() || !aNode.canConvertToInt() || aNode.intValue() < 1) {
                throw error(aPath + ".row is not a positive 1-based row number");
            }
            return aNode.intValue() - 1;
        }
        // JSON null is not accepted; only the empty string marks a row that names no record.
        if (aNode.isTextual() && aNode.textValue().isEmpty()) {
            // An empty row number means the row names no record.
            return -1;
        }
        throw error(aPath + ".row is neither a number nor the empty string");
    }

    private static Map<String, @Nullable String> keys(JsonNode aNode, String aPath) throws V2ReportFormatException {
        if (!aNode.isObject()) {
            throw error(aPath + " is not an object");
        }
        Map<String, @Nullable String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : aNode.properties()) {
            JsonNode v = e.getValue();
            // Key values are strings or JSON null; a null is kept as a null cell.
            if (!v.isTextual() && !v.isNull()) {
                throw error(aPath + "." + e.getKey() + " is not a string");
            }
            out.put(e.getKey(), v.isNull() ? null : v.textValue());
        }
        return out;
    }

    private static @Nullable String text(JsonParser aParser, String aPath) throws IOException {
        JsonToken t = aParser.currentToken();
        if (t == JsonToken.VALUE_NULL) {
            return null;
        }
        if (t != JsonToken.VALUE_STRING) {
            throw error(aPath + " is not a string");
        }
        return aParser.getText();
    }

    private static @Nullable String text(JsonNode aParent, String aField, String aPath) throws V2ReportFormatException {
        JsonNode f = aParent.get(aField);
        // The field must exist, because get returns null for an absent field; callers check
        // presence first.
        if (f.isNull()) {
            return null;
        }
        if (!f.isTextual()) {
            throw error(aPath + "." + aField + " is not a string");
        }
        return f.textValue();
    }

    /** A string array, read token by token; elements are strings, no nulls. */
    private static List<String> strings(JsonParser aParser, String aPath) throws IOException {
        if (aParser.currentToken() != JsonToken.START_ARRAY) {
            throw error(aPath + " is not an array");
        }
        List<String> out = new ArrayList<>();
        int i = 0;
        while (aParser.nextToken() != JsonToken.END_ARRAY) {
            if (aParser.currentToken() != JsonToken.VALUE_STRING) {
                throw error(aPath + "[" + i + "] is not a string");
            }
            out.add(aParser.getText());
            i++;
        }
        return out;
    }

    private static List<String> strings(JsonNode aNode, String aPath) throws V2ReportFormatException {
        if (!aNode.isArray()) {
            throw error(aPath + " is not an array");
        }
        List<String> out = new ArrayList<>(aNode.size());
        for (int i = 0; i < aNode.size(); i++) {
            JsonNode e = aNode.get(i);
            if (!e.isTextual()) {
                throw error(aPath + "[" + i + "] is not a string");
            }
            out.add(e.textValue());
        }
        return out;
    }

    private static void requireFields(JsonNode aNode, List<String> aRequired, String aPath) throws V2ReportFormatException {
        for (String field : aRequired) {
            if (!aNode.has(field)) {
                throw error(aPath + " is missing required field \"" + field + "\"");
            }
        }
    }

    private static void rejectUnknown(JsonNode aNode, Set<String> aKnown, String aPath) throws V2ReportFormatException {
        for (Map.Entry<String, JsonNode> e : aNode.properties()) {
            String field = e.getKey();
            if (!aKnown.contains(field)) {
                throw error(aPath + " carries unrecognised field \"" + field + "\"");
            }
        }
    }

    /**
     * Returns rather than throws, so call sites write throw error(...).
     */
    private static V2ReportFormatException error(String aMessage) {
        return new V2ReportFormatException(PREFIX + aMessage);
    }

    /**
     * Each distinct string reaches CDT.intern once per reader; later equal strings come from the
     * local map. A null result from CDT.intern throws.
     */
    private @Nullable String intern(@Nullable String aValue) {
        if (aValue == null) {
            return null;
        }
        return internCache.computeIfAbsent(aValue, k -> Objects.requireNonNull(CDT.intern(k)));
    }

    private List<String> internAll(List<String> aValues) {
        List<String> out = new ArrayList<>(aValues.size());
        for (String v : aValues) {
            out.add(Objects.requireNonNull(intern(v)));
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    /** Member identity: the finding's dataset and domain. */
    private record MemberKey(@Nullable String dataset, String domain) {
    }

    /** One finding's builder with its rule id, carried alongside for {@link #toReport}'s rule type lookup. */
    private record Pending(@Nullable String ruleId, ValidationFinding.ValidationFindingBuilder builder) {
    }

    /**
     * The {@code location} block: dataset, implicated variables and, when
     * present, the key variable names and their source.
     */
    private record Location(@Nullable String dataset, List<String> variables, @Nullable List<String> keyVariables, @Nullable String keySource) {
    }

    /** One data row as it appears in {@code finding.rows}: record coordinate plus one cell per implicated variable. */
    private record RawRow(int rowIndex, @Nullable String usubjid, @Nullable String seq, @Nullable Map<String, @Nullable String> keys, List<String> values) {
    }
}
