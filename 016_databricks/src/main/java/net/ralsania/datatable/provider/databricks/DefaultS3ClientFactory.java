package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.util.Objects;

import javax.net.ssl.X509ExtendedTrustManager;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.awscore.retry.AwsRetryStrategy;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * The real {@link S3ClientFactory}: a thin builder over the AWS SDK that wires in the hardened
 * connections ({@link #connections()}) and the {@linkplain #retryStrategy() retry policy}.
 * Path-style addressing is used with an endpoint override; without one, cross-region access is
 * enabled.
 */
final class DefaultS3ClientFactory implements S3ClientFactory {

    /**
     * Null means the SDK's default endpoint, with cross-region access instead of path-style
     * addressing.
     */
    private final @Nullable URI endpointOverride;
    private final String region;
    private final StrictTlsConnectionFactory connections;

    DefaultS3ClientFactory(@Nullable URI aEndpointOverride, String aRegion) {
        this(aEndpointOverride, aRegion, null);
    }

    /** With an explicit trust manager. */
    DefaultS3ClientFactory(
            @Nullable URI aEndpointOverride,
            String aRegion,
            @Nullable X509ExtendedTrustManager aTrustManager) {
        endpointOverride = aEndpointOverride;
        region = Objects.requireNonNull(aRegion, "region");
        // One connection factory per instance, shared by every client create() builds, so
        // forgetTlsSessions reaches them all.
        connections = new StrictTlsConnectionFactory(aTrustManager);
    }

    /**
     * Drop the TLS sessions cached by the connections ({@link
     * StrictTlsConnectionFactory#forgetTlsSessions()}).
     */
    void forgetTlsSessions() {
        connections.forgetTlsSessions();
    }

    StrictTlsConnectionFactory connections() {
        return connections;
    }

    /**
     * The retry policy the clients are built with: the AWS retry strategy of the {@link
     * RetryMode#resolver() resolved retry mode}, wrapped so that TLS failures are not retried.
     */
    static TlsFailureNotRetriedStrategy retryStrategy() {
        // A new strategy on each call, with the retry mode resolved again each time.
        return new TlsFailureNotRetriedStrategy(
                AwsRetryStrategy.forRetryMode(RetryMode.resolver().resolve()));
    }

    @Override
    public S3Client create(AwsCredentialsProvider aCredentials) {
        // Each call builds a new client over the shared connections; the caller owns and closes
        // it.
        S3ClientBuilder b = S3Client.builder()
                .httpClient(UrlConnectionHttpClient.create(connections))
                .region(Region.of(region))
                .credentialsProvider(aCredentials)
                .overrideConfiguration(o -> o.retryStrategy(retryStrategy()));
        if (endpointOverride != null) {
            // Path-style puts the bucket in the path instead of the host name, so only the
            // override's own host has to resolve.
            b.endpointOverride(endpointOverride).forcePathStyle(true);
        } else {
            // Keeps a bucket in another region than the configured one reachable.
            b.crossRegionAccessEnabled(true);
        }
        return b.build();
    }
}
