package net.ralsania.datatable.provider.databricks;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.s3.S3Client;

/// Factory for the [S3Client] per set of credentials.
@FunctionalInterface
interface S3ClientFactory {
  /// Builds a client that authenticates to S3 with the given credentials.
  ///
  /// @param aProvider the credentials in the AWS format
  /// @return client, to be closed by the caller
  S3Client create(AwsCredentialsProvider aProvider);

  /// Builds a client that authenticates with the given temporary credentials.
  ///
  /// @param aCredentials the temporary credentials
  /// @return client, to be closed by the caller
  default S3Client create(TemporaryCredentials aCredentials) {
    // The credentials are fixed for the client's lifetime, so newly vended credentials need a new
    // client.
    return create(StaticCredentialsProvider.create(aCredentials.toAws()));
  }
}
