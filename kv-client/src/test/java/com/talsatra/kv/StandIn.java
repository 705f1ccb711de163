package com.talsatra.kv;

import java.util.Properties;

/** Settings and clients for the DynamoDB stand-in in stubs/dynamodb, which creates the table kv-store. */
public final class StandIn {
    private StandIn() {}

    /**
     * Returns a fresh Properties on each call, so a test may change its copy without affecting
     * others.
     */
    public static Properties settings() {
        final Properties settings = new Properties();
        settings.setProperty("conf.kvStore.clientType", "DYNAMODB");
        settings.setProperty("conf.kvStore.tableName", "kv-store");
        settings.setProperty("conf.kvStore.endpointUri", "http://localhost:8000");
        return settings;
    }

    public static KVStoreClient client(final String clientId) {
        return new KeyValueStoreClientBuilder(settings(), clientId).build();
    }
}
