/*
 * Implements the key-value client over one DynamoDB table. An item's primary key is partitionKey
 * plus sortKey, and expiry is an epoch-millisecond expireAt attribute. A plain value is kept in
 * storedValue, while a document's fields are spread over top-level attributes. Single-key reads
 * and writes call the DynamoDbClient directly and report consumed capacity to a shared recorder,
 * flagged true for reads and false for writes. Batch writes and deletes, document appends and
 * scans go to helper services built from the same configuration. Reads turn items back into pairs
 * through extractKVPair, which drops items whose expireAt has passed even if DynamoDB still holds
 * them.
 */
package com.talsatra.kv.dynamodb;

import static com.talsatra.kv.attributes.ReservedMetadataAttributeRegistry.ATTRIBUTE_REGISTRY;
import static com.talsatra.kv.dynamodb.DynamoDBAttributeValueUtils.attributeValue;
import static com.talsatra.kv.dynamodb.DynamoDBConstants.PARTITION_KEY_EXISTS;
import static com.talsatra.kv.dynamodb.DynamoDBKeyUtils.hasValidPartitionKey;
import static com.talsatra.kv.dynamodb.DynamoDBKeyUtils.hasValidRangeKey;
import static com.talsatra.kv.dynamodb.DynamoDBKeyUtils.makePrimaryKey;

import com.talsatra.kv.AbstractKVStoreClient;
import com.talsatra.kv.exceptions.KVStoreClientConditionalMutateException;
import com.talsatra.kv.exceptions.KVStoreClientRuntimeException;
import com.talsatra.kv.model.Document;
import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStorePair;
import com.talsatra.kv.model.KVStoreValue;
import com.talsatra.kv.model.MetadataAttribute;
import com.talsatra.kv.model.MutationCondition;
import com.talsatra.kv.model.PartitionScanRequest;
import com.talsatra.kv.model.RangeScanRequest;
import com.google.common.annotations.VisibleForTesting;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.PutItemResponse;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.ReturnValue;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;
import software.amazon.awssdk.services.dynamodb.paginators.QueryIterable;

/**
 * Provides an implementation of the {@link KVStoreClient} API which uses AWS
 * DynamoDB as the underlying key value store.
 */
public final class KVStoreDynamoDBClient extends AbstractKVStoreClient {

    private static final Logger LOG = LoggerFactory.getLogger(KVStoreDynamoDBClient.class);

    /**
     * Shared with the document and batch services, so their consumed capacity and this class's are
     * collected in one recorder for this client id.
     */
    private final DynamoDBCapacityRecorder capacityRecorder;
    private final DynamoDBBatchOperationService batchOperationService;
    private final DynamoDBDocumentService documentService;
    private final DynamoDBQueryService queryService;
    private final DynamoDBMutateConditionService conditionService;
    private final DynamoDbClient client;
    private final Table table;

    /**
     * Create a new {@link KVStoreDynamoDBClient} from the given configuration.
     *
     * @param kvStoreConfig configuration properties
     * @param clientId identifier of this client
     */
    public KVStoreDynamoDBClient(final Properties kvStoreConfig, final String clientId) {
       this(new DynamoDBConfiguration(kvStoreConfig, clientId), clientId);
    }

    /**
     * Create a new {@link KVStoreDynamoDBClient} from the given configuration.
     * <p>
     * Exposed for testing by using a specific, pre-configured, {@link DynamoDBConfiguration}.
     *
     * @param config configuration properties
     * @param clientId identifier of this client
     */
    @VisibleForTesting
    KVStoreDynamoDBClient(final DynamoDBConfiguration config, final String clientId) {
        // The recorder is created first because the document and batch services take it in their
        // constructors.
        capacityRecorder = new DynamoDBCapacityRecorder(clientId);
        conditionService = new DynamoDBMutateConditionService();
        documentService = new DynamoDBDocumentService(config, capacityRecorder);
        batchOperationService = new DynamoDBBatchOperationService(config, capacityRecorder);
        queryService = new DynamoDBQueryService(config);
        client = config.getClient();
        table = config.getTable();
    }

    @Override
    protected Optional<KVStorePair> getImpl(final KVStoreKey key) {
        // Exceptions from both the request and the item conversion are wrapped, so callers only
        // see KVStoreClientRuntimeException. An item with an invalid key, or with an expired or
        // empty value, gives an empty Optional.
        try {
            return getItem(key)
                    .flatMap(this::extractKVPair);
        } catch (final Exception e) {
            throw new KVStoreClientRuntimeException("Could not get value at key %s".formatted(key), e);
        }
    }

    private Optional<Map<String, AttributeValue>> getItem(final KVStoreKey key) {
        final GetItemResponse response = client.getItem(getRequest -> getRequest.tableName(table.getTableName())
            .key(makePrimaryKey(key))
            .consistentRead(Boolean.TRUE)
            .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
        capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), true);
        // The item is copied into a new HashMap. A response without an item, meaning no such key
        // exists, becomes an empty Optional.
        return response.hasItem() ? Optional.of(new HashMap<>(response.item())) : Optional.empty();
    }

    @Override
    protected Map<KVStoreKey, KVStoreValue> scanRangeImpl(final RangeScanRequest scan) {
        return executeScan(() -> queryService.executeRangeScan(scan));
    }

    @Override
    protected Map<KVStoreKey, KVStoreValue> scanPartitionImpl(final PartitionScanRequest scan) {
        return executeScan(() -> queryService.executePartitionScan(scan));
    }

    private Map<KVStoreKey, KVStoreValue> executeScan(final Supplier<QueryIterable> paginationSupplier) {
        // The supplier runs outside the try block, so a failure while building the query request
        // propagates unwrapped. Page requests happen lazily inside the loop, so their failures are
        // wrapped.
        final QueryIterable pagination = paginationSupplier.get();
        final Map<KVStoreKey, KVStoreValue> results = new HashMap<>();
        try {
            for (QueryResponse response : pagination) {
                // Each page's capacity is recorded as a read before its items are converted.
                capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), true);
                response.items().stream()
                        .map(this::extractKVPair)
                        .flatMap(Optional::stream)
                        .forEach(pair -> results.put(pair.key(), pair.value()));
            }
        } catch (final Exception e) {
            throw new KVStoreClientRuntimeException("Could not complete scan", e);
        }
        // Callers get a read-only view of the merged results, and a scan that matches nothing
        // gives an empty map.
        return Collections.unmodifiableMap(results);
    }

    private Optional<KVStorePair> extractKVPair(final Map<String, AttributeValue> item) {
        // Items that lack a valid partition or range key are logged and skipped, so one bad item
        // does not fail the whole read or scan.
        if (!hasValidPartitionKey(item) || !hasValidRangeKey(item)) {
            LOG.warn("Found item with invalid key {}. Skipping", item);
            return Optional.empty();
        }

        return extractValue(item)
            .map(value -> {
                final KVStoreKey.Builder key = KVStoreKey.newBuilder()
                    .setPartition(item.get("partitionKey").s())
                    .setRange(item.get("sortKey").s());
                // Only items that hold a plain storedValue get metadata attributes, and every
                // attribute not in the reserved registry is attached to the key. For document
                // items those same attributes form the document content instead, so they are not
                // repeated as metadata.
                if (item.containsKey("storedValue")) {
                    item.entrySet()
                            .stream()
                            .filter(e -> !ATTRIBUTE_REGISTRY.isRegistered(e.getKey()))
                            .forEach(
                                e -> key.addAttribute(
                                    MetadataAttribute.newBuilder().setName(e.getKey()).setValue(getValue(e.getValue())).build()));
                }
                return new KVStorePair(key.build(), value);
            });
    }

    private Optional<KVStoreValue> extractValue(final Map<String, AttributeValue> item) {
        final AttributeValue timeToLive = item.get("expireAt");
        // An item counts as expired once expireAt is at or before now. Example: with expireAt
        // 1000, a clock reading of 1000 gives empty, while 999 returns the value.
        if (timeToLive != null && Long.parseLong(timeToLive.n()) <= System.currentTimeMillis()) {
            return Optional.empty();
        }

        final AttributeValue value = item.get("storedValue");
        // Without storedValue the item is read as a document built from its unreserved attributes.
        // That document is empty when there are no such attributes.
        return (value != null) ? Optional.of(getValue(value)) : getDocumentValue(item);
    }

    @Override
    protected boolean existsImpl(final KVStoreKey key) {
        // Existence reuses the full read, so an expired item, or one with no value, reports false.
        return getImpl(key).isPresent();
    }

    @Override
    protected void putImpl(final Map<KVStoreKey, KVStoreValue> values, @Nullable final Instant time) {
        final List<Map<String, AttributeValue>> batch = new ArrayList<>();
        // makeItem adds expireAt itself when time is non-null, so batch items carry the expiry as
        // well.
        values.forEach((key, value) -> batch.add(makeItem(key, value, time)));
        batchOperationService.batchWrite(batch);
    }

    @Override
    protected void putImpl(
            final KVStoreKey key, final KVStoreValue value, @Nullable final Instant time, final MutationCondition... conditions) {
        try {
            Map<String, AttributeValue> item = makeItem(key, value, time);
            if (time != null) {
                item.put("expireAt", attributeValue(time.toEpochMilli()));
            }
            // The condition expression is built from the mutation conditions. When DynamoDB
            // rejects the put, the SDK raises ConditionalCheckFailedException, which is handled
            // below.
            PutItemResponse response = client.putItem(request -> request.tableName(table.getTableName())
                    .conditionExpression(conditionService.generateCondition(conditions))
                    .item(item)
                    .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
            capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
        } catch (final ConditionalCheckFailedException c) {
            // A failed condition becomes the client's conditional-mutate exception, without the
            // DynamoDB cause attached. This catch has to come before the generic one.
            throw new KVStoreClientConditionalMutateException();
        } catch (final Exception e) {
            throw new KVStoreClientRuntimeException("Could not put value with key %s".formatted(key), e);
        }
    }

    @Override
    protected void appendImpl(final KVStoreKey key, final Document value, @Nullable final Instant time) {
        documentService.appendToDocument(key, value, time);
    }

    @Override
    protected void expireAtImpl(final KVStoreKey key, final Instant time, final MutationCondition... mutationConditions) {
        try {
            // Only expireAt is set, and the stored value is left untouched. DynamoDB's UpdateItem
            // creates an item holding just the key and expireAt if none exists and the condition
            // allows it.
            final UpdateItemResponse response =
                client.updateItem(
                    request -> request.tableName(table.getTableName())
                        .key(makePrimaryKey(key))
                        .updateExpression("set expireAt = :e")
                        .conditionExpression(conditionService.generateCondition(mutationConditions))
                        .expressionAttributeValues(Map.of(":e", attributeValue(time.toEpochMilli())))
                        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                        .build());
            capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
        } catch (final ConditionalCheckFailedException e) {
            throw new KVStoreClientConditionalMutateException();
        } catch (final Exception e) {
            throw new KVStoreClientRuntimeException("Could not expire key", e);
        }
    }

    @Override
    protected Optional<Instant> getExpirationImpl(final KVStoreKey key) {
        try {
            // A missing item, an item with no expireAt, or one already expired all give empty.
            // Example: an expireAt five seconds ahead returns that instant, while one set a
            // millisecond ago returns empty.
            return getItem(key).flatMap(item -> {
                final AttributeValue expiration =
                    item.get("expireAt");

                if (expiration != null) {
                    final long epochMillTime = Long.parseLong(expiration.n());
                    if (epochMillTime > System.currentTimeMillis()) {
                        return Optional.of(Instant.ofEpochMilli(epochMillTime));
                    }
                }
                return Optional.empty();
            });
        } catch (final Exception e) {
            throw new KVStoreClientRuntimeException("Could not get value at key %s".formatted(key), e);
        }
    }

    @Override
    protected OptionalLong incrementImpl(KVStoreKey key, Long delta) {
        try {
            // The addition runs inside DynamoDB as a single update request, and it is guarded by
            // the PARTITION_KEY_EXISTS condition.
            UpdateItemResponse response = client.updateItem(request -> request
                .tableName(table.getTableName())
                .key(makePrimaryKey(key))
                .updateExpression("set storedValue = storedValue + :incr")
                .conditionExpression(PARTITION_KEY_EXISTS)
                .expressionAttributeValues(Map.of(":incr", attributeValue(delta.longValue())))
                .returnValues(ReturnValue.UPDATED_NEW)
                .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL));

            capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), false);
            // UPDATED_NEW returns storedValue as it is after the update, and it is read here as a
            // long. Example: a stored 5 with a delta of 3 returns 8.
            return OptionalLong.of(Long.parseLong(response.attributes().get("storedValue").n()));
        } catch (ConditionalCheckFailedException e){
            // A failed condition gives an empty result instead of an exception, unlike the put,
            // expire and delete paths.
            return OptionalLong.empty();
        } catch (final Exception e) {
            throw new KVStoreClientRuntimeException("Could not increment value", e);
        }
    }

    @Override
    protected void deleteImpl(final Collection<KVStoreKey> keys) {
        // Only primary keys are sent, and batch deletes carry no conditions.
        final List<Map<String, AttributeValue>> items = keys.stream()
            .map(DynamoDBKeyUtils::makePrimaryKey)
            .toList();
        batchOperationService.batchDelete(items);
    }

    @Override
    protected void deleteImpl(final KVStoreKey key, final MutationCondition... conditions) {
        try {
            client.deleteItem(request -> request.tableName(table.getTableName())
                    .key(makePrimaryKey(key))
                    .conditionExpression(conditionService.generateCondition(conditions))
                    .build());
        } catch (final ConditionalCheckFailedException c) {
            throw new KVStoreClientConditionalMutateException();
        } catch (final Exception e) {
            throw new KVStoreClientRuntimeException("Could not delete key", e);
        }
    }

    private Map<String, AttributeValue> makeItem(final KVStoreKey key, final KVStoreValue value, @Nullable final Instant time) {
        // Starts from the primary key map, adds the key's metadata attributes, then adds the
        // value. Because later puts win, a document field with the same name as a key attribute
        // replaces it.
        final Map<String, AttributeValue> item = makePrimaryKey(key);

        key.getAttributes()
            .forEach(keyAttribute -> item.put(keyAttribute.getName(), attributeValue(keyAttribute.getValue())));

        // A document's fields become top-level attributes, and any other value goes into
        // storedValue.
        if (value.hasDocumentValue()) {
            // Store as a document
            value.getDocumentValue().getContent().forEach((k, v) -> item.put(k, attributeValue(v)));
        } else {
            item.put("storedValue", attributeValue(value));
        }
        if (time != null) {
            // Stored as epoch milliseconds, the unit that extractValue and getExpirationImpl
            // compare against the clock.
            item.put("expireAt", attributeValue(time.toEpochMilli()));
        }
        return item;
    }

    private KVStoreValue getValue(final AttributeValue value) {
        // Maps the DynamoDB type tag to a KVStoreValue, and nested maps recurse through
        // createDocument. Any other type, such as sets, lists or null, gives a value with nothing
        // set.
        return switch (value.type()) {
            case B -> KVStoreValue.newBuilder().setByteValue(value.b().asByteArray()).build();
            case S -> KVStoreValue.newBuilder().setStringValue(value.s()).build();
            case N -> getNumberValue(value);
            case BOOL -> KVStoreValue.newBuilder().setBooleanValue(value.bool()).build();
            case M -> KVStoreValue.newBuilder().setDocumentValue(createDocument(value.m())).build();
            default -> KVStoreValue.newBuilder().build();
        };
    }

    private static KVStoreValue getNumberValue(final AttributeValue value) {
        final String number = value.n();
        // A decimal point marks a double; otherwise the text is parsed as a long. Example: '2.50'
        // gives the double 2.5, and '42' gives the long 42.
        if (number.contains(".")) {
            return KVStoreValue.newBuilder().setDoubleValue(Double.parseDouble(number)).build();
        }

        return KVStoreValue.newBuilder().setLongValue(Long.parseLong(number)).build();
    }

    private Optional<KVStoreValue> getDocumentValue(final Map<String, AttributeValue> attributeValueMap) {
        // Reserved attributes are removed first. If nothing remains, the Optional filter makes the
        // result empty, so an item holding only reserved attributes reads as absent.
        return Optional.of(
                attributeValueMap.entrySet()
                        .stream()
                        .filter(e -> !ATTRIBUTE_REGISTRY.isRegistered(e.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                .filter(map -> !map.isEmpty())
                .map(map -> KVStoreValue.newBuilder().setDocumentValue(createDocument(map)).build());
    }

    private Document createDocument(final Map<String, AttributeValue> valueMap) {
        final Map<String, KVStoreValue> kvStoreValueMap = new HashMap<>();

        // Each field is converted by getValue, which recurses into nested maps, so documents of
        // any depth are rebuilt.
        valueMap.forEach((k, v) -> kvStoreValueMap.put(k, getValue(v)));
        return Document.newBuilder().putAllContent(kvStoreValueMap).build();
    }

    @VisibleForTesting
    DynamoDbClient getClient() {
        return client;
    }

    @VisibleForTesting
    Table getTable() {
        return table;
    }
}
