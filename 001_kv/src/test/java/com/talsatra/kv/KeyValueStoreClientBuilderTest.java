package com.talsatra.kv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStoreValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyValueStoreClientBuilderTest {
    @Test
    void clientBuiltFromPropertiesFileStoresAndReadsBack(@TempDir final Path dir) throws IOException {
        final Path config = Files.writeString(dir.resolve("kv-store.properties"), """
            conf.kvStore.clientType=DYNAMODB
            conf.kvStore.tableName=kv-store
            conf.kvStore.endpointUri=http://localhost:8000
            """);
        final KVStoreClient client = new KeyValueStoreClientBuilder(config, "builder-test").build();
        final KVStoreKey key = KVStoreKey.newBuilder().setPartition(UUID.randomUUID().toString()).setRange("r").build();
        final KVStoreValue value = KVStoreValue.newBuilder().setStringValue("hello").build();

        client.put(key, value, null);

        assertEquals(value, client.get(key).orElseThrow().value());
    }
}
