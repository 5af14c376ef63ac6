/*
 * Reads a JSON list of strings that may also arrive as one bare scalar, such as
 * "variables":"AETERM" instead of ["AETERM"]. Each element goes through one helper, which keeps
 * JSON null as a null element, turns numbers and other scalars into their text, shares equal
 * strings through the reader's intern cache, and hands nested arrays or objects to Jackson's
 * unexpected-token handling.
 */
package net.ralsania.datatable.report.core.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Reads a list of strings that the report may also write as a single scalar (a one-element list).
 * Null elements are kept; strings are interned like {@link InterningStringDeserializer}.
 */
public class ScalarOrStringListDeserializer extends JsonDeserializer<List<@Nullable String>> {

    @Override
    public List<@Nullable String> deserialize(JsonParser aParser, DeserializationContext aContext) throws IOException {
        // A new mutable list for each value, so no two fields share a list.
        List<@Nullable String> out = new ArrayList<>();
        // When the current token is not the start of an array, the scalar is read as a one-element
        // list: "AETERM" gives ["AETERM"].
        if (!aParser.isExpectedStartArrayToken()) {
            out.add(element(aParser, aContext));
            return out;
        }
        // nextToken moves onto each element in turn, and the loop stops on the closing bracket,
        // leaving the parser where Jackson expects it after the value.
        while (aParser.nextToken() != JsonToken.END_ARRAY) {
            out.add(element(aParser, aContext));
        }
        return out;
    }

    private static @Nullable String element(JsonParser aParser, DeserializationContext aContext) throws IOException {
        // A JSON null inside the array becomes a null element, so the positions of the other
        // elements are kept.
        if (aParser.currentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        if (!aParser.currentToken().isScalarValue()) {
            // An array or object element is not text; by default Jackson's handling throws a
            // mismatched-input error.
            return (String) aContext.handleUnexpectedToken(String.class, aParser);
        }
        // Numbers come back as their text, so 1 becomes "1".
        return InterningStringDeserializer.intern(aContext, aParser.getValueAsString());
    }
}
