package com.talsatra.kv;

/**
 * Enum keys to access specific configuration values of a KV Store client
 */
public enum KVStoreClientConfigurationKeys {

    /**
     * Property names read from the configuration file; getConfig returns the exact key to look up.
     */
    TABLE_NAME("conf.kvStore.tableName"),
    ENDPOINT_URI("conf.kvStore.endpointUri"),
    CLIENT_TYPE("conf.kvStore.clientType"),
    CREDENTIALS_PROFILE_NAME("conf.kvStore.credentialsProfileName");

    private final String config;

    KVStoreClientConfigurationKeys(final String config) {
        this.config = config;
    }

    public String getConfig() {
        return this.config;
    }
}
