package net.ralsania.datatable.provider.cdisc.library;

import java.net.URI;

import net.ralsania.cdisc.library.api.client.CdiscLibraryClient;
import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;

import org.jspecify.annotations.Nullable;

/**
 * The CDISC Library API as a library; its members are the all-products tables and the products. It holds the client
 * built with the API key the library was opened with.
 */
public class CdiscApiLibrary extends AbstractDataTableLibrary {

    public static final String TYPE = "CDISC Library API";

    private final @Nullable CdiscLibraryClient client;

    public CdiscApiLibrary(String aName, @Nullable String aLabel, URI aUri, @Nullable CdiscLibraryClient aClient) {
        super(aName, aLabel, aUri, CdiscApiLibrarySupplier.FI_LIBRARY);
        client = aClient;
    }

    /** @return the client of this library; null when no API key was at hand. */
    public @Nullable CdiscLibraryClient getClient() {
        return client;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
