package com.talsatra.kv;

import com.talsatra.kv.model.Document;
import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStorePair;
import com.talsatra.kv.model.KVStoreValue;
import com.talsatra.kv.model.MutationCondition;
import com.talsatra.kv.model.PartitionScanRequest;
import com.talsatra.kv.model.RangeScanRequest;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import javax.annotation.Nullable;

import software.amazon.awssdk.annotations.NotNull;

/**
 * An interface that supports key-value store operations.
 *
 * @see KeyValueStoreClientBuilder for instructions on creation
 */
public sealed interface KVStoreClient permits AbstractKVStoreClient {

    /**
     * Retrieve the {@link Optional} {@link KVStorePair} associated with a single input hash
     *
     * @param key the key used to index into the store
     * @return the associated value, or {@link Optional#empty()} if this entry doesn't exist or is expired.
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException KV Store client-specific exception that wraps an underlying exception
     */
    Optional<KVStorePair> get(@NotNull KVStoreKey key);

    /**
     * Retrieve the values associated with a scan request based on partition and range
     * The map of results will be a range of values from a hash key starting at a range key and continuing until the end of the hash key
     * or a given number of keys are reached.
     *
     * @param scan scan request
     * @return map of key/value pairs
     */
    Map<KVStoreKey, KVStoreValue> scanRange(@NotNull RangeScanRequest scan);

    /**
     * Retrieve an entire partition
     *
     * @param scan partition scan request
     * @return map of key/value pairs
     */
    Map<KVStoreKey, KVStoreValue> scanPartition(@NotNull PartitionScanRequest scan);

    /**
     * Check if a given key exists
     *
     * @param key the key used to index into the store
     * @return true if the key exists (or is still valid due to expiration), false if the key doesn't exist or is expired
     */
    boolean exists(@NotNull KVStoreKey key);

    /**
     * Store a value into the key/value store.
     *
     * @param key                 the key used to index into the store
     * @param value               will override any existing value associated with this key
     * @param expirationTime      {@link Instant} describing the time when this key/value entry should be expired
     * @param mutationConditions  conditional operations to restrict/constrain prior to write.
     *                            e.g. only overwrite if existing attribute dateAttribute &lt; System.currentTimeMillis())
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException KV Store client-specific exception that wraps an
     *                                                                underlying exception. This exception can be thrown if
     *                                                                a mutation condition fails
     */
    void put(@NotNull KVStoreKey key, @NotNull KVStoreValue value, @Nullable Instant expirationTime, MutationCondition... mutationConditions);

    /**
     * Store a key/value pair into the key/value store.
     *
     * @param pair                the key/value pair to store
     * @param expirationTime      {@link Instant} describing the time when this key/value entry should be expired
     * @param mutationConditions  conditional operations to restrict/constrain prior to write.
     *                            e.g. only overwrite if existing attribute dateAttribute &lt; System.currentTimeMillis())
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException KV Store client-specific exception that wraps an
     *                                                                underlying exception. This exception can be thrown if
     *                                                                a mutation condition fails
     */
    default void put(@NotNull KVStorePair pair, @Nullable Instant expirationTime, MutationCondition... mutationConditions) {
        // Only the pair itself is checked here; its key and value are validated by the
        // four-argument put this delegates to.
        Objects.requireNonNull(pair);
        // Routes through the abstract class's final put, so the same key validation applies as for
        // a direct call.
        put(pair.key(), pair.value(), expirationTime, mutationConditions);
    }

    /**
     * Efficiently store a series of key/value pairs.
     *
     * @param values          key/value pairs to store
     * @param expirationTime  expiration time to apply to all put pairs
     */
    void put(@NotNull Map<KVStoreKey, KVStoreValue> values, @Nullable Instant expirationTime);

    /**
     * Append a value into an existing record, or create a new record if it doesn't exist.
     *
     * @param key            the key used to index into the store
     * @param value          will take precedence for any overlapping keys in the new {@link Document}
     * @param expirationTime {@link Instant} describing the time when this key/value entry should be expired
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException     KV Store client-specific exception that wraps an underlying exception
     * @throws com.talsatra.kv.exceptions.KVStoreClientIllegalArgumentsException if the existing value is not a document
     */
    void append(@NotNull KVStoreKey key, @NotNull Document value, @Nullable Instant expirationTime);

    /**
     * Sets the expiration time for a given key/value.
     * Can be used to lengthen the lifetime of a given pair or pre-emptively delete
     *
     * @param key            the key used to index into the store
     * @param expirationTime {@link Instant} describing the time when this key/value entry should be expired
     * @param mutationConditions conditional operations to restrict/constrain prior to updating the expiration
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException     KV Store client-specific exception that wraps an underlying exception
     */
    void expireAt(@NotNull KVStoreKey key, @NotNull Instant expirationTime, MutationCondition... mutationConditions);

    /**
     * Retrieves the expiration date of the given key. Will return empty if the key does not exist
     *
     * @param key the key used to index into the store
     * @return the expiration time of the key if it exists, otherwise {@link Optional#empty()}.
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException     KV Store client-specific exception that wraps an underlying exception
     */
    Optional<Instant> getExpiration(KVStoreKey key);

    /**
     * Attempt to atomically increment this existing record.
     * Will return empty if the key does not exist and only increments numeric values
     *
     * @param key            the key used to index into the store
     * @param delta          value to increment the existing record by. Can be positive or negative
     * @return the incremented value of this record, or {@link OptionalLong#empty()} if it doesn't exist
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException     KV Store client-specific exception that wraps an underlying exception
     * @throws com.talsatra.kv.exceptions.KVStoreClientIllegalArgumentsException if the existing value is not numeric
     */
    OptionalLong increment(@NotNull KVStoreKey key, @NotNull Long delta);

    /**
     * Deletes a collection of values.
     *
     * @param keys keys representing values to delete
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException     KV Store client-specific exception that wraps an underlying exception
     */
    void delete(@NotNull Collection<KVStoreKey> keys);

    /**
     * Deletes an entry in the key/value store.
     *
     * @param key              key representing value to delete
     * @param conditions       conditional operations to restrict/constrain prior to delete. e.g. only delete if document attribute numAttempts &lt; 5)
     * @throws com.talsatra.kv.exceptions.KVStoreClientRuntimeException KV Store client-specific exception that wraps an underlying exception. This exception can be thrown if
     *                                                                a mutation condition fails
     */
    void delete(@NotNull KVStoreKey key, MutationCondition... conditions);
}
