/*
 * Builds format catalogs for tables, folders and libraries, and attaches them to tables. Each file
 * or URI is read through getFormatCatalog(URI), which turns a missing provider into an
 * IOException. The folder and non-file table loaders catch each load failure, log it and go on.
 * They stack what loads in a fixed order: .sas7bcat catalogs, then formats.* tables only if no
 * catalog loaded, then define.xml, then the root catalog last. The flag fixed at construction
 * decides whether decorate wraps a catalog in dictionary formats. applyFormatCatalog decorates
 * before comparing with the table's current catalog.
 */
package net.ralsania.datatable.manager.local;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.NoSuchFileException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.dictionary.format.DictionaryFormatCatalog;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.impl.FormattedDataTable;
import net.ralsania.datatable.impl.formats.FormatCatalogProviderFactory;
import net.ralsania.datatable.impl.formats.RootFormatCatalog;
import net.ralsania.datatable.impl.formats.StackedFormatCatalog;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.provider.ILoadingProgressListener;

import org.jspecify.annotations.Nullable;

/**
 * Loads format catalogs for libraries, tables and folders and applies them to tables. Catalogs are
 * decorated with dictionary formats when the dictionary-format flag is set.
 */
class FormatCatalogLoadSupport {

    private static final System.Logger log = System.getLogger(FormatCatalogLoadSupport.class.getName());

    /**
     * Fixed for the lifetime of the instance; read by decorate on every call, so library, table
     * and apply paths all agree on decoration.
     */
    private final boolean resolveDictionaryFormats;

    /**
     * The no-argument form turns dictionary decoration on.
     */
    FormatCatalogLoadSupport() {
        this(true);
    }

    FormatCatalogLoadSupport(final boolean aResolveDictionaryFormats) {
        resolveDictionaryFormats = aResolveDictionaryFormats;
    }

    /** Whether catalogs are decorated with dictionary formats. */
    boolean isResolvingDictionaryFormats() {
        return resolveDictionaryFormats;
    }

    IFormatCatalog getFormatCatalog(final URI aUri, final @Nullable ILoadingProgressListener aProgressListener) throws IOException {
        // The factory is asked with null as its second argument; a null answer means no provider
        // accepted the URI.
        final IFormatCatalog fc = FormatCatalogProviderFactory
                .getInstance()
                .provide(aUri, null);
        if (fc == null) {
            // Turning "no provider" into an IOException lets callers handle it in the same catch
            // block as a real read failure.
            throw new IOException("Can not open %s as format catalog!".formatted(aUri));
        }

        return fc;
    }

    IFormatCatalog getFormatCatalog(final IDataTableLibrary aLibrary,
            final @Nullable ILoadingProgressListener aProgressListener) throws IOException {
        // A catalog held by the library itself takes precedence over anything found on disk.
        final IFormatCatalog cat = aLibrary.getFormatCatalog();
        // The folder may be null, for example when the library URI does not resolve to a file; the
        // null check below then selects the root catalog.
        final File folder = URIHelper.asFile(aLibrary.getUri());

        // A library without its own catalog falls back to its folder's catalog (a folder library),
        // else to the shared root catalog. If decoration returns null, the non-null check fails at
        // once with a NullPointerException.
        return Objects.requireNonNull(decorate(cat != null ? cat
                : folder != null && folder.isDirectory() ? loadFormatCatalogForFolder(folder) : RootFormatCatalog.getInstance()));
    }

    /** Wraps the catalog in a {@link DictionaryFormatCatalog}. */
    static @Nullable IFormatCatalog withDictionaries(final @Nullable IFormatCatalog aCatalog) {
        return DictionaryFormatCatalog.wrap(aCatalog);
    }

    /** Applies dictionary decoration when enabled by the flag. */
    @Nullable IFormatCatalog decorate(final @Nullable IFormatCatalog aCatalog) {
        return resolveDictionaryFormats ? withDictionaries(aCatalog) : aCatalog;
    }

    Stream<IDataFormat> getFormats(final IFormatCatalog aCatalog) {
        // Builds a new stream over the catalog's format collection on each call.
        return aCatalog.getFormats().stream();
    }

    /** Applies the (decorated) catalog to the table. A table already using the catalog, or a dictionary
     * wrapper of it, is returned unchanged; an {@link AbstractDataTable} is updated in place, any other
     * table is wrapped. */
    IDataTable applyFormatCatalog(final IDataTable aTable, final @Nullable IFormatCatalog aCatalog) {
        // A null input, or a null result from decoration, leaves the table untouched.
        final IFormatCatalog catalog = decorate(aCatalog);
        if (catalog == null) {
            return aTable;
        }

        final IFormatCatalog current = aTable.getFormatCatalog();
        // Both tests compare identity. With decoration on, the decorated catalog need not be the
        // object the table already holds, so a current DictionaryFormatCatalog whose delegate is
        // the undecorated aCatalog also counts as applied. Without that second test, such a table
        // would be set again or wrapped again.
        if (current != catalog && !(current instanceof DictionaryFormatCatalog dfc && dfc.getDelegate() == aCatalog)) {
            if (aTable instanceof AbstractDataTable adt) {
                // Mutates the given table and falls through to return that same object.
                adt.setFormatCatalog(catalog);
            } else {
                // Any other table type is wrapped, so callers must use the returned table rather
                // than the argument.
                return new FormattedDataTable(aTable, catalog);
            }
        }

        return aTable;
    }

    /**
     * Load format catalog for a table (file-scheme tables delegate to
     * {@link #loadFormatCatalogForFolder(File)}).
     * @param aTableUri URI of the table
     * @return Format catalog for the table
     */
    IFormatCatalog loadFormatCatalogForTable(final URI aTableUri, final @Nullable ILoadingProgressListener aProgressListener) {
        // The scheme is compared ignoring case.
        if ("file".equalsIgnoreCase(aTableUri.getScheme())) {
            try {
                final File asFile = Objects.requireNonNull(URIHelper.asFile(aTableUri), "file-scheme URI must resolve to a file");
                return loadFormatCatalogForFolder(asFile.getParentFile());
            } catch (final Exception ex) {
                log.log(System.Logger.Level.WARNING, ex.getMessage(), ex);
                return RootFormatCatalog.getInstance();
            }
        } else {
            // URIs that are not file URIs cannot be listed, so candidate names are resolved next
            // to the table URI instead.
            final StackedFormatCatalog sfc = new StackedFormatCatalog();

            final String path = aTableUri.getPath();
            {
                if (path.endsWith(".sas7bdat")) {
                    // resolve replaces the last path segment: ".../study/dm.sas7bdat" becomes
                    // ".../study/formats.sas7bcat". The suffix test is case-sensitive, unlike the
                    // lowercased filters in the folder loader.
                    final URI fcu = aTableUri.resolve("formats.sas7bcat");
                    try {
                        final IFormatCatalog cat = getFormatCatalog(fcu, aProgressListener);
                        log.log(System.Logger.Level.DEBUG, "Loaded format catalog from URI: \"{0}\"", fcu);
                        sfc.addCatalog(cat);
                    } catch (final Exception ex) {
                        final String msg = MessageFormat.format("Can''t load \"{0}\" as format catalog. Message was: {1}", fcu, ex.getMessage());
                        log.log(loadFailureLevel(ex), msg, ex);
                    }
                }
            }

            if (sfc.getCatalogCount() == 0) {
                // Runs only when no catalog loaded. Trace: path "/study/ae.xpt" gives name
                // "ae.xpt", ext "xpt" and the URI "formats.xpt". A .sas7bdat table whose catalog
                // failed tries "formats.sas7bdat" here.
                final String name = CDT.getAfterLast(path, '/');
                final String ext = CDT.getAfterLast(name, '.');
                if (!CDT.isBlankOrNull(ext)) {
                    final URI ftu = aTableUri.resolve("formats." + ext);
                    try {
                        final IFormatCatalog cat = getFormatCatalog(ftu, aProgressListener);
                        log.log(System.Logger.Level.DEBUG, "Loaded format table from URI: \"{0}\"", ftu);
                        sfc.addCatalog(cat);
                    } catch (final Exception ex) {
                        final String msg = MessageFormat.format("Can''t load \"{0}\" as format table. Message was: {1}", ftu, ex.getMessage());
                        log.log(loadFailureLevel(ex), msg, ex);
                    }
                }
            }

            // Tried whatever the earlier steps yielded; a missing define.xml is only logged.
            final URI define = aTableUri.resolve(DEFINE_XML_FILENAME);
            try {
                final IFormatCatalog cat = getFormatCatalog(define, aProgressListener);
                log.log(System.Logger.Level.DEBUG, "Loaded define.xml from URI: \"{0}\"", define);
                sfc.addCatalog(cat);
            } catch (final Exception ex) {
                final String msg = MessageFormat.format("Can''t load \"{0}\" as define.xml. Message was: {1}", define, ex.getMessage());
                log.log(loadFailureLevel(ex), msg, ex);
            }

            // Added after every catalog that loaded, so the returned stack holds at least the root
            // catalog.
            sfc.addCatalog(RootFormatCatalog.getInstance());

            return sfc;
        }
    }

    /**
     * Load format catalog for folder containing file-based tables.
     * @param aFolder Folder
     * @return Format catalog for folder
     */
    IFormatCatalog loadFormatCatalogForFolder(final File aFolder) {
        final StackedFormatCatalog sfc = new StackedFormatCatalog();

        // Lowercasing with Locale.ROOT makes ".SAS7BCAT" match independent of the default locale.
        // listFiles returns null when the folder is not a directory or cannot be read.
        final File[] catalogs = aFolder.listFiles((file, name) -> name.toLowerCase(Locale.ROOT).endsWith(".sas7bcat"));
        if (!CDT.isEmptyOrNull(catalogs)) {
            // Sorting by pathname fixes the stacking order, which listFiles does not guarantee.
            Arrays.sort(catalogs);

            for (final File fcf : catalogs) {
                log.log(System.Logger.Level.TRACE, "Found format catalog file: \"{0}\".", fcf.getAbsolutePath());
                try {
                    final IFormatCatalog cat = getFormatCatalog(fcf.toURI(), null);
                    sfc.addCatalog(cat);
                } catch (final Exception ex) {
                    final String msg = MessageFormat.format("Can''t load \"{0}\" as format catalog. Message was: {1}", fcf.getAbsolutePath(), ex.getMessage());
                    // A listed catalog file that fails is logged at warning level whatever the
                    // cause.
                    log.log(System.Logger.Level.WARNING, msg, ex);
                }
            }
        }

        if (sfc.getCatalogCount() == 0) {
            // The "formats." prefix also matches "formats.sas7bcat", so a catalog that failed
            // above is attempted again here along with files such as "formats.csv".
            final File[] tables = aFolder.listFiles((file, name) -> name.toLowerCase(Locale.ROOT).startsWith("formats."));
            if (!CDT.isEmptyOrNull(tables)) {
                Arrays.sort(tables);

                for (final File ftf : tables) {
                    log.log(System.Logger.Level.TRACE, "Found format table file: \"{0}\".", ftf.getAbsolutePath());
                    try {
                        final IFormatCatalog cat = getFormatCatalog(ftf.toURI(), null);
                        sfc.addCatalog(cat);
                    } catch (final Exception ex) {
                        final String msg = MessageFormat.format("Can''t load \"{0}\" as format table. Message was: {1}", ftf.getAbsolutePath(), ex.getMessage());
                        log.log(loadFailureLevel(ex), msg, ex);
                    }
                }
            }
        }

        final File define = new File(aFolder, DEFINE_XML_FILENAME);
        // isFile excludes a directory named define.xml as well as a missing file.
        if (define.isFile()) {
            log.log(System.Logger.Level.TRACE, "Found define.xml file: \"{0}\".", define.getAbsolutePath());
            try {
                final IFormatCatalog cat = getFormatCatalog(define.toURI(), null);
                sfc.addCatalog(cat);
            } catch (final Exception ex) {
                final String msg = MessageFormat.format("Can''t load \"{0}\" as define.xml file. Message was: {1}", define.getAbsolutePath(), ex.getMessage());
                log.log(loadFailureLevel(ex), msg, ex);
            }
        }

        sfc.addCatalog(RootFormatCatalog.getInstance());

        return sfc;
    }

    /** Missing optional definition files are logged at debug level; other failures keep warning. */
    private static System.Logger.Level loadFailureLevel(final Exception aEx) {
        // Walks the whole cause chain, so a not-found exception wrapped by the provider still
        // lowers the level to debug.
        for (Throwable t = aEx; t != null; t = t.getCause()) {
            if (t instanceof NoSuchFileException || t instanceof FileNotFoundException) {
                return System.Logger.Level.DEBUG;
            }
        }
        return System.Logger.Level.WARNING;
    }

    private static final String FORMATS_PREFIX = "formats.";
    private static final String DEFINE_XML_FILENAME = "define.xml";
}
