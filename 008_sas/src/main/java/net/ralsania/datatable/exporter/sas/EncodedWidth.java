package net.ralsania.datatable.exporter.sas;

import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.provider.sas.SasExportLimits;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/** Byte-length helpers shared by the SAS export writers. */
public final class EncodedWidth {
    private EncodedWidth() {
        // utility class
    }

    /**
     * Widest encoded byte length of any value in a column, or {@code meta.getLength()} if the
     * column holds no text value.
     *
     * @param aTarget identification label for error messages (typically the export file name).
     */
    public static int maxEncodedWidth(IDataTableColumnMeta aMeta, IDataTableColumn aColumn, Charset aCharset,
            String aTarget) throws IOException {
        CharsetEncoder encoder = SasExportLimits.reportingEncoder(aCharset);
        long rows = aColumn.getRowCount();
        // Starting below zero lets an empty string, which encodes to 0 bytes, count as a text
        // value and return 0 instead of falling back to the column's declared length.
        int max = -1;
        for (long r = 0L; r < rows; r++) {
            String s = textOf(aColumn.getValue(r));
            if (s == null) {
                continue;
            }
            int len;
            try {
                // One encoder is reused for every row; this whole-buffer encode call resets it
                // first, so state never carries over between values.
                len = encoder.encode(CharBuffer.wrap(s)).remaining();
            } catch (CharacterCodingException e) {
                IOException ex = SasExportLimits.unencodableValue(aTarget, aMeta.getName(), r, aCharset);
                ex.initCause(e);
                throw ex;
            }
            max = Math.max(max, len);
        }
        return max >= 0 ? max : aMeta.getLength();
    }

    /**
     * Missing or invalid values and MissingValue markers count as no text; any other non-string
     * value is measured by its toString form.
     */
    private static @Nullable String textOf(@Nullable Object aRaw) {
        Object value = aRaw;
        if (value instanceof IDataValue dv) {
            value = dv.isMissingOrInvalid() ? null : dv.getValue();
        }
        if (value == null || value instanceof MissingValue) {
            return null;
        }
        return value instanceof String s ? s : value.toString();
    }
}
