package com.talsatra.kv.dynamodb;

import com.talsatra.kv.metrics.DynamoDBMetricsCollector;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.core.metrics.CoreMetric;
import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricPublisher;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;

/**
 * Implements {@link ExecutionInterceptor} and {@link MetricPublisher} to track capacity exceeded exceptions
 * and retries. Each detected throttle is recorded in the metrics collector.
 */
public class DynamoDBThrottleTracker implements ExecutionInterceptor, MetricPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(DynamoDBThrottleTracker.class);

    private final DynamoDBMetricsCollector metricsCollector;

    DynamoDBThrottleTracker(DynamoDBMetricsCollector metricsCollector) {
        this.metricsCollector = Objects.requireNonNull(metricsCollector);
    }

    /**
     * <p>
     * Called when an API Execution fails.
     * <p>
     * Logs the execution failure (at debug level for conditional check failures, otherwise as a warning).
     * It's possible for a ProvisionedThroughputExceededException to appear in the context of a failed
     * execution, so here we check that and record a throttle event in the metrics collector if needed.
     *
     * @param context             - the context containing the failed execution
     * @param executionAttributes - the execution attributes of the failed execution
     */
    @Override
    public void onExecutionFailure(Context.FailedExecution context,
                                   ExecutionAttributes executionAttributes) {
        // Warn by default; conditional check failures are expected outcomes of conditional writes,
        // so they drop to debug.
        Consumer<String> logFunction = LOG::warn;
        final var requestType = DynamoDBOperationType.requestType(context.request());
        final var exception = context.exception();
        if (exception instanceof ConditionalCheckFailedException) {
            logFunction = LOG::debug;
        }
        logFunction.accept(
            "Execution failure type=" + requestType + " exception=" + exception.getClass().getSimpleName());
        if (exception instanceof ProvisionedThroughputExceededException) {
            // An unclassified request still counts as a throttle below. This only logs which
            // request class could not be classified.
            if ((DynamoDBOperationType.NONE == requestType) && LOG.isDebugEnabled()) {
                LOG.debug("onExecutionFailure: requestType={}", context.request().getClass().getSimpleName());
            }
            // Throttled failures count as writes unless the request is classified as a read. The
            // second argument marks the event as a terminal failure rather than a retry.
            metricsCollector.recordThrottleEvent(DynamoDBOperationType.READ == requestType, true);
        }
    }

    @Override
    public void publish(MetricCollection metricCollection) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{}: {}", metricCollection.name(), metricCollection.stream()
                .map(m -> m.metric().name() + "=" + m.value()).collect(Collectors.joining(" ")));
        }
        // Each retry of the operation is recorded as a throttle event.
        final var retryCount = metricCollection.metricValues(CoreMetric.RETRY_COUNT)
            .stream().mapToInt(Integer::intValue).sum();
        // No retries means nothing to record. This also skips the operation-name lookup for
        // untroubled calls.
        if (retryCount == 0) {
            return;
        }
        // Assumes a collection with retries carries at least one operation name; get(0) throws on
        // an empty list.
        final String operationName = metricCollection.metricValues(CoreMetric.OPERATION_NAME).get(0);
        final var operationType = DynamoDBOperationType.operationType(operationName);
        if (DynamoDBOperationType.NONE == operationType) {
            return;
        }
        final boolean isRead = DynamoDBOperationType.READ == operationType;
        // Records one non-terminal throttle event per retry; for example, 3 retries give 3 events.
        IntStream.range(0, retryCount).forEach(i -> metricsCollector.recordThrottleEvent(isRead, false));
    }

    @Override
    public void close() {
        // do nothing
    }
}
