/*
 * Runs the DynamoDB-backed KVStoreClient end to end against the local table kv-store: put, get,
 * exists and delete for each value type, documents and append, conditional mutations, expiry,
 * increment, batches, scans with prefix and attribute filters, and argument checks. JUnit builds a
 * new instance per test, so each test gets a fresh random partition and scanPartition sees only
 * the items that test wrote. Several tests depend on step order, such as expiring an item and then
 * checking that reads and scans skip it.
 */
package com.talsatra.kv.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.kv.KVStoreClient;
import com.talsatra.kv.StandIn;
import com.talsatra.kv.exceptions.KVStoreClientConditionalMutateException;
import com.talsatra.kv.exceptions.KVStoreClientIllegalArgumentsException;
import com.talsatra.kv.exceptions.KeyAttributeRegistryException;
import com.talsatra.kv.model.CompoundMutateCondition;
import com.talsatra.kv.model.Document;
import com.talsatra.kv.model.KVStoreKey;
import com.talsatra.kv.model.KVStorePair;
import com.talsatra.kv.model.KVStoreValue;
import com.talsatra.kv.model.LogicalOperator;
import com.talsatra.kv.model.MetadataAttribute;
import com.talsatra.kv.model.MetadataAttributeFilter;
import com.talsatra.kv.model.MutationCondition;
import com.talsatra.kv.model.PartitionScanRequest;
import com.talsatra.kv.model.RangeScanRequest;
import com.talsatra.kv.model.ScanFilter;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class KVStoreDynamoDBClientTest {
    private final KVStoreClient client = StandIn.client("client-test");
    private final String partition = UUID.randomUUID().toString();

    /**
     * Attributes given here ride on the key; a key built without them still reaches the same item,
     * as the metadata test shows.
     */
    private KVStoreKey key(final String range, final MetadataAttribute... attributes) {
        return KVStoreKey.newBuilder().setPartition(partition).setRange(range).addAttributes(List.of(attributes)).build();
    }

    private static MetadataAttribute attribute(final String name) {
        return MetadataAttribute.newBuilder().setName(name).setValue("x").build();
    }

    private static KVStoreValue string(final String value) {
        return KVStoreValue.newBuilder().setStringValue(value).build();
    }

    /**
     * Reduces a scan to its range names so assertions ignore values and attributes.
     */
    private Set<String> ranges(final Map<KVStoreKey, KVStoreValue> scan) {
        return scan.keySet().stream().map(KVStoreKey::getRange).collect(Collectors.toSet());
    }

    private Map<KVStoreKey, KVStoreValue> scanPartition() {
        return client.scanPartition(PartitionScanRequest.newBuilder().setPartition(partition).build());
    }

    @Test
    void singleValuesOfEachTypeArePutReadAndDeleted() {
        final List<KVStoreValue> values = List.of(string("s"),
            KVStoreValue.newBuilder().setByteValue(new byte[] {1, 2}).build(),
            KVStoreValue.newBuilder().setLongValue(-3L).build(),
            KVStoreValue.newBuilder().setDoubleValue(2.5).build(),
            KVStoreValue.newBuilder().setBooleanValue(true).build());
        for (final KVStoreValue value : values) {
            // Naming each key after its field type keeps the five items apart within the one
            // partition.
            final KVStoreKey key = key(value.getFieldType().name());
            client.put(key, value, null);
            assertEquals(value, client.get(key).orElseThrow().value());
            assertTrue(client.exists(key));
            client.delete(key);
            assertFalse(client.exists(key));
            // After delete, get returns an empty Optional rather than throwing.
            assertEquals(Optional.empty(), client.get(key));
        }
    }

    @Test
    void metadataAttributesComeBackOnTheKeyAndPairsCanBePut() {
        // The attribute value is a long, so attributes are not limited to strings.
        final KVStoreKey key = key("meta", MetadataAttribute.newBuilder().setName("ownerId").setValue(5L).build());

        client.put(new KVStorePair(key, string("v")), null);

        // The lookup key has no attributes, yet the returned pair equals the one put, so stored
        // attributes come back on the key.
        assertEquals(new KVStorePair(key, string("v")), client.get(key("meta")).orElseThrow());
    }

    @Test
    void documentsArePutAndAppendedTo() {
        final KVStoreKey key = key("doc");
        final Document nested = Document.newBuilder().putContent("n", 1L).build();
        client.put(key, KVStoreValue.newBuilder().setDocumentValue(
            Document.newBuilder().putContent("a", "1").putContent("nested", nested).build()).build(), null);

        // Append sets a to 2, adds b-c and leaves nested as it was, giving the merged document
        // asserted below; a hyphen in a field name is accepted.
        client.append(key, Document.newBuilder().putContent("a", "2").putContent("b-c", true).build(), null);
        // Appending to a key that holds nothing creates the document.
        client.append(key("new-doc"), Document.newBuilder().putContent("a", "3").build(), null);

        assertEquals(Document.newBuilder().putContent("a", "2").putContent("b-c", true).putContent("nested", nested).build(),
            client.get(key).orElseThrow().value().getDocumentValue());
        assertEquals(Document.newBuilder().putContent("a", "3").build(),
            client.get(key("new-doc")).orElseThrow().value().getDocumentValue());
    }

    @Test
    void appendingToAPlainValueIsRefused() {
        client.put(key("plain"), string("v"), null);

        // Appending to a string value fails as a conditional mutation, and the next line shows the
        // value is left unchanged.
        assertThrows(KVStoreClientConditionalMutateException.class,
            () -> client.append(key("plain"), Document.newBuilder().putContent("a", "1").build(), null));
        assertEquals(string("v"), client.get(key("plain")).orElseThrow().value());
    }

    /**
     * Package-private and static so DynamoDBMutateConditionServiceTest can import it statically.
     */
    static MutationCondition compound(final LogicalOperator operator, final MutationCondition... conditions) {
        return MutationCondition.newBuilder().setCompoundCondition(
            CompoundMutateCondition.newBuilder().setOperator(operator).addConditions(conditions).build()).build();
    }

    @Test
    void conditionalMutationsApplyOnlyWhenTheirConditionHolds() {
        final KVStoreKey key = key("cond", attribute("ownerId"));
        final MutationCondition keyAbsent = MutationCondition.newBuilder().setKeyExists(false).build();
        final MutationCondition ownerExists = MutationCondition.newBuilder().setKeyAttributeExists("ownerId").build();
        final MutationCondition ownerAbsent = MutationCondition.newBuilder().setKeyAttributeNotExists("ownerId").build();
        final MutationCondition otherExists = MutationCondition.newBuilder().setKeyAttributeExists("otherId").build();
        // Truncated to milliseconds so the value read back by getExpiration can compare equal to
        // it.
        final Instant later = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MILLIS);

        // keyAbsent holds only for this first put, so first is stored; every mutation up to the
        // expireAt with OR must fail and leave it as it is.
        client.put(key, string("first"), null, keyAbsent);
        // The second put fails since the key exists, the delete fails since the key carries
        // ownerId, and the AND fails since otherId is missing.
        assertThrows(KVStoreClientConditionalMutateException.class, () -> client.put(key, string("second"), null, keyAbsent));
        assertThrows(KVStoreClientConditionalMutateException.class, () -> client.delete(key, ownerAbsent));
        assertThrows(KVStoreClientConditionalMutateException.class,
            () -> client.expireAt(key, later, compound(LogicalOperator.AND, ownerExists, otherExists)));
        assertEquals(string("first"), client.get(key).orElseThrow().value());
        assertEquals(Optional.empty(), client.getExpiration(key));

        // OR holds because ownerExists alone is true, so the expiry is set and read back.
        client.expireAt(key, later, compound(LogicalOperator.OR, ownerExists, otherExists));
        assertEquals(Optional.of(later), client.getExpiration(key));
        // ownerExists now holds, so this delete goes through.
        client.delete(key, ownerExists);
        assertFalse(client.exists(key));
    }

    @Test
    void expiredItemsAreHidden() {
        final Instant later = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MILLIS);
        // Both items get an expiry an hour out, so getExpiration can be checked before it is
        // changed.
        client.put(key("x-live"), string("v"), later);
        client.put(key("x-gone"), string("v"), later);
        assertEquals(Optional.of(later), client.getExpiration(key("x-gone")));

        // Moving the expiry into the past hides x-gone from get, exists, getExpiration and both
        // scans, while x-live stays visible.
        client.expireAt(key("x-gone"), Instant.now().minusSeconds(1));

        assertEquals(Optional.empty(), client.get(key("x-gone")));
        assertFalse(client.exists(key("x-gone")));
        assertEquals(Optional.empty(), client.getExpiration(key("x-gone")));
        assertEquals(Set.of("x-live"), ranges(scanPartition()));
        assertEquals(Set.of("x-live"),
            ranges(client.scanRange(RangeScanRequest.newBuilder().setPartition(partition).setRangePrefix("x-").build())));
    }

    @Test
    void incrementReturnsTheNewTotalOrEmptyForAnAbsentKey() {
        client.put(key("count"), KVStoreValue.newBuilder().setLongValue(10L).build(), null);

        // 10 plus 5 gives 15, returned as the new total.
        assertEquals(OptionalLong.of(15), client.increment(key("count"), 5L));
        // For an absent key increment returns empty and does not create the item.
        assertEquals(OptionalLong.empty(), client.increment(key("absent"), 5L));
        assertFalse(client.exists(key("absent")));
    }

    @Test
    void batchPutAndDeleteSpanSeveralRequests() {
        final Map<KVStoreKey, KVStoreValue> pairs = new HashMap<>();
        // Thirty pairs exceed the 25 items a DynamoDB BatchWriteItem request takes, so put and
        // delete must split them over several requests.
        IntStream.range(0, 30).forEach(i -> pairs.put(key("batch-" + i), string("v" + i)));

        client.put(pairs, null);
        // scanPartition returns every item of the partition with its value, so it must equal the
        // map exactly.
        assertEquals(pairs, scanPartition());

        // After the batch delete the partition is empty.
        client.delete(pairs.keySet());
        assertEquals(Map.of(), scanPartition());
    }

    @Test
    void scansReturnTheirPartitionAndPrefixLessFilteredItems() {
        client.put(key("a-1"), string("1"), null);
        client.put(key("a-2", attribute("hiddenFlag")), string("2"), null);
        client.put(key("b-1"), string("3"), null);
        // Same a- prefix in another partition, showing scanRange keeps to its own partition.
        client.put(KVStoreKey.newBuilder().setPartition(partition + "-other").setRange("a-3").build(), string("4"), null);
        // OMIT_IF_FOUND drops items whose key carries hiddenFlag, here a-2.
        final MetadataAttributeFilter omitHidden =
            MetadataAttributeFilter.newBuilder().setAttributeName("hiddenFlag").setFilter(ScanFilter.OMIT_IF_FOUND).build();

        assertEquals(Set.of("a-1", "a-2"),
            ranges(client.scanRange(RangeScanRequest.newBuilder().setPartition(partition).setRangePrefix("a-").build())));
        assertEquals(Set.of("a-1", "a-2", "b-1"), ranges(scanPartition()));
        assertEquals(Set.of("a-1", "b-1"), ranges(client.scanPartition(
            PartitionScanRequest.newBuilder().setPartition(partition).addAttributeFilter(omitHidden).build())));
    }

    @Test
    void badArgumentsAreRefusedWithTheClientsOwnExceptions() {
        final KVStoreValue value = string("v");
        // An empty partition, range or prefix is refused with
        // KVStoreClientIllegalArgumentsException, for single-key calls and both scans alike.
        assertThrows(KVStoreClientIllegalArgumentsException.class,
            () -> client.put(KVStoreKey.newBuilder().setPartition("").setRange("r").build(), value, null));
        assertThrows(KVStoreClientIllegalArgumentsException.class, () -> client.get(key("")));
        assertThrows(KVStoreClientIllegalArgumentsException.class,
            () -> client.scanRange(RangeScanRequest.newBuilder().setPartition(partition).setRangePrefix("").build()));
        assertThrows(KVStoreClientIllegalArgumentsException.class,
            () -> client.scanPartition(PartitionScanRequest.newBuilder().setPartition("").build()));
        // Metadata attributes may not take these names; even the read-only exists is refused with
        // KeyAttributeRegistryException.
        for (final String reserved : List.of("partitionKey", "sortKey", "expireAt", "storedValue")) {
            assertThrows(KeyAttributeRegistryException.class, () -> client.exists(key("r", attribute(reserved))));
        }

        // One bad key refuses the whole batch, so the good key is not written either.
        final Map<KVStoreKey, KVStoreValue> batch = Map.of(key("good"), value, key("bad", attribute("storedValue")), value);
        assertThrows(KeyAttributeRegistryException.class, () -> client.put(batch, null));
        assertFalse(client.exists(key("good")));
    }
}
