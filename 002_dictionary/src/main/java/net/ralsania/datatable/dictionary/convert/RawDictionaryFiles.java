package net.ralsania.datatable.dictionary.convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.ralsania.datatable.dictionary.DictionaryStoreLocator;

import org.jspecify.annotations.Nullable;

/**
 * The raw distribution files of the dictionaries: finding them in a distribution folder, reading
 * them, and the digest manifest {@value #MANIFEST} in the dictionary store, which records the
 * SHA-256 of every raw file installed from a local folder ({@code sha256sum} layout: digest, two
 * blanks, absolute path).
 */
public final class RawDictionaryFiles {

	/** The digest manifest's file name in the store. */
	public static final String MANIFEST = "raw-digests.sha256";

	/** How deep below a distribution folder its files are looked for. */
	private static final int SEARCH_DEPTH = 5;

	private RawDictionaryFiles() {
	}

	/** The manifest's entries, absolute path to SHA-256; empty when there is no manifest. */
	public static synchronized Map<Path, String> readDigests() throws IOException {
		Map<Path, String> out = new TreeMap<>();
		Path manifest = manifest();
		if (Files.isRegularFile(manifest)) {
			for (String line : Files.readAllLines(manifest, StandardCharsets.UTF_8)) {
				int gap = line.indexOf("  ");
				if (gap > 0) {
					out.put(Path.of(line.substring(gap + 2)).toAbsolutePath().normalize(), line.substring(0, gap));
				}
			}
		}
		return out;
	}

	/**
	 * Records the digests of the files below {@code aDir} (as deep as files are looked for) in the
	 * manifest, replacing its earlier entries below that folder. Nothing is recorded while the store
	 * does not exist.
	 */
	static synchronized void record(Path aDir) throws IOException {
		Path manifest = manifest();
		if (!Files.isDirectory(manifest.getParent())) {
			return;
		}
		Path root = aDir.toAbsolutePath().normalize();
		Map<Path, String> digests = readDigests();
		digests.keySet().removeIf(p -> p.startsWith(root));
		try (Stream<Path> files = Files.walk(root, SEARCH_DEPTH)) {
			for (Path f : files.filter(Files::isRegularFile).toList()) {
				digests.put(f, sha256(f));
			}
		}
		StringBuilder sb = new StringBuilder();
		digests.forEach((p, d) -> sb.append(d).append("  ").append(p).append('\n'));
		Path tmp = Files.createTempFile(manifest.getParent(), MANIFEST, ".tmp");
		Files.writeString(tmp, sb, StandardCharsets.UTF_8);
		Files.move(tmp, manifest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static Path manifest() {
		Path store = DictionaryStoreLocator.configuredStore();
		return (store != null ? store : DictionaryStoreLocator.defaultStore()).resolve(MANIFEST);
	}

	/** The hex SHA-256 of a file. */
	static String sha256(Path aFile) throws IOException {
		MessageDigest md = digest();
		try (InputStream in = new DigestInputStream(Files.newInputStream(aFile), md)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		return HexFormat.of().formatHex(md.digest());
	}

	static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first file (in path order) below {@code aDir} named {@code aName}, ignoring case;
	 * {@code null} when there is none.
	 */
	static @Nullable Path find(Path aDir, String aName) throws IOException {
		return findMatching(aDir, Pattern.compile(Pattern.quote(aName), Pattern.CASE_INSENSITIVE));
	}

	/** The first file (in path order) below {@code aDir} whose whole name matches; else {@code null}. */
	static @Nullable Path findMatching(Path aDir, Pattern aName) throws IOException {
		try (Stream<Path> files = Files.find(aDir, SEARCH_DEPTH,
				(p, a) -> a.isRegularFile() && aName.matcher(String.valueOf(p.getFileName())).matches())) {
			return files.sorted().findFirst().orElse(null);
		}
	}

	/** Like {@link #find}, throwing a message naming what the folder lacks. */
	static Path require(Path aDir, String aName, String aWhat) throws IOException {
		Path file = find(aDir, aName);
		if (file == null) {
			throw missing(aDir, aName, aWhat);
		}
		return file;
	}

	/** Like {@link #findMatching}, throwing a message naming what the folder lacks. */
	static Path requireMatching(Path aDir, Pattern aName, String aShown, String aWhat) throws IOException {
		Path file = findMatching(aDir, aName);
		if (file == null) {
			throw missing(aDir, aShown, aWhat);
		}
		return file;
	}

	/** The refusal of a folder that lacks a distribution file. */
	static IOException missing(Path aDir, String aName, String aWhat) {
		return new IOException("No " + aName + " in " + aDir + " — choose the folder of " + aWhat);
	}

	/** Group 1 of the pattern's first match in the file name, or {@code null}. */
	static @Nullable String nameGroup(Path aFile, Pattern aPattern) {
		Matcher m = aPattern.matcher(String.valueOf(aFile.getFileName()));
		return m.find() ? m.group(1) : null;
	}

	/** The file's lines: UTF-8, or ISO-8859-1 when it is not valid UTF-8. */
	static List<String> lines(Path aFile) throws IOException {
		try {
			return Files.readAllLines(aFile, StandardCharsets.UTF_8);
		} catch (CharacterCodingException e) {
			return Files.readAllLines(aFile, StandardCharsets.ISO_8859_1);
		}
	}

	/** Streams the lines of a large UTF-8 file, replacing malformed input. */
	static void eachLine(Path aFile, Consumer<String> aLine) throws IOException {
		var decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Files.newInputStream(aFile), decoder))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				aLine.accept(line);
			}
		}
	}

	/** Each row of a tab-separated file after its header row, with the header's {@link #columns}. */
	static void eachRow(Path aFile, BiConsumer<Map<String, Integer>, String[]> aRow) throws IOException {
		List<Map<String, Integer>> header = new ArrayList<>(1);
		eachLine(aFile, line -> {
			String[] f = tabs(line);
			if (header.isEmpty()) {
				header.add(columns(f));
			} else {
				aRow.accept(header.get(0), f);
			}
		});
	}

	/** The tab-separated fields of a line, trailing empty fields kept. */
	static String[] tabs(String aLine) {
		return aLine.split("\t", -1);
	}

	/** The header's column indexes by upper-cased name. */
	static Map<String, Integer> columns(String[] aHeader) {
		Map<String, Integer> out = new TreeMap<>();
		for (int i = 0; i < aHeader.length; i++) {
			out.putIfAbsent(aHeader[i].replace("\uFEFF", "").trim().toUpperCase(Locale.ROOT), i);
		}
		return out;
	}

	/** The field at the index, trimmed; {@code ""} when the row is shorter. */
	static String field(String[] aRow, @Nullable Integer aIndex) {
		return aIndex != null && aIndex < aRow.length ? aRow[aIndex].trim() : "";
	}

	/** Every file below {@code aDir} whose lower-cased name matches one of the globs. */
	static List<Path> matching(Path aDir, List<String> aGlobs) throws IOException {
		List<Path> out = new ArrayList<>();
		if (aGlobs.isEmpty()) {
			return out;
		}
		var fs = aDir.getFileSystem();
		var matchers = aGlobs.stream().map(g -> fs.getPathMatcher("glob:" + g)).toList();
		try (Stream<Path> files = Files.find(aDir, SEARCH_DEPTH, (p, a) -> a.isRegularFile())) {
			for (Path f : files.sorted().toList()) {
				Path name = Path.of(String.valueOf(f.getFileName()).toLowerCase(Locale.ROOT));
				if (matchers.stream().anyMatch(m -> m.matches(name))) {
					out.add(f);
				}
			}
		}
		return out;
	}
}
