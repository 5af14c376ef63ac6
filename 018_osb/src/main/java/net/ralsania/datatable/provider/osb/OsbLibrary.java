/*
 * Represents an OSB server as a data table library holding one lazily built JSON client.
 * getApiClient and close both lock the library, so close drops the transport and client together
 * and the next getApiClient call builds a fresh pair.
 */
package net.ralsania.datatable.provider.osb;

import java.io.IOException;
import java.net.URI;

import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.web.api.http.JdkHttpTransport;
import net.ralsania.web.api.json.JsonApiClient;

import org.jspecify.annotations.Nullable;

/**
 * The OSB library that takes an OSB server located at URI as URI to provide {@link ILibraryMember}.
 */
public class OsbLibrary extends AbstractDataTableLibrary {
	@Nullable
	private JsonApiClient apiClient;
	@Nullable
	private JdkHttpTransport transport;

	public OsbLibrary(String aName, @Nullable String aLabel, URI aUri) {
		super(aName, aLabel, aUri);
	}
	public synchronized JsonApiClient getApiClient() {
		if (apiClient == null) {
			URI uri = getUri();
			String baseUrl = uri.getScheme() + "://" + uri.getAuthority();
			transport = new JdkHttpTransport();
			apiClient = JsonApiClient.builder().transport(transport).baseUrl(baseUrl).defaultHeader("Accept",
					"application/json").build();
		}
		return apiClient;
	}
	@Override
	public String getType() {
		return "OSB";
	}
	@Override
	public FileInfo getFileInfo() {
		return OsbLibrarySupplier.FI_OSB;
	}

	@Override
	public synchronized void close() throws IOException  {
		if (transport != null) {
			transport.close();
			transport = null;
			apiClient = null;
		}
	}
}
