/*
 * Builds and holds the DynamoDB client and table handle for the key-value store from a set of
 * parsed properties. Construction first creates the client, with the region taken from the
 * environment, an optional credentials profile and endpoint, and a retry policy plus throttle
 * tracking. It then confirms the table through a DescribeTable call. Callers read the properties,
 * client and table through the getters. The credentials provider is cached in a static field
 * shared by every instance.
 */
package com.talsatra.kv.dynamodb;

import com.talsatra.kv.metrics.DynamoDBMetricsCollector;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.Properties;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.backoff.EqualJitterBackoffStrategy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;

/**
 * Represents the configurations for the DynamoDb client.
 */
final class DynamoDBConfiguration {

  /**
   * Environment variable read for the region; when it is unset the client falls back to us-east-1.
   */
  private static final String REGION_KEY = "AWS_REGION";

  /**
   * Cached provider, set by the first getCredentials call and returned unchanged by each later
   * call from any instance.
   */
  private static AwsCredentialsProvider credentials;

  private final DynamoDBProperties properties;
  private final DynamoDbClient client;
  private final Table table;

  /**
   * Parses the raw store configuration; clientId becomes the table name when the configuration
   * names none.
   */
  DynamoDBConfiguration(final Properties kvStoreConfig, final String clientId) {
    this(new DynamoDBProperties(kvStoreConfig, clientId));
  }

  @VisibleForTesting
  DynamoDBConfiguration(final DynamoDBProperties properties) {
    this.properties = Objects.requireNonNull(properties);
    client = initDynamoDbClient(properties);
    // Makes a DescribeTable call during construction, so building a configuration fails if the
    // table is missing or unreachable; the client is then closed.
    try {
      table = getTable(properties.getTableName());
    } catch (final RuntimeException e) {
      client.close();
      throw e;
    }
  }

  public DynamoDBProperties getProperties() {
    return properties;
  }

  public DynamoDbClient getClient() {
    return client;
  }

  public Table getTable() {
    return table;
  }

  /**
   * Initializes a {@link DynamoDbClient} with the given properties.
   *
   * @return The created {@link DynamoDbClient}
   */
  static DynamoDbClient initDynamoDbClient(final DynamoDBProperties properties) {
    // Region and override settings are always applied, while credentials and endpoint are applied
    // only when present, so without a profile the SDK's default credential lookup applies.
    final DynamoDbClientBuilder builder = DynamoDbClient.builder()
        .overrideConfiguration(getOverrideConfiguration(properties).build())
        .region(getRegion());
    properties
        .getCredentialsProfile()
        .ifPresent(profileName -> builder.credentialsProvider(getCredentials(profileName)));
    // URI.create throws IllegalArgumentException for a malformed endpoint string, and it
    // propagates out of the constructor before any client exists.
    properties.getEndpoint().ifPresent(endpoint -> builder.endpointOverride(URI.create(endpoint)));
    return builder.build();
  }

  private static ClientOverrideConfiguration.Builder getOverrideConfiguration(final DynamoDBProperties properties) {
    // One tracker instance is registered both as interceptor and as metric publisher, so both
    // hooks report to the same collector.
    final DynamoDBThrottleTracker throttleTracker = new DynamoDBThrottleTracker(DynamoDBMetricsCollector.COLLECTOR);
    // Throttled calls are retried up to maxRetries times (default 30) with equal-jitter backoff,
    // using minBackoffMills (default 500) as base delay and maxBackoffMills (default 20000) as the
    // cap.
    return ClientOverrideConfiguration.builder()
        .addExecutionInterceptor(throttleTracker)
        .addMetricPublisher(throttleTracker)
        .retryPolicy(retryPolicy -> retryPolicy.numRetries(properties.getMaxRetries())
            .throttlingBackoffStrategy(EqualJitterBackoffStrategy.builder()
                .baseDelay(Duration.ofMillis(properties.getMinBackoffMills()))
                .maxBackoffTime(Duration.ofMillis(properties.getMaxBackoffMills())).build()));
  }

  private static Region getRegion() {
    final String regionString = System.getenv(REGION_KEY);
    return regionString == null ? Region.US_EAST_1 : Region.of(regionString);
  }

  private Table getTable(final String tableName) {
    final DescribeTableRequest request = DescribeTableRequest.builder()
        .tableName(tableName)
        .build();
    final DescribeTableResponse response = client.describeTable(request);
    // The returned Table is a lambda over the captured response, so getTableName reports the name
    // DescribeTable returned at construction without making another request.
    return () -> response.table().tableName();
  }

  /**
   * Retrieves the available credentials for this {@link DynamoDbClient}
   *
   * @param credentialName Corresponding profile name
   * @return A {@link AwsCredentialsProvider} with the specified profile name
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The location of the AWS config file is intended to be specified.")
  @VisibleForTesting
  static AwsCredentialsProvider getCredentials(final String credentialName) {
    // Builds the provider only on the first call; every later call returns that cached provider
    // instead of building a new one.
    if (credentials == null) {
      credentials = ProfileCredentialsProvider.builder()
          .profileName(credentialName)
          .build();
    }
    return credentials;
  }
}
