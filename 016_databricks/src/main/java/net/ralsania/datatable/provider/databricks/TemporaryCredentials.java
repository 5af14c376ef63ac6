package net.ralsania.datatable.provider.databricks;

import java.time.Instant;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * Short-lived AWS credentials scoped to a table's storage location.
 *
 * @param accessKeyId the S3 access key id
 * @param secretAccessKey the S3 secret access key
 * @param sessionToken the S3 session token
 * @param expiration when the credentials stop working
 * @param url the location the credentials are scoped to
 */
public record TemporaryCredentials(
        String accessKeyId,
        String secretAccessKey,
        String sessionToken,
        Instant expiration,
        String url) {

    // The secret and the session token are never rendered; the access key id is shortened.
    @Override public String toString() {
        return "TemporaryCredentials[accessKeyId=" + mask(accessKeyId)
                + ", secretAccessKey=***, sessionToken=***"
                + ", expiration=" + expiration + ", url=" + url + "]";
    }

    /** The AWS SDK session credentials corresponding to this response. */
    AwsSessionCredentials toAws() {
        // Session credentials carry the token, which temporary keys need in order to be accepted.
        return AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken);
    }

    private static String mask(String aKey) {
        // Keys of four characters or fewer are hidden entirely; "ABCDEFG" renders as "ABCD***". A
        // null key throws NullPointerException.
        return aKey.length() <= 4 ? "***" : aKey.substring(0, 4) + "***";
    }
}
