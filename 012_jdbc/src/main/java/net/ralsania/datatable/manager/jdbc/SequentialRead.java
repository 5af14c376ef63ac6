package net.ralsania.datatable.manager.jdbc;

import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Tracks whether the reads of one table continue each other and keeps the server cursor that
 * continues them.
 *
 * <p>Reads that start where their predecessor ended form a streak. After a jump, or once the
 * streak is long enough, a cursor is opened, and later reads continue it instead of reading by
 * offset.</p>
 */
final class SequentialRead {

    /** How to read the next window. */
    enum Mode {

        /** No open cursor: positioned read by offset. */
        OFFSET,

        /** Continue the open cursor. */
        CONTINUE,

        /** A cursor should be opened at the planned window. */
        OPEN
    }

    /**
     * Outcome of {@link SequentialRead#plan(long, int, boolean)}.
     *
     * @param mode      how to read
     * @param cursor    the cursor to continue — set for {@link Mode#CONTINUE} only
     * @param toClose   a cursor to close before the read — one not at the requested row
     * @param tracked   whether the read is tracked by this instance
     * @param early     whether the cursor is opened early, before the streak is long enough
     * @param fresh     whether the cursor opened is fresh
     */
    record Plan(Mode mode, @Nullable PageCursor cursor, @Nullable PageCursor toClose, boolean tracked, boolean early, boolean fresh) {
    }

    /** The row following the one read last — {@code -1} before the first read. */
    private long nextRow = -1;

    /** Consecutive reads that continued their predecessor. */
    private int streak;

    /** The open cursor. */
    private @Nullable PageCursor cursor;

    /** A planned read using a cursor is in flight. */
    private boolean inUse;

    /** A close request arrived while a read was in flight. */
    private boolean closeRequested;

    /** A cursor was closed — the next continuing read reopens one. */
    private boolean restarted;

    /** A cursor open was deferred — the next continuing read opens one. */
    private boolean deferred;

    /** Early opens are declined for the current streak. */
    private boolean earlyDeclined;

    /** Whether the reader this keeps positions for has been released. */
    private final BooleanSupplier released;

    /**
     * @param aReleased whether the reader this keeps positions for has been released
     */
    SequentialRead(BooleanSupplier aReleased) {
        released = aReleased;
    }

    /**
     * Plans the next read. A plan that continues or opens a cursor marks the cursor as in use
     * until {@link #finish(PageCursor, long)}.
     *
     * @param aFirst      the offset the read starts at
     * @param aAfterPages how many continuing reads run by offset before a cursor is opened
     * @param aOpenNow    whether a cursor may be opened early within a streak
     * @return the plan for the read
     */
    synchronized Plan plan(long aFirst, int aAfterPages, boolean aOpenNow) {
        // An untracked plan changes no state, so a concurrent read does not disturb the streak.
        if (inUse || released.getAsBoolean()) {
            // A read is in flight or the reader is released: read by offset, untracked.
            return new Plan(Mode.OFFSET, null, null, false, false, false);
        }
        // nextRow starts at -1, so the first read never continues. Example with aAfterPages 2:
        // reads at 0, 100 and 200 give streaks 1, 2 and 3, and the third opens a cursor.
        boolean continues = aFirst == nextRow;
        streak = continues ? streak + 1 : 1;
        boolean fresh = !continues || restarted;
        boolean reopen = continues && restarted;
        boolean openDeferred = continues && deferred;
        // Both flags are consumed by every tracked plan, whether it continues or not.
        restarted = false;
        deferred = false;
        if (!continues) {
            // A jump starts a new streak, which may try early opens again.
            earlyDeclined = false;
        }
        PageCursor toClose = null;
        // Taken out here and returned as toClose; the caller closes it outside the lock.
        if (cursor != null && cursor.position() != aFirst) {
            // The cursor is not at the requested row: close it.
            toClose = cursor;
            cursor = null;
        }
        if (cursor != null) {
            // Held until finish(); plans made in the meantime fall back to untracked offset reads.
            inUse = true;
            return new Plan(Mode.CONTINUE, cursor, null, true, false, false);
        }
        // No open cursor: decide whether to open one.
        boolean jump = !continues && aFirst > 0;
        boolean due = jump || reopen || openDeferred || streak > aAfterPages;
        // An early open needs at least a second continuing read and the caller's consent.
        boolean early = !due && aOpenNow
                && streak > 1 && !earlyDeclined;
        if (!due && !early) {
            return new Plan(Mode.OFFSET, null, toClose, true, false, false);
        }
        inUse = true;
        // An open caused by defer() is never reported as fresh.
        return new Plan(Mode.OPEN, null, toClose, true, early,
                fresh && !openDeferred);
    }

    /**
     * Makes the next continuing read open a cursor.
     */
    synchronized void defer() {
        deferred = true;
    }

    /**
     * Declines further early opens for the current streak.
     */
    synchronized void declineEarly() {
        earlyDeclined = true;
    }

    /**
     * Records a read by offset.
     *
     * @param aFirst the offset the read started at
     * @param aRows  rows the read returned
     */
    synchronized void offsetRead(long aFirst, int aRows) {
        // A read of 0 rows leaves nextRow at aFirst, so a repeat at the same offset counts as
        // continuing.
        nextRow = aFirst + aRows;
    }

    /**
     * Hands a cursor back after a planned read. A close request that arrived meanwhile takes
     * the cursor straight out again, for the caller to close outside the lock.
     *
     * @param aCursor  the cursor the read advanced, or {@code null}
     * @param aNextRow the row following the read — negative ends the streak
     * @return the cursor to close — {@code null} when the cursor is kept
     */
    synchronized @Nullable PageCursor finish(@Nullable PageCursor aCursor, long aNextRow) {
        inUse = false;
        nextRow = aNextRow;
        // A negative nextRow never equals an offset of 0 or above, so the next read starts a new
        // streak.
        if (aNextRow < 0) {
            streak = 0;
        }
        if (closeRequested) {
            closeRequested = false;
            cursor = null;
            // Only a cursor actually taken out marks a restart, which makes the next continuing
            // read reopen one.
            restarted |= aCursor != null;
            return aCursor;
        }
        cursor = aCursor;
        return null;
    }

    /**
     * Takes the cursor for closing. While a read is in flight, the request is recorded and
     * {@link #finish(PageCursor, long)} returns the cursor instead.
     *
     * @return the cursor the caller must close now — {@code null} when there is none or an
     *         in-flight read will return it
     */
    synchronized @Nullable PageCursor requestClose() {
        // The cursor belongs to the read in flight, so finish() hands it over instead of it being
        // closed here.
        if (inUse) {
            closeRequested = true;
            return null;
        }
        PageCursor res = cursor;
        cursor = null;
        restarted |= res != null;
        return res;
    }

    /**
     * @return the open cursor, or {@code null} if there is none
     */
    synchronized @Nullable PageCursor cursor() {
        return cursor;
    }
}
