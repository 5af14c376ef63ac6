package net.ralsania.datatable.dictionary.convert;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.Nullable;

/**
 * The freely downloadable distributions: MED-RT and the SEND Neoplasm terminology from NCI EVS,
 * UNII from precisionFDA. {@link #resolve()} downloads the files into a private temporary folder
 * (unpacking archives), recording each download's URL and SHA-256; {@link #close()} removes the
 * folder.
 */
public final class HttpDictionarySource implements DictionarySource {

	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/** One file to fetch, saved under {@code name}, unpacked when it is a ZIP archive. */
	private record Download(String url, String name, boolean unzip) {
	}

	private final List<Download> downloads;
	private final List<Artefact> artefacts = new ArrayList<>();
	private @Nullable Path dir;

	private HttpDictionarySource(List<Download> aDownloads) {
		downloads = aDownloads;
	}

	/** The MED-RT XML release ({@code MED-RT/Core_MEDRT_XML.zip}) below the EVS base URL. */
	public static HttpDictionarySource medRt(String aEvsBase) {
		return new HttpDictionarySource(
				List.of(new Download(slashed(aEvsBase) + "MED-RT/Core_MEDRT_XML.zip", "Core_MEDRT_XML.zip", true)));
	}

	/**
	 * The current SEND terminology below the EVS base URL: the text file the codelist is read from
	 * and the ODM file that dates the release.
	 */
	public static HttpDictionarySource neoplasm(String aEvsBase) {
		String send = slashed(aEvsBase) + "CDISC/SEND/";
		return new HttpDictionarySource(List.of(
				new Download(send + "SEND%20Terminology.txt", "SEND Terminology.txt", false),
				new Download(send + "SEND%20Terminology.odm.xml", "SEND Terminology.odm.xml", false)));
	}

	/** The UNII archive at {@code aArchiveUrl}. */
	public static HttpDictionarySource unii(String aArchiveUrl) {
		return new HttpDictionarySource(List.of(new Download(aArchiveUrl, "UNII_Data.zip", true)));
	}

	private static String slashed(String aBase) {
		return aBase.endsWith("/") ? aBase : aBase + "/";
	}

	@Override
	public synchronized Path resolve() throws IOException {
		if (dir != null) {
			return dir;
		}
		Path target = Files.createTempDirectory("dictionary-download");
		dir = target;
		try (HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT)
				.followRedirects(HttpClient.Redirect.NORMAL).build()) {
			for (Download d : downloads) {
				Path file = target.resolve(d.name());
				MessageDigest md = RawDictionaryFiles.digest();
				try (InputStream in = new DigestInputStream(fetch(http, d.url()), md)) {
					Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
				}
				artefacts.add(new Artefact(d.name(), d.url(), HexFormat.of().formatHex(md.digest())));
				if (d.unzip()) {
					unzip(file, target);
				}
			}
		}
		return target;
	}

	private static InputStream fetch(HttpClient aHttp, String aUrl) throws IOException {
		HttpResponse<InputStream> response;
		try {
			response = aHttp.send(HttpRequest.newBuilder(URI.create(aUrl)).timeout(Duration.ofMinutes(30)).GET()
					.build(), HttpResponse.BodyHandlers.ofInputStream());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Download of " + aUrl + " interrupted", e);
		}
		if (response.statusCode() != 200) {
			response.body().close();
			throw new IOException("Download of " + aUrl + " failed: HTTP " + response.statusCode());
		}
		return response.body();
	}

	/** Unpacks the archive into the folder, refusing entries that would land outside it. */
	private static void unzip(Path aZip, Path aDir) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aZip))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				Path out = aDir.resolve(e.getName()).normalize();
				if (!out.startsWith(aDir)) {
					throw new IOException("Archive entry " + e.getName() + " of " + aZip + " lies outside its folder");
				}
				if (e.isDirectory()) {
					Files.createDirectories(out);
				} else {
					Files.createDirectories(out.getParent());
					Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	@Override
	public String provenance() {
		return downloads.stream().map(Download::url).collect(Collectors.joining(" "));
	}

	@Override
	public synchronized List<Artefact> artefacts() {
		return List.copyOf(artefacts);
	}

	@Override
	public synchronized void close() throws IOException {
		if (dir != null) {
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
					Files.deleteIfExists(p);
				}
			}
			dir = null;
		}
	}
}
