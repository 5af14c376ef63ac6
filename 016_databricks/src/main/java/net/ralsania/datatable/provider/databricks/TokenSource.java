package net.ralsania.datatable.provider.databricks;

import java.io.IOException;

/** Supplies the {@code Bearer} token the connector authenticates the Databricks REST API with. */
public interface TokenSource {

    /**
     * Returns a current, valid token.
     *
     * @return the bearer token
     * @throws IOException if a fresh token cannot be acquired
     */
    String getAccessToken() throws IOException;

    /**
     * Discards any cached token so that the next {@link #getAccessToken()} acquires a fresh one.
     * Does nothing by default.
     */
    default void invalidate() {}

    /** Discards cached TLS sessions. Does nothing by default. */
    default void forgetTlsSessions() {}

    /** A human-readable description of this source. */
    String getDescription();
}
