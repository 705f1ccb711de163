/*
 * Reports DynamoDB consumed capacity to the shared metrics collector, tagging each amount with the
 * client id given at construction and routing it to read or write units according to a flag.
 */
package com.talsatra.kv.dynamodb;

import com.talsatra.kv.metrics.DynamoDBMetricsCollector;

import java.util.List;
import java.util.Objects;

import software.amazon.awssdk.services.dynamodb.model.ConsumedCapacity;

public class DynamoDBCapacityRecorder {
    private final String clientId;

    DynamoDBCapacityRecorder(final String clientId) {
        this.clientId = Objects.requireNonNull(clientId);
    }

    void recordConsumeCapacity(final List<ConsumedCapacity> consumedCapacities) {
        // The list form counts every entry as write capacity, which matches the batch mutations
        // that call it.
        for (final ConsumedCapacity consumedCapacity : consumedCapacities) {
            recordConsumeCapacity(consumedCapacity, false);
        }
    }

    void recordConsumeCapacity(final ConsumedCapacity consumedCapacity, final boolean isReadOperation) {
        // Null entries are skipped, so a response without capacity data adds nothing.
        if (consumedCapacity != null) {
            final Double capacityUnits = consumedCapacity.capacityUnits();
            if (isReadOperation) {
                DynamoDBMetricsCollector.COLLECTOR.incrementReadConsumptionUnits(capacityUnits, clientId);
            } else {
                DynamoDBMetricsCollector.COLLECTOR.incrementWriteConsumptionUnits(capacityUnits, clientId);
            }
        }
    }
}
