/*
 * Sealed base, extended only by DynamoDBMetricsCollector, that stores the subsystem suffixed with
 * _key_value_store.
 */
package com.talsatra.kv.metrics;

public sealed class KVStoreClientMetricsCollector permits DynamoDBMetricsCollector {
  protected final String subsystem;

  protected KVStoreClientMetricsCollector(final String subsystem) {
    this.subsystem = subsystem + "_key_value_store";
  }
}
