package net.ralsania.datatable.manager.local;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.ralsania.datatable.dictionary.DictionaryInstallation;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.dictionary.Status;
import net.ralsania.datatable.dictionary.Tier;
import net.ralsania.datatable.dictionary.convert.DictionaryConverter;
import net.ralsania.datatable.dictionary.convert.DictionaryInstaller;
import net.ralsania.datatable.dictionary.convert.DictionaryLicences;
import net.ralsania.datatable.dictionary.convert.DictionarySource;
import net.ralsania.datatable.dictionary.convert.HttpDictionarySource;
import net.ralsania.datatable.dictionary.convert.InstallReport;
import net.ralsania.datatable.dictionary.convert.LocalDictionarySource;
import net.ralsania.datatable.dictionary.convert.LoincConverter;
import net.ralsania.datatable.dictionary.convert.MedDraConverter;
import net.ralsania.datatable.dictionary.convert.MedRtConverter;
import net.ralsania.datatable.dictionary.convert.NeoplasmConverter;
import net.ralsania.datatable.dictionary.convert.SnomedConverter;
import net.ralsania.datatable.dictionary.convert.UniiConverter;
import net.ralsania.datatable.dictionary.convert.WhoDrugConverter;
import net.ralsania.datatable.dictionary.house.DictionaryFileCache;
import net.ralsania.datatable.dictionary.house.HouseDictionaryReader;

import org.jspecify.annotations.Nullable;

/**
 * Performs the dictionary operations the workbench's Dictionaries page
 * offers:
 *
 * <ul>
 * <li>{@link #installations} and {@link #selectedVersions} read {@code *.json} house files and
 *     {@code selected-versions.json} and return the rows the Dictionaries page
 *     tabulates.</li>
 * <li>{@link #install} resolves a source for each requested dictionary (a local
 *     distribution folder, else an automatic download, else a licence-gated
 *     refusal), converts it through the type's converter and hands the house
 *     file to {@link DictionaryInstaller}.</li>
 * </ul>
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public final class DictionaryInstallService {

    private static final System.Logger LOGGER = System.getLogger(DictionaryInstallService.class.getName());

    /** System property overriding the NCI EVS base URL fileset downloads resolve against. */
    public static final String SP_EVS_BASE_URL = "corej.dictionaries.evsBaseUrl";
    /** System property overriding the precisionFDA URL of the {@code UNII_Data.zip} archive. */
    public static final String SP_UNII_ARCHIVE_URL = "corej.dictionaries.uniiArchiveUrl";

    /**
     * Every dictionary this build knows, in display order: the three
     * downloadable types first, then LOINC, then the three licensed ones.
     */
    private static final List<DictionaryType> TYPES = List.of(
            new DictionaryType("medrt", "MED-RT", Tier.DOWNLOAD,
                    "NCI EVS — no account needed", "≈ 3,700 concepts"),
            new DictionaryType("unii", "UNII", Tier.DOWNLOAD,
                    "precisionFDA — no account needed", "≈ 172,000 records"),
            new DictionaryType("neoplasm", "Neoplasm (SEND CT)", Tier.DOWNLOAD,
                    "NCI EVS — no account needed", "≈ 310 terms"),
            new DictionaryType("loinc", "LOINC", Tier.ACCOUNT,
                    "loinc.org — needs a free account, downloaded by you", "≈ 104,000 codes"),
            new DictionaryType("meddra", "MedDRA", Tier.LICENSED,
                    "your own licensed MedDRA distribution", "≈ 25,000 preferred terms"),
            new DictionaryType("whodrug", "WHODrug", Tier.LICENSED,
                    "your own licensed WHODrug distribution", "depends on your distribution"),
            new DictionaryType("snomed", "SNOMED CT", Tier.LICENSED,
                    "your own licensed SNOMED CT distribution", "depends on the edition"));

    /**
     * On a duplicate id the first entry is kept. LinkedHashMap keeps the display order of TYPES.
     */
    private static final Map<String, DictionaryType> BY_ID = TYPES.stream()
            .collect(java.util.stream.Collectors.toMap(DictionaryType::id, Function.identity(),
                    (a, b) -> a, LinkedHashMap::new));

    /** Smallest free space the installer works with: 1 GiB. */
    static final long MIN_FREE_BYTES = 1024L * 1024L * 1024L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Builds the source for one dictionary type; tests substitute fixtures, production uses {@link #defaultSourceFor}. */
    @FunctionalInterface
    interface SourceFactory {
        /** Returns the source for {@code type}, or {@code null} when neither a folder nor a non-interactive download exists. */
        @Nullable DictionarySource create(String type, @Nullable Path localPath);
    }

    /** Free-space probe; tests substitute a fixed value to simulate a full disk. */
    @FunctionalInterface
    interface UsableSpaceProbe {

        /** @return usable bytes at {@code store} */
        long usableBytes(Path store) throws IOException;
    }

    private final SourceFactory sources;
    private final UsableSpaceProbe usableSpace;

    /** A service wired to the real download endpoints and the real filesystem. */
    public DictionaryInstallService() {
        // Production wiring resolves real folders and downloads and measures free space on the
        // store's actual file store.
        this(DictionaryInstallService::defaultSourceFor, DictionaryInstallService::usableSpaceOf);
    }

    /** Test seam: install from fixtures while checking the real filesystem's space. */
    DictionaryInstallService(SourceFactory aSources) {
        this(aSources, DictionaryInstallService::usableSpaceOf);
    }

    /** Test seam: substitute both the sources and the space probe. */
    DictionaryInstallService(SourceFactory aSources, UsableSpaceProbe aUsableSpace) {
        sources = aSources;
        usableSpace = aUsableSpace;
    }

    private static long usableSpaceOf(Path aStore) throws IOException {
        // Files.getFileStore needs an existing path, which install guarantees by creating the
        // store before probing.
        return Files.getFileStore(aStore).getUsableSpace();
    }

    /** @return every dictionary this build can install, in display order */
    public static List<DictionaryType> types() {
        return TYPES;
    }

    /**
     * Reads the bound versions from the store's {@code selected-versions.json};
     * an absent file is normal for a fresh store and yields an empty map.
     *
     * @param aStore serving store root
     * @return type id (lower-case) mapped to its bound version
     */
    public static Map<String, String> selectedVersions(Path aStore) {
        Path file = aStore.resolve("selected-versions.json");
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        try (InputStream in = Files.newInputStream(file)) {
            JsonNode root = MAPPER.readTree(in);
            if (root == null || !root.isObject()) {
                return Map.of();
            }
            Map<String, String> out = new LinkedHashMap<>();
            // Only non-blank text values are kept, under lower-cased keys. If "MedRT" and "medrt"
            // both appear, the one read later overwrites the earlier.
            for (Map.Entry<String, JsonNode> e : root.properties()) {
                if (e.getValue().isTextual() && !e.getValue().asText().isBlank()) {
                    out.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().asText());
                }
            }
            // The copy is unmodifiable, and Map.copyOf does not promise to keep the file's key
            // order.
            return Map.copyOf(out);
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not read "
                    + file + ": " + ex.getMessage() + " — no bound dictionary version will be shown.");
            return Map.of();
        }
    }

    /**
     * Lists the type's installed versions from the directory layout:
     * {@code dictionaries/<type>/<version>/<type>.json}.
     *
     * @param aStore serving store root
     * @param aType dictionary type id, any case
     * @return the installed version strings, sorted; empty when none
     */
    public static List<String> installedVersions(Path aStore, String aType) {
        // The type directory sits directly under aStore, which means aStore is expected to be the
        // dictionaries directory itself.
        Path typeDir = aStore.resolve(aType.toLowerCase(Locale.ROOT));
        if (!Files.isDirectory(typeDir)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(typeDir)) {
            // Every subdirectory counts, whether or not it holds a house file. installations
            // filters those out through houseFile.
            return entries.filter(Files::isDirectory)
                    .map(Path::getFileName)
                    .filter(Objects::nonNull)
                    .map(Path::toString)
                    .sorted()
                    .toList();
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Could not list " + typeDir + ": " + ex.getMessage());
            return List.of();
        }
    }

    /**
     * The type's installed versions with each one's install provenance read
     * from its house file's header, plus reinstall eligibility derived from
     * {@code SOURCES.md}'s bookkeeping section. Versions whose house file
     * cannot be read are omitted (a warning naming the file is logged).
     *
     * @param aStore serving store root
     * @param aType dictionary type id, any case
     * @return one row per readable installed version, in version order
     */
    public static List<DictionaryInstallation> installations(Path aStore, String aType) {
        String type = aType.toLowerCase(Locale.ROOT);
        SourcesSection section = sourcesSection(aStore, type);
        List<DictionaryInstallation> out = new ArrayList<>();
        for (String version : installedVersions(aStore, type)) {
            Path file = houseFile(aStore, type, version);
            if (file == null) {
                continue; // directory without a house file — not installed
            }
            HouseDictionaryReader.Header header;
            try {
                header = DictionaryFileCache.header(file);
            } catch (IOException ex) {
                LOGGER.log(System.Logger.Level.WARNING,
                        "Could not read " + file + ": " + ex.getMessage());
                continue;
            }
            out.add(new DictionaryInstallation(
                    version, header.houseFormat(), header.source(),
                    reinstallEligible(type, header.source(), version, section)));
        }
        // Rows keep the sorted version order from installedVersions, and versions without a
        // readable house file are absent.
        return List.copyOf(out);
    }

    /** @return the version's house file ({@code <type>.json}, else {@code .json.gz}), or {@code null} when none */
    private static @Nullable Path houseFile(Path aStore, String aType, String aVersion) {
        Path versionDir = aStore.resolve(aType).resolve(aVersion);
        // When both exist, the uncompressed <type>.json takes precedence over <type>.json.gz.
        for (String name : List.of(aType + ".json", aType + ".json.gz")) {
            Path file = versionDir.resolve(name);
            if (Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    /** Source plus version from the type's {@code SOURCES.md} section; either may be {@code null}. */
    record SourcesSection(@Nullable String source, @Nullable String version) {
    }

    /**
     * Reads the {@code - Source:} and {@code - Version:} lines of the type's
     * section in {@code SOURCES.md}.
     *
     * @param aStore serving store root
     * @param aType dictionary type id, as it appears in the section heading
     * @return the recorded values, or {@code null} when {@code SOURCES.md} or the section is absent
     */
    static @Nullable SourcesSection sourcesSection(Path aStore, String aType) {
        Path file = aStore.resolve("SOURCES.md");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Could not read " + file + ": " + ex.getMessage());
            return null;
        }
        // The heading must equal the whole line, for example "## medrt". Trailing spaces or
        // different case mean the section is not found.
        int start = lines.indexOf("## " + aType);
        if (start < 0) {
            return null;
        }
        String source = null;
        String version = null;
        // The section runs until the next "## " line or the end of the file. If a field repeats,
        // the last occurrence wins.
        for (int i = start + 1; i < lines.size() && !lines.get(i).startsWith("## "); i++) {
            String line = lines.get(i);
            if (line.startsWith("- Source: ")) {
                source = line.substring("- Source: ".length()).trim();
            } else if (line.startsWith("- Version: ")) {
                version = line.substring("- Version: ".length()).trim();
            }
        }
        return new SourcesSection(source, version);
    }

    /**
     * Whether re-installing this installed version is meaningful: the
     * {@code SOURCES.md} section for the type records the same source and
     * version, and that source is a folder still on disk whose declared
     * version still equals the installed one.
     *
     * @param aType dictionary type id
     * @param aSource the house file's recorded {@code source} header
     * @param aVersion the installed version
     * @param aSection the type's {@code SOURCES.md} section, or {@code null}
     * @return {@code true} when re-install can proceed from the recorded folder
     */
    static boolean reinstallEligible(String aType, @Nullable String aSource,
            String aVersion, @Nullable SourcesSection aSection) {
        // Reinstall needs the house file's source and the installed version to both match
        // SOURCES.md exactly. A missing section or missing field means not eligible.
        if (aSource == null || aSection == null
                || !aVersion.equals(aSection.version())
                || !aSource.equals(aSection.source())) {
            return false;
        }
        Path dir;
        try {
            // A recorded source that is not a valid path on this platform, such as a download URL
            // on some systems, is simply not eligible.
            dir = Path.of(aSource);
        } catch (InvalidPathException ex) {
            return false; // recorded source is not a path
        }
        // This re-reads the folder through the converter on every call, so a distribution replaced
        // in place with a new version stops being eligible.
        return Files.isDirectory(dir) && aVersion.equals(declaredVersion(aType, dir));
    }

    /**
     * The version the folder currently declares, per its type's converter;
     * {@code null} when it cannot be determined.
     */
    static @Nullable String declaredVersion(String aType, Path aDir) {
        try {
            // For an unknown type, converterFor throws IllegalArgumentException, which is caught
            // below and yields null.
            String version = converterFor(aType).versionOf(aDir);
            // A blank declared version becomes null, so it never matches an installed version.
            return version.isBlank() ? null : version;
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.DEBUG,
                    "no version readable from " + aDir + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * The licence notice shown before a type's install can proceed; the empty
     * string when the type carries no extra terms.
     *
     * @param aType dictionary type id, any case
     * @return the notice text, or the empty string
     */
    public static String licenceNotice(String aType) {
        String notice = DictionaryLicences.noticeFor(aType.toLowerCase(Locale.ROOT));
        // This maps a missing notice to "", whereas licenceNoticeOrNull passes the null through
        // for the installer.
        return notice != null ? notice : "";
    }

    /**
     * Installs the requested dictionaries into the store and reports one
     * outcome per request row. A failing type surfaces its conversion error in
     * its own outcome; the batch continues with the next type.
     *
     * @param aStore serving store root; created with private permissions unless this is a dry run
     * @param aRequests what to install
     * @param aOptions dry run, skip-installed, set-default
     * @param aProgress called with each type's outcome as it finishes; may be {@code null}
     * @return one outcome per request, in request order
     * @throws IOException when the store cannot be created, its free space cannot be probed
     *             or is insufficient; per-type conversion failures become failed outcomes instead
     */
    public List<InstallOutcome> install(Path aStore, List<InstallRequest> aRequests, Options aOptions,
            @Nullable Consumer<InstallOutcome> aProgress) throws IOException {
        // A dry run neither creates the store nor probes its space. The directories are created
        // first so that Files.getFileStore has an existing path to inspect.
        if (!aOptions.dryRun()) {
            DictionaryStoreLocator.createPrivateDirectories(aStore);
            requireFreeSpace(aStore);
        }
        // One installer, and therefore one report, serves every request in the batch.
        DictionaryInstaller installer = new DictionaryInstaller(aStore, aOptions.dryRun(), aOptions.skipInstalled());
        InstallReport report = installer.getReport();
        List<InstallOutcome> out = new ArrayList<>(aRequests.size());
        for (var request : aRequests) {
            InstallOutcome outcome = installOne(aStore, request, aOptions, installer, report);
            out.add(outcome);
            // The callback runs outside installOne's try, so an exception it throws is not turned
            // into an outcome and ends the whole batch.
            if (aProgress != null) {
                aProgress.accept(outcome);
            }
        }
        return List.copyOf(out);
    }

    /** Resolves the source, converts and writes, then reports the outcome of one request. */
    private InstallOutcome installOne(Path aStore, InstallRequest aRequest, Options aOptions,
            DictionaryInstaller aInstaller, InstallReport aReport) {
        // The type is lower-cased first, so a request for "MedDRA" matches the "meddra" entry.
        String type = aRequest.type().toLowerCase(Locale.ROOT);
        // Unknown ids are skipped before the source factory is asked, with an "Unknown dictionary
        // type" reason.
        if (!BY_ID.containsKey(type)) {
            return InstallOutcome.skipped(type, noSourceReason(type));
        }
        // The report is shared by the whole batch. These sizes mark where this request's entries
        // begin, so joinNew reports only skips and warnings added for this type.
        int skippedBefore = aReport.getSkipped().size();
        int warningsBefore = aReport.getWarnings().size();
        // This is declared outside the try so the catch block can name the source's provenance
        // once the factory has returned one.
        DictionarySource source = null;
        try {
            source = sources.create(type, aRequest.localPath());
            if (source == null) {
                return InstallOutcome.skipped(type, noSourceReason(type));
            }
            String version = aInstaller.install(source, converterFor(type), licenceNoticeOrNull(type),
                    DictionaryLicences.extraFilesFor(type),
                    aOptions.setDefault() ? DictionaryInstaller.Selection.NEW_VERSION
                            : DictionaryInstaller.Selection.KEEP,
                    // version guard only for folders
                    aRequest.localPath() != null ? aRequest.expectedVersion() : null);
            String notes = joinNew(aReport.getWarnings(), warningsBefore);
            // A null version means the installer declined the source. The reason comes from the
            // skipped entries this request added, with "not installed" when it added none.
            if (version == null) {
                String reason = joinNew(aReport.getSkipped(), skippedBefore);
                return InstallOutcome.skipped(type, combine(
                        reason.isEmpty() ? "not installed" : reason, notes));
            }
            // A dry run returns before the on-disk check, because nothing was written and the
            // check would otherwise always fail.
            if (aOptions.dryRun()) {
                return new InstallOutcome(type, version, Status.SKIPPED,
                        combine("dry run — converted and validated cleanly; nothing was written", notes));
            }
            // declared version must have a matching dir and house file
            if (!isOnDisk(aStore, type, version)) {
                // The installer returned a version but no house file backs it. This is reported as
                // a failure, not a success.
                return InstallOutcome.failed(type, combine(
                        type + " " + version + " was reported installed but no dictionary file exists under "
                                + aStore.resolve(type).resolve(version), notes));
            }
            return new InstallOutcome(type, version, Status.INSTALLED,
                    notes.isEmpty() ? null : notes);
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "dictionary install failed for " + type, ex);
            String hint = hintFor(ex);
            // With no source yet, the empty provenance part is dropped and no separator is left
            // behind.
            String detail = combine(describe(ex), source != null ? "source: " + source.provenance() : "");
            return InstallOutcome.failed(type, combine(combine(detail, hint != null ? hint : ""),
                    joinNew(aReport.getWarnings(), warningsBefore)));
        }
    }

    /** Real source resolution: a local distribution if given, an automatic download where one exists. */
    static @Nullable DictionarySource defaultSourceFor(String aType, @Nullable Path aLocalPath) {
        if (aLocalPath != null) {
            return new LocalDictionarySource(aLocalPath);
        }
        DictionaryType type = BY_ID.get(aType);
        // Unknown ids and the account and licensed tiers get no source. installOne then reports
        // noSourceReason's folder-required text.
        if (type == null || type.tier() != Tier.DOWNLOAD) {
            return null; // account and licensed tiers cannot be downloaded
        }
        // A system property can redirect the MED-RT and Neoplasm downloads, for example to a
        // mirror. The UNII archive has its own property.
        String evsBase = System.getProperty(SP_EVS_BASE_URL, "https://evs.nci.nih.gov/ftp1/");
        return switch (aType) {
            case "medrt" -> HttpDictionarySource.medRt(evsBase);
            case "neoplasm" -> HttpDictionarySource.neoplasm(evsBase);
            case "unii" -> HttpDictionarySource.unii(System.getProperty(SP_UNII_ARCHIVE_URL,
                    "https://precision.fda.gov/uniisearch/archive/latest/UNII_Data.zip"));
            // This is reached only by a DOWNLOAD-tier id without a case here. It then falls back
            // to the no-source reason.
            default -> null;
        };
    }

    /** The {@link DictionaryConverter} for each dictionary type. */
    private static DictionaryConverter converterFor(String aType) {
        return switch (aType) {
            case "medrt" -> new MedRtConverter();
            case "unii" -> new UniiConverter();
            case "neoplasm" -> new NeoplasmConverter();
            case "loinc" -> new LoincConverter();
            case "meddra" -> new MedDraConverter();
            case "whodrug" -> new WhoDrugConverter();
            case "snomed" -> new SnomedConverter();
            // Only the seven ids in TYPES have converters. Adding a type means adding a case here
            // too.
            default -> throw new IllegalArgumentException("No converter for dictionary type " + aType);
        };
    }

    private static String noSourceReason(String aType) {
        DictionaryType type = BY_ID.get(aType);
        if (type == null) {
            return "Unknown dictionary type '" + aType + "'.";
        }
        // There is no default branch, so adding a Tier constant makes this switch expression fail
        // to compile until the new tier is handled.
        return switch (type.tier()) {
            case ACCOUNT -> "No distribution folder given. Downloading LOINC needs a free "
                    + "loinc.org account and is not automated — download the release, then choose its folder.";
            case LICENSED -> "No distribution folder given. This dictionary is supplied under your own "
                    + "licence and cannot be downloaded — choose the folder holding your copy.";
            case DOWNLOAD -> "No distribution folder given and no download source is available.";
        };
    }

    private static @Nullable String licenceNoticeOrNull(String aType) {
        return DictionaryLicences.noticeFor(aType);
    }

    /**
     * Whether the version directory holds a house file ({@code <type>.json} or
     * {@code <type>.json.gz}).
     */
    private static boolean isOnDisk(Path aStore, String aType, String aVersion) {
        Path versionDir = aStore.resolve(aType).resolve(aVersion);
        return Files.isRegularFile(versionDir.resolve(aType + ".json"))
                || Files.isRegularFile(versionDir.resolve(aType + ".json.gz"));
    }

    private void requireFreeSpace(Path aStore) throws IOException {
        long usable = usableSpace.usableBytes(aStore);
        // A probe reporting zero or a negative number is not treated as a full disk. Only a
        // positive figure below 1 GiB refuses the install.
        if (usable > 0L && usable < MIN_FREE_BYTES) {
            throw new IOException("Not enough free space at " + aStore + ": "
                    + (usable / (1024L * 1024L)) + " MB available, at least "
                    + (MIN_FREE_BYTES / (1024L * 1024L))
                    + " MB required. Free some space or choose another store location.");
        }
    }

    private static String joinNew(List<String> aList, int aFrom) {
        // An index at or past the end yields "", which callers treat as nothing new.
        if (aList.size() <= aFrom) {
            return "";
        }
        return String.join(" · ", aList.subList(aFrom, aList.size()));
    }

    /**
     * A non-blank rendering of a throwable and its whole cause chain. Each
     * link is {@code SimpleClassName: message}, or the bare class name when the
     * message is blank; consecutive identical links are rendered once.
     */
    private static String describe(Throwable aEx) {
        StringBuilder sb = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        String previous = null;
        // Links are tracked by identity, not equals, so a chain whose cause points back to an
        // earlier throwable terminates instead of looping.
        for (Throwable t = aEx; t != null && seen.add(t); t = t.getCause()) {
            String message = t.getMessage();
            String rendered = message == null || message.isBlank()
                    ? t.getClass().getSimpleName()
                    : t.getClass().getSimpleName() + ": " + message;
            // Only consecutive duplicates are dropped. A wrapper rendering as "IOException: x"
            // over a cause also rendering as "IOException: x" gives one link, but A ← B ← A keeps
            // all three.
            if (!rendered.equals(previous)) {
                if (!sb.isEmpty()) {
                    sb.append(" ← ");
                }
                sb.append(rendered);
                previous = rendered;
            }
        }
        return sb.toString();
    }

    /**
     * The proxy-setup hint appended to failed outcomes whose cause chain
     * shows the download host was unreachable or its name unresolvable; a DNS
     * failure gets its own hint. {@code null} when nothing network-shaped is
     * in the chain.
     */
    private static @Nullable String hintFor(Throwable aEx) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean connectFailure = false;
        // The identity set stops the walk at a throwable already visited, so a cause chain that
        // loops back on itself still ends.
        for (Throwable t = aEx; t != null && seen.add(t); t = t.getCause()) {
            // a resolution failure anywhere in the chain takes precedence
            if (t instanceof UnresolvedAddressException
                    || t instanceof UnknownHostException) {
                return "the host name could not be resolved — this machine has no DNS answer for it, "
                        + "which on a corporate network usually means the download has to go through a proxy";
            }
            // The flag accumulates across the whole chain. A connect-type failure at any depth
            // yields the proxy hint, provided no resolution failure appears anywhere.
            connectFailure |= t instanceof ConnectException
                    || t instanceof SocketTimeoutException
                    || t instanceof HttpConnectTimeoutException
                    || t instanceof NoRouteToHostException;
        }
        return connectFailure ? "the download host could not be reached. Set https.proxyHost and "
                + "https.proxyPort under [properties] in your user databrowser.conf (its location is in "
                + "the installation's databrowser.conf and in the application log) ("
                + "\u26a0 java.net.useSystemProxies does not evaluate a PAC auto-config script), "
                + "point corej.dictionaries.evsBaseUrl there at a mirror, or download the "
                + "distribution yourself and install it from its folder" : null;
    }

    private static String combine(String aFirst, String aSecond) {
        if (aSecond.isEmpty()) {
            return aFirst;
        }
        // An empty part is omitted along with its separator. combine("", "x") gives "x" and
        // combine("a", "b") gives "a · b".
        return aFirst.isEmpty() ? aSecond : aFirst + " · " + aSecond;
    }

}
