package net.ralsania.datatable.manager.jdbc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ralsania.datatable.manager.database.DatabaseProfile;

/**
 * The persisted database connection profiles: a single JSON file under a data directory.
 *
 * <p><b>No secret is persisted.</b> A profile that looks like it carries a secret is refused before
 * anything is written.</p>
 */
public final class ProfileStore
{
    /** The file name under the data directory. */
    public static final String FILE_NAME = "profiles.json";

    /**
     * Unknown fields in the file are ignored rather than failing the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final Path file;

    /**
     * Store under the given directory.
     *
     * @param aDirectory The data directory.
     */
    public ProfileStore(final Path aDirectory)
    {
        file = aDirectory.resolve(FILE_NAME);
    }

    /**
     * The store file.
     *
     * @return The file.
     */
    public Path getFile()
    {
        return file;
    }

    /**
     * All profiles, in insertion order.
     *
     * @return The profiles.
     * @throws IOException If the file could not be read.
     */
    public synchronized List<DatabaseProfile> list() throws IOException
    {
        // A store that has never been written reads as empty.
        if (!Files.isRegularFile(file))
        {
            return List.of();
        }
        List<DatabaseProfile> res = MAPPER.readValue(file.toFile(), new TypeReference<List<DatabaseProfile>>()
        {
        });
        // A file holding JSON null reads as empty. The result is an unmodifiable copy.
        return res == null ? List.of() : List.copyOf(res);
    }

    /**
     * The profile with the given id.
     *
     * @param aId The id.
     * @return The profile, if present.
     * @throws IOException If the file could not be read.
     */
    public Optional<DatabaseProfile> get(final String aId) throws IOException
    {
        return list().stream().filter(p -> p.id().equals(aId)).findFirst();
    }

    /**
     * Add or replace a profile, assigning an id when it has none.
     *
     * @param aProfile The profile.
     * @return The stored profile, with its id.
     * @throws IOException If a secret is present or the file could not be written.
     */
    public synchronized DatabaseProfile save(final DatabaseProfile aProfile) throws IOException
    {
        // Checked before an id is assigned or the file is touched, so a refused profile writes
        // nothing.
        refuseSecrets(aProfile);
        DatabaseProfile p = aProfile;
        if (p.id() == null || p.id().isBlank())
        {
            p = p.withId(UUID.randomUUID().toString());
        }
        List<DatabaseProfile> all = new ArrayList<>(list());
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++)
        {
            // There is no break, so every entry with the same id is replaced.
            if (all.get(i).id().equals(p.id()))
            {
                all.set(i, p);
                replaced = true;
            }
        }
        if (!replaced)
        {
            all.add(p);
        }
        write(all);
        return p;
    }

    /**
     * Remove the profile with the given id; no-op when absent.
     *
     * @param aId The id.
     * @throws IOException If the file could not be written.
     */
    public synchronized void remove(final String aId) throws IOException
    {
        List<DatabaseProfile> all = new ArrayList<>(list());
        // The file is rewritten only when something was removed.
        if (all.removeIf(p -> p.id().equals(aId)))
        {
            write(all);
        }
    }

    private void write(final List<DatabaseProfile> aProfiles) throws IOException
    {
        Path dir = file.getParent();
        Files.createDirectories(dir);

        // The temp file is created in the target directory so the move stays on one file system.
        Path tmp = Files.createTempFile(dir, FILE_NAME, ".tmp");
        try
        {
            MAPPER.writeValue(tmp.toFile(), aProfiles);
            try
            {
                // With an atomic move, a reader sees either the old file or the new one, never a
                // partial write.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e)
            {
                // fall back to a plain replace
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally
        {
            // After a successful move there is nothing left to delete; after a failure this
            // removes the partial temp file.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Refuse a profile that looks like it carries a secret: a driver property named like a password, secret,
     * token or key, or a URL with a {@code password=}, {@code pwd=} or {@code token=} parameter.
     *
     * @param aProfile The profile.
     * @throws IOException If a secret is present.
     */
    static void refuseSecrets(final DatabaseProfile aProfile) throws IOException
    {
        for (Map.Entry<String, String> e : aProfile.driverProperties().entrySet())
        {
            String k = e.getKey().toLowerCase(Locale.ROOT);
            // Matching is by substring and case-insensitive, but "key" must match the whole name:
            // "apiToken" and "keyStorePassword" are refused, while "keyStoreType" is allowed.
            if (k.contains("password") || k.contains("pwd") || k.contains("secret") || k.contains("token")
                    || "key".equals(k))
            {
                throw new IOException("The driver property " + e.getKey()
                        + " looks like a secret; secrets are entered when connecting and never stored.");
            }
        }
        // The match is case-insensitive and can fall anywhere in the URL, so
        // "...?user=a&Password=x" is refused.
        if (aProfile.url().toLowerCase(Locale.ROOT).matches(".*(password|pwd|token)=.*"))
        {
            throw new IOException("The JDBC URL carries a secret; secrets are entered when connecting and never stored.");
        }
    }
}
