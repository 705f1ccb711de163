/*
 * Exposes four Prometheus counters for DynamoDB traffic through one shared instance, COLLECTOR.
 * The constructor builds each counter under the talsatra namespace and the subsystem derived by
 * the parent class, and registers it, so the counters exist as soon as the class initializes.
 * Throttle events are split into read and mutate counters labeled by severity. Consumed read and
 * write capacity units are summed per client id.
 */
package com.talsatra.kv.metrics;

import io.prometheus.client.Counter;

public final class DynamoDBMetricsCollector extends KVStoreClientMetricsCollector {
  public static final String TALSATRA_NAMESPACE = "talsatra";
  private static final String CLIENT_ID_LABEL = "clientId";
  private static final String TYPE_LABEL_ERROR_VALUE = "error";
  private static final String TYPE_LABEL_WARN_VALUE = "warn";
  /**
   * Sole instance. The constructor is private because registering the same counter names in the
   * default registry a second time would be rejected.
   */
  public static final DynamoDBMetricsCollector COLLECTOR = new DynamoDBMetricsCollector();

  private final Counter readThrottleEventCount;
  private final Counter mutateThrottleEventCount;
  private final Counter readConsumptionUnits;
  private final Counter writeConsumptionUnits;

  private DynamoDBMetricsCollector() {
    // Sets subsystem to dynamodb_key_value_store before the counter builders below read it.
    super("dynamodb");
    // Prometheus joins namespace, subsystem and name with underscores, e.g.
    // talsatra_dynamodb_key_value_store_read_throttle_event_count.
    this.readThrottleEventCount =
        Counter.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(subsystem)
            .labelNames("type")
            .help("The count of DDB read throttle events")
            .name("read_throttle_event_count")
            .register();
    this.mutateThrottleEventCount =
        Counter.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(subsystem)
            .labelNames("type")
            .help("The count of DDB mutate throttle events")
            .name("mutate_throttle_event_count")
            .register();
    this.readConsumptionUnits =
        Counter.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(subsystem)
            .labelNames(CLIENT_ID_LABEL)
            .help("The count of DDB read consumption units consumed")
            .name("consumed_rcu_count")
            .register();
    this.writeConsumptionUnits =
        Counter.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(subsystem)
            .labelNames(CLIENT_ID_LABEL)
            .help("The count of DDB write consumption units consumed")
            .name("consumed_wcu_count")
            .register();
  }

  /**
   * Picks the counter by direction and the type label by severity; for example isRead false and
   * isError true add one to mutate_throttle_event_count with type="error".
   */
  public void recordThrottleEvent(final boolean isRead, final boolean isError) {
    final Counter counter = isRead ? readThrottleEventCount : mutateThrottleEventCount;
    final String label = isError ? TYPE_LABEL_ERROR_VALUE : TYPE_LABEL_WARN_VALUE;
    counter.labels(label).inc();
  }

  /**
   * Adds a possibly fractional amount, such as 0.5, to the series for clientId; Prometheus
   * counters reject negative increments.
   */
  public void incrementReadConsumptionUnits(final double readUnits, final String clientId) {
    readConsumptionUnits.labels(clientId).inc(readUnits);
  }

  public void incrementWriteConsumptionUnits(final double writeUnits, final String clientId) {
    writeConsumptionUnits.labels(clientId).inc(writeUnits);
  }
}
