package net.ralsania.datatable.manager.jdbc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.ralsania.datatable.manager.database.UserKeyCheck;
import net.ralsania.datatable.manager.database.UserTableKey;

import org.jspecify.annotations.Nullable;

/**
 * The persistence of user-configured table keys for JDBC tables.
 *
 * <p>
 * A single JSON file {@code user-keys.json} holds every entry, each scoped to one profile and one table. It is updated
 * read-modify-write under two locks taken in a fixed order - an in-JVM lock per file first, then a {@link FileLock} on
 * a sibling lock file - and written through a temporary file that is moved into place.
 */
public final class UserKeyStore
{
    /** The file name inside the store directory. */
    public static final String FILE_NAME = "user-keys.json";

    /** The suffix of the sibling lock file used for cross-process exclusion. */
    static final String LOCK_SUFFIX = ".lock";

    // File locks are held per process, so threads of one JVM are excluded from each other by these monitors instead.
    private static final ConcurrentHashMap<Path, Object> JVM_LOCKS = new ConcurrentHashMap<>();

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final Path file;

    /** The persisted result of a user-key check; any field may be missing. */
    public record Check(@Nullable Long duplicateKeys, @Nullable Long rowsWithMissingKey, @Nullable Long limit,
                        @Nullable String checkedAt)
    {
        /** The check as the model sees it, or null when a count is missing. */
        public @Nullable UserKeyCheck toUserKeyCheck()
        {
            var dup = duplicateKeys;
            var mis = rowsWithMissingKey;
            var lim = limit;
            // The counts are boxed and nullable, so entries written without some fields still
            // load. This yields null unless all three counts are present.
            return dup == null || mis == null || lim == null ? null : new UserKeyCheck(dup, mis, lim);
        }

        @Nullable Instant checkedAtInstant()
        {
            String at = checkedAt;
            if (at == null)
                return null;
            try {
                return Instant.parse(at);
            } catch (DateTimeParseException e) {
                // An unparsable stored time counts as absent rather than failing the whole read.
                return null;
            }
        }
    }

    /** One persisted user-table-key entry. */
    public record Entry(String profile, String schema, String table, List<String> columns, @Nullable Check check)
    {
        public Entry {
            // The defensive copy makes the columns unmodifiable and rejects null elements,
            // including when Jackson builds an entry from the file.
            columns = List.copyOf(columns);
        }

        boolean names(String aProfile, String aSchema, String aTable)
        {
            return profile.equals(aProfile) && schema.equals(aSchema) && table.equals(aTable);
        }

        /** The entry as a table key, with its check only when both the counts and the time are complete. */
        public UserTableKey toMarking()
        {
            var c = check;
            var at = c == null ? null : c.checkedAtInstant();
            var kc = c == null ? null : c.toUserKeyCheck();
            // A check with a missing count or a missing or unparsable time is dropped as a whole,
            // leaving the key without a check.
            return kc == null || at == null
                    ? new UserTableKey(columns, null, null)
                    : new UserTableKey(columns, kc, at);
        }
    }

    /** A read-modify-write over the loaded list, applied under the locks. */
    @FunctionalInterface
    private interface Change
    {
        boolean apply(List<Entry> aEntries);
    }

    /**
     * @param aDirectory the directory holding the store file
     */
    public UserKeyStore(Path aDirectory)
    {
        file = aDirectory.resolve(FILE_NAME);
    }

    /** The backing file. */
    public Path getFile()
    {
        return file;
    }

    /**
     * The configured user key for a table, or an empty list.
     *
     * @throws IOException on a read failure
     */
    public List<String> get(String aProfile, String aSchema, String aTable) throws IOException
    {
        for (Entry e : list())
            if (e.names(aProfile, aSchema, aTable))
                return e.columns();
        return List.of();
    }

    /**
     * The stored key of a table with its check, or empty when none is stored.
     *
     * @throws IOException on a read failure
     */
    public Optional<UserTableKey> marking(String aProfile, String aSchema, String aTable) throws IOException
    {
        for (Entry e : list())
            if (e.names(aProfile, aSchema, aTable))
                return Optional.of(e.toMarking());
        return Optional.empty();
    }

    /**
     * Store or clear the user key for a table.
     *
     * @param aProfile the profile name
     * @param aSchema  the table's schema
     * @param aTable   the table or view name
     * @param aColumns the key columns, or empty to clear
     * @throws IOException on a write failure
     */
    public void set(String aProfile, String aSchema, String aTable, List<String> aColumns) throws IOException
    {
        set(aProfile, aSchema, aTable, aColumns, null, Instant.EPOCH);
    }

    /**
     * Store or clear the user key for a table, together with its check.
     *
     * @param aProfile   the profile name
     * @param aSchema    the table's schema
     * @param aTable     the table or view name
     * @param aColumns   the key columns, or empty to clear
     * @param aCheck     the check result, or null
     * @param aCheckedAt when the check was taken
     * @throws IOException on a write failure
     */
    public void set(String aProfile, String aSchema, String aTable, List<String> aColumns,
                    @Nullable UserKeyCheck aCheck, Instant aCheckedAt) throws IOException
    {
        // A null check drops aCheckedAt entirely, so the EPOCH passed by the four-argument set is
        // never stored.
        Check check = aCheck == null ? null
                : new Check(aCheck.duplicateKeys(), aCheck.rowsWithMissingKey(), aCheck.limit(),
                aCheckedAt.toString());
        update(all -> {
            all.removeIf(e -> e.names(aProfile, aSchema, aTable));
            if (!aColumns.isEmpty())
                all.add(new Entry(aProfile, aSchema, aTable, aColumns, check));
            // Always true, so the file is rewritten even when nothing was stored or removed.
            return true;
        });
    }

    /**
     * Drop every entry of a profile.
     *
     * @throws IOException on a write failure
     */
    public void removeProfile(String aProfile) throws IOException
    {
        // Writes only when at least one entry was removed.
        update(all -> all.removeIf(e -> e.profile().equals(aProfile)));
    }

    /**
     * Apply a read-modify-write under both locks.
     *
     * @param aChange the modification, returning whether the list changed and so has to be written
     * @throws IOException on a read or write failure
     */
    private void update(Change aChange) throws IOException
    {
        // The monitor is keyed by the absolute, normalized path, so two stores given different
        // spellings of the same path share one monitor. It must be taken before the file lock: a
        // second FileLock on the same file from this JVM throws instead of waiting, and taking the
        // two locks in the other order can deadlock.
        final Object jvmLock = JVM_LOCKS.computeIfAbsent(file.toAbsolutePath().normalize(), k -> new Object());
        synchronized (jvmLock) {
            // FileChannel.open with CREATE does not create missing parent directories.
            Files.createDirectories(file.getParent());
            // The lock sits on a separate file because the data file is replaced by a move. A lock
            // on the data file itself would keep guarding the old file while a second process
            // opens the new one.
            Path lockFile = file.resolveSibling(FILE_NAME + LOCK_SUFFIX);
            try (var ch = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                FileLock lock = ch.lock(); // blocks until other processes release it
                try {
                    // The list is copied because list() returns an unmodifiable list and the
                    // change edits it in place.
                    List<Entry> all = new ArrayList<>(list());

                    boolean changed = aChange.apply(all);

                    if (changed)
                        write(all);
                } finally {
                    lock.release();
                }
            }
        }
    }

    /**
     * All stored entries, or an empty list when the file does not exist.
     *
     * @throws IOException on a read failure
     */
    public List<Entry> list() throws IOException
    {
        if (!Files.isRegularFile(file))
            return List.of();
        List<Entry> res = MAPPER.readValue(file.toFile(), new TypeReference<List<Entry>>() {});
        // A file holding JSON null reads as null and is treated as empty. Unknown properties are
        // ignored by MAPPER.
        return res == null ? List.of() : List.copyOf(res);
    }

    private void write(List<Entry> aEntries) throws IOException
    {
        Path dir = file.getParent();
        Files.createDirectories(dir);
        // The temporary file sits in the target directory so the move stays on one file system,
        // where it can be an atomic rename. Readers using list() take no lock and rely on never
        // seeing a half-written file.
        Path tmp = Files.createTempFile(dir, FILE_NAME, ".tmp");
        try {
            MAPPER.writeValue(tmp.toFile(), aEntries);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback when the file system cannot rename atomically. A reader may then
                // briefly see the file missing or incomplete.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move this finds nothing. After a failed write or move it removes
            // the leftover temporary file.
            Files.deleteIfExists(tmp);
        }
    }
}
