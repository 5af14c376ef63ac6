package net.ralsania.datatable.exporter.sas;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Removes a partially written file after a failed export. */
public final class FailedExportRollback {
    private FailedExportRollback() {
        // utility class
    }

    /**
     * Undoes a partial write on failure: if {@code aKeepBytes <= 0}, deletes {@code aPath};
     * otherwise truncates it back to the given size. Best-effort — a rollback failure is attached
     * as a suppressed exception rather than masking {@code aCause}.
     *
     * @param aKeepBytes bytes of pre-existing content to retain (0 = none of this export).
     */
    public static void rollback(Path aPath, long aKeepBytes, Throwable aCause) {
        try {
            // A non-positive keep size means nothing in the file belongs to earlier content, so
            // the whole file goes.
            if (aKeepBytes <= 0L) {
                Files.deleteIfExists(aPath);
            } else if (Files.size(aPath) > aKeepBytes) {
                try (FileChannel channel = FileChannel.open(aPath, StandardOpenOption.WRITE)) {
                    channel.truncate(aKeepBytes);
                }
            }
        } catch (IOException | RuntimeException rollbackFailure) {
            // The rollback failure rides along on the original exception, so the caller still
            // rethrows the real cause.
            aCause.addSuppressed(rollbackFailure);
        }
    }
}
