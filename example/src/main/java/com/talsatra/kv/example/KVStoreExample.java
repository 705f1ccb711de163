/*
 * Builds a client for the EPEX service through KeyValueStoreClientManager, then runs put, get,
 * append, scanRange, increment, delete and exists on keys in one partition, printing each result.
 * The order of steps matters: item-greeting and item-counter are put before the prefix scan and
 * the increment, and both appends land before the document is read.
 */
package com.talsatra.kv.example;

import com.talsatra.kv.KVStoreClient;
import com.talsatra.kv.KVStoreClientService;
import com.talsatra.kv.KeyValueStoreClientManager;
import com.talsatra.kv.model.Document;
import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStoreValue;
import com.talsatra.kv.model.MetadataAttribute;
import com.talsatra.kv.model.RangeScanRequest;

/**
 * Runs a few of the client's jobs on items it makes itself, against the store named in the
 * shipped kv-store.properties, and prints each result.
 */
public final class KVStoreExample {
    /**
     * Every key here shares this partition, so the prefix scan sees both item- keys.
     */
    private static final String PARTITION = "example";

    public static void main(final String[] args) {
        final KVStoreClient client = new KeyValueStoreClientManager("example-site").getClient(KVStoreClientService.EPEX);

        // This key carries an owner attribute, yet the get below uses a key without it, so the
        // lookup matches on partition and range alone.
        final KVStoreKey greeting = KVStoreKey.newBuilder().setPartition(PARTITION).setRange("item-greeting")
            .addAttribute(MetadataAttribute.newBuilder().setName("owner").setValue("example").build())
            .build();
        final KVStoreKey counter = key("item-counter");
        client.put(greeting, KVStoreValue.newBuilder().setStringValue("hello").build(), null);
        client.put(counter, KVStoreValue.newBuilder().setLongValue(41L).build(), null);
        System.out.println("get item-greeting: " + client.get(key("item-greeting")).orElseThrow());

        final KVStoreKey profile = key("profile");
        client.append(profile, Document.newBuilder().putContent("name", "Ada").build(), null);
        client.append(profile, Document.newBuilder().putContent("language", "Java").build(), null);
        // The second append adds language next to name, so both fields print.
        System.out.println("document after two appends: " + client.get(profile).orElseThrow().value().getDocumentValue());

        System.out.println("scanRange prefix item-: "
            + client.scanRange(RangeScanRequest.newBuilder().setPartition(PARTITION).setRangePrefix("item-").build())
                .keySet().stream().map(KVStoreKey::getRange).sorted().toList());

        // increment returns the new total, so 41 plus 1 prints 42; an absent key would give an
        // empty result and orElseThrow would throw.
        System.out.println("increment item-counter by 1: " + client.increment(counter, 1L).orElseThrow());

        client.delete(greeting);
        System.out.println("item-greeting exists after delete: " + client.exists(greeting));
    }

    /**
     * Keys made here carry no metadata attributes.
     */
    private static KVStoreKey key(final String range) {
        return KVStoreKey.newBuilder().setPartition(PARTITION).setRange(range).build();
    }
}
