package net.ralsania.datatable.impl.report;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.ralsania.datatable.help.URIHelper;

import org.jspecify.annotations.Nullable;

/**
 * Reads the sheet names of an {@code .xlsx} workbook from its {@code xl/workbook.xml} entry alone, without opening
 * the whole workbook.
 * <p>
 * {@link #contains} compares names {@link #normalise normalised} and literally, never as a regex.
 * <p>
 * {@link #read(URI)} reads a {@code file:} URI through {@link #read(Path)} and streams any other URI through
 * {@link #read(InputStream)}.
 */
public final class XlsxSheetNames
{
    private static final String WORKBOOK_PART = "xl/workbook.xml";
    private static final String NOT_A_WORKBOOK = "not an xlsx workbook (no xl/workbook.xml)";
    /**
     * An optional namespace prefix such as "x:" is allowed. The \b after "sheet" excludes
     * "sheets". [^>]*? keeps the match inside one tag. Only a double-quoted name attribute is
     * read.
     */
    private static final Pattern SHEET = Pattern.compile( "<(?:[A-Za-z0-9]+:)?sheet\\b[^>]*?\\bname=\"([^\"]*)\"" );

    private XlsxSheetNames()
    {
    }

    /** Reads the sheet names of the {@code .xlsx} workbook at {@code aUri} ({@code file:} → {@link #read(Path)},
     *  otherwise streamed {@link #read(InputStream)}), in document order.
     *  @throws IOException if not an xlsx workbook or unreadable. */
    public static List<String> read(URI aUri)
    throws IOException
    {
        // A local file is read through ZipFile, which finds the entry directly. Any other URI has
        // its zip entries streamed in order.
        Path file = fileOf(aUri);
        if (file != null) {
            return read(file);
        }
        try (InputStream in = URIHelper.openStream(aUri)) {
            return read(in);
        }
    }

    /** Reads the sheet names of the {@code .xlsx} workbook at {@code aFile}, in document order.
     *  @throws IOException if the file is not a zip workbook or {@code xl/workbook.xml} is absent. */
    public static List<String> read(Path aFile)
    throws IOException
    {
        // Entry names are decoded as UTF-8.
        try (ZipFile zip = new ZipFile(aFile.toFile(), StandardCharsets.UTF_8)) {
            ZipEntry entry = zip.getEntry( WORKBOOK_PART );
            if (entry == null) {
                throw new IOException( NOT_A_WORKBOOK );
            }
            try (InputStream in = zip.getInputStream( entry )) {
                return parse( new String( in.readAllBytes(), StandardCharsets.UTF_8 ));
            }
        }
    }

    /** Returns the local {@link Path} of {@code aUri} if it is a {@code file:} URI the default provider can
     *  resolve, else {@code null}. */
    private static @Nullable Path fileOf(URI aUri)
    {
        // The scheme is compared case-insensitively. A URI without a scheme is not a file URI, so
        // it is streamed.
        if (!"file".equalsIgnoreCase( aUri.getScheme() )) {
            return null;
        }
        try {
            return Path.of( aUri );
        }
        catch (IllegalArgumentException | FileSystemNotFoundException e) {
            return null;
        }
    }

    /** Reads the sheet names of the {@code .xlsx} workbook streamed from {@code aStream}, in document order,
     *  without buffering it to disk.
     *  @throws IOException if the stream is not a zip workbook or {@code xl/workbook.xml} is absent. */
    public static List<String> read(InputStream aStream)
    throws IOException
    {
        // The zip stream is not closed here, so closing aStream stays with the caller. read(URI)
        // closes the stream it opens.
        ZipInputStream zip = new ZipInputStream( aStream );
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (WORKBOOK_PART.equals( entry.getName() )) {
                // readAllBytes reads only the current entry. Entries after xl/workbook.xml are
                // never read.
                return parse( new String( zip.readAllBytes(), StandardCharsets.UTF_8 ));
            }
        }
        // An empty stream or a stream that is not a zip yields no entries and ends here.
        throw new IOException( NOT_A_WORKBOOK );
    }

    /** Extracts the sheet names from {@code xl/workbook.xml} text, in document order (entities decoded). */
    static List<String> parse(String aWorkbookXml)
    {
        List<String> out = new ArrayList<>();
        Matcher m = SHEET.matcher( aWorkbookXml );
        while (m.find()) {
            out.add( decode( m.group( 1 )));
        }
        return out;
    }

    /** True iff some name in {@code aNames} equals {@code aName} once both are {@link #normalise normalised}
     *  (case, whitespace, {@code _} and {@code -} folded), so {@code exercise_cc} matches a sheet
     *  {@code Exercise-CC}. Names are compared literally, never as regex. */
    public static boolean contains(List<String> aNames, String aName)
    {
        String wanted = normalise( aName );
        for (String n : aNames) {
            if (normalise( n ).equals( wanted )) {
                return true;
            }
        }
        return false;
    }

    /** Lowercase, turn {@code _}/{@code -} into spaces, collapse whitespace to single spaces, trim — so
     *  {@code QC_BITVALUE}, {@code QC bitvalue}, {@code QC-bitvalue} all meet. */
    public static String normalise( String aName )
    {
        // Locale.ROOT keeps the case mapping independent of the default locale. For example, "
        // QC__bitvalue " becomes "qc bitvalue".
        return aName.toLowerCase( Locale.ROOT )
                    .replace( '_', ' ' )
                    .replace( '-', ' ' )
                    .replaceAll( "\\s+", " " )
                    .trim();
    }

    private static String decode(String aValue)
    {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<". Numeric character
        // references are left as written.
        return aValue.replace( "&lt;", "<" )
                     .replace( "&gt;", ">" )
                     .replace( "&quot;", "\"" )
                     .replace( "&apos;", "'" )
                     .replace( "&amp;", "&" );
    }
}
