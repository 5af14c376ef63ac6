package net.ralsania.datatable.manager.jdbc;

import org.jspecify.annotations.Nullable;

/**
 * A read snapshot that reads of a table run under.
 *
 * @param kind   what kind of snapshot this is
 * @param token  the SCN ({@link Kind#ORACLE_SCN}) or the table version
 *               ({@link Kind#DELTA_VERSION}) to read at
 * @param pinned the dedicated connection of the consistent snapshot, or {@code null}
 * @param note   why there is no snapshot, or {@code null}
 */
public record Snapshot(Kind kind, long token, @Nullable PinnedConnection pinned, @Nullable String note) {

    public enum Kind {

        /** No snapshot; the note may explain why. */
        NONE,

        /** Reads run {@code AS OF SCN token}. */
        ORACLE_SCN,

        /** Reads run on a pinned connection. */
        PINNED_TRANSACTION,

        /** Reads run {@code VERSION AS OF token}. */
        DELTA_VERSION
    }

    /** No snapshot, without a note. */
    public static final Snapshot NONE = new Snapshot(Kind.NONE, 0, null, null);

    /**
     * describe() shows the note as "none: " followed by the note.
     */
    public static Snapshot none(String aNote) {
        return new Snapshot(Kind.NONE, 0, null, aNote);
    }

    /**
     * @return a short description of the snapshot
     */
    public String describe() {
        // There is no default branch, so adding a Kind fails to compile until it gets a case here.
        return switch (kind) {
            case NONE -> note == null ? "none" : "none: " + note;
            case ORACLE_SCN -> "AS OF SCN " + token;
            case PINNED_TRANSACTION -> "consistent snapshot (one pinned connection)";
            case DELTA_VERSION -> "VERSION AS OF " + token;
        };
    }
}
