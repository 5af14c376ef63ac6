// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.metadata.pickle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.Nullable;

/**
 * Pickles in a repository's source archive: downloads {@code <repoUrl>/archive/<ref>.zip} and unpacks the entries under
 * {@code <top folder>/<subPath>/} into a work directory, which {@link #close()} removes.
 */
public final class HttpArchivePickleSource implements PickleSource {

	private final String repoUrl;
	private final String ref;
	private final String subPath;
	private final HttpClient client;
	private final @Nullable Path workParent;
	private @Nullable Path work;

	/**
	 * @param aClient the client to download with, {@code null} for a default one
	 * @param aWorkParent where the work directory goes, {@code null} for {@code java.io.tmpdir}
	 */
	public HttpArchivePickleSource(String aRepoUrl, String aRef, String aSubPath, @Nullable HttpClient aClient,
			@Nullable Path aWorkParent) {
		repoUrl = aRepoUrl.endsWith("/") ? aRepoUrl.substring(0, aRepoUrl.length() - 1) : aRepoUrl;
		ref = aRef;
		subPath = aSubPath.replaceAll("^/+|/+$", "");
		client = aClient != null ? aClient : HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		workParent = aWorkParent;
	}

	@Override
	public synchronized Path resolve() throws IOException {
		if (work != null) {
			return work.resolve(subPath);
		}
		Path dir = workParent != null ? Files.createTempDirectory(workParent, "pickles") : Files.createTempDirectory("pickles");
		work = dir;
		URI uri = URI.create(repoUrl + "/archive/" + ref + ".zip");
		HttpResponse<InputStream> response;
		try {
			response = client.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException("Download of " + uri + " interrupted", ex);
		}
		int found = 0;
		try (ZipInputStream zip = new ZipInputStream(response.body())) {
			if (response.statusCode() != 200) {
				throw new IOException("Download of " + uri + " failed: HTTP " + response.statusCode());
			}
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				// entries are <top folder>/<path>; keep those under the sub-path
				String name = e.getName().substring(e.getName().indexOf('/') + 1);
				if (!e.isDirectory() && name.startsWith(subPath + "/") && !name.contains("..")) {
					Path target = dir.resolve(name);
					Files.createDirectories(target.getParent());
					Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
					found++;
				}
			}
		}
		if (found == 0) {
			throw new IOException("The archive " + uri + " holds nothing under " + subPath);
		}
		return dir.resolve(subPath);
	}

	@Override
	public Optional<String> provenance() {
		return Optional.of(repoUrl + "@" + ref + "/" + subPath);
	}

	@Override
	public synchronized void close() throws IOException {
		if (work != null) {
			try (Stream<Path> files = Files.walk(work)) {
				for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
					Files.deleteIfExists(p);
				}
			}
			work = null;
		}
	}
}
