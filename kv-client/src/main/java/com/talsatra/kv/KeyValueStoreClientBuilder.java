package com.talsatra.kv;

import com.talsatra.kv.dynamodb.KVStoreDynamoDBClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Used to create instances of a {@link KVStoreClient} for storing data.
 */
public final class KeyValueStoreClientBuilder {
    /**
     * Read by build(); passed whole to the chosen client, which reads its own keys from it.
     */
    private final Properties kvStoreConfig;
    private String clientId; // client id used to identify a client in emitted metrics

    /**
     * Parses a standard Java properties file; an unreadable or missing path surfaces as
     * IOException from the constructor.
     */
    private static Properties loadConfig(final Path configPath) throws IOException {
        // generically read a properties text file
        Properties kvProperties = new Properties();
        try (InputStream configInputStream = Files.newInputStream(configPath)) {
            kvProperties.load(configInputStream);
        }
        return kvProperties;
    }

    /**
     * Used to create an instance of a {@link KVStoreClient} for storing data.
     *
     * @param configPath path to a properties text file that contains configuration values to create a connection and instance of a {@link KVStoreClient}
     * @param clientId client id used to identify a client in emitted metrics;
     *                 Can be useful to optionally tag clients with identifying metadata so they can be used to identify
     *                 origin and usage in diagnostic metrics
     */
    public KeyValueStoreClientBuilder(final Path configPath, final String clientId) throws IOException {
        // Loads the file eagerly, so a bad path fails at construction rather than at build().
        this(loadConfig(configPath), clientId);
    }

    public KeyValueStoreClientBuilder(final Properties kvStoreConfig, final String clientId) {
        this.kvStoreConfig = kvStoreConfig;
        this.clientId = clientId;
    }

    /**
     * Used to override the client id used to tag metrics emitted by the client
     *
     * @param clientId client id used to identify a client in emitted metrics;
     *                 Can be useful to optionally tag clients with identifying metadata so they can be used to identify
     *                 origin and usage in diagnostic metrics
     */
    public KeyValueStoreClientBuilder withClientId(final String clientId) {
        // Returns this so it can be chained before build(); the last value set wins.
        this.clientId = clientId;
        return this;
    }

    /**
     * Create a {@link KVStoreClient} based on an already read <code>kvStoreConfig</code>
     *
     * @return a {@link KVStoreClient} of the type named in <code>kvStoreConfig</code>
     */
    public KVStoreClient build() {
        String clientTypeKey = KVStoreClientConfigurationKeys.CLIENT_TYPE.getConfig();
        String kvStoreType = kvStoreConfig.getProperty(clientTypeKey);

        // valueOf is case-sensitive and throws IllegalArgumentException if the property is missing
        // or names no constant; a null property gives a NullPointerException before the default
        // branch is reached.
        return switch (KeyValueStoreType.valueOf(kvStoreType)) {
            case DYNAMODB -> new KVStoreDynamoDBClient(kvStoreConfig, clientId);
            // Reached only for a constant added to KeyValueStoreType without a case here.
            default -> throw new IllegalArgumentException(kvStoreType + " invalid value for " + clientTypeKey);
        };
    }

}
