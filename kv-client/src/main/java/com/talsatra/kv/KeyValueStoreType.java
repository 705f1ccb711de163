package com.talsatra.kv;

/**
 * Enum for denoting the type of a {@link KVStoreClient}
 */
enum KeyValueStoreType {
    /**
     * The constant's name must match the clientType property value exactly.
     */
    DYNAMODB;
}
