package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.report.core.json.InterningStringDeserializer;

import org.jspecify.annotations.Nullable;

/**
 * Streaming parser for CDISC Core validation reports.
 *
 * <p>Unlike {@link CoreReportParser}, which deserializes the report in one go, this
 * variant:</p>
 * <ul>
 *   <li>supports a callback mode that hands each {@link IssueDetail} to a {@link Consumer} instead
 *       of collecting it into the report;</li>
 *   <li>streams {@code Issue_Details} element-by-element via Jackson's {@link JsonParser} rather than
 *       materializing the whole array before building a list;</li>
 *   <li>shares one intern cache per parse (see {@link InterningStringDeserializer}) across all
 *       section readers so recurring strings are shared instead of duplicated;</li>
 *   <li>offers every top-level field to a {@link RootFieldHandler} first; fields it does not consume
 *       are read into the typed report sections, and unknown sections are skipped.</li>
 * </ul>
 */
public class CoreReportParser2
{

    /**
     * Handles top-level root fields before the parser processes them.
     * <p>
     * For fields the handler returns {@code true}, ownership of the JSON value passes to the
     * handler: it MUST consume the current value. For fields it returns {@code false} for, the
     * parser reads the value itself (known sections) or skips it (unknown sections).
     */
    @FunctionalInterface
    public interface RootFieldHandler
    {
        /**
         * @param fieldName the current field name
         * @param parser the parser, positioned on the field's value
         * @return true if the field was consumed by this handler, false to let the parser process it
         */
        boolean handle(String fieldName, JsonParser parser) throws IOException;
    }

    private final ObjectMapper objectMapper;
    private final JsonFactory jsonFactory;

    public CoreReportParser2()
    {
        this.objectMapper = new ObjectMapper();
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.jsonFactory = objectMapper.getFactory();
    }

    /** Parses a JSON report file into a full {@link CoreValidationReport}. */
    public CoreValidationReport parse(File aFile) throws IOException
    {
        try (InputStream in = Files.newInputStream(aFile.toPath()))
        {
            return parse(in, null);
        }
    }

    /** Parses a JSON report from a URI into a full {@link CoreValidationReport}. */
    public CoreValidationReport parse(URI aUri) throws IOException
    {
        try (InputStream in = URIHelper.openStream(aUri))
        {
            return parse(in, null);
        }
    }

    /** Parses a JSON report file into a full {@link CoreValidationReport}. */
    public CoreValidationReport parse(Path aPath) throws IOException
    {
        try (InputStream in = Files.newInputStream(aPath))
        {
            return parse(in, null);
        }
    }

    /** Parses a JSON report string into a full {@link CoreValidationReport}. */
    public CoreValidationReport parseString(String aJson) throws IOException
    {
        try (JsonParser parser = jsonFactory.createParser(aJson))
        {
            return parse(parser, null, null);
        }
    }

    /** Parses a JSON report input stream into a full {@link CoreValidationReport}. */
    public CoreValidationReport parse(InputStream aInputStream) throws IOException
    {
        return parse(aInputStream, null);
    }

    /**
     * Parses a JSON report from a URI, handing each {@code Issue_Details} entry to the handler
     * instead of materializing it into the report's issue list.
     */
    public CoreValidationReport parse(URI aUri, Consumer<IssueDetail> aHandler) throws IOException
    {
        try (InputStream in = URIHelper.openStream(aUri))
        {
            return parse(in, aHandler);
        }
    }

    /**
     * Parses a JSON report stream, handing each {@code Issue_Details} entry to the handler instead
     * of materializing it into the report's issue list.
     *
     * @param aInputStream the input stream containing the JSON report
     * @param aHandler receives each parsed entry, or null to materialize {@code Issue_Details}
     */
    public CoreValidationReport parse(InputStream aInputStream, @Nullable Consumer<IssueDetail> aHandler)
            throws IOException
    {
        return parse(aInputStream, aHandler, null);
    }

    /**
     * Parses a JSON report from a URI, handing each {@code Issue_Details} entry to the handler and
     * offering each root field to the root-field handler first.
     */
    public CoreValidationReport parse(URI aUri, @Nullable Consumer<IssueDetail> aHandler,
            @Nullable RootFieldHandler aRootHandler) throws IOException
    {
        try (InputStream in = URIHelper.openStream(aUri))
        {
            return parse(in, aHandler, aRootHandler);
        }
    }

    /**
     * Parses a JSON report stream, handing each {@code Issue_Details} entry to the handler and
     * offering each root field to the root-field handler first. Root fields the handler does
     * not consume are read into the report, or skipped if unknown.
     *
     * @param aInputStream the input stream containing the JSON report
     * @param aHandler receives each parsed entry, or null to materialize {@code Issue_Details}
     * @param aRootHandler is offered every top-level field first, or null
     * @throws IOException if the stream cannot be parsed or cannot be deserialized into a report
     */
    public CoreValidationReport parse(InputStream aInputStream, @Nullable Consumer<IssueDetail> aHandler,
            @Nullable RootFieldHandler aRootHandler) throws IOException
    {
        // With Jackson's default settings, closing the parser also closes the caller's stream.
        try (JsonParser parser = jsonFactory.createParser(aInputStream))
        {
            return parse(parser, aHandler, aRootHandler);
        }
    }

    /** Converts a report to a pretty-printed JSON string. */
    public String toJson(CoreValidationReport aReport) throws IOException
    {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(aReport);
    }

    /** Writes a report to a JSON file. */
    public void writeToFile(CoreValidationReport aReport, File aFile) throws IOException
    {
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(aFile, aReport);
    }

    // ---- core streaming loop ----

    private CoreValidationReport parse(JsonParser aParser, @Nullable Consumer<IssueDetail> aHandler,
            @Nullable RootFieldHandler aRootHandler) throws IOException
    {
        // One cache per parse: strings are shared across all sections of one report but never
        // across reports. The HashMap is touched only by this single-threaded parse.
        Map<String, String> internCache = new HashMap<>();

        // Empty input yields a null token and is rejected here with "got null".
        if (aParser.nextToken() != JsonToken.START_OBJECT)
        {
            throw new IOException("expected JSON object at root, got " + aParser.currentToken());
        }

        ConformanceDetails conformanceDetails = null;
        Map<String, @Nullable Object> conformanceProperties = null;
        List<DatasetDetail> datasetDetails = null;
        List<IssueSummary> issueSummary = null;
        // Unlike the other sections, this list is never null. It stays empty when Issue_Details is
        // absent, null, or handed to a handler.
        List<IssueDetail> issueDetails = new ArrayList<>();
        List<RuleReport> rulesReport = null;
        List<SkippedRule> skippedRules = null;

        while (aParser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = aParser.currentName();
            // Moves onto the value. Every branch below, and any root handler that consumes, must
            // leave the parser on the value's last token (a scalar or the closing bracket).
            // Otherwise the next nextToken does not land on the following field name.
            aParser.nextToken();
            if (fieldName == null)
            {
                continue;
            }
            // give the root-field handler first pick for every section
            if (aRootHandler != null && aRootHandler.handle(fieldName, aParser))
            {
                // The handler has consumed the value. If it left the parser inside the value, the
                // loop would read the value's inner fields as root fields.
                continue;
            }
            switch (fieldName)
            {
            case "Conformance_Details":
                conformanceProperties = readConformanceMap(aParser);
                // Converting from the raw map keeps every property in conformanceProperties,
                // including ones ConformanceDetails ignores. This conversion does not use the
                // intern cache.
                conformanceDetails = conformanceProperties != null
                        ? objectMapper.convertValue(conformanceProperties, ConformanceDetails.class)
                        : null;
                break;
            case "Dataset_Details":
                // If a section appears twice, the later list replaces the earlier one.
                // Issue_Details instead appends to the same sink or handler.
                datasetDetails = readList(aParser, internCache, DatasetDetail.class);
                break;
            case "Issue_Summary":
                issueSummary = readList(aParser, internCache, IssueSummary.class);
                break;
            case "Issue_Details":
                readIssueDetailsArray(aParser, internCache, aHandler, issueDetails);
                break;
            case "Rules_Report":
                rulesReport = readList(aParser, internCache, RuleReport.class);
                break;
            case "Skipped_Rules":
                skippedRules = readList(aParser, internCache, SkippedRule.class);
                break;
            // skipChildren is a no-op on scalars, so unknown scalar fields are dropped as well.
            default:
                aParser.skipChildren(); // forward-compat: unknown top-level section
                break;
            }
        }

        // Sections that were absent or null reach the builder as null.
        return CoreValidationReport.builder()
                .conformanceDetails(conformanceDetails)
                .conformanceProperties(conformanceProperties)
                .datasetDetails(datasetDetails)
                .issueSummary(issueSummary)
                .issueDetails(issueDetails)
                .rulesReport(rulesReport)
                .skippedRules(skippedRules)
                .build();
    }

    // ---- field readers ----

    private @Nullable Map<String, @Nullable Object> readConformanceMap(JsonParser aParser) throws IOException
    {
        if (aParser.currentToken() == JsonToken.VALUE_NULL)
        {
            return null;
        }
        if (aParser.currentToken() != JsonToken.START_OBJECT)
        {
            throw new IOException("expected object for Conformance_Details, got " + aParser.currentToken());
        }
        // The anonymous subclass captures the generic map type, and LinkedHashMap keeps the
        // document's key order. readValue leaves the parser on the closing brace.
        return objectMapper.readerFor(new TypeReference<LinkedHashMap<String, Object>>()
        {
        }).readValue(aParser);
    }

    private void readIssueDetailsArray(JsonParser aParser, Map<String, String> aInternCache,
            @Nullable Consumer<IssueDetail> aHandler, List<IssueDetail> aSink) throws IOException
    {
        if (aParser.currentToken() == JsonToken.VALUE_NULL)
        {
            return;
        }
        if (aParser.currentToken() != JsonToken.START_ARRAY)
        {
            throw new IOException("expected array for Issue_Details, got " + aParser.currentToken());
        }
        // One reader per array, reused for every element.
        ObjectReader reader = readerFor(IssueDetail.class, aInternCache);
        while (aParser.nextToken() != JsonToken.END_ARRAY)
        {
            // parser is positioned on the element's first token
            IssueDetail issue = reader.readValue(aParser);
            // The handler runs synchronously in document order, and entries are not retained here.
            // An exception it throws aborts the parse and propagates.
            if (aHandler != null)
            {
                aHandler.accept(issue);
            }
            else
            {
                aSink.add(issue);
            }
        }
    }

    private <T> @Nullable List<T> readList(JsonParser aParser, Map<String, String> aInternCache, Class<T> aElementType)
            throws IOException
    {
        // JSON null gives null, while [] gives an empty list, so callers can tell them apart.
        if (aParser.currentToken() == JsonToken.VALUE_NULL)
        {
            return null;
        }
        if (aParser.currentToken() != JsonToken.START_ARRAY)
        {
            throw new IOException("expected array, got " + aParser.currentToken());
        }
        List<T> result = new ArrayList<>();
        ObjectReader reader = readerFor(aElementType, aInternCache);
        while (aParser.nextToken() != JsonToken.END_ARRAY)
        {
            // parser is positioned on the element's first token
            result.add(reader.readValue(aParser));
        }
        return result;
    }

    private <T> ObjectReader readerFor(Class<T> aType, Map<String, String> aInternCache)
    {
        // Every reader of one parse carries the same map under CACHE_KEY, which is how the cache
        // is shared across sections. withAttribute returns a new reader and leaves the mapper
        // unchanged.
        return objectMapper.readerFor(aType).withAttribute(InterningStringDeserializer.CACHE_KEY, aInternCache);
    }

}
