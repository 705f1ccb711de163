package com.talsatra.kv.dynamodb;

/**
 * Keys used to retrieve corresponding config from the properties passed into the
 * DynamoDB client implementation.
 */
enum DynamoDBPropertyKeys {

  /**
   * These strings are the property names clients set; renaming one silently reverts that setting
   * to its default.
   */
  MAX_RETRIES("conf.kvStore.dynamodb.maxRetries"),
  MAX_BACKOFF_MILLS("conf.kvStore.dynamodb.maxBackoffMills"),
  MIN_BACKOFF_MILLS("conf.kvStore.dynamodb.minBackoffMills"),
  MAX_BATCH_MUTATE_RETRIES("conf.kvStore.dynamodb.maxBatchMutateRetries"),
  BASE_BATCH_MUTATE_BACKOFF("conf.kvStore.dynamodb.baseBatchMutateRetryBackoffMillis"),
  BATCH_MUTATE_BACKOFF_INTERVAL("conf.kvStore.dynamodb.batchMutateBackoffInterval");

  private final String name;

  DynamoDBPropertyKeys(final String name) {
    this.name = name;
  }

  String getName() {
    return name;
  }

}
