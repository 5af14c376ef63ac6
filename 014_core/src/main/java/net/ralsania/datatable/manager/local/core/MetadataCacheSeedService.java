package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.ralsania.corej.core.metadata.pickle.HttpArchivePickleSource;
import net.ralsania.corej.core.metadata.pickle.LocalPickleSource;
import net.ralsania.corej.core.metadata.pickle.PickleSource;
import net.ralsania.corej.core.metadata.store.seed.PickleStoreSeeder;
import net.ralsania.corej.core.metadata.store.seed.StoreSeedOptions;
import net.ralsania.corej.core.metadata.store.seed.StoreSeedReport;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.datatable.metadatacache.SeedOutcome;
import net.ralsania.datatable.metadatacache.SeedRequest;

import org.jspecify.annotations.Nullable;

/**
 * Seeds the local metadata store from the engine's metadata pickles,
 * taken either from a local directory or from the engine's archive on
 * GitHub. Before a download, a {@code java.io.tmpdir} on a volume with
 * less than the safety margin free is refused up front, rather than
 * failing part way through the extraction.
 */
public final class MetadataCacheSeedService
{
    private static final System.Logger LOGGER = System.getLogger(MetadataCacheSeedService.class.getName());

    /** Unzipped footprint of all pickles for one engine ref (about 420 MB). */
    static final long EXTRACTED_PICKLES_BYTES = 420L * 1024 * 1024;

    /** Least free space in the temporary directory before a download
     *  is started (512 MB). */
    static final long MIN_TMP_FREE_BYTES = 512L * 1024 * 1024;

    /** System property overriding the repository whose source archive the pickles are downloaded from. */
    public static final String SP_ENGINE_REPO_URL = "corej.metadataCache.repoUrl";

    /** Builds the HTTP source for an engine ref. */
    @FunctionalInterface
    interface HttpSourceFactory
    {
        PickleSource create(String aRef);
    }

    private final HttpSourceFactory httpSources;

    private final UsableSpaceProbe tmpSpace;

    public MetadataCacheSeedService()
    {
        this(MetadataCacheSeedService::defaultHttpSource);
    }

    MetadataCacheSeedService(final HttpSourceFactory aHttpSources)
    {
        this(aHttpSources, MetadataCacheSeedService::fileStoreUsableSpace);
    }

    MetadataCacheSeedService(
            final HttpSourceFactory aHttpSources,
            final UsableSpaceProbe aTmpSpace)
    {
        this.httpSources = aHttpSources;
        this.tmpSpace = aTmpSpace;
    }

    private static long fileStoreUsableSpace(final Path aDir) throws IOException
    {
        return Files.getFileStore(aDir).getUsableSpace();
    }

    static PickleSource defaultHttpSource(final String aRef)
    {
        return new HttpArchivePickleSource(System.getProperty(SP_ENGINE_REPO_URL,
                "https://github.com/cdisc-org/cdisc-rules-engine"), aRef, "resources/cache", null, null);
    }

    /**
     * Seeds the target store per the request.
     * {@code aAbortRequested} is consulted after the download and before
     * any store write; yielding {@code true} backs off cleanly.
     */
    public SeedOutcome seed(final SeedRequest aRequest, @Nullable final BooleanSupplier aAbortRequested)
            throws IOException
    {
        // Only real runs create the parent directory, so a dry run leaves the target location
        // untouched. The parent is null for a root path, and then nothing is created.
        Path parent = aRequest.targetStore().toAbsolutePath().getParent();
        if (!aRequest.dryRun() && parent != null)
            MetadataCacheLocator.createDirectories(parent);
        Path localSource = aRequest.localSourceDir();
        if (localSource != null)
        {
            // With no download there is only one point where an abort can be honoured: here,
            // before the seeder writes.
            if (isAborted(aAbortRequested))
                return SeedOutcome.abortedBeforeWrite();
            // A user-chosen local directory is the user's disk; the
            // temporary directory's free space is not checked here.
            try (LocalPickleSource source = new LocalPickleSource(localSource))
            {
                return seedFrom(source, aRequest);
            }
        }

        // The space check runs only on the download path, and before the HTTP source is created,
        // so a refused run has fetched nothing.
        requireTmpSpace();
        String requestedRef = aRequest.ref();
        // A null or blank ref falls back to the fixed default ref.
        String ref = requestedRef == null || requestedRef.isBlank()
                ? "v0.17.1" : requestedRef;
        try (PickleSource http = this.httpSources.create(ref))
        {
            Path resolved = http.resolve();
            // Abort is checked after resolve() has downloaded and extracted, and before seedFrom
            // writes anything to the store.
            if (isAborted(aAbortRequested))
                return SeedOutcome.abortedBeforeWrite();
            // The wrapper hands the seeder the already resolved path, so resolve() is not
            // repeated. Provenance is still read from the HTTP source, and the try block above
            // stays the one place that closes it.
            return seedFrom(new ResolvedPickleSource(resolved, http), aRequest);
        }
    }

    private static SeedOutcome seedFrom(final PickleSource aSource, final SeedRequest aRequest) throws IOException
    {
        PickleStoreSeeder seeder = new PickleStoreSeeder(aSource);
        StoreSeedOptions options = StoreSeedOptions.of(aRequest.targetStore())
                .withRefresh(aRequest.refresh()).withFetchedAt(Instant.now().toString());
        StoreSeedReport report = aRequest.dryRun() ? dryRun(seeder, options) : seeder.seed(options);
        LOGGER.log(System.Logger.Level.INFO, "Metadata store seed: " + report.summary());
        report.details().forEach(d -> LOGGER.log(System.Logger.Level.INFO, "Metadata store seed, detail: " + d));
        return SeedOutcome.completed(report.summary(), report.warnings());
    }

    /** Dry run: the mutation takes place on a throwaway copy of the target,
     *  so the report comes from a real seed run. */
    private static StoreSeedReport dryRun(final PickleStoreSeeder aSeeder, final StoreSeedOptions aOptions)
            throws IOException
    {
        // This placeholder file is deleted again below when no target exists yet. The seeder then
        // sees a missing store, just as it would on a real first seed.
        Path temp = Files.createTempFile("metadata-cache-dry-run", ".zip");
        try
        {
            Path target = aOptions.target();
            if (Files.isRegularFile(target))
                Files.copy(target, temp, StandardCopyOption.REPLACE_EXISTING);
            else
                Files.delete(temp);
            // These options copy the originals but point at the temp file, keeping refresh,
            // fetchedAt and the provenance override.
            return aSeeder.seed(new StoreSeedOptions(temp, aOptions.refresh(), aOptions.fetchedAt(), aOptions.provenanceOverride()));
        }
        finally
        {
            // This covers both the copied file and a store the seeder created at the deleted path.
            Files.deleteIfExists(temp);
        }
    }

    private static boolean isAborted(@Nullable final BooleanSupplier aAbortRequested)
    {
        // A null supplier means an abort is never requested.
        return aAbortRequested != null && aAbortRequested.getAsBoolean();
    }

    /** Refuses a run before the download when the temporary directory is short of space. */
    private void requireTmpSpace() throws IOException
    {
        Path tmp = Path.of(System.getProperty("java.io.tmpdir", "."));
        long usable = this.tmpSpace.usableSpace(tmp);
        // Only a positive figure below the margin refuses the run. A probe that reports 0 does not
        // block it. For example, 300 MB free throws, and 0 proceeds.
        if (usable > 0 && usable < MIN_TMP_FREE_BYTES)
        {
            throw new IOException("Not enough free space in the temporary directory " + tmp + ": "
                    + (usable / (1024 * 1024)) + " MB available. Extracting the metadata archive needs about "
                    + (EXTRACTED_PICKLES_BYTES / (1024 * 1024)) + " MB, and this check refuses to start below a "
                    + (MIN_TMP_FREE_BYTES / (1024 * 1024)) + " MB safety margin. Free some space or set"
                    + " java.io.tmpdir to a larger volume.");
        }
    }

    /** Probes the usable space of the filesystem holding a directory. */
    @FunctionalInterface
    interface UsableSpaceProbe
    {
        long usableSpace(Path aDir) throws IOException;
    }

    /**
     * An already resolved source whose provenance comes from the fetch
     * source, so the provenance marker still points at the real download.
     */
    private static final class ResolvedPickleSource implements PickleSource
    {
        private final Path resolved;

        private final PickleSource provenance;

        ResolvedPickleSource(final Path aResolved, final PickleSource aProvenance)
        {
            this.resolved = aResolved;
            this.provenance = aProvenance;
        }

        @Override
        public Path resolve()
        {
            return this.resolved;
        }

        @Override
        public Optional<String> provenance()
        {
            return this.provenance.provenance();
        }

        @Override
        public void close()
        {
            // The fetch source is closed by its owner.
        }
    }
}
