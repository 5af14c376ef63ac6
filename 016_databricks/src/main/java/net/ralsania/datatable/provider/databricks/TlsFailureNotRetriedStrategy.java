/*
 * Wraps an AWS SDK retry strategy so that a failed attempt whose cause chain holds a
 * CertificateException ends retrying at once. Token acquisition, success recording, attempt limits
 * and every other refresh go unchanged to the wrapped strategy. The nested builder wraps the
 * delegate's builder and forwards each setting to it, so a strategy rebuilt through toBuilder and
 * build still carries the certificate check.
 */
package net.ralsania.datatable.provider.databricks;

import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.function.Predicate;

import software.amazon.awssdk.retries.api.AcquireInitialTokenRequest;
import software.amazon.awssdk.retries.api.AcquireInitialTokenResponse;
import software.amazon.awssdk.retries.api.BackoffStrategy;
import software.amazon.awssdk.retries.api.RecordSuccessRequest;
import software.amazon.awssdk.retries.api.RecordSuccessResponse;
import software.amazon.awssdk.retries.api.RefreshRetryTokenRequest;
import software.amazon.awssdk.retries.api.RefreshRetryTokenResponse;
import software.amazon.awssdk.retries.api.RetryStrategy;
import software.amazon.awssdk.retries.api.TokenAcquisitionFailedException;

/**
 * A {@link RetryStrategy} that never retries a refused certificate and otherwise delegates every
 * decision to the wrapped strategy.
 */
final class TlsFailureNotRetriedStrategy implements RetryStrategy {

    /** Bounds the walk down the cause chain. */
    private static final int MAX_CAUSE_DEPTH = 32;

    private final RetryStrategy delegate;

    TlsFailureNotRetriedStrategy(RetryStrategy aDelegate) {
        // A null delegate fails here with a NullPointerException naming "delegate", instead of on
        // the first retry decision.
        this.delegate = Objects.requireNonNull(aDelegate, "delegate");
    }

    /** {@code true} when the refusal of a certificate is anywhere in the causal chain. */
    static boolean isCertificateRefusal(Throwable aFailure) {
        var t = aFailure;
        // Each step moves one link down getCause, so a failure that wraps a CertificateException
        // one level down returns true at depth 1. A null start returns false. The bound of 32 also
        // stops a cause chain that loops back on itself, and a CertificateException deeper than 32
        // links is not found.
        for (int depth = 0; t != null && depth < MAX_CAUSE_DEPTH; depth++, t = t.getCause()) {
            if (t instanceof CertificateException) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AcquireInitialTokenResponse acquireInitialToken(AcquireInitialTokenRequest aRequest) {
        return delegate.acquireInitialToken(aRequest);
    }

    @Override
    public RefreshRetryTokenResponse refreshRetryToken(RefreshRetryTokenRequest aRequest) {
        if (isCertificateRefusal(aRequest.failure())) {
            // Throwing TokenAcquisitionFailedException is how a RetryStrategy refuses another
            // attempt. The request's token and its failure travel with it, so the caller still
            // sees the certificate error as the cause.
            throw new TokenAcquisitionFailedException(
                    "A refused certificate is not retried", aRequest.token(), aRequest.failure());
        }
        return delegate.refreshRetryToken(aRequest);
    }

    @Override
    public RecordSuccessResponse recordSuccess(RecordSuccessRequest aRequest) {
        return delegate.recordSuccess(aRequest);
    }

    @Override
    public int maxAttempts() {
        return delegate.maxAttempts();
    }

    /** This strategy never asks the SDK to apply its client defaults. */
    @Override
    public boolean useClientDefaults() {
        return false;
    }

    @Override
    public Builder toBuilder() {
        // The delegate's own builder is wrapped rather than returned, because returning it would
        // build a strategy that retries certificate refusals.
        return new Builder(delegate.toBuilder());
    }

    static final class Builder implements RetryStrategy.Builder<Builder, TlsFailureNotRetriedStrategy> {

        private final RetryStrategy.Builder<?, ?> inner;

        Builder(RetryStrategy.Builder<?, ?> aInner) {
            this.inner = aInner;
        }

        @Override
        public Builder retryOnException(Predicate<Throwable> aShouldRetry) {
            inner.retryOnException(aShouldRetry);
            return this;
        }

        @Override
        public Builder maxAttempts(int aMaxAttempts) {
            inner.maxAttempts(aMaxAttempts);
            return this;
        }

        @Override
        public Builder backoffStrategy(BackoffStrategy aBackoffStrategy) {
            inner.backoffStrategy(aBackoffStrategy);
            return this;
        }

        @Override
        public Builder throttlingBackoffStrategy(BackoffStrategy aBackoffStrategy) {
            inner.throttlingBackoffStrategy(aBackoffStrategy);
            return this;
        }

        @Override
        public Builder treatAsThrottling(Predicate<Throwable> aTreatAsThrottling) {
            inner.treatAsThrottling(aTreatAsThrottling);
            return this;
        }

        /** The flag is ignored: the built strategy never uses client defaults. */
        @Override
        public Builder useClientDefaults(boolean aUseClientDefaults) {
            return this;
        }

        @Override
        public TlsFailureNotRetriedStrategy build() {
            // Whatever the inner builder produces is wrapped again, so every strategy built here
            // keeps the certificate check.
            return new TlsFailureNotRetriedStrategy(inner.build());
        }
    }
}
