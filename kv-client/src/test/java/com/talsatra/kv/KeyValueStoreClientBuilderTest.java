/*
 * Checks KeyValueStoreClientBuilder: a client built from a properties file must store and read
 * back a value, a later client id must name the table when none is set, and a bad client type or a
 * missing file must be refused. Keys use random partitions, so tests never read each other's
 * items.
 */
package com.talsatra.kv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStoreValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyValueStoreClientBuilderTest {
    private static KVStoreKey newKey() {
        return KVStoreKey.newBuilder().setPartition(UUID.randomUUID().toString()).setRange("r").build();
    }

    @Test
    void clientBuiltFromPropertiesFileStoresAndReadsBack(@TempDir final Path dir) throws IOException {
        final Path config = Files.writeString(dir.resolve("kv-store.properties"), """
            conf.kvStore.clientType=DYNAMODB
            conf.kvStore.tableName=kv-store
            conf.kvStore.endpointUri=http://localhost:8000
            """);
        final KVStoreClient client = new KeyValueStoreClientBuilder(config, "builder-test").build();
        final KVStoreKey key = newKey();
        final KVStoreValue value = KVStoreValue.newBuilder().setStringValue("hello").build();

        client.put(key, value, null);

        assertEquals(value, client.get(key).orElseThrow().value());
    }

    @Test
    void withClientIdNamesTheDefaultTable() {
        // settings() returns a new Properties on each call, so removing the table name here leaves
        // other tests untouched.
        final Properties settings = StandIn.settings();
        settings.remove("conf.kvStore.tableName");
        // No table is named "unknown", so build succeeds only if the table defaults to the later id.
        final KVStoreClient client = new KeyValueStoreClientBuilder(settings, "unknown").withClientId("kv-store").build();
        final KVStoreKey key = newKey();

        client.put(key, KVStoreValue.newBuilder().setLongValue(7L).build(), null);

        assertTrue(client.exists(key));
    }

    @Test
    void unknownClientTypeAndMissingFileAreRefused(@TempDir final Path dir) {
        final Properties settings = StandIn.settings();
        // The client type is matched by case: lower-case dynamodb is refused with
        // IllegalArgumentException when build runs.
        settings.setProperty("conf.kvStore.clientType", "dynamodb");

        assertThrows(IllegalArgumentException.class, () -> new KeyValueStoreClientBuilder(settings, "c").build());
        // A missing file is refused already by the constructor, with the checked IOException.
        assertThrows(IOException.class, () -> new KeyValueStoreClientBuilder(dir.resolve("missing.properties"), "c"));
    }
}
