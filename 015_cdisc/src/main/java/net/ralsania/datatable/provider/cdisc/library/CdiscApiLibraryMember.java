package net.ralsania.datatable.provider.cdisc.library;

import java.net.URI;

import net.ralsania.datatable.impl.library.AbstractLibraryMember;
import net.ralsania.datatable.provider.cdisc.CdiscApiProviderSupplier;

import org.jspecify.annotations.Nullable;

/**
 * A table of the CDISC Library API: its URI is {@code <scheme>://<host>/api/mdr/...} for one product, or
 * {@code .../api/#metadata} and {@code .../api/#codelists} for all products.
 */
public class CdiscApiLibraryMember extends AbstractLibraryMember {

    public CdiscApiLibraryMember(CdiscApiLibrary aLibrary, String aName, @Nullable String aLabel, URI aUri) {
        super(aLibrary, aName, aLabel, aUri, CdiscApiProviderSupplier.FI_CDISC);
    }
}
