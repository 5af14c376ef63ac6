package net.ralsania.datatable.exporter.sas.xpt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.ralsania.datatable.provider.sas.xpt.XptReader;

import org.jspecify.annotations.Nullable;

/** The member names of XPT files, for appending a member whose name the file does not hold yet. */
final class XptMemberNames {

    /** The member name the writer stores when it is given none. */
    private static final String DEFAULT_NAME = "DATA1"; //$NON-NLS-1$
    private static final int MAX_LENGTH = 8;

    private XptMemberNames() {
    }

    /** The member name as the file stores it: trimmed and cut to 8 characters; DATA1 for none. */
    static String storedName(@Nullable String aTableName) {
        if (aTableName == null || aTableName.isBlank()) {
            return DEFAULT_NAME;
        }
        String name = aTableName.trim();
        return name.length() > MAX_LENGTH ? name.substring(0, MAX_LENGTH) : name;
    }

    /** @throws IOException when the file already holds a member of that name (SAS names ignore case) */
    static void failOnMemberCollision(Path aPath, String aStoredName, String aTarget) throws IOException {
        try (XptReader reader = new XptReader(new BufferedInputStream(Files.newInputStream(aPath)),
                StandardCharsets.ISO_8859_1)) {
            for (XptReader.Member m = reader.nextMember(); m != null; m = reader.nextMember()) {
                if (m.name().toUpperCase(Locale.ROOT).equals(aStoredName.toUpperCase(Locale.ROOT))) {
                    throw new IOException("Cannot append to %s: it already holds a member named %s" //$NON-NLS-1$
                            .formatted(aTarget, m.name()));
                }
            }
        }
    }
}
