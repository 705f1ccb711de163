/*
 * Checks the arguments of every KVStoreClient operation before any store is touched, then hands
 * the call to a protected abstract hook that a concrete client supplies. Each public method is
 * final, so subclasses cannot skip the checks; they only implement the matching Impl method, which
 * receives non-null arguments where checked and keys that passed validateKey. Rejections surface
 * as NullPointerException for null arguments, KVStoreClientIllegalArgumentsException for an empty
 * partition, range or range prefix, and KeyAttributeRegistryException for a key attribute whose
 * name the client reserves.
 */
package com.talsatra.kv;

import com.talsatra.kv.attributes.ReservedMetadataAttributeRegistry;
import com.talsatra.kv.exceptions.KVStoreClientIllegalArgumentsException;
import com.talsatra.kv.exceptions.KeyAttributeRegistryException;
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
 * The sealed KVStoreClient interface permits only this class, so every client implementation must
 * extend it and inherits the checks below; non-sealed leaves the subclasses themselves
 * unrestricted.
 */
public abstract non-sealed class AbstractKVStoreClient implements KVStoreClient {
    @Override
    public final Optional<KVStorePair> get(final KVStoreKey key) {
        validateKey(key);
        return getImpl(key);
    }

    protected abstract Optional<KVStorePair> getImpl(final KVStoreKey key);

    @Override
    public final Map<KVStoreKey, KVStoreValue> scanRange(RangeScanRequest scan) {
        Objects.requireNonNull(scan);
        // Both the partition and the range prefix must be non-empty; a request with only a
        // partition is rejected here and belongs to scanPartition instead.
        checkArgs(!scan.getRangePrefix().isEmpty() && !scan.getPartition().isEmpty(), "Need to specify partition and range prefix for scan");
        return scanRangeImpl(scan);
    }

    protected abstract Map<KVStoreKey, KVStoreValue> scanRangeImpl(RangeScanRequest scan);

    @Override
    public final Map<KVStoreKey, KVStoreValue> scanPartition(PartitionScanRequest scan) {
        Objects.requireNonNull(scan);
        checkArgs(!scan.getPartition().isEmpty(), "Need to specify partition for scan");
        return scanPartitionImpl(scan);
    }

    protected abstract Map<KVStoreKey, KVStoreValue> scanPartitionImpl(PartitionScanRequest scan);

    @Override
    public final boolean exists(final KVStoreKey key) {
        validateKey(key);
        return existsImpl(key);
    }

    protected abstract boolean existsImpl(final KVStoreKey key);

    @Override
    public final void put(@NotNull final Map<KVStoreKey, KVStoreValue> values, @Nullable final Instant expirationTime) {
        Objects.requireNonNull(values);
        // Every key is checked before putImpl runs, so one bad key rejects the whole map and
        // nothing is written.
        values.keySet().forEach(AbstractKVStoreClient::validateKey);
        putImpl(values, expirationTime);
    }

    protected abstract void putImpl(@NotNull Map<KVStoreKey, KVStoreValue> pairs, @Nullable Instant expirationTime);

    @Override
    public final void put(final KVStoreKey key, final KVStoreValue value, @Nullable final Instant expirationTime, final MutationCondition... mutationConditions) {
        validateKey(key);
        Objects.requireNonNull(value);
        putImpl(key, value, expirationTime, mutationConditions);
    }

    protected abstract void putImpl(@NotNull KVStoreKey key, @NotNull KVStoreValue value, @Nullable Instant expirationTime, MutationCondition... mutationConditions);

    @Override
    public final void append(final KVStoreKey key, final Document value, @Nullable final Instant expirationTime) {
        validateKey(key);
        Objects.requireNonNull(value);
        appendImpl(key, value, expirationTime);
    }

    protected abstract void appendImpl(final KVStoreKey key, final Document value, @Nullable final Instant expirationTime);

    @Override
    public final void expireAt(final KVStoreKey key, final Instant expirationTime, final MutationCondition... mutationConditions) {
        validateKey(key);
        Objects.requireNonNull(expirationTime);
        expireAtImpl(key, expirationTime, mutationConditions);
    }

    protected abstract void expireAtImpl(final KVStoreKey key, final Instant expirationTime, final MutationCondition... mutationConditions);

    @Override
    public final Optional<Instant> getExpiration(final KVStoreKey key) {
        validateKey(key);
        return getExpirationImpl(key);
    }
    protected abstract Optional<Instant> getExpirationImpl(final KVStoreKey key);

    @Override
    public final OptionalLong increment(final KVStoreKey key, final Long delta) {
        validateKey(key);
        Objects.requireNonNull(delta);
        return incrementImpl(key, delta);
    }

    protected abstract OptionalLong incrementImpl(final KVStoreKey key, final Long delta);

    @Override
    public final void delete(final Collection<KVStoreKey> keys) {
        Objects.requireNonNull(keys);
        // As with the map put, all keys are validated first, so a single invalid key stops the
        // delete before any key is removed.
        keys.forEach(AbstractKVStoreClient::validateKey);
        deleteImpl(keys);
    }

    protected abstract void deleteImpl(final Collection<KVStoreKey> keys);

    @Override
    public final void delete(final KVStoreKey key, final MutationCondition... conditions) {
        validateKey(key);
        deleteImpl(key, conditions);
    }

    protected abstract void deleteImpl(final KVStoreKey key, final MutationCondition... conditions);

    // Rejects a null key, a key with an empty partition or range, and any attribute whose name the
    // registry reserves; for example, an attribute named "expireAt" fails even when partition and
    // range are valid. Attributes are checked in iteration order and the first reserved one
    // throws.
    private static void validateKey(final KVStoreKey key) {
        Objects.requireNonNull(key);
        checkArgs(!key.getPartition().isEmpty() && !key.getRange().isEmpty(), "Must specify partition and range");
        key.getAttributes().forEach(keyAttribute -> {
            if (ReservedMetadataAttributeRegistry.ATTRIBUTE_REGISTRY.isRegistered(keyAttribute)) {
                throw new KeyAttributeRegistryException("Attribute %s is already registered by client".formatted(keyAttribute));
            }
        });
    }

    // Shared guard that turns a false condition into KVStoreClientIllegalArgumentsException
    // carrying msg.
    private static void checkArgs(final boolean expression, final String msg) {
        if (!expression) {
            throw new KVStoreClientIllegalArgumentsException(msg);
        }
    }
}
