package net.ralsania.datatable.provider.databricks;

import java.io.IOException;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * A Unity Catalog call that was answered with an error.
 *
 * <p>
 * The 403 / 404 answers a catalog gives are classified into the situations a user can act on
 * ({@linkplain #getKind() see below}), so the message next to them names the missing privilege
 * instead of quoting “PERMISSION_DENIED”.
 */
public class UnityCatalogException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * What an error answer is about, as far as the message can say.
     */
    public enum Kind {
        /** The catalog denies reading the table. */
        PERMISSION_DENIED,

        /** Temporary credentials need {@code EXTERNAL USE SCHEMA} on the table's schema. */
        EXTERNAL_USE_SCHEMA_MISSING,

        /** The metastore does not allow file access from outside Databricks. */
        EXTERNAL_ACCESS_DISABLED,

        /** A row filter or column mask is defined; reading the files would bypass it. */
        FINE_GRAINED_SECURITY,

        /** The object does not exist &mdash; or the caller may not see it exist. */
        NOT_FOUND,

        /** Anything else. */
        OTHER
    }

    private final int status;
    private final @Nullable String errorCode;
    private final Kind kind;

    /**
     * Creates the exception.
     *
     * @param aStatus
     *            the HTTP status of the rejected request
     * @param aErrorCode
     *            the catalog's error code, may be {@code null}
     * @param aKind
     *            what the error is about
     * @param aMessage
     *            an English, actionable explanation
     */
    public UnityCatalogException(final int aStatus, final @Nullable String aErrorCode, final Kind aKind,
            final String aMessage) {
        // This text is what users see, so it carries the hint as well as the catalog's own
        // message.
        super(aMessage);
        status = aStatus;
        errorCode = aErrorCode;
        kind = aKind;
    }

    /**
     * Classifies an error answer.
     *
     * @param aStatus
     *            the HTTP status
     * @param aErrorCode
     *            the catalog's error code, may be {@code null}
     * @param aMessage
     *            the catalog's error message, may be {@code null}
     * @return the classification
     */
    static Kind classify(final int aStatus, final @Nullable String aErrorCode, final @Nullable String aMessage) {
        // Locale.ROOT keeps lowercasing independent of the default locale; under Turkish rules,
        // "I" would not lowercase to "i".
        final String msg = aMessage == null ? "" : aMessage.toLowerCase(Locale.ROOT);
        // Message checks come before the status checks, so a 403 that mentions EXTERNAL USE SCHEMA
        // is classified as that, not as PERMISSION_DENIED.
        if (msg.contains("external use schema")) {
            return Kind.EXTERNAL_USE_SCHEMA_MISSING;
        }
        if (msg.contains("external data access")) {
            return Kind.EXTERNAL_ACCESS_DISABLED;
        }
        if (msg.contains("row filter") || msg.contains("column mask") || msg.contains("row-level security")
                || msg.contains("fine-grained")) {
            return Kind.FINE_GRAINED_SECURITY;
        }
        // The error code alone is enough, whatever the status; a 403 whose code ends in NOT_FOUND
        // also lands here, not under NOT_FOUND.
        if (aStatus == 403 || "PERMISSION_DENIED".equals(aErrorCode)) {
            return Kind.PERMISSION_DENIED;
        }
        // Any code ending in NOT_FOUND counts, e.g. TABLE_NOT_FOUND, even on a status other than
        // 404.
        if (aStatus == 404 || aErrorCode != null && aErrorCode.endsWith("NOT_FOUND")) {
            return Kind.NOT_FOUND;
        }
        return Kind.OTHER;
    }

    /**
     * Returns the HTTP status of the rejected request.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the catalog's error code.
     *
     * @return the error code, may be {@code null}
     */
    public @Nullable String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns what the error is about.
     *
     * @return the kind
     */
    public Kind getKind() {
        return kind;
    }
}
