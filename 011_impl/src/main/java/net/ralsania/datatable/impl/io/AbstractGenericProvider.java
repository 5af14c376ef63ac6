/*
 * Base for generic providers that holds an optional supplier, a name and a description, and
 * downloads URI content to local files. getSupportedFileInfos delegates to the supplier when one
 * is set and returns an empty list otherwise. downloadToFile(URI) picks a temp-file suffix from
 * the URI's file name. It then calls the three-argument overload to copy the stream, and removes
 * the temp file if the copy fails.
 */
package net.ralsania.datatable.impl.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.help.SecureTempFiles;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.IGenericProvider;
import net.ralsania.datatable.io.IGenericSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Abstract implementation of a generic provider.
 * @param <V>   The provided value type.
 *
 */
public abstract class AbstractGenericProvider<V> implements IGenericProvider<V>{
    /**
     * Accepts a dot followed by 1 to 16 letters, digits, underscores, plus or minus signs, such as
     * ".csv" or ".xlsx".
     */
    private static final Pattern PLAUSIBLE_EXTENSION = Pattern.compile("\\.[A-Za-z0-9_+-]{1,16}");

    @Getter
    private final @Nullable IGenericSupplier<? extends IGenericProvider<? extends V>> supplier;

    @Getter
    @Setter(AccessLevel.PROTECTED)
    private String name;
    @Getter
    @Setter(AccessLevel.PROTECTED)
    private String description;
    
    protected AbstractGenericProvider() {
        this(null);
    }

    
    protected <S extends IGenericSupplier<? extends IGenericProvider<? extends V>>> AbstractGenericProvider(@Nullable S aSupplier) {
        supplier = aSupplier;
    }

    public List<FileInfo> getSupportedFileInfos() {
        return supplier != null ? supplier.getSupportedFileInfos() : Collections.emptyList();
    }

    protected File downloadToFile(@NonNull URI aUri) throws IOException {
        String nm = URIHelper.getFileName(aUri);
        int dot = nm == null ? -1 : nm.lastIndexOf('.');
        // Only the text from the last dot counts: "data.tar.gz" gives ".gz", while "report" has no
        // dot and gives "".
        String ext = nm != null && dot >= 0 ? nm.substring(dot) : "";
        // Anything that fails the pattern, such as ".my file", is dropped and the temp file gets
        // no suffix.
        String suffix = PLAUSIBLE_EXTENSION.matcher(ext).matches() ? ext : "";

        File f = SecureTempFiles.createTempFile("temp_ralsania", suffix).toFile();
        try {
            downloadToFile(aUri, f, 128*1024);
            return f;
        } catch(IOException | RuntimeException ex) {
            Files.deleteIfExists(f.toPath());
            throw ex;
        }
    }

    protected void downloadToFile(@NonNull URI aUri, @NonNull File aFile, int aBufferSize) throws IOException {
        try(InputStream in = URIHelper.openStream(aUri);
                FileOutputStream out = new FileOutputStream(aFile)) {
            byte[] buffer = new byte[aBufferSize];
            int count;
            // read returns -1 at the end of the stream; each chunk is written with its actual
            // count, which can be shorter than the buffer.
            while((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
