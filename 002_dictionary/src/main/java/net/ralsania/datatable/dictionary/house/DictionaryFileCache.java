package net.ralsania.datatable.dictionary.house;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads house dictionary files once per file state: an entry is reused while the file keeps its
 * modification time and size. Loaded dictionaries are held softly, so memory pressure drops them.
 */
public final class DictionaryFileCache {

    /** The state of a file when it was read. */
    private record Stamp(long modified, long size) {

        static Stamp of(Path aFile) throws IOException {
            BasicFileAttributes attrs = Files.readAttributes(aFile, BasicFileAttributes.class);
            return new Stamp(attrs.lastModifiedTime().toMillis(), attrs.size());
        }
    }

    private record Entry<T>(Stamp stamp, SoftReference<T> value) {
    }

    private static final Map<Path, Entry<HouseDictionaryReader.Header>> HEADERS = new ConcurrentHashMap<>();
    private static final Map<Path, Entry<ValueMapDictionary>> LOADED = new ConcurrentHashMap<>();

    private DictionaryFileCache() {
    }

    /** The file's header fields. */
    public static HouseDictionaryReader.Header header(Path aFile) throws IOException {
        return cached(HEADERS, aFile, () -> HouseDictionaryReader.readHeader(aFile));
    }

    /** The file's dictionary in the given profile. */
    public static ValueMapDictionary load(Path aFile, ValueMapDictionary.Profile aProfile) throws IOException {
        // FORMAT is the only profile, so the path alone keys the entry.
        return cached(LOADED, aFile, () -> HouseDictionaryReader.read(aFile));
    }

    private interface Reader<T> {
        T read() throws IOException;
    }

    private static <T> T cached(Map<Path, Entry<T>> aCache, Path aFile, Reader<T> aReader) throws IOException {
        Path key = aFile.toAbsolutePath().normalize();
        Stamp stamp = Stamp.of(key);
        Entry<T> entry = aCache.get(key);
        T value = entry != null && entry.stamp().equals(stamp) ? entry.value().get() : null;
        if (value == null) {
            value = aReader.read();
            aCache.put(key, new Entry<>(stamp, new SoftReference<>(value)));
        }
        return value;
    }
}
