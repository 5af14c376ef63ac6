package net.ralsania.datatable.impl.library;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.GenericProviderFactory;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.library.ILibrarySupplier;

import org.jspecify.annotations.Nullable;

/**
 * Factory for libraries.
 *
 */
public final class LibraryProviderFactory extends GenericProviderFactory<ILibrarySupplier, ILibraryProvider, IDataTableLibrary> {
    private static final System.Logger LOGGER = System.getLogger(LibraryProviderFactory.class.getName());
    private static volatile @Nullable LibraryProviderFactory instance;

    /**
     * Returns the factory.
     * @return  The factory.
     */
    public static LibraryProviderFactory getInstance() {
        // Double-checked locking: volatile makes the constructed instance visible to other
        // threads, and the local copy avoids a second volatile read.
        LibraryProviderFactory res = instance;
        if (res == null) {
            synchronized(LibraryProviderFactory.class) {
            res = instance;
                if (res == null) {
                    res = instance = new LibraryProviderFactory();
                }
            }
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    private LibraryProviderFactory() {
        super(ILibrarySupplier.class);
    }
    
    /**
     * Returns the <b>FileInfo</b> (if available) that handles the specified file name.
     * @param aFileName         The name of the file to be read.
     * @return  The <b>FileInfo</b> for the specified file name or <i>null</i>.
     */
    public @Nullable FileInfo resolveFormatFromFileName(@Nullable String aFileName) {
        return FileInfo.findByFileName(aFileName, getFileInfos());
    }

    /**
     * Returns the properties required by URIs of the specified name with the optional <b>FileInfo</b>.
     * @param aUri              The URI to get the properties for.
     * @param aFileInfo         The <b>FileInfo</b> describing the file specified by the URI.
     *                          May be <i>null</i>.
     * @return the required properties.
     */
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        Optional<ILibraryProvider> provider = getFirstProviderFor(aUri, aFileInfo);
        // With no matching provider the result is an empty list.
        return provider.map(p -> p.getProviderProperties(aUri, aFileInfo)).orElse(Collections.emptyList());
    }


    /**
     * Returns a provided library for the specified URI and optional <b>FileInfo</b>.
     * <p>
     * Throws an {@code IOException} on provider failures and returns {@code null} if no provider was found.
     * </p>
     * @param aUri            the URI to provide a library for.
     * @param aFileInfo       the <b>FileInfo</b> describing the file specified by the URI.
     *                        May be <i>null</i>.
     * @param aProperties     possible properties required by the library provider.
     * @return A library provided from aUri or "null". Note: Will be null if no provider was found.
     * @exception IOException when the provider failed.
     */
    public @Nullable IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException {
        // Holds the first failure; later failures are attached to it as suppressed exceptions.
        Throwable t = null;
        for(ILibrarySupplier ps : getSuppliers()) {
            // Suppliers are tried in getSuppliers() order, and the first non-null library is
            // returned even if earlier providers failed.
            if(ps.canProvideFor(aUri, aFileInfo)) {
                ILibraryProvider provider = ps.getProvider(aUri, aFileInfo);
                if(provider != null) {
                    try {
                        IDataTableLibrary res = provider.provide(aUri, aFileInfo, aProperties);
                        // A null result is not a failure; the next supplier is tried.
                        if(res != null) {
                            return res;
                        }
                    } catch(Throwable ex) {
                        LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
                        if(t == null) {
                            t = ex;
                        } else {
                            t.addSuppressed(ex);
                        }
                    }
                }
            }
        }
        
        // Returns null only when no provider produced a library and none failed. IOException and
        // RuntimeException are rethrown as they are; anything else is wrapped in an IOException.
        if(t == null) {
            return null;
        } else if(t instanceof IOException ioException) {
            throw ioException;
        } else if(t instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        throw new IOException(t);
    }
}
