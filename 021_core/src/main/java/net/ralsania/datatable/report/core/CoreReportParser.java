package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;

import net.ralsania.datatable.help.URIHelper;

/**
 * Parser for CDISC Core validation reports (JSON format).
 */
public class CoreReportParser
{

    /**
     * Configured only in the constructor, so one mapper can serve concurrent parses.
     */
    private final ObjectMapper objectMapper;

    public CoreReportParser()
    {
        this.objectMapper = new ObjectMapper();
        // Fields that CoreValidationReport does not model are ignored instead of failing the
        // parse.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Parse a JSON report file.
     *
     * @param file the JSON file to parse
     * @return parsed CoreValidationReport
     * @throws IOException if file cannot be read or parsed
     */
    public CoreValidationReport parse(File file) throws IOException
    {
        return objectMapper.readValue(file, CoreValidationReport.class);
    }

    /**
     * Parse a JSON report from a URI opened via {@link URIHelper}.
     *
     * @param aUri the URI to read from
     * @return parsed CoreValidationReport
     * @throws IOException if the resource cannot be read or parsed
     */
    public CoreValidationReport parse(URI aUri) throws IOException
    {
        try (InputStream in = URIHelper.openStream(aUri))
        {
            return parse(in);
        }
    }

    /**
     * Parse a JSON report from a path.
     *
     * @param path the path to the JSON file
     * @return parsed CoreValidationReport
     * @throws IOException if file cannot be read or parsed
     */
    public CoreValidationReport parse(Path path) throws IOException
    {
        // Path.toFile works only for the default file system. Paths from other providers throw
        // UnsupportedOperationException.
        return objectMapper.readValue(path.toFile(), CoreValidationReport.class);
    }

    /**
     * Parse a JSON report from a string.
     *
     * @param json the JSON string to parse
     * @return parsed CoreValidationReport
     * @throws IOException if parsing fails
     */
    public CoreValidationReport parseString(String json) throws IOException
    {
        return objectMapper.readValue(json, CoreValidationReport.class);
    }

    /**
     * Parse a JSON report from an input stream.
     *
     * @param inputStream the input stream containing JSON
     * @return parsed CoreValidationReport
     * @throws IOException if parsing fails
     */
    public CoreValidationReport parse(InputStream inputStream) throws IOException
    {
        // By default Jackson closes the stream once reading ends, so the caller cannot keep
        // reading from it.
        return objectMapper.readValue(inputStream, CoreValidationReport.class);
    }

    /**
     * Convert report to JSON string.
     *
     * @param report the report to convert
     * @return JSON string representation
     * @throws IOException if conversion fails
     */
    public String toJson(CoreValidationReport report) throws IOException
    {
        return objectMapper.writerWithDefaultPrettyPrinter()
                .writeValueAsString(report);
    }

    /**
     * Write report to file.
     *
     * @param report the report to write
     * @param file the target file
     * @throws IOException if writing fails
     */
    public void writeToFile(CoreValidationReport report, File file) throws IOException
    {
        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(file, report);
    }
}
