// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store.seed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.ralsania.corej.core.Json;
import net.ralsania.corej.core.metadata.pickle.PickleSource;
import net.ralsania.corej.core.metadata.store.MetadataStore;
import net.ralsania.corej.core.metadata.store.StoredCtPackage;
import net.ralsania.corej.core.metadata.store.StoredProduct;

import net.razorvine.pickle.Unpickler;

/**
 * Seeds a {@link MetadataStore} from a directory of Python pickles. A pickle named after a CT package id
 * ({@code sdtmct-2024-09-27.pkl}) holds that package: a dict with {@code codelists} (or the bare list), each with
 * {@code submissionValue, conceptId, extensible, terms [{submissionValue, conceptId}]}. Any other pickle holding a dict
 * keyed by product keys ({@code standards/sdtmig/3-4}) gives those products (CDISC Library shape: {@code classes [{name,
 * classVariables, datasets [{name, datasetVariables}]}]}, {@code datasets}, {@code dataStructures}). Without
 * {@code refresh} the existing store's content is kept unless a pickle replaces it.
 */
public final class PickleStoreSeeder {

	private final PickleSource source;

	public PickleStoreSeeder(PickleSource aSource) {
		source = aSource;
	}

	public StoreSeedReport seed(StoreSeedOptions aOptions) throws IOException {
		Path dir = source.resolve();
		Path target = aOptions.target();
		Map<String, StoredCtPackage> ct = new TreeMap<>();
		Map<String, StoredProduct> products = new TreeMap<>();
		Set<String> enumerated = new TreeSet<>();
		List<String> details = new ArrayList<>();
		List<String> warnings = new ArrayList<>();
		if (!aOptions.refresh() && Files.isRegularFile(target)) {
			try (MetadataStore old = MetadataStore.open(target)) {
				enumerated.addAll(old.publishedCtPackages());
				old.publishedCtPackages().forEach(id -> old.ctPackage(id).ifPresent(p -> ct.put(id, p)));
				old.manifest().products().forEach(key -> old.product(key).ifPresent(p -> products.put(key, p)));
			}
			details.add("Kept the content of the existing store " + target + " (" + ct.size() + " CT package(s), " + products.size()
					+ " product(s))");
		}
		List<Path> pickles;
		try (Stream<Path> files = Files.list(dir)) {
			pickles = files.filter(p -> p.getFileName().toString().endsWith(".pkl")).sorted().toList();
		}
		int ctRead = 0;
		int productsRead = 0;
		for (Path p : pickles) {
			String file = p.getFileName().toString();
			String stem = file.substring(0, file.length() - ".pkl".length());
			try (InputStream in = Files.newInputStream(p)) {
				Object value = new Unpickler().load(in);
				if (MetadataStore.CT_PACKAGE_ID.matcher(stem).matches()) {
					ct.put(stem, Json.MAPPER.convertValue(value instanceof List ? Map.of("codelists", value) : value, StoredCtPackage.class));
					enumerated.add(stem);
					ctRead++;
				} else if (value instanceof Map<?, ?> m && !m.isEmpty() && m.keySet().stream().allMatch(k -> k instanceof String s && s.contains("/"))) {
					for (var e : m.entrySet()) {
						products.put(((String) e.getKey()).replaceAll("^/+", ""), Json.MAPPER.convertValue(e.getValue(), StoredProduct.class));
						productsRead++;
					}
				} else {
					details.add(file + " holds neither a CT package nor products: skipped");
				}
			} catch (IOException | RuntimeException ex) {
				warnings.add(file + " cannot be read: " + ex.getMessage());
			}
		}
		String provenance = aOptions.provenanceOverride() != null ? aOptions.provenanceOverride() : source.provenance().orElse(null);
		write(target, new MetadataStore.Manifest(MetadataStore.FORMAT_VERSION, aOptions.fetchedAt(), provenance, List.copyOf(enumerated),
				List.copyOf(products.keySet())), ct, products);
		String summary = "Seeded " + ctRead + " CT package(s) and " + productsRead + " product(s) from " + dir + " into " + target
				+ "; the store holds " + ct.size() + " CT package(s) and " + products.size() + " product(s)";
		return new StoreSeedReport(summary, List.copyOf(details), List.copyOf(warnings));
	}

	/** Writes the store beside the target and moves it into place. */
	private static void write(Path aTarget, MetadataStore.Manifest aManifest, Map<String, StoredCtPackage> aCt,
			Map<String, StoredProduct> aProducts)
			throws IOException {
		Path tmp = Files.createTempFile(aTarget.toAbsolutePath().getParent(), "metadata-store", ".tmp");
		try {
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tmp))) {
				put(zip, "manifest.json", aManifest);
				for (var e : aCt.entrySet()) {
					put(zip, "ct/" + e.getKey() + ".json", e.getValue());
				}
				for (var e : aProducts.entrySet()) {
					put(zip, "products/" + e.getKey() + ".json", e.getValue());
				}
			}
			Files.move(tmp, aTarget, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(tmp);
		}
	}

	private static void put(ZipOutputStream aZip, String aName, Object aValue) throws IOException {
		aZip.putNextEntry(new ZipEntry(aName));
		aZip.write(Json.MAPPER.writeValueAsBytes(aValue));
		aZip.closeEntry();
	}
}
