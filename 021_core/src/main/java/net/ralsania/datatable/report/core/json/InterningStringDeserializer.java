package net.ralsania.datatable.report.core.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Reads a scalar (string or number, e.g. {@code SEQ}) as text and shares equal strings through the
 * {@code Map<String,String>} the reader carries as attribute {@link #CACHE_KEY}; without one the text is
 * returned as read.
 */
public class InterningStringDeserializer extends JsonDeserializer<String> {

    /** The reader attribute holding the intern cache of one parse. */
    public static final String CACHE_KEY = InterningStringDeserializer.class.getName() + ".cache";

    @Override
    public @Nullable String deserialize(JsonParser aParser, DeserializationContext aContext) throws IOException {
        if (!aParser.currentToken().isScalarValue()) {
            return (String) aContext.handleUnexpectedToken(String.class, aParser);
        }
        return intern(aContext, aParser.getValueAsString());
    }

    /** The cached instance equal to {@code aText}, or {@code aText} itself. */
    @SuppressWarnings("unchecked")
    static @Nullable String intern(DeserializationContext aContext, @Nullable String aText) {
        Object cache = aContext.getAttribute(CACHE_KEY);
        if (aText == null || !(cache instanceof Map)) {
            return aText;
        }
        return ((Map<String, String>) cache).computeIfAbsent(aText, k -> k);
    }
}
