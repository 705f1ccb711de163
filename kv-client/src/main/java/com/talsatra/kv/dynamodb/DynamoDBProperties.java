/*
 * Reads the DynamoDB client settings once from a Properties object and exposes them as typed,
 * immutable values. String settings come from the shared client configuration keys. Numeric tuning
 * values come from DynamoDBPropertyKeys through a generic parser that falls back to a default on
 * malformed input. Optional settings are returned as Optional so callers apply them only when set.
 */
package com.talsatra.kv.dynamodb;

import com.talsatra.kv.KVStoreClientConfigurationKeys;

import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that aims to simplify retrieving configuration
 * information from {@link KVStoreClientConfigurationKeys}
 */
final class DynamoDBProperties {

  private static final Logger LOG = LoggerFactory.getLogger(DynamoDBProperties.class);

  private final String tableName;
  private final String profileName;
  private final String endpoint;
  private final int maxRetries;
  private final int maxBackoffMills;
  private final int minBackoffMills;
  /**
   * Batch mutation settings: base backoff (default 10), retry count (default 10) and backoff
   * interval (default 1.7).
   */
  private final int minBatchMutateBackoffMills;
  private final int maxBatchMutateRetries;
  private final double batchMutateBackoffInterval;

  /**
   * Tries to retrieve properties for the DynamoDb implementation from the provided {@link Properties}
   *
   * @param clientConfig
   *          Properties provided by client
   * @param clientId
   *          Client Id
   */
  DynamoDBProperties(final Properties clientConfig, final String clientId) {
    Objects.requireNonNull(clientConfig);
    profileName = clientConfig.getProperty(KVStoreClientConfigurationKeys.CREDENTIALS_PROFILE_NAME.getConfig(), null);
    // With no table name configured, the client id is used as the table name.
    tableName = clientConfig.getProperty(KVStoreClientConfigurationKeys.TABLE_NAME.getConfig(), clientId);
    endpoint = clientConfig.getProperty(KVStoreClientConfigurationKeys.ENDPOINT_URI.getConfig(), null);
    // Defaults feed the client retry policy on throttling: 30 retries, 500 ms base delay and 20000
    // ms maximum backoff.
    maxRetries = getIntProperty(clientConfig, DynamoDBPropertyKeys.MAX_RETRIES, 30);
    minBackoffMills = getIntProperty(clientConfig, DynamoDBPropertyKeys.MIN_BACKOFF_MILLS, 500);
    maxBackoffMills = getIntProperty(clientConfig, DynamoDBPropertyKeys.MAX_BACKOFF_MILLS, 20000);
    minBatchMutateBackoffMills = getIntProperty(clientConfig, DynamoDBPropertyKeys.BASE_BATCH_MUTATE_BACKOFF, 10);
    maxBatchMutateRetries = getIntProperty(clientConfig, DynamoDBPropertyKeys.MAX_BATCH_MUTATE_RETRIES, 10);
    batchMutateBackoffInterval = getDoubleProperty(clientConfig, DynamoDBPropertyKeys.BATCH_MUTATE_BACKOFF_INTERVAL, 1.7);
  }

  private static <T> T getProperty(final Properties properties, final DynamoDBPropertyKeys property,
      final T defaultValue, final Function<String, T> parser) {
    final String propertyName = property.getName();
    // An absent key returns the default silently; only a value that is present but unparsable logs
    // a warning.
    final String propertyValueString = properties.getProperty(propertyName);
    if (propertyValueString != null) {
      try {
        return parser.apply(propertyValueString);
      } catch (final NumberFormatException ignore) {
        LOG.warn("Value for {} was malformed: {}, Defaulting to {}", propertyName, propertyValueString, defaultValue);
      }
    }
    return defaultValue;
  }

  private static double getDoubleProperty(final Properties properties, final DynamoDBPropertyKeys property,
      final double defaultValue) {
    // Double.parseDouble also accepts forms such as "1e0" or "2.", so these parse without falling
    // back to the default.
    return getProperty(properties, property, defaultValue, Double::parseDouble);
  }

  private static int getIntProperty(final Properties properties, final DynamoDBPropertyKeys property,
      final int defaultValue) {
    return getProperty(properties, property, defaultValue, Integer::parseInt);
  }

  public String getTableName() {
    return tableName;
  }

  public Optional<String> getEndpoint() {
    return Optional.ofNullable(endpoint);
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  public int getMaxBackoffMills() {
    return maxBackoffMills;
  }

  public int getMinBackoffMills() {
    return minBackoffMills;
  }

  public int getMaxBatchMutateRetries() {
    return maxBatchMutateRetries;
  }

  public double getBatchMutateBackoffInterval() {
    return batchMutateBackoffInterval;
  }

  public int getMinBatchMutateBackoffMills() {
    return minBatchMutateBackoffMills;
  }

  /**
   * Empty when no profile is configured, which leaves the SDK default credentials in effect.
   */
  public Optional<String> getCredentialsProfile() {
    return Optional.ofNullable(profileName);
  }
}
