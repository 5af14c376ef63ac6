/*
 * Opens the CDISC Library API as a library and lists its tables. provide resolves a name,
 * defaulting to CDISC, and an API key from the given properties. It builds the client once and
 * stores it in the CdiscApiLibrary, with the URI host as the label. Listing members needs that
 * client and fetches the product list on every call. Each member URI is rebuilt from the library's
 * scheme and authority plus a fixed path.
 */
package net.ralsania.datatable.provider.cdisc.library;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.cdisc.CdiscApiTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Provides the CDISC Library API as a library. Its members are the variable metadata and the codelist terms of all
 * products, then one member per product of the API's product list (named by its link path below {@code /mdr/},
 * labelled by the link title). As for {@link CdiscApiTableProvider}, only the scheme and host of the library URI are
 * kept; the server is the client's.
 */
public class CdiscApiLibraryProvider extends AbstractLibraryProvider {

    public CdiscApiLibraryProvider() {
        setName("CdiscApiLibraryProvider");
        setDescription("Provides the CDISC Library API as a library.");
    }

    @Override
    public List<FileInfo> getSupportedFileInfos() {
        return CdiscApiLibrarySupplier.FIS;
    }

    @Override
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        // The dialog offers the library name, defaulting to CDISC, and the API key of the table
        // provider.
        return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, "CDISC"), CdiscApiTableProvider.API_KEY);
    }

    @Override
    public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // With no properties, name and key are resolved as if the dialog were left empty.
        return provide(aUri, aFileInfo, Map.of());
    }

    @Override
    public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException {
        var name = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, "CDISC");
        // The client may be null; opening the library still succeeds, and the error surfaces when
        // members are listed.
        var client = CdiscApiTableProvider.buildClient(CdiscApiTableProvider.resolveApiKey(aProperties));
        return new CdiscApiLibrary(name, aUri.getHost(), aUri, client);
    }

    @Override
    public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
        // A library of another kind yields no members rather than an error.
        if (!(aLibrary instanceof CdiscApiLibrary lib)) {
            return Stream.empty();
        }
        var client = lib.getClient();
        if (client == null) {
            throw new IOException("No CDISC Library API key for library " + lib.getName());
        }
        var mems = new ArrayList<CdiscApiLibraryMember>();
        mems.add(new CdiscApiLibraryMember(lib, "metadata", "Variable metadata of all products", memberUri(lib, "/api/", "metadata")));
        mems.add(new CdiscApiLibraryMember(lib, "codelists", "Codelist terms of all products", memberUri(lib, "/api/", "codelists")));
        for (var l : client.getProducts().allLinks()) {
            // A link without href becomes empty and fails the prefix test, so it is skipped.
            var href = l.href().orElse("");
            if (href.startsWith("/mdr/")) {
                // substring(5) drops "/mdr/": href /mdr/sdtmig/3-4 gives the name sdtmig/3-4 and
                // the path /api/mdr/sdtmig/3-4 without a fragment; a link without a title gets a
                // null label.
                mems.add(new CdiscApiLibraryMember(lib, href.substring(5), l.getString("title").orElse(null), memberUri(lib, "/api" + href, null)));
            }
        }
        return mems.stream();
    }

    private static URI memberUri(CdiscApiLibrary aLibrary, String aPath, @Nullable String aFragment) throws IOException {
        var u = aLibrary.getUri();
        try {
            // The five-argument constructor quotes characters that are illegal in a path. With an
            // authority present, a path not starting with "/" throws URISyntaxException, which is
            // reported as IOException.
            return new URI(u.getScheme(), u.getAuthority(), aPath, null, aFragment);
        } catch (URISyntaxException ex) {
            throw new IOException("Not a valid CDISC Library member path: " + aPath, ex);
        }
    }

    @Override
    public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) throws IOException {
        // No columns are listed at library level; the stream is always empty.
        return Stream.empty();
    }
}
