package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import net.ralsania.datatable.dictionary.house.DictionaryStoreReader;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Installs dictionaries into a store. For each source it reads the release version, checks it,
 * converts the raw files and writes {@code <store>/<type>/<version>/<type>.json.gz} with the
 * licence notice and the distribution's licence files beside it; then it records the source in
 * {@code SOURCES.md} (section {@code ## <type>}) and the bound version in
 * {@code selected-versions.json}. A dry run converts and checks but writes nothing.
 */
public final class DictionaryInstaller {

	/** Which version the store binds after an install. */
	public enum Selection {
		/** The installed version becomes the bound one. */
		NEW_VERSION,
		/** The bound version stays; a type with none bound gets the installed one. */
		KEEP
	}

	private static final System.Logger LOGGER = System.getLogger(DictionaryInstaller.class.getName());

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The store's record of where each type was installed from. */
	static final String SOURCES = "SOURCES.md";

	/** The licence notice written beside a dictionary installed under its owner's terms. */
	static final String NOTICE = "LICENCE-NOTICE.txt";

	private static final Set<String> HEADER = Set.of("type", "version", "retrieved", "source", "house_format");

	private final Path store;
	private final boolean dryRun;
	private final boolean skipInstalled;

	@Getter
	private final InstallReport report = new InstallReport();

	public DictionaryInstaller(Path aStore, boolean aDryRun, boolean aSkipInstalled) {
		store = aStore;
		dryRun = aDryRun;
		skipInstalled = aSkipInstalled;
	}

	/**
	 * Installs one source and closes it.
	 *
	 * @param aExpectedVersion the version a re-install expects the source to hold, else {@code null}
	 * @return the installed (in a dry run: the checked) version, or {@code null} when the source was
	 *         declined, the reason added to {@link #getReport() the report's} skipped entries
	 */
	public @Nullable String install(DictionarySource aSource, DictionaryConverter aConverter,
			@Nullable String aLicenceNotice, List<String> aExtraFiles, Selection aSelection,
			@Nullable String aExpectedVersion) throws IOException {
		String type = aConverter.type().toLowerCase(Locale.ROOT);
		try (aSource) {
			Path raw = aSource.resolve();
			String version;
			try {
				version = aConverter.versionOf(raw).trim();
			} catch (IOException e) {
				return skip(type + ": " + e.getMessage());
			}
			if (version.isEmpty()) {
				return skip(type + ": no release version found in " + aSource.provenance());
			}
			if (!DictionaryStoreReader.isValidVersionToken(version)) {
				return skip(type + ": version '" + version + "' is not a usable store version token");
			}
			if (aExpectedVersion != null && !aExpectedVersion.equals(version)) {
				return skip(type + ": " + aSource.provenance() + " now holds version " + version + ", not "
						+ aExpectedVersion);
			}
			Path dir = store.resolve(type).resolve(version);
			boolean installed = Files.isRegularFile(dir.resolve(type + ".json"))
					|| Files.isRegularFile(dir.resolve(type + ".json.gz"));
			if (installed && skipInstalled) {
				return skip(type + " " + version + " is already installed");
			}
			ObjectNode house = house(type, version, aSource.provenance(), aConverter.convert(raw));
			if (dryRun) {
				return version;
			}
			if (installed) {
				report.getWarnings().add(type + " " + version + " was installed already; its files were replaced");
			}
			write(dir, type, house);
			for (Path f : RawDictionaryFiles.matching(raw, aExtraFiles)) {
				Files.copy(f, dir.resolve(String.valueOf(f.getFileName())), StandardCopyOption.REPLACE_EXISTING);
			}
			if (aLicenceNotice != null) {
				Files.writeString(dir.resolve(NOTICE), aLicenceNotice + System.lineSeparator(), StandardCharsets.UTF_8);
			}
			if (aSource instanceof LocalDictionarySource) {
				RawDictionaryFiles.record(raw);
			}
			writeSources(type, version, house.path("retrieved").asText(), aSource, aLicenceNotice);
			select(type, version, aSelection);
			LOGGER.log(System.Logger.Level.INFO, "Installed {0} {1} into {2}", type, version, dir);
			return version;
		}
	}

	private @Nullable String skip(String aReason) {
		report.getSkipped().add(aReason);
		return null;
	}

	/** The converted body checked and stamped with the header, header fields first. */
	private static ObjectNode house(String aType, String aVersion, String aSource, ObjectNode aBody)
			throws IOException {
		String declared = aBody.path("type").asText(aType);
		if (!declared.isBlank() && !declared.equalsIgnoreCase(aType)) {
			throw new IOException("The " + aType + " converter produced a " + declared + " dictionary");
		}
		boolean terms = false;
		for (JsonNode level : aBody.path("levels")) {
			terms |= level.size() > 0;
		}
		if (!terms) {
			throw new IOException("The " + aType + " files in " + aSource + " hold no terms");
		}
		ObjectNode out = JsonNodeFactory.instance.objectNode();
		out.put("type", aType);
		out.put("version", aVersion);
		out.put("retrieved", LocalDate.now().toString());
		out.put("source", aSource);
		out.put("house_format", aBody.path("house_format").asInt(HouseJson.HOUSE_FORMAT));
		aBody.properties().stream().filter(e -> !HEADER.contains(e.getKey()))
				.forEach(e -> out.set(e.getKey(), e.getValue()));
		return out;
	}

	/** Writes the house file through a temporary file, dropping a plain file that would shadow it. */
	private static void write(Path aDir, String aType, ObjectNode aHouse) throws IOException {
		Files.createDirectories(aDir);
		Path tmp = Files.createTempFile(aDir, aType, ".tmp");
		try {
			// writeValue closes the GZIP stream, which finishes the file.
			MAPPER.writeValue(new GZIPOutputStream(Files.newOutputStream(tmp)), aHouse);
			Files.move(tmp, aDir.resolve(aType + ".json.gz"), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(tmp);
		}
		Files.deleteIfExists(aDir.resolve(aType + ".json"));
	}

	/** Replaces (or adds) the type's section of {@code SOURCES.md}. */
	private void writeSources(String aType, String aVersion, String aRetrieved, DictionarySource aSource,
			@Nullable String aNotice) throws IOException {
		List<String> section = new ArrayList<>(List.of("## " + aType, "- Source: " + aSource.provenance(),
				"- Version: " + aVersion, "- Retrieved: " + aRetrieved));
		if (aNotice != null) {
			section.add("- Licence: " + aNotice);
		}
		try {
			for (var a : aSource.artefacts()) {
				section.add("- Artefact: " + a.name() + " sha256:" + a.sha256() + " " + a.url());
			}
		} catch (UncheckedIOException e) {
			report.getWarnings().add(aType + ": the digests of the raw files could not be read (" + e.getMessage()
					+ ")");
		}
		Path file = store.resolve(SOURCES);
		List<String> lines = Files.isRegularFile(file)
				? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8))
				: new ArrayList<>(List.of("# Dictionary sources"));
		int start = lines.indexOf("## " + aType);
		if (start < 0) {
			lines.add("");
			lines.addAll(section);
		} else {
			int end = start + 1;
			while (end < lines.size() && !lines.get(end).startsWith("## ")) {
				end++;
			}
			// Blank lines before the next section stay.
			while (end > start + 1 && lines.get(end - 1).isBlank()) {
				end--;
			}
			lines.subList(start, end).clear();
			lines.addAll(start, section);
		}
		Files.write(file, lines, StandardCharsets.UTF_8);
	}

	/** Binds the version in {@code selected-versions.json} as the selection asks. */
	private void select(String aType, String aVersion, Selection aSelection) throws IOException {
		Path file = store.resolve(DictionaryStoreReader.MANIFEST);
		ObjectNode selected = JsonNodeFactory.instance.objectNode();
		if (Files.isRegularFile(file)) {
			try {
				if (MAPPER.readTree(file.toFile()) instanceof ObjectNode o) {
					selected = o;
				}
			} catch (IOException e) {
				report.getWarnings().add(file + " could not be read and was written anew (" + e.getMessage() + ")");
			}
		}
		if (aSelection == Selection.NEW_VERSION || selected.path(aType).asText().isBlank()) {
			selected.put(aType, aVersion);
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), selected);
		}
	}
}
