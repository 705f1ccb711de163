/*
 * Writes or deletes many DynamoDB items by splitting the input into fixed-size chunks and sending
 * each chunk with BatchWriteItem. Items the service leaves unprocessed are resent with exponential
 * backoff for up to a configured number of rounds, and whatever still remains is written or
 * deleted one at a time with PutItem or DeleteItem. Consumed capacity from every call is collected
 * and passed to the capacity recorder as write units once all chunks finish. The client, table and
 * retry settings come from the DynamoDBConfiguration given at construction.
 */
package com.talsatra.kv.dynamodb;

import com.talsatra.kv.exceptions.KVStoreClientRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.WriteRequest;

/**
 * Collection of methods for running efficient batch operations across multiple items.
 *
 * Supports the following methods:
 * 1. Batch writing of items (without conditional or resolution logic)
 * 2. Batch deleting of items
 *
 * Note: these methods do NOT return any associated pairs
 */
final class DynamoDBBatchOperationService {
    private static final Logger LOG = LoggerFactory.getLogger(DynamoDBBatchOperationService.class);

    /**
     * Delete requests take only the key attributes, so callers of batchDelete pass key maps, while
     * toWriteRequest wraps whole items.
     */
    private static final Function<Map<String, AttributeValue>, WriteRequest> toDeleteRequest = key -> WriteRequest.builder().deleteRequest(d -> d.key(key)).build();
    private static final Function<Map<String, AttributeValue>, WriteRequest> toWriteRequest = item -> WriteRequest.builder().putRequest(p -> p.item(item)).build();

    private final DynamoDbClient client;
    private final Table table;
    private final DynamoDBCapacityRecorder capacityRecorder;

    private final DynamoDBProperties properties;

    DynamoDBBatchOperationService(final DynamoDBConfiguration configuration, final DynamoDBCapacityRecorder capacityRecorder) {
        Objects.requireNonNull(configuration);
        client = configuration.getClient();
        table = configuration.getTable();
        properties = configuration.getProperties();
        this.capacityRecorder = Objects.requireNonNull(capacityRecorder);
    }

    /**
     * Pairs the put mapper with scalarPut so leftover requests, which carry a putRequest, are
     * replayed as puts; capacity is recorded only after every chunk has succeeded, so a failure
     * records none of it.
     */
    void batchWrite(final List<Map<String, AttributeValue>> items) {
        capacityRecorder.recordConsumeCapacity(batchMutate(items, toWriteRequest, this::scalarPut));
    }

    /**
     * Same flow as batchWrite; scalarDelete reads deleteRequest().key(), so it must be paired with
     * toDeleteRequest as it is here.
     */
    void batchDelete(final List<Map<String, AttributeValue>> items) {
        capacityRecorder.recordConsumeCapacity(batchMutate(items, toDeleteRequest, this::scalarDelete));
    }

    private List<ConsumedCapacity> batchMutate(final List<Map<String, AttributeValue>> items,
                                               final Function<Map<String, AttributeValue>, WriteRequest> mapper,
                                               final Function<WriteRequest, ConsumedCapacity> scalarOp) {
        final List<ConsumedCapacity> consumedCapacities = new ArrayList<>();
        // Max 25 items can be saved in a batch, batch into groups of 25 or less
        for (int numKeysProcessed = 0; numKeysProcessed < items.size(); numKeysProcessed += DynamoDBConstants.MAX_ITEMS_PER_BATCH_WRITE) {
            final int endIndex = Math.min(numKeysProcessed + DynamoDBConstants.MAX_ITEMS_PER_BATCH_WRITE, items.size());
            final List<Map<String, AttributeValue>> subList = items.subList(numKeysProcessed, endIndex);
            final List<WriteRequest> writeRequests = subList.stream().map(mapper).toList();
            // Chunks run in order and are not undone, so if a later chunk throws, earlier chunks
            // stay applied.
            consumedCapacities.addAll(batchMutate(writeRequests, scalarOp));
        }
        return consumedCapacities;
    }

    private List<ConsumedCapacity> batchMutate(final List<WriteRequest> writeRequests, final Function<WriteRequest, ConsumedCapacity> scalarOp) {
        final List<ConsumedCapacity> consumedCapacities = new ArrayList<>();
        List<WriteRequest> toWrite = writeRequests;
        try {
            // At most maxBatchMutateRetries batch calls are made; if that setting is zero or less,
            // the loop is skipped and every request in the chunk goes through scalarOp.
            for (int i = 0; i < properties.getMaxBatchMutateRetries(); i++) {
                final BatchWriteItemRequest batchWriteItemRequest = BatchWriteItemRequest.builder()
                        .requestItems(Map.of(table.getTableName(), toWrite))
                        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                        .build();
                final BatchWriteItemResponse response = client.batchWriteItem(batchWriteItemRequest);
                consumedCapacities.addAll(response.consumedCapacity());

                // Grab all unprocessed items for next iteration
                toWrite = response.unprocessedItems().get(table.getTableName());
                if (toWrite == null || toWrite.isEmpty()) {
                    // Nothing left to process, early termination
                    break;
                }
                LOG.warn("Batched write only wrote a subset of items: {} remain of {} total", toWrite.size(), writeRequests.size());
                // Exponential back off
                sleep(properties.getMinBatchMutateBackoffMills() * (long)Math.pow(properties.getBatchMutateBackoffInterval(), i));
            }
            if (toWrite != null) {
                // Perform any remaining write operations singly
                for (final WriteRequest request : toWrite) {
                    final ConsumedCapacity consumedCapacity = scalarOp.apply(request);
                    consumedCapacities.add(consumedCapacity);
                }
            }
            return consumedCapacities;
        } catch (final Exception e) {
            throw new KVStoreClientRuntimeException("Unable to batch write " + writeRequests.size() + " items.", e);
        }
    }

    private ConsumedCapacity scalarDelete(final WriteRequest request) {
        final Map<String, AttributeValue> key = request.deleteRequest().key();
        DeleteItemRequest deleteItemRequest = DeleteItemRequest.builder()
                .tableName(table.getTableName())
                .key(key)
                .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                .build();
        return client.deleteItem(deleteItemRequest).consumedCapacity();
    }

    private ConsumedCapacity scalarPut(final WriteRequest request) {
        final Map<String, AttributeValue> item = request.putRequest().item();
        final PutItemRequest putItemRequest = PutItemRequest.builder()
                .tableName(table.getTableName())
                .item(item)
                .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                .build();
        return client.putItem(putItemRequest).consumedCapacity();
    }

    /**
     * If interrupted, the flag is restored and the method returns early; with the flag set, later
     * Thread.sleep calls throw at once, so the remaining backoffs in the loop are skipped.
     */
    private static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
