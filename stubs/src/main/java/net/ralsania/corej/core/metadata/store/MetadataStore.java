// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.ralsania.corej.core.Json;

import org.jspecify.annotations.Nullable;

/**
 * A metadata store: a zip holding {@code manifest.json} ({@link Manifest}), one {@code ct/<id>.json} per CT package
 * ({@link StoredCtPackage}) and one {@code products/<key>.json} per product ({@link StoredProduct}, keys such as
 * {@code standards/sdtmig/3-4}).
 */
public final class MetadataStore implements AutoCloseable {

	/** The store format this build reads and writes. */
	public static final int FORMAT_VERSION = 1;

	/** A CT package id: {@code <root>ct-<yyyy-mm-dd>}. */
	public static final Pattern CT_PACKAGE_ID = Pattern.compile("[a-z][a-z0-9-]*ct-\\d{4}-\\d{2}-\\d{2}");

	/** The store's table of contents: the CT packages it enumerates and the products it holds. */
	public record Manifest(int formatVersion, @Nullable String fetchedAt, @Nullable String provenance, List<String> ctPackages,
			List<String> products) {
		public Manifest {
			ctPackages = ctPackages == null ? List.of() : List.copyOf(ctPackages);
			products = products == null ? List.of() : List.copyOf(products);
		}
	}

	private final ZipFile zip;
	private final Manifest manifest;

	private MetadataStore(ZipFile aZip, Manifest aManifest) {
		zip = aZip;
		manifest = aManifest;
	}

	/**
	 * @throws StoreFormatException when the store is of another format version
	 * @throws IOException when the file is missing or no metadata store
	 */
	public static MetadataStore open(Path aFile) throws IOException {
		ZipFile zip = new ZipFile(aFile.toFile());
		try {
			ZipEntry entry = zip.getEntry("manifest.json");
			if (entry == null) {
				throw new IOException(aFile + " is not a metadata store (it has no manifest.json)");
			}
			Manifest manifest;
			try (InputStream in = zip.getInputStream(entry)) {
				manifest = Json.MAPPER.readValue(in, Manifest.class);
			}
			if (manifest.formatVersion() != FORMAT_VERSION) {
				throw new StoreFormatException(aFile, manifest.formatVersion(), FORMAT_VERSION);
			}
			return new MetadataStore(zip, manifest);
		} catch (IOException | RuntimeException ex) {
			zip.close();
			throw ex;
		}
	}

	public Manifest manifest() {
		return manifest;
	}

	/** The CT package ids the store enumerates (held or not). */
	public List<String> publishedCtPackages() {
		return manifest.ctPackages();
	}

	public Presence presence(String aCtPackageId) {
		if (aCtPackageId == null || !CT_PACKAGE_ID.matcher(aCtPackageId).matches()) {
			return Presence.MALFORMED;
		}
		return zip.getEntry("ct/" + aCtPackageId + ".json") != null ? Presence.PRESENT : Presence.ABSENT;
	}

	/** @throws UncheckedIOException when the entry cannot be read */
	public Optional<StoredCtPackage> ctPackage(String aId) {
		return read("ct/" + aId + ".json", StoredCtPackage.class);
	}

	/** @throws UncheckedIOException when the entry cannot be read */
	public Optional<StoredProduct> product(String aKey) {
		return read("products/" + aKey + ".json", StoredProduct.class);
	}

	private <T> Optional<T> read(String aEntry, Class<T> aType) {
		ZipEntry entry = zip.getEntry(aEntry);
		if (entry == null) {
			return Optional.empty();
		}
		try (InputStream in = zip.getInputStream(entry)) {
			return Optional.of(Json.MAPPER.readValue(in, aType));
		} catch (IOException ex) {
			throw new UncheckedIOException("Metadata store entry " + aEntry + " cannot be read: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}
}
