/*
 * Checks that KeyValueStoreClientManager builds working clients from the shipped settings and from
 * a given file, and caches them per service and id. Each check writes one value under a fresh
 * random partition and reads it back, so runs cannot see each other's items.
 */
package com.talsatra.kv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStoreValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyValueStoreClientManagerTest {
    private static void assertStoresAndReadsBack(final KVStoreClient client) {
        final KVStoreKey key = KVStoreKey.newBuilder().setPartition(UUID.randomUUID().toString()).setRange("r").build();
        final KVStoreValue value = KVStoreValue.newBuilder().setStringValue("v").build();
        client.put(key, value, null);
        assertEquals(value, client.get(key).orElseThrow().value());
    }

    @Test
    void clientsFromTheShippedSettingsAreCachedPerServiceAndId() {
        final KeyValueStoreClientManager manager = new KeyValueStoreClientManager("site");
        final KVStoreClient client = manager.getClient(KVStoreClientService.EPEX);

        assertStoresAndReadsBack(client);
        // getClient with only a service uses the id passed to the constructor, so asking again
        // with that id returns the same instance, while another id yields a new one.
        assertSame(client, manager.getClient(KVStoreClientService.EPEX, "site"));
        assertNotSame(client, manager.getClient(KVStoreClientService.EPEX, "other"));
        // These static lookups report the values the shipped settings supply.
        assertEquals(Optional.of("kv-store"), KVStoreConfiguration.getTableName());
        assertEquals(Optional.of("http://localhost:8000"), KVStoreConfiguration.getEndpointUri());
    }

    @Test
    void clientsFromASettingsFileAndAMissingFile(@TempDir final Path dir) throws IOException {
        final Path config = Files.writeString(dir.resolve("kv.properties"), """
            conf.kvStore.clientType=DYNAMODB
            conf.kvStore.endpointUri=http://localhost:8000
            """);

        // No table is named: it defaults to the client id.
        assertStoresAndReadsBack(new KeyValueStoreClientManager(config, "site").getClient(KVStoreClientService.EPEX, "kv-store"));
        // Unlike KeyValueStoreClientBuilder, which refuses a missing file with the checked
        // IOException, the manager reports it as the unchecked IllegalStateException.
        assertThrows(IllegalStateException.class,
            () -> new KeyValueStoreClientManager(dir.resolve("missing"), "site").getClient(KVStoreClientService.EPEX));
    }
}
