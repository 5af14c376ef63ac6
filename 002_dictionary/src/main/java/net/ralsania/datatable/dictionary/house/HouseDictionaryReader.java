package net.ralsania.datatable.dictionary.house;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.jspecify.annotations.Nullable;

/**
 * Streams a house-format dictionary's JSON straight into a {@link ValueMapDictionary}, token by
 * token, without building a Jackson tree first.
 *
 * <p>Only the subset the mapping needs is kept: {@code levels}, the v1 registries of {@code pairs}
 * and {@code decodes}. {@code hierarchy}, {@code hierarchy_by_level}, {@code attributes} and other
 * registries are skipped, noting whether any string content was dropped.
 *
 * <p>Throws when the file does not hold a JSON object.
 */
public final class HouseDictionaryReader {

    /**
     * A JsonFactory is thread-safe once configured, so one instance serves every call.
     */
    private static final JsonFactory FACTORY = new JsonFactory();

    /**
     * This size is used for both the file buffer and the GZIP inflater buffer.
     */
    private static final int BUFFER = 64 * 1024;

    /** The header's field names; {@link #readHeader} stops once it has seen them all. */
    private static final Set<String> HEADER_FIELD_NAMES = Set.of("type", "version", "source", "retrieved",
            "house_format");

    /**
     * readHeader stops after this many distinct header fields, so when the header comes first
     * nothing after it is read.
     */
    private static final int HEADER_FIELDS = HEADER_FIELD_NAMES.size();

    /** The fields a house dictionary stamps into its header, without the content. */
    public record Header(
            String type,
            @Nullable String version,
            @Nullable String retrieved,
            int houseFormat,
            @Nullable String source
    ) {}

    private HouseDictionaryReader() {}

    /** Reads the whole file; throws when it does not hold a JSON object. */
    public static ValueMapDictionary read(Path aFile) throws IOException {
        // The resources close in reverse order: the parser first, then the stream.
        try (var in = open(aFile); var p = FACTORY.createParser(in)) {
            return read(p, aFile);
        }
    }

    /** Reads only the header fields, stopping as soon as all of them have been seen; throws when
     * the file does not hold a JSON object. */
    public static Header readHeader(Path aFile) throws IOException {
        try (var in = open(aFile); var p = FACTORY.createParser(in)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException(aFile + " is not a house-format dictionary (no JSON object)");
            }
            String type = null;
            String version = null;
            String retrieved = null;
            String source = null;
            // An absent or unreadable house_format means format 1.
            int houseFormat = 1;
            Set<String> seen = new HashSet<>();
            // The loop ends at the root's END_OBJECT or once every header field has been seen. A
            // repeated field counts once, and its last value wins.
            while (seen.size() < HEADER_FIELDS && p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.currentName();
                // The value token is already taken, so every branch must consume a structure whole
                // to leave the parser on the next field name.
                JsonToken value = p.nextToken();
                switch (field) {
                    case "type" -> type = textOrEmpty(p, value);
                    case "version" -> version = textOrNull(p, value);
                    case "retrieved" -> retrieved = textOrNull(p, value);
                    case "source" -> source = textOrNull(p, value);
                    case "house_format" -> houseFormat = houseFormat(p, value);
                    default -> p.skipChildren();
                }
                // Only header names count, so other fields, however many, never end the loop
                // early.
                if (HEADER_FIELD_NAMES.contains(field)) {
                    seen.add(field);
                }
            }
            // A missing or blank type reads as "", never null.
            return new Header(type != null ? type : "", version, retrieved, houseFormat, source);
        }
    }

    /** A buffered stream of the file, decompressed when its name ends in {@code .gz}. */
    private static InputStream open(Path aFile) throws IOException {
        InputStream raw = new BufferedInputStream(Files.newInputStream(aFile), BUFFER);
        Path name = aFile.getFileName();
        if (name != null && name.toString().endsWith(".gz")) {
            try {
                // GZIPInputStream reads the gzip header in its constructor. If that fails, the
                // file stream is closed here, because the caller's try never receives it.
                return new GZIPInputStream(raw, BUFFER);
            } catch (IOException e) {
                raw.close();
                throw e;
            }
        }
        return raw;
    }

    private static ValueMapDictionary read(JsonParser aParser, Path aFile) throws IOException {
        if (aParser.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException(aFile + " is not a house-format dictionary (no JSON object)");
        }
        String type = "";
        String version = null;
        String retrieved = null;
        String source = null;
        int houseFormat = 1;
        Map<String, Map<String, String>> levels = new LinkedHashMap<>();
        Map<String, Map<String, String>> pairs = new LinkedHashMap<>();
        Map<String, Map<String, String>> decodes = new LinkedHashMap<>();
        // Shared instances for repeated keys and values
        Map<String, String> canonical = new HashMap<>();
        // Whether any string content was skipped rather than kept
        boolean skippedContent = false;
        // Reading stops at the root's END_OBJECT, so anything after the root object is not read. A
        // repeated block adds to the same map, and its outer keys replace earlier ones.
        while (aParser.nextToken() == JsonToken.FIELD_NAME) {
            String field = aParser.currentName();
            JsonToken value = aParser.nextToken();
            switch (field) {
                case "type" -> type = textOrEmpty(aParser, value);
                case "version" -> version = textOrNull(aParser, value);
                case "retrieved" -> retrieved = textOrNull(aParser, value);
                case "source" -> source = textOrNull(aParser, value);
                case "house_format" -> houseFormat = houseFormat(aParser, value);
                // The keys of levels are upper-cased; the keys of decodes stay as written.
                case "levels" -> readNestedMap(aParser, value, levels, canonical, true);
                // skippedContent only ever turns true, and each skip still runs in full, since a
                // compound assignment always evaluates its right side.
                case "hierarchy" -> skippedContent |= skipStringLists(aParser, value);
                case "hierarchy_by_level" -> skippedContent |= skipByLevel(aParser, value);
                case "pairs" -> skippedContent |= readPairs(aParser, value, pairs, canonical);
                case "attributes" -> skippedContent |= skipNestedMap(aParser, value);
                case "decodes" -> readNestedMap(aParser, value, decodes, canonical, false);
                default -> aParser.skipChildren();
            }
        }
        // Without a version, the provenance is NONE.
        ValueMapDictionary.Provenance provenance = version == null ? ValueMapDictionary.Provenance.NONE
                : new ValueMapDictionary.Provenance(version);
        return ValueMapDictionary.formatSubset(
                new ValueMapDictionary.Header(type, type.isEmpty() ? fileStem(aFile) : type, provenance, source,
                        retrieved, houseFormat),
                levels, pairs, decodes, skippedContent);
    }

    /** The lower-cased file name without {@code .gz}, then without {@code .json}. */
    static String fileStem(Path aFile) {
        Path name = aFile.getFileName();
        // A path without a name component gives "". The name is lower-cased before the suffix
        // checks, so ".JSON.GZ" is removed too.
        String n = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".gz")) {
            n = n.substring(0, n.length() - ".gz".length());
        }
        return n.endsWith(".json") ? n.substring(0, n.length() - ".json".length()) : n;
    }

    private static String textOrEmpty(JsonParser aParser, JsonToken aToken) throws IOException {
        String s = textOrNull(aParser, aToken);
        return s != null ? s : "";
    }

    /** The value when it is a non-blank string; anything else reads as absent, a structure being
     * skipped whole. */
    private static @Nullable String textOrNull(JsonParser aParser, JsonToken aToken) throws IOException {
        // A blank string counts as absent, like a number, boolean or null.
        if (aToken == JsonToken.VALUE_STRING) {
            String s = aParser.getText();
            return s.isBlank() ? null : s;
        }
        // A structure is skipped so the parser stands after the value.
        if (aToken.isStructStart()) {
            aParser.skipChildren();
        }
        return null;
    }

    /** The format number, from an int or a numeric string; 1 for anything else. */
    private static int houseFormat(JsonParser aParser, JsonToken aToken) throws IOException {
        if (aToken == JsonToken.VALUE_NUMBER_INT) {
            // An integer beyond int range gives 1 rather than an exception from getIntValue, and a
            // fractional number also gives 1. A string " 2 " gives 2.
            return aParser.getNumberType() == JsonParser.NumberType.INT ? aParser.getIntValue() : 1;
        }
        if (aToken == JsonToken.VALUE_STRING) {
            try {
                return Integer.parseInt(aParser.getText().trim());
            } catch (NumberFormatException e) {
                return 1;
            }
        }
        if (aToken.isStructStart()) {
            aParser.skipChildren();
        }
        return 1;
    }

    /** The first-seen instance equal to the text, so repeats share one string. A text seen
     * before stands for itself. */
    static String canonical(Map<String, String> aCanonical, String aText) {
        // putIfAbsent returns the earlier instance, if there is one.
        String prev = aCanonical.putIfAbsent(aText, aText);
        return prev != null ? prev : aText;
    }

    /**
     * An object of objects, read into {@code outer → key → value} maps, with the keys upper-cased
     * when asked: the {@code levels} block and the {@code decodes} block. Non-string values are
     * skipped.
     */
    private static void readNestedMap(
            JsonParser aParser, JsonToken aToken,
            Map<String, Map<String, String>> aOut, Map<String, String> aCanonical, boolean aUpperKeys
    ) throws IOException {
        if (aToken != JsonToken.START_OBJECT) {
            // Not an object: nothing to take, but its tokens must still be consumed
            skipValue(aParser, aToken);
            return;
        }
        while (aParser.nextToken() == JsonToken.FIELD_NAME) {
            String outer = aParser.currentName();
            // The map is created before the value is checked, so a non-object value still records
            // its outer key with an empty map.
            Map<String, String> inner = new HashMap<>();
            JsonToken innerToken = aParser.nextToken();
            if (innerToken == JsonToken.START_OBJECT) {
                while (aParser.nextToken() == JsonToken.FIELD_NAME) {
                    String key = aParser.currentName();
                    JsonToken valueToken = aParser.nextToken();
                    // Non-string values are dropped without setting skippedContent.
                    if (valueToken != JsonToken.VALUE_STRING) {
                        skipValue(aParser, valueToken);
                        continue;
                    }
                    String value = aParser.getText();
                    // Keys are upper-cased before canonicalizing, so "pt" and "PT" share one key
                    // instance.
                    inner.put(
                            canonical(aCanonical, aUpperKeys ? key.toUpperCase(Locale.ROOT) : key),
                            canonical(aCanonical, value)
                    );
                }
            }
            else {
                skipValue(aParser, innerToken);
            }
            // A repeated outer key replaces the earlier map.
            aOut.put(outer, inner);
        }
    }

    /** The {@code pairs} block: only the v1 registries are kept; returns whether string content
     * of the others was skipped. */
    private static boolean readPairs(
            JsonParser aParser, JsonToken aToken,
            Map<String, Map<String, String>> aOut, Map<String, String> aCanonical
    ) throws IOException {
        if (aToken != JsonToken.START_OBJECT) {
            skipValue(aParser, aToken);
            return false;
        }
        boolean skippedContent = false;
        while (aParser.nextToken() == JsonToken.FIELD_NAME) {
            String registry = aParser.currentName();
            JsonToken innerToken = aParser.nextToken();
            // Registry names must match exactly, case included.
            if (!ValueMapDictionary.V1_REGISTRY_NAMES.contains(registry)) {
                // Not a v1 registry: skipped, noting whether content was dropped
                skippedContent |= skipInner(aParser, innerToken);
                continue;
            }
            Map<String, String> inner = new HashMap<>();
            if (innerToken == JsonToken.START_OBJECT) {
                while (aParser.nextToken() == JsonToken.FIELD_NAME) {
                    String key = aParser.currentName();
                    JsonToken valueToken = aParser.nextToken();
                    if (valueToken != JsonToken.VALUE_STRING) {
                        skipValue(aParser, valueToken);
                        continue;
                    }
                    inner.put(canonical(aCanonical, key), canonical(aCanonical, aParser.getText()));
                }
            }
            else {
                skipValue(aParser, innerToken);
            }
            aOut.put(registry, inner);
        }
        return skippedContent;
    }

    /** Skips an object of objects, such as the {@code attributes} block; returns whether any
     * string value was skipped. */
    private static boolean skipNestedMap(JsonParser aParser, JsonToken aToken) throws IOException {
        if (aToken != JsonToken.START_OBJECT) {
            skipValue(aParser, aToken);
            return false;
        }
        boolean content = false;
        while (aParser.nextToken() == JsonToken.FIELD_NAME) {
            // A registry whose value is not an object counts as no content, even when it is a bare
            // string.
            content |= skipInner(aParser, aParser.nextToken());
        }
        return content;
    }

    /** Skips one object; returns whether it held a string value. */
    private static boolean skipInner(JsonParser aParser, JsonToken aToken) throws IOException {
        if (aToken != JsonToken.START_OBJECT) {
            skipValue(aParser, aToken);
            return false;
        }
        boolean content = false;
        while (aParser.nextToken() == JsonToken.FIELD_NAME) {
            JsonToken v = aParser.nextToken();
            // Only strings directly in the object count; strings nested deeper are skipped unseen.
            content |= v == JsonToken.VALUE_STRING;
            skipValue(aParser, v);
        }
        return content;
    }

    /** Skips the {@code hierarchy} block token by token: object → term → list. */
    private static boolean skipStringLists(JsonParser aParser, JsonToken aToken) throws IOException {
        if (aToken != JsonToken.START_OBJECT) {
            skipValue(aParser, aToken);
            return false;
        }
        boolean content = false;
        while (aParser.nextToken() == JsonToken.FIELD_NAME) {
            JsonToken listToken = aParser.nextToken();
            if (listToken != JsonToken.START_ARRAY) {
                skipValue(aParser, listToken);
                continue;
            }
            JsonToken t;
            // Strings inside nested structures are skipped without counting; only strings directly
            // in the list set content.
            while ((t = aParser.nextToken()) != JsonToken.END_ARRAY) {
                if (t.isStructStart()) {
                    aParser.skipChildren();
                }
                else if (t == JsonToken.VALUE_STRING) {
                    content = true;
                }
            }
        }
        return content;
    }

    /** Skips the {@code hierarchy_by_level} block: object → level → term → field → list. */
    private static boolean skipByLevel(JsonParser aParser, JsonToken aToken) throws IOException {
        if (aToken != JsonToken.START_OBJECT) {
            skipValue(aParser, aToken);
            return false;
        }
        boolean content = false;
        while (aParser.nextToken() == JsonToken.FIELD_NAME) {
            JsonToken levelToken = aParser.nextToken();
            if (levelToken != JsonToken.START_OBJECT) {
                skipValue(aParser, levelToken);
                continue;
            }
            while (aParser.nextToken() == JsonToken.FIELD_NAME) {
                JsonToken termToken = aParser.nextToken();
                if (termToken != JsonToken.START_OBJECT) {
                    skipValue(aParser, termToken);
                    continue;
                }
                while (aParser.nextToken() == JsonToken.FIELD_NAME) {
                    // Each field's value is expected to be a list, and anything else is skipped as
                    // no content.
                    content |= skipScalarList(aParser, aParser.nextToken());
                }
            }
        }
        return content;
    }

    private static boolean skipScalarList(JsonParser aParser, JsonToken aToken) throws IOException {
        if (aToken != JsonToken.START_ARRAY) {
            skipValue(aParser, aToken);
            return false;
        }
        boolean content = false;
        JsonToken t;
        while ((t = aParser.nextToken()) != JsonToken.END_ARRAY) {
            if (t.isStructStart()) {
                aParser.skipChildren();
            }
            else if (t == JsonToken.VALUE_STRING) {
                content = true;
            }
        }
        return content;
    }

    /** After a {@code nextToken} that returned a value token: consumes the whole value when it is
     * a structure, so the parser stands before the enclosing object's next field. */
    private static void skipValue(JsonParser aParser, JsonToken aToken) throws IOException {
        // A scalar was already consumed by that nextToken, so only a structure needs skipping.
        if (aToken.isStructStart()) {
            aParser.skipChildren();
        }
    }
}
