// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.Presence;
import net.ralsania.corej.core.metadata.store.StoreFormatException;
import net.ralsania.corej.core.metadata.store.StoredCtPackage;

import org.jspecify.annotations.Nullable;

/**
 * Binds a metadata store to a Define-XML check: the CT packages the user named that the store holds, and the store
 * itself for the CDISC Library lookups. {@link #missedProducts()} are the guides the define.xml declares
 * ({@code def:Standard Type="IG"}) that the store lacks.
 */
public final class DefineStoreBinding implements AutoCloseable {

	private final @Nullable MetadataStore store;
	private final Map<String, StoredCtPackage> ct;
	private final String basis;
	private final String libraryBasis;
	private final List<String> missedProducts;

	private DefineStoreBinding(@Nullable MetadataStore aStore, Map<String, StoredCtPackage> aCt, String aBasis, String aLibraryBasis,
			List<String> aMissed) {
		store = aStore;
		ct = aCt;
		basis = aBasis;
		libraryBasis = aLibraryBasis;
		missedProducts = List.copyOf(aMissed);
	}

	/** @throws StudyValidationException when the store cannot be opened */
	public static DefineStoreBinding resolve(Path aDefineXml, List<String> aUserCtIds, @Nullable Path aStore) {
		if (aStore == null) {
			return new DefineStoreBinding(null, Map.of(), "CT basis: no metadata store is configured or seeded.",
					"Library basis: no metadata store is configured or seeded.", List.of());
		}
		MetadataStore store;
		try {
			store = MetadataStore.open(aStore);
		} catch (StoreFormatException ex) {
			throw new StudyValidationException(ex.describe() + ".", ex);
		} catch (IOException ex) {
			throw new StudyValidationException("The metadata store at " + aStore + " cannot be opened: " + ex.getMessage(), ex);
		}
		Map<String, StoredCtPackage> ct = new LinkedHashMap<>();
		List<String> unserved = new ArrayList<>();
		for (String id : aUserCtIds) {
			if (store.presence(id) == Presence.PRESENT) {
				ct.put(id, store.ctPackage(id).orElseThrow());
			} else {
				unserved.add(id);
			}
		}
		List<String> missed = new ArrayList<>();
		for (String key : declaredGuides(aDefineXml)) {
			if (store.product(key).isEmpty()) {
				missed.add(key);
			}
		}
		String basis = "CT basis: " + (ct.isEmpty() ? "no CT package" : "CT package(s) " + String.join(", ", ct.keySet()))
				+ " from the metadata store at " + aStore + (unserved.isEmpty() ? "" : "; not held: " + String.join(", ", unserved)) + ".";
		String libraryBasis = "Library basis: the metadata store at " + aStore
				+ (missed.isEmpty() ? "." : "; it lacks " + String.join(", ", missed) + ".");
		return new DefineStoreBinding(store, ct, basis, libraryBasis, missed);
	}

	/** The product keys of the guides a define.xml declares; none when it cannot be read. */
	private static List<String> declaredGuides(Path aDefineXml) {
		List<String> out = new ArrayList<>();
		try {
			NodeList standards = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aDefineXml.toFile())
					.getElementsByTagName("def:Standard");
			for (int i = 0; i < standards.getLength(); i++) {
				Element s = (Element) standards.item(i);
				if ("IG".equals(s.getAttribute("Type")) && !s.getAttribute("Name").isBlank()) {
					out.add("standards/" + s.getAttribute("Name").toLowerCase(Locale.ROOT) + "/"
							+ s.getAttribute("Version").replace('.', '-'));
				}
			}
		} catch (Exception ex) {
			// the engine reports an unreadable define.xml
		}
		return out;
	}

	public String basis() {
		return basis;
	}

	public String libraryBasis() {
		return libraryBasis;
	}

	public List<String> missedProducts() {
		return missedProducts;
	}

	/** The bound CT packages by id; empty when none is bound. */
	public Optional<Map<String, StoredCtPackage>> ctProvider() {
		return ct.isEmpty() ? Optional.empty() : Optional.of(ct);
	}

	/** The store answering the CDISC Library lookups; empty without a store. */
	public Optional<MetadataStore> libraryProvider() {
		return Optional.ofNullable(store);
	}

	@Override
	public void close() throws IOException {
		if (store != null) {
			store.close();
		}
	}
}
